package org.quarolio.MsgConnect.MCBase;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 *This class lets you explicitly indicate which properties, events, and methods of your JavaBean you want to expose.
 *Create one of these class if you don't want to use reflection to find properties, events
 *and methods in your Bean class.
 *This provides some speed saving  but they are optional (but very recomendent)
 */
public class MCRouterBeanInfo extends SimpleBeanInfo {
    /**
     * MCRouter exposes no bean properties. The mono icon names stay null, so those icon kinds
     * return null.
     */
    Class beanClass = MCRouter.class;
    String iconColor16x16Filename = "MCRouter_Color16.gif";
    String iconColor32x32Filename = "MCRouter_Color32.gif";
    String iconMono16x16Filename;
    String iconMono32x32Filename;

    /**
     * Determines the properties available for the class
     */
  public PropertyDescriptor[] getPropertyDescriptors() {
        // An empty array, unlike null, tells tools there are no properties instead of making them
        // fall back to reflection.
        PropertyDescriptor[] pds = new PropertyDescriptor[] {
        };

        return pds;
    }

    /**
     * Defines the return type of icons for this bean obj
     */
  public Image getIcon(int iconKind) {
        // Icon kinds not listed here return null.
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
