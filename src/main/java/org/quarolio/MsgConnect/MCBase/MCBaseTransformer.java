package org.quarolio.MsgConnect.MCBase;

/**
* <code>MCBaseTransformer</code> class is the base class for security (encryption, compression and sealing) components.
* It is extented by <code>MCBaseSealing</code>, <code>MCBaseEncryption</code> and <code>MCBaseCompression</code> to set the component type.
* @see org.quarolio.MsgConnect.MCBase
*/
public abstract class MCBaseTransformer extends java.beans.Beans 
	implements java.io.Serializable, Cloneable{

/**
* Property read method.
* @see org.quarolio.MsgConnect.MCBase
* @return The component's ID.
*/
	public abstract int getID();
}
