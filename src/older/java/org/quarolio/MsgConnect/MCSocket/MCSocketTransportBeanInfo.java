/*
 * Describes MCSocketTransport to JavaBeans tools. It lists fourteen read-write properties by their
 * exact getter and setter names and supplies the two colour icons. The target class is resolved
 * when the beanClass field is initialised, through loadClass, and cached in the static
 * transportClass. getPropertyDescriptors and the icon lookup therefore depend on that resolution
 * having succeeded. Icon files are loaded with SimpleBeanInfo.loadImage, which finds them as
 * resources relative to this class.
 */
package org.quarolio.MsgConnect.MCSocket;

/**
 * This class contains MCSocketTransportBeanInfo BeanInfo description. 
 * 
 */
public class MCSocketTransportBeanInfo extends java.beans.SimpleBeanInfo
{
    // Targeted class
    Class beanClass = transportClass == null ? (transportClass = loadClass("org.quarolio.MsgConnect.MCSocket.MCSocketTransport")) : transportClass;
    
    // Icons filenames
    String
        iconColor16x16Filename = "MCSocketTransport_Color16.gif",
        iconColor32x32Filename = "MCSocketTransport_Color32.gif",
        iconMono16x16Filename = null,
        iconMono32x32Filename = null
    ;
    
    /**
     * Constructing an instance runs the beanClass initializer, which loads MCSocketTransport on
     * first use and reuses the cached class afterwards.
     */
    public MCSocketTransportBeanInfo()
    {
    }

    // Property array 
    public java.beans.PropertyDescriptor[] getPropertyDescriptors ()
    {
        // If any accessor name is not found on beanClass with matching types, its constructor
        // throws IntrospectionException, which drops the whole array, not just that property.
        try
        {
            // Each descriptor names its accessors explicitly, so renaming a getter or setter in
            // MCSocketTransport requires the same rename here.
            java.beans.PropertyDescriptor attemptsInterval = new java.beans.PropertyDescriptor("attemptsInterval", beanClass, "getAttemptsInterval", "setAttemptsInterval");
            java.beans.PropertyDescriptor attemptsToConnect = new java.beans.PropertyDescriptor("attemptsToConnect", beanClass, "getAttemptsToConnect", "setAttemptsToConnect");
            java.beans.PropertyDescriptor clientThreadLimit = new java.beans.PropertyDescriptor("clientThreadLimit", beanClass, "getClientThreadLimit", "setClientThreadLimit");
            java.beans.PropertyDescriptor failOnInactive = new java.beans.PropertyDescriptor("failOnInactive", beanClass, "getFailOnInactive", "setFailOnInactive");
            java.beans.PropertyDescriptor inactivityTime = new java.beans.PropertyDescriptor("inactivityTime", beanClass, "getInactivityTime", "setInactivityTime");
            java.beans.PropertyDescriptor incomingMemoryThreshold = new java.beans.PropertyDescriptor("incomingMemoryThreshold", beanClass, "getIncomingMemoryThreshold", "setIncomingMemoryThreshold");
            java.beans.PropertyDescriptor messengerAddress = new java.beans.PropertyDescriptor("messengerAddress", beanClass, "getMessengerAddress", "setMessengerAddress");
            java.beans.PropertyDescriptor messengerPort = new java.beans.PropertyDescriptor("messengerPort", beanClass, "getMessengerPort", "setMessengerPort");
            java.beans.PropertyDescriptor outgoingMemoryThreshold = new java.beans.PropertyDescriptor("outgoingMemoryThreshold", beanClass, "getOutgoingMemoryThreshold", "setOutgoingMemoryThreshold");
            java.beans.PropertyDescriptor tempFilesFolder = new java.beans.PropertyDescriptor("tempFilesFolder", beanClass, "getTempFilesFolder", "setTempFilesFolder");
            java.beans.PropertyDescriptor threadPoolSize = new java.beans.PropertyDescriptor("threadPoolSize", beanClass, "getThreadPoolSize", "setThreadPoolSize");
            java.beans.PropertyDescriptor transportMode = new java.beans.PropertyDescriptor("transportMode", beanClass, "getTransportMode", "setTransportMode");
            java.beans.PropertyDescriptor useTempFilesForIncoming = new java.beans.PropertyDescriptor("useTempFilesForIncoming", beanClass, "getUseTempFilesForIncoming", "setUseTempFilesForIncoming");
            java.beans.PropertyDescriptor useTempFilesForOutgoing = new java.beans.PropertyDescriptor("useTempFilesForOutgoing", beanClass, "getUseTempFilesForOutgoing", "setUseTempFilesForOutgoing");

            // The entries are listed alphabetically by property name.
            java.beans.PropertyDescriptor[] pds = new java.beans.PropertyDescriptor[]
            {
                attemptsInterval,
                attemptsToConnect,
                clientThreadLimit,
                failOnInactive,
                inactivityTime,
                incomingMemoryThreshold,
                messengerAddress,
                messengerPort,
                outgoingMemoryThreshold,
                tempFilesFolder,
                threadPoolSize,
                transportMode,
                useTempFilesForIncoming,
                useTempFilesForOutgoing
            };
            return pds;
        }
        catch(java.beans.IntrospectionException e)
        {
            // Returning null follows the BeanInfo contract for "no explicit information", so the
            // Introspector falls back to discovering properties by reflection.
            e.printStackTrace();
            return null;
        }
    }

//  Static class variables
    static Class transportClass;

    /**
     * Maps the four BeanInfo icon kinds to the filename fields. Only the two colour sizes have
     * files, so mono requests and any unknown kind yield null. loadImage also returns null when a
     * named resource cannot be found.
     */
    public java.awt.Image getIcon(int iconKind)
    {
        switch (iconKind)
        {
            case java.beans.BeanInfo.ICON_COLOR_16x16:
                return (iconColor16x16Filename != null)  ?  loadImage(iconColor16x16Filename)  :  null;

            case java.beans.BeanInfo.ICON_COLOR_32x32:
                return (iconColor32x32Filename != null)  ?  loadImage(iconColor32x32Filename)  :  null;

            case java.beans.BeanInfo.ICON_MONO_16x16:
                return (iconMono16x16Filename != null)  ?  loadImage(iconMono16x16Filename)  :  null;

            case java.beans.BeanInfo.ICON_MONO_32x32:
                return (iconMono32x32Filename != null)  ?  loadImage(iconMono32x32Filename)  :  null;
        } 
        return null;
    }
    
    /**
     * Resolves the transport class by name at runtime. A missing class surfaces as
     * NoClassDefFoundError during field initialisation, so constructing this BeanInfo fails
     * instead of building descriptors for a null class.
     */
    static Class loadClass(String name)
    {
        try
        {   
            return Class.forName(name);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

}
