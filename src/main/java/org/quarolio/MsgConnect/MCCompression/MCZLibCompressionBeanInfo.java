/*
 * Describes MCZLibCompression to JavaBeans tools: compressionLevel is a read-write property, ID is
 * read-only, and icons are supplied by image file name.
 */
package org.quarolio.MsgConnect.MCCompression;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class MCZLibCompressionBeanInfo extends SimpleBeanInfo {
  Class beanClass = MCZLibCompression.class;
  String iconColor16x16Filename = "MCZLibCompression_Color16.gif";
  String iconColor32x32Filename = "MCZLibCompression_Color32.gif";
  /**
   * The mono icon names stay null, so getIcon returns null for both mono kinds.
   */
  String iconMono16x16Filename;
  String iconMono32x32Filename;

  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      PropertyDescriptor _compressionLevel =
        new PropertyDescriptor("compressionLevel", beanClass, "getCompressionLevel", "setCompressionLevel");

      PropertyDescriptor _ID =
        new PropertyDescriptor("ID", beanClass, "getID", null);

      PropertyDescriptor[] pds = {_compressionLevel, _ID};

      return pds;

    }
    catch(IntrospectionException ex) {
      ex.printStackTrace();
      // If a named getter or setter cannot be found, the trace is printed and null is returned
      // instead of descriptors.
      return null;
    }
  }

  public Image getIcon(int iconKind) {
    switch (iconKind) {
      case BeanInfo.ICON_COLOR_16x16:
        // loadImage resolves the name as a resource next to this class; any icon kind not listed
        // falls through to null.
        return iconColor16x16Filename!=null ? loadImage(iconColor16x16Filename) : null;
      case BeanInfo.ICON_COLOR_32x32:
        return iconColor32x32Filename!=null ? loadImage(iconColor32x32Filename) : null;
      case BeanInfo.ICON_MONO_16x16:
        return iconMono16x16Filename!=null ? loadImage(iconMono16x16Filename) : null;
      case BeanInfo.ICON_MONO_32x32:
        return iconMono32x32Filename!=null ? loadImage(iconMono32x32Filename) : null;
    }
    return null;
  }
}
