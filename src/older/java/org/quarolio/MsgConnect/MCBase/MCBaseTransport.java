package org.quarolio.MsgConnect.MCBase;

import java.io.IOException;
import java.io.ObjectOutputStream;

import org.quarolio.MsgConnect.MCMutex;

/**
* <code>MCBaseTransport</code> class is the base class for transport components.
* It can be extented to create specific transport component or user specific transport component.
* @see org.quarolio.MsgConnect.MCBase
*/
public abstract class MCBaseTransport extends java.beans.Beans implements java.io.Serializable{


/* Protected data members */

   protected String defaultTransportName 		=  null;        // transport base name, used when no name is set

   protected MCMessenger messenger 		  	= null;
	protected long			  messageExpiresAfter = 100000L;
   protected MCMutex 		  linkMCMutex 	  		= new MCMutex();

/* private data members */

   private String 			  name 		  	     		= null;				// transport's name set by a user.
   private boolean   		  active 	 	  			= true;

   private MCBaseCompression compressor 	  			= null;
   private MCBaseEncryption  encryptor 	        = null;
   private MCBaseSealing     sealer 		        	= null;
   private int 				  maxMsgSize 		  		= Integer.MAX_VALUE;   // maximal message size sent by connector component.
   private long        		  maxTimeout 		     	= Long.MAX_VALUE;      // maximal timeout used by connector component.

/**
* Compare transport to <VAL>Obj</VAL>.
* The transport components are regarded equal when they have matched component names, link to a messenger ignored.
* @see org.quarolio.MsgConnect.MCBase
* @param Obj object to be compared to transport component.
* @return <code>true</code> if the Obj is an <code>MCBaseTransport</code> with the same name reference,
* <code>false</code> otherwise.
*/
	public boolean equals(Object Obj) {
		if (Obj instanceof MCBaseTransport && ((MCBaseTransport) Obj).getName() == getName())
			return true;
		else
			return false;
	} // end_equals

/**
* This property read method is used to get the current messenger object the Transport is connected to.
* @see org.quarolio.MsgConnect.MCBase
* @return  Active <code>MCMessenger</code> component this Transport is connected to. Returns <code>null</code> if no
* <code>MCMessenger</code> is currently connected.
*/

public MCMessenger getMessenger(){
  return messenger;
} // end_getMessenger


/**
* This property write method is used to assign messenger component to the <code>MCBaseTransport</code>.
* The transport is removed from the previous messenger and added to the new one.
* While this happens the link mutex is held and the transport is deactivated; its
* previous active state is restored afterwards.
* @see org.quarolio.MsgConnect.MCBase
* @param messenger <code>MCMessenger</code> component this transport should be connected to.
*/
  public void setMessenger(MCMessenger messenger){
    if ( this.messenger != messenger ){
      // synchronize
      linkMCMutex.enter();
      try{
      boolean oldState = getActive();
      setActive(false);

      if ( this.messenger != null ){
        this.messenger.removeTransport(this);
      }

      this.messenger = messenger;
      if ( messenger != null ){
        messenger.addTransport(this);
      }

      setActive(oldState);
      }
      finally{
      linkMCMutex.leave();
      }

    }
} // end_setMessenger

/**
* Property read method to get the mutex used to synchronize access to the shared members
* of the transport and its linked components.
* @see org.quarolio.MsgConnect.MCBase
* @return Mutex used for transport component and its linked messenger
* synchronization.
*/
	public MCMutex getLinkMCMutex(){
	  return linkMCMutex;
	} // end_getLinkMCMutex

/**
* This property read method is used to get the name of the transport component.
* If name wasn't set the value of defaultTransportName is returned.
* @see org.quarolio.MsgConnect.MCBase
* @return Transport component's name.
*/
  public String getName(){
 	if ( name == null ) return defaultTransportName;
 	else return name;

  } // end_getName


/**
* This property write method is used to set the name of the transport component.
* Passing <code>null</code> resets the name to defaultTransportName.
* @see org.quarolio.MsgConnect.MCBase
* @param name Transport component's name.
*/

  public void setName(String name){
	 if ( name == null ) this.name = defaultTransportName;
	 else this.name = name;
  } // end_setName

/**
* Compressor is used to reduce message data size. It is only used for
* messages whose <code>compressID</code> matches its ID.
* @see org.quarolio.MsgConnect.MCBase
* @return Compression component used for a message data compression.
*/
	public MCBaseCompression getCompressor(){
		return compressor;
	} // end_getCompressor

/**
* This property write method is used to set compressor component used by the Transport
* for message compression and decompression. It is only used for messages whose
* <code>compressID</code> matches its ID.
* @see org.quarolio.MsgConnect.MCBase
* @param newValue compressor component used for message data compression.
*/
	public void setCompressor(MCBaseCompression newValue){
		if ( compressor != newValue ){
			// synchronize
			linkMCMutex.enter();
			try{
			boolean oldState = getActive();
			setActive(false);
			compressor = newValue;
			setActive(oldState);
			}
			finally{
			linkMCMutex.leave();
			}

		}
	} // end_setCompressor


/**
* Encryptor is used for message data encryption. Its type (encription method)
* depends on its class (implementation).
* @see org.quarolio.MsgConnect.MCBase
* @return encryption component used for message data encryption.
*/
	public MCBaseEncryption getEncryptor(){
	  return encryptor;
	} // end_getEncryptor

/**
* This property write method is used to set encryptor component used by the transport
* for message data encryption and decryption.
* @see org.quarolio.MsgConnect.MCBase
* @param encryptor encryptor component used to encrypt message data.
*/

	public void setEncryptor(MCBaseEncryption encryptor){
		if ( this.encryptor != encryptor ){
			// synchronize
			linkMCMutex.enter();
			try{
			boolean oldState = getActive();
			setActive(false);
			this.encryptor = encryptor;
			setActive(oldState);
			}
			finally{
		 	linkMCMutex.leave();
			}
		}
	}

/**
* Sealer is used for message integrity check. Its type (data signature methods)
* depends on its class (implementation). It is only used for messages whose
* <code>sealID</code> matches its ID.
*
* @see org.quarolio.MsgConnect.MCBase
* @return Signature handler.
*/
	public MCBaseSealing getSealer(){
	  return sealer;
	} // end_getSealer



/**
* This property write method is used to set sealer component for message integrity check.
* Its type (data signature methods) depends on its class (implementation).
* It is only used for messages whose <code>sealID</code> matches its ID.
*
* @see org.quarolio.MsgConnect.MCBase
* @param sealer Signature handler that should be used for message integrity check.
*/

  public void setSealer(MCBaseSealing sealer){
		if ( this.sealer != sealer ){
			// synchronize
			linkMCMutex.enter();
			try{
			boolean oldState = getActive();
			setActive(false);
			this.sealer = sealer;
			setActive(oldState);
			}
			finally{
			linkMCMutex.leave();
			}
		}
	} // end_setSealer

/* Protected methods section */

/**
* Returns true if the address starts with the transport name followed by a colon
* (case is ignored).
*
* @see org.quarolio.MsgConnect.MCBase
* @param adrToCompare destination address of the message.
* Form of string should be <code>TCP:host.example:20000,msproject</code> or <code>local:msproject</code>.
*/
	protected boolean addressValid(String adrToCompare){

		String transportName = null;
		if (getName() == null) transportName = defaultTransportName;
	    	else transportName = getName();

		return adrToCompare.regionMatches(true, 0, transportName + ":", 0, transportName.length() + 1);

	} // end_addressValid

/**
* Cancels delivery of the message described by <code>ms</code>.
*
* @see org.quarolio.MsgConnect.MCBase
* @param ms Details on message used to access information about destination queue
* name and a message code.
*/

	protected abstract  void cancelMessage(MCMessageInfo ms);


/**
* Delivers the message to the destination queue given by <code>destAddress</code>.
*
* @see org.quarolio.MsgConnect.MCBase
* @param destAddress destination address retrieved form destination messenger name
* @param ms information used by transport components to manage the message service.
* @return <code>false</code> if the message wasn't delivered to the destination.
*
*/
	protected abstract  boolean deliverMessage(String destAddress, MCMessageInfo ms);


/**
* This method is called when message delivery is completed.
*
* @see org.quarolio.MsgConnect.MCBase
* @param ms information identifying the message being processed.
*/
	protected abstract  void messageProcessed(MCMessageInfo ms)
														throws Exception;



/**
* Method called when the <code>Active</code> property changes its value while a messenger
* is connected. Subclasses start or stop their transport work here depending on
* <code>getActive()</code>.
* @see org.quarolio.MsgConnect.MCBase
* @exception Exception if activation or deactivation fails.
*/

	protected void doSetActive() throws Exception{};

/* Public propeties */
/**
* Property method to get the active state of the transport component.
* @see org.quarolio.MsgConnect.MCBase
* @return <code>True</code> transport is or must be active, <code>false</code> otherwise.
*
*/
	public boolean getActive(){
		return active;
	} // end_getActive

/**
* Invoking of <code>setActive</code> with <code>true</code> activates
* transport component, invoking it with <code>false</code> deactivates
* the transport. If a messenger is connected, <code>doSetActive</code> is called;
* when it fails the transport becomes inactive and a <code>RuntimeException</code> is thrown.
* @see org.quarolio.MsgConnect.MCBase
* @param newValue set <code>true</code> to activate transport component.
*
*/
  public void setActive(boolean newValue){
	 if ( active != newValue ){
	 	active = newValue;
		if ( getMessenger() != null ){
		   try{
			  doSetActive();
		   }
		   catch (Exception e){
		      e.printStackTrace();
			  active = false;
			  throw new RuntimeException();
		   } // end_try_catch_setActive
		} // end_getMessenger
	} // end_setActive
}

/**
* Sets the maximal size of the message that the transport component sends.
* @see org.quarolio.MsgConnect.MCBase
*
*/
  public void setMaxMsgSize(int maxMsgSize){
    	this.maxMsgSize = maxMsgSize;
  }

/**
* Used to get value of the maximal message size used by the transport component.
* @see org.quarolio.MsgConnect.MCBase
*
*/
  public int getMaxMsgSize(){
    	return maxMsgSize;
  }

/**
* Sets the maximal timeout used by the transport component.
* @see org.quarolio.MsgConnect.MCBase
*
*/

  public void setMaxTimeout(long maxTimeout){
    	this.maxTimeout = maxTimeout;
  }

/**
* Property method used to get the maximal timeout used by the transport component.
* @see org.quarolio.MsgConnect.MCBase
*
*/
  public long getMaxTimeout(){
    	return maxTimeout;
  }

/**
* Method used for message data preparing to be sent to <VAL>destAddr</VAL>.
* Data is compressed, sealed and encrypted in this order. Each ID of <code>msgData</code>
* is reset to 0 when no matching component is set or the step fails.
*
* @see org.quarolio.MsgConnect.MCBase
* @param destAddr destination address of the message.
* @param msgData source data with flags identifying the compression, encryption and authentification to perform.
*
*/
	public void prepareDataBlock(String destAddr, MCMessageDataHolder msgData){

		linkMCMutex.enter();

		if ( msgData.getCompressID() > 0 ) {
			if ( (compressor == null) || (compressor.getID() != msgData.getCompressID()) )
				msgData.setCompressID(0);
			else
				if (! compressor.compress(destAddr, msgData) )
					msgData.setCompressID(0);
		}
		else
			msgData.setCompressID(0);
		if ( msgData.getSealID() > 0 ) {
			if ( (sealer == null) || (sealer.getID() != msgData.getSealID()) )
				msgData.setSealID(0);
			else
				if (! sealer.seal(destAddr, msgData) )
					msgData.setSealID(0);
		}
		else
			msgData.setSealID(0);

		if ( msgData.getEncryptID() > 0 ) {
			if ( (encryptor == null) || (encryptor.getID() != msgData.getEncryptID()) )
				msgData.setEncryptID(0);
			else
			  	if (! encryptor.encrypt(destAddr, msgData) )
				  	msgData.setEncryptID(0);
		}
		else
			msgData.setEncryptID(0);

		linkMCMutex.leave();
	}

/**
* Method used for message data processing after it has come from <VAL>sourceAddr</VAL>.
* <p>
* Data is decrypted, unsealed and decompressed in this order; each step runs only
* when the matching component is set. <VAL>False</VAL> is returned when a step fails,
* the remaining steps are then skipped.
* </p>
* @see org.quarolio.MsgConnect.MCBase
* @param sourceAddr address of the message sender.
* @param msgData destination to store retrieved message data.
*
*/
	public boolean unprepareDataBlock(String sourceAddr, MCMessageDataHolder msgData){

		boolean retVal = true;

		linkMCMutex.enter();

		if ( msgData.getEncryptID() != 0 ){
			if ( (encryptor != null) && (encryptor.getID() == msgData.getEncryptID()) )
				retVal = encryptor.decrypt(sourceAddr, msgData);
		}

      if ( retVal && msgData.getSealID() != 0 ) {
         if ( (sealer != null) && (sealer.getID() == msgData.getSealID()) )
            retVal = sealer.unseal(sourceAddr, msgData);
      }

      if ( retVal && msgData.getCompressID() != 0 ){
		 	if ( (compressor != null) && (compressor.getID() == msgData.getCompressID()) )
            retVal = compressor.decompress(sourceAddr, msgData);
      }

		linkMCMutex.leave();

		return retVal;

	} // end_unprepareDataBlock

/**
* Custom serialization hook; writes the default serializable fields.
*
* @see org.quarolio.MsgConnect.MCBase
*
*/
	private void writeObject(ObjectOutputStream oos) throws IOException{
      oos.defaultWriteObject();

   } // end_writeObject
/**
* Custom deserialization hook; reads the default serializable fields.
*
* @see org.quarolio.MsgConnect.MCBase
*
*/

  private void readObject(java.io.ObjectInputStream ois)
   	throws ClassNotFoundException, IOException{
   ois.defaultReadObject();

  }

/**
* For internal usage only.
* @see org.quarolio.MsgConnect.MCBase
*
*/

  protected String getMessageSource(MCMessageInfo mci){

	  StringBuffer sb = new StringBuffer();
	  if ( getName() == null ) sb.append(defaultTransportName);
    	else sb.append(getName());
   	sb.append(':');
	  sb.append(mci.getSMessenger());
	  return sb.toString();

  }

  public void destroy(){
	  setActive(false);
  }

  public void finalize() throws Throwable{
     destroy();
     super.finalize();
  }

}
