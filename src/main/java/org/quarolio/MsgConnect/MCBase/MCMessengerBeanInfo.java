package org.quarolio.MsgConnect.MCBase;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.quarolio.MsgConnect.MCGlobals;

/**
 *This class lets you explicitly indicate which properties, events, and methods of your JavaBean you want to expose.
 *Create one of these class if you don't want to use reflection to find properties, events
 *and methods in your Bean class.
 *This provides some speed saving  but they are optional (but very recomendent)
 */
public class MCMessengerBeanInfo extends SimpleBeanInfo {
    /**
     * Exposes only the maxTimeout property of MCMessenger. The mono icon names stay null, so
     * requests for those icon kinds return null.
     */
    Class beanClass = MCMessenger.class;
    String iconColor16x16Filename = "MCMessenger_Color16.gif";
    String iconColor32x32Filename = "MCMessenger_Color32.gif";
    String iconMono16x16Filename;
    String iconMono32x32Filename;

    /**
     * Determines the properties available for the class
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // If the getter or setter name does not match a method, IntrospectionException is
            // raised and null is returned. Under the BeanInfo rules, null makes tools fall back to
            // reflection.
            PropertyDescriptor _maxTimeout = new PropertyDescriptor ( "maxTimeout", beanClass, "getMaxTimeout", "setMaxTimeout" );
            PropertyDescriptor[] pds = new PropertyDescriptor[] {
                _maxTimeout
            };
            return pds;
        }
        catch (IntrospectionException ex) {
            MCGlobals.DEBUG_STACKTRACE(ex);
            return null;
        }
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
