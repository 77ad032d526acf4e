package org.quarolio.MsgConnect.MCBase;

/**
 * Holds message data together with the IDs of the compression, sealing and
 * encryption applied to it while it passes through transport related functions.
 */

public class MCMessageDataHolder implements java.io.Serializable,
                                                       Cloneable{


	protected byte[] data = null;
	protected int encryptID = 0;
	protected int compressID = 0;
	protected int sealID = 0;

  /**
* Class constructor. Creates data holder for a specified data buffer.
* @see org.quarolio.MsgConnect.MCBase
* @param data data to be protected or processed by MessageConnect's transport component related.
* @exception NullPointerException if specified data parameter is null.
*/
	public MCMessageDataHolder(byte[] data){
		super();
		if (data == null) throw new NullPointerException();
		this.data = data;
	} // end_MCMessageDataHolder

	/**
* Property method used to get data from transport data holder for processing by customized MessageConnect
* transport component related parts.
* @see org.quarolio.MsgConnect.MCBase
* @return Data buffer for processing by MessageConnect transport component.
*/
	public byte[] getData(){
		return data;
	} // end_getData


  /**
* Property method used to set data for processing by MessageConnect transport component.
* @see org.quarolio.MsgConnect.MCBase
* @param data new message data to be processed.
* @exception NullPointerException if specified data parameter is null.
*/
	public void setData(byte[] data){
		if (data == null) throw new NullPointerException();
		this.data = data;
	} // end_setData


  /**
* Property method used to get size of the data buffer.
* @return Size of the application data.
*/
	public int getDataSize(){ return data.length; }

  /**
* Property method used to get the encryptor ID.
* @see org.quarolio.MsgConnect.MCBase
* @return ID code assigned to the encryption method used to encrypt the message.
*/

	public int getEncryptID(){ return encryptID; }

 /**
* Property method used to set ID of the encryption method.
* @see org.quarolio.MsgConnect.MCBase
* @param newVal ID code assigned to the encryption method.
*/

	public void setEncryptID(int newVal){ encryptID = newVal; }

  /**
* Property method used to get ID of compression method.
* @see org.quarolio.MsgConnect.MCBase
* @return ID code assigned to compression method used for message processing.
*/

	public int getCompressID(){ return compressID; }

  /**
* Property method used to set ID code assigned to compression method.
* @see org.quarolio.MsgConnect.MCBase
* @param newVal ID code assigned to the compression method.
*/

	public void setCompressID(int newVal){ compressID = newVal; }

   /**
* Property method used to get ID code assigned to the component used for message data integrity verification.
* @see org.quarolio.MsgConnect.MCBase
* @return ID code assigned to the sealing method used for message processing.
*/

	public int getSealID(){ return sealID; }

  /**
* Property method used to set ID code assigned to the component used for message data integrity verification.
* @see org.quarolio.MsgConnect.MCBase
* @param newVal ID code assigned to the component to be used for message integrity verification.
*/

	public void setSealID(int newVal){ sealID = newVal; }

 /**
* Returns copy of the original holder object with its own copy of the data buffer,
* or <code>null</code> if copying fails.
* @see org.quarolio.MsgConnect.MCBase
* @return copy of the data holder.
*/

	public Object clone(){
		MCMessageDataHolder clonedObj = null;

		try{
			clonedObj = (MCMessageDataHolder) super.clone();
			clonedObj.data = data.clone();
		}
		catch(Exception e){
			clonedObj = null;
		}

		return clonedObj;
	} // end_clone


}
