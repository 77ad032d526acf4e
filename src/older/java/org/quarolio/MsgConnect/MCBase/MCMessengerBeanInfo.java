/*
 * Describes the messenger bean to JavaBeans introspection: one property, maxTimeout, bound to
 * getMaxTimeout and setMaxTimeout, plus color icons at 16 and 32 pixels and no mono icons. The
 * bean class is resolved by name and cached in the static messengerClass.
 */
package org.quarolio.MsgConnect.MCBase;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class MCMessengerBeanInfo extends SimpleBeanInfo{

	  /**
	   * The lookup runs only while the static cache is null; a missing class becomes
	   * NoClassDefFoundError.
	   */
	  Class beanClass = messengerClass == null ? (messengerClass = classForName("org.quarolio.MsgConnect.MCBase.MCMessenger")) : messengerClass;

	  String iconColor16x16Filename = "MCMessenger_Color16.gif";
	  String iconColor32x32Filename = "MCMessenger_Color32.gif";
	  String iconMono16x16Filename  = null;
	  String iconMono32x32Filename  =  null;

	  public PropertyDescriptor[] getPropertyDescriptors() {
    	try {
	      	PropertyDescriptor maxTimeout = new PropertyDescriptor("maxTimeout", beanClass,"getMaxTimeout","setMaxTimeout");
	      	PropertyDescriptor descr[] = {maxTimeout};
	      	return descr;
	    } catch(IntrospectionException ex) {
    		ex.printStackTrace();
	    	// Returning null here lets introspection fall back to its default analysis of the
	    	// class.
	    	return null;
	    }
  }

  /**
   * A null file name yields null, meaning no icon of that kind.
   */
  public Image getIcon(int iconType) {
    switch (iconType) {
    	case BeanInfo.ICON_COLOR_16x16:
   		return (iconColor16x16Filename != null) ? loadImage(iconColor16x16Filename) : null;
		case BeanInfo.ICON_COLOR_32x32:
    		return (iconColor32x32Filename != null) ? loadImage(iconColor32x32Filename) : null;
		case BeanInfo.ICON_MONO_16x16:
    		return (iconMono16x16Filename != null) ? loadImage(iconMono16x16Filename) : null;
    	case BeanInfo.ICON_MONO_32x32:
    		return (iconMono32x32Filename != null) ? loadImage(iconMono32x32Filename) : null;
		default: return null;
    }
  }

  static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
  }

   static Class messengerClass;
}
