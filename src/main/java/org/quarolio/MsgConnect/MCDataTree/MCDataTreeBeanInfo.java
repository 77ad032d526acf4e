/*
 * Describes the MCDataTree bean to JavaBeans introspection. getPropertyDescriptors builds nine
 * read/write properties from explicit getter and setter names, and getIcon maps the four standard
 * icon kinds to image resource names loaded through SimpleBeanInfo.loadImage.
 */
package org.quarolio.MsgConnect.MCDataTree;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class MCDataTreeBeanInfo
	extends SimpleBeanInfo {
	
	/**
	 * Each descriptor below looks up its named accessor methods on this class.
	 */
	Class beanClass = MCDataTree.class;
	String iconColor16x16Filename = "MCDataTree_Color16.gif";
	String iconColor32x32Filename = "MCDataTree_Color32.gif";
	/**
	 * The two mono names are never assigned, so getIcon returns null for the mono icon kinds.
	 */
	String iconMono16x16Filename;
	String iconMono32x32Filename;
	public MCDataTreeBeanInfo() {
	}
	public PropertyDescriptor[] getPropertyDescriptors() {
	  try {
	          // The PropertyDescriptor constructor throws IntrospectionException if a named method
	          // is missing on beanClass, and one failure abandons the whole array.
	          PropertyDescriptor _binaryMode = new PropertyDescriptor("binaryMode", beanClass, "getBinaryMode", "setBinaryMode");
	          PropertyDescriptor _comment = new PropertyDescriptor("comment", beanClass, "getComment", "setComment");
	          PropertyDescriptor _currentKey = new PropertyDescriptor("currentKey", beanClass, "getCurrentKey", "setCurrentKey");
						PropertyDescriptor _delimiter = new PropertyDescriptor("delimiter", beanClass, "getDelimiter", "setDelimiter");
	          PropertyDescriptor _divChar = new PropertyDescriptor("divChar", beanClass, "getDivChar", "setDivChar");
	          PropertyDescriptor _lazyWrite = new PropertyDescriptor("lazyWrite", beanClass, "getLazyWrite", "setLazyWrite");
	          PropertyDescriptor _path = new PropertyDescriptor("path", beanClass, "getPath", "setPath");
	          PropertyDescriptor _simple = new PropertyDescriptor("simple", beanClass, "getSimple", "setSimple");
	          PropertyDescriptor _warningMessage = new PropertyDescriptor("warningMessage", beanClass, "getwarningMessage", "setwarningMessage");
	          PropertyDescriptor[] pds = new PropertyDescriptor[] {
	            _binaryMode,
	            _comment,
	            _currentKey,
	            _delimiter,
	            _divChar,
	            _lazyWrite,
	            _path,
	            _simple,
	            _warningMessage
	          };
	          return pds;
	        }
	        catch (IntrospectionException ex) {
	          ex.printStackTrace();
	          // Under the BeanInfo contract, a null result makes the Introspector fall back to
	          // reflection for this bean's properties.
	          return null;
	        }
	}
	public Image getIcon(int iconKind) {
	  switch (iconKind) {
	    case BeanInfo.ICON_COLOR_16x16:
	      // loadImage resolves the name as a resource relative to this BeanInfo class.
	      return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
	    case BeanInfo.ICON_COLOR_32x32:
	      return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
	    case BeanInfo.ICON_MONO_16x16:
	      return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
	    case BeanInfo.ICON_MONO_32x32:
	      return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
	  }
	  // Any unknown icon kind means the bean has no icon of that kind.
	  return null;
	}
	
}
