/*
 * Supplies JavaBeans introspection data for the MCDirectTransport bean: no properties, and icons
 * loaded by file name. The bean class is resolved once by name and cached in a static field shared
 * by all instances.
 */
package org.quarolio.MsgConnect.MCBase;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class MCDirectTransportBeanInfo extends SimpleBeanInfo {

  /**
   * Resolves the class on the first construction and reuses the cached static value afterwards.
   */
  Class beanClass = MCDirectTransportBeanInfo.mcDirectTransportClass == null ? MCDirectTransportBeanInfo.mcDirectTransportClass = MCDirectTransportBeanInfo.classForName("org.quarolio.MsgConnect.MCBase.MCDirectTransport") : MCDirectTransportBeanInfo.mcDirectTransportClass;
  String iconColor16x16Filename = "MCDirectTransport_Color16.gif";
  String iconColor32x32Filename = "MCDirectTransport_Color32.gif";
  /**
   * These stay null, so requests for monochrome icons return null.
   */
  String iconMono16x16Filename;
  String iconMono32x32Filename;


  public PropertyDescriptor[] getPropertyDescriptors(){
    // An empty array exposes no properties to builder tools.
    PropertyDescriptor[] Result = new PropertyDescriptor[0];

    return Result;

  }

  public Image getIcon(int which) {

    switch (which) {
    case BeanInfo.ICON_COLOR_16x16: {
      return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
    }

    case BeanInfo.ICON_COLOR_32x32: {
      return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
    }

    case BeanInfo.ICON_MONO_16x16: {
      return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
    }

    case BeanInfo.ICON_MONO_32x32: {
      return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
    }

  }
  // Reached for any value other than the four BeanInfo icon constants.
  return null;
 }

  static Class mcDirectTransportClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // Rethrows as an unchecked error, so callers such as the field initializer need no throws
      // clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
