package org.quarolio.MsgConnect.MCBase;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.quarolio.MsgConnect.MCGlobals;

/**
 * This class lets you explicitly indicate which properties, events, and methods of your JavaBean you want to expose.
 * Create one of these class if you don't want to use reflection to find properties, events
 * and methods in your Bean class.
 * This provides some speed saving  but they are optional (but very recomendent)
 */
public class MCQueueBeanInfo extends SimpleBeanInfo {
    /**
     * Exposes the handlers, messenger and queueName properties of MCQueue.
     */
    Class beanClass = MCQueue.class;
    String iconColor16x16Filename = "MCQueue_Color16.gif";
    String iconColor32x32Filename = "MCQueue_Color32.gif";
    String iconMono16x16Filename;
    String iconMono32x32Filename;

    /**
     * Determines the properties available for the class
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
      try {
        // Each accessor name must match a method on MCQueue, otherwise null is returned and tools
        // fall back to reflection.
        PropertyDescriptor _handlers = new PropertyDescriptor ( "handlers", beanClass, "getHandlers", "setHandlers" );
        PropertyDescriptor _messenger  = new PropertyDescriptor ("messenger", beanClass, "getMessenger", "setMessenger");
        PropertyDescriptor _queueName  = new PropertyDescriptor ("queueName", beanClass, "getQueueName", "setQueueName");

        PropertyDescriptor[] pds = new PropertyDescriptor[] {
            _handlers,
            _messenger,
            _queueName
        };

        return pds;
      }
      catch ( IntrospectionException ex ) {
        MCGlobals.DEBUG_STACKTRACE(ex);
        return null;
      }
    }

    /**
     * Defines the return type of icons for this bean obj
     */
    public Image getIcon(int iconKind) {
        // The mono file names are null, so mono icon requests return null, as do unknown kinds.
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
