/*
 * Describes the MCAESEncryption bean to JavaBeans tools. It exposes no properties and maps the
 * standard icon kinds to image resources, with only the colour icons named.
 */
package org.quarolio.MsgConnect.MCEncryption;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class MCAESEncryptionBeanInfo
	extends SimpleBeanInfo {
	
	Class beanClass = MCAESEncryption.class;
	String iconColor16x16Filename = "MCAESEncryption_Color16.gif";
	String iconColor32x32Filename = "MCAESEncryption_Color32.gif";
	/**
	 * These stay null, so the mono icon kinds yield no image.
	 */
	String iconMono16x16Filename;
	String iconMono32x32Filename;
	public MCAESEncryptionBeanInfo() {
	}
	public PropertyDescriptor[] getPropertyDescriptors() {
	    // An empty, non-null array declares that the bean has no properties, so the Introspector
	    // does not fall back to reflection.
	    return new PropertyDescriptor[0];
	}
	public Image getIcon(int iconKind) {
	  switch (iconKind) {
	    case BeanInfo.ICON_COLOR_16x16:
	      return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
	    case BeanInfo.ICON_COLOR_32x32:
	      return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
	    case BeanInfo.ICON_MONO_16x16:
	      return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
	    case BeanInfo.ICON_MONO_32x32:
	      return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
	  }
	  return null;
	}
	
}
