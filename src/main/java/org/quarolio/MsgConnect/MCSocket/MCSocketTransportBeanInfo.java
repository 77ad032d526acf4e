package org.quarolio.MsgConnect.MCSocket;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.quarolio.MsgConnect.MCGlobals;

/**
   This class is used by Jbuilder for some specific reasons
   and should not be manipulated directly and should not be
   used outside Jbuilder IDE.
 */
public class MCSocketTransportBeanInfo extends SimpleBeanInfo {
  /**
   * The transport class is resolved once into a static shared by all instances. A missing class
   * surfaces as NoClassDefFoundError while this bean info is being built.
   */
  Class beanClass = MCSocketTransportBeanInfo.cachedBeanClass == null ? (MCSocketTransportBeanInfo.cachedBeanClass = loadClass("org.quarolio.MsgConnect.MCSocket.MCSocketTransport")) : MCSocketTransportBeanInfo.cachedBeanClass;
  String iconColor16x16Filename = "MCSocketTransport_Color16.gif";
  String iconColor32x32Filename = "MCSocketTransport_Color32.gif";
  /**
   * The mono icon names are left null, so the mono icon types yield no image.
   */
  String iconMono16x16Filename;
  String iconMono32x32Filename;
  static Class cachedBeanClass;

/**
This method is used by Jbuilder for some specific reasons
   and should not be used outside Jbuilder IDE. It is responsible
   for exposing all public properties of the current layer/bean
   to IDE and provide design-time interface.
 @return PropertyDescriptor[]: all properties associated with current layer/bean.
 */
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // Each descriptor needs getter and setter methods with exactly these names on
      // MCSocketTransport. If any is missing, the IntrospectionException below skips every
      // descriptor.
      PropertyDescriptor AttemptsInterval = new PropertyDescriptor("attemptsInterval", beanClass, "getAttemptsInterval", "setAttemptsInterval");
      PropertyDescriptor AttemptsToConnect = new PropertyDescriptor("attemptsToConnect", beanClass, "getAttemptsToConnect", "setAttemptsToConnect");
      PropertyDescriptor ClientThreadLimit = new PropertyDescriptor("clientThreadLimit", beanClass, "getClientThreadLimit", "setClientThreadLimit");
      PropertyDescriptor FailOnInactive = new PropertyDescriptor("failOnInactive", beanClass, "getFailOnInactive", "setFailOnInactive");
      PropertyDescriptor InactivityTime = new PropertyDescriptor("inactivityTime", beanClass, "getInactivityTime", "setInactivityTime");
      PropertyDescriptor IncomingMemoryThreshold = new PropertyDescriptor("incomingMemoryThreshold", beanClass, "getIncomingMemoryThreshold", "setIncomingMemoryThreshold");
      PropertyDescriptor MessengerAddress = new PropertyDescriptor("messengerAddress", beanClass, "getMessengerAddress", "setMessengerAddress");
      PropertyDescriptor MessengerPort = new PropertyDescriptor("messengerPort", beanClass, "getMessengerPort", "setMessengerPort");
      PropertyDescriptor OutgoingMemoryThreshold = new PropertyDescriptor("outgoingMemoryThreshold", beanClass, "getOutgoingMemoryThreshold", "setOutgoingMemoryThreshold");
      PropertyDescriptor TempFilesFolder = new PropertyDescriptor("tempFilesFolder", beanClass, "getTempFilesFolder", "setTempFilesFolder");
      PropertyDescriptor ThreadPoolSize = new PropertyDescriptor("threadPoolSize", beanClass, "getThreadPoolSize", "setThreadPoolSize");
      PropertyDescriptor TransportMode = new PropertyDescriptor("transportMode", beanClass, "getTransportMode", "setTransportMode");
      PropertyDescriptor UseTempFilesForIncoming = new PropertyDescriptor("useTempFilesForIncoming", beanClass, "getUseTempFilesForIncoming", "setUseTempFilesForIncoming");
      PropertyDescriptor UseTempFilesForOutgoing = new PropertyDescriptor("useTempFilesForOutgoing", beanClass, "getUseTempFilesForOutgoing", "setUseTempFilesForOutgoing");

      // The IDE sees the properties in this order.
      return new PropertyDescriptor[] {
        AttemptsInterval, AttemptsToConnect, ClientThreadLimit, FailOnInactive,
        InactivityTime, IncomingMemoryThreshold, MessengerAddress, MessengerPort,
        OutgoingMemoryThreshold, TempFilesFolder, ThreadPoolSize, TransportMode,
        UseTempFilesForIncoming,
        UseTempFilesForOutgoing
      };
    } catch (IntrospectionException ex) {
        MCGlobals.DEBUG_STACKTRACE(ex);
    }

    // Returning null tells the bean framework to fall back to automatic introspection instead of
    // this list.
    return null;
  }

/**
This method is used by Jbuilder for some specific reasons
   and should not be used outside Jbuilder IDE. It returns
   an icon associated with current bean component.
 @param iconType int: icon resolution requested by an IDE.
 @return Image: a loaded icon for the resolution requested by an IDE.
 */
  public Image getIcon(int iconType) {
    switch (iconType) {
      case BeanInfo.ICON_COLOR_16x16:
        // A null file name gives a null image rather than an attempt to load it.
        return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
      case BeanInfo.ICON_COLOR_32x32:
        return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
      case BeanInfo.ICON_MONO_16x16:
        return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
      case BeanInfo.ICON_MONO_32x32:
        return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
    }
    // Icon types not listed above get no icon.
    return null;
  }

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      // The checked exception is rethrown as an unchecked error so this can be called from a field
      // initializer.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}

// end of file
