/*
 * Describes MCDirectTransport to JavaBeans tools: no editable properties, and an icon for each of
 * the two colour kinds.
 */
package org.quarolio.MsgConnect.MCBase;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class MCDirectTransportBeanInfo extends SimpleBeanInfo {
    Class beanClass = MCDirectTransport.class;

    public MCDirectTransportBeanInfo() {
    }

    /**
     * An empty array rather than null tells introspection the bean has no properties, instead of
     * letting it derive them from the class's methods.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor pds[];

        pds = new PropertyDescriptor[0];
        return pds;
    }

    /**
     * Only the colour kinds have file names, so the mono kinds and any unknown kind return null;
     * loadImage looks each name up relative to this class.
     */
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

    String iconColor16x16Filename = "MCDirectTransport_Color16.gif";
    String iconColor32x32Filename = "MCDirectTransport_Color32.gif";
    String iconMono16x16Filename;
    String iconMono32x32Filename;
}
