/*
 * Describes the CRC32 sealing to JavaBeans tools in the same way as the Adler bean info. It gives
 * an empty list of its own properties and colour icons loaded by file name. It adds the
 * superclass's bean info so that inherited properties are shown. The mono icons have no file names
 * and so yield null.
 */
package org.quarolio.MsgConnect.MCSealing;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class MCCRC32SealingBeanInfo extends SimpleBeanInfo {

  Class beanClass = MCCRC32Sealing.class;
  String iconColor16x16Filename = "MCCRC32Sealing_Color16.gif";
  String iconColor32x32Filename = "MCCRC32Sealing_Color32.gif";
  String iconMono16x16Filename;
  String iconMono32x32Filename;

  public MCCRC32SealingBeanInfo() {
    // Any exception from jbInit is printed and swallowed, so constructing the bean info never
    // throws.
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public PropertyDescriptor[] getPropertyDescriptors() {
    PropertyDescriptor[] pds = new PropertyDescriptor[0];
    return pds;
  }

  public Image getIcon(int iconKind) {
    switch( iconKind ) {
    case BeanInfo.ICON_COLOR_16x16:
      return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename)
          : null;
    case BeanInfo.ICON_COLOR_32x32:
      return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename)
          : null ;
    case BeanInfo.ICON_MONO_16x16:
      return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename)
          : null;
    case BeanInfo.ICON_MONO_32x32:
      return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename)
          : null;
    }
    return null;
  }

  /**
   * Introspects MCCRC32Sealing's direct superclass. On IntrospectionException it prints the trace
   * and returns null, which means no additional bean info.
   */
  public BeanInfo[] getAdditionalBeanInfo() {
    Class superclass = beanClass.getSuperclass();
    try {
      BeanInfo superBeanInfo = Introspector.getBeanInfo(superclass);
      return new BeanInfo[]{superBeanInfo};
    }
    catch( IntrospectionException ex ) {
      ex.printStackTrace();
      return null;
    }
  }

  private void jbInit() throws Exception {
    }

}
