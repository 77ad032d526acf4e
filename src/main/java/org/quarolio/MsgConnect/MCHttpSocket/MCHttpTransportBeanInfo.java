/*
 * Describes MCHttpTransport to JavaBeans tools. It exposes the proxy address, proxy port and
 * use-proxy flag as editable properties through their getter and setter pairs, and supplies color
 * icons that SimpleBeanInfo.loadImage reads as resources beside this class.
 */
package org.quarolio.MsgConnect.MCHttpSocket;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.quarolio.MsgConnect.MCGlobals;

	public class MCHttpTransportBeanInfo extends SimpleBeanInfo {

	Class beanClass = MCHttpTransport.class;
	String iconColor16x16Filename = "MCHttpTransport_Color16.gif";
	String iconColor32x32Filename = "MCHttpTransport_Color32.gif";
	/**
	 * No monochrome icon files are named, so getIcon returns null for the two mono kinds.
	 */
	String iconMono16x16Filename;
	String iconMono32x32Filename;
	public MCHttpTransportBeanInfo () {
	}

	/**
	 * Builds the three descriptors on each call. If introspection fails, for example because a
	 * named accessor does not exist, the trace is logged and null is returned, and the
	 * Introspector then falls back to its own analysis of the class.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor _proxyAddress = new PropertyDescriptor ( "proxyAddress", beanClass, "getProxyAddress", "setProxyAddress" );
			PropertyDescriptor _proxyPort = new PropertyDescriptor ( "proxyPort", beanClass, "getProxyPort", "setProxyPort" );
			PropertyDescriptor _useProxy = new PropertyDescriptor ( "useProxy", beanClass, "getUseProxy", "setUseProxy" );
			PropertyDescriptor[] pds = new PropertyDescriptor[]{
				_proxyAddress, _proxyPort, _useProxy};
			return pds;
		} catch (IntrospectionException ex) {
			MCGlobals.DEBUG_STACKTRACE(ex);
			return null;
		}

	}

	/**
	 * This method returns an image object that can be used to
	 * represent the bean in toolboxes, toolbars, etc.
	 *
	 */
	public Image getIcon(int iconKind) {
		switch ( iconKind ) {
		case BeanInfo.ICON_COLOR_16x16:
			return iconColor16x16Filename != null ? loadImage( iconColor16x16Filename ) : null;
		case BeanInfo.ICON_COLOR_32x32:
			return iconColor32x32Filename != null ? loadImage( iconColor32x32Filename ) : null;
		case BeanInfo.ICON_MONO_16x16:
			return iconMono16x16Filename != null ? loadImage( iconMono16x16Filename ) : null;
		case BeanInfo.ICON_MONO_32x32:
			return iconMono32x32Filename != null ? loadImage( iconMono32x32Filename ) : null;
		}
		return null;
	}

}
