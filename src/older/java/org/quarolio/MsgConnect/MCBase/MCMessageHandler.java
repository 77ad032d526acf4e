package org.quarolio.MsgConnect.MCBase;

import java.util.Vector;

/**
 * A message handler is an object used within <code>MCQueue</code> components
 * for delegation of message handling responsibility to its message handler listeners.
 * Listeners are called in the order they were added until one of them
 * reports the message as handled.
*/

public class MCMessageHandler implements java.io.Serializable,
                                                       Cloneable{


	private boolean enabled = true;
	private int msgCodeHigh = 0;
	private int msgCodeLow = 0;

	protected transient Vector MCHandleMessageListeners;			// replaced by a new copy on every change

  /**
* Copies the enabled flag, code range and listeners of <VAL>sourceObj</VAL> if it is
* a <VAL>MCMessageHandler</VAL>; the listeners are added to this handler's listeners.
* Other objects are ignored.
* @see org.quarolio.MsgConnect.MCBase
*/
	public void assign(Object sourceObj){
        	if (sourceObj instanceof MCMessageHandler){
        		setEnabled(((MCMessageHandler) sourceObj).getEnabled());
        		setMsgCodeHigh(((MCMessageHandler) sourceObj).getMsgCodeHigh());
        		setMsgCodeLow(((MCMessageHandler) sourceObj).getMsgCodeLow());

            	Vector listeners = (((MCMessageHandler) sourceObj).MCHandleMessageListeners);
            	if (listeners != null) {
                int n = listeners.size();

            	for (int i = 0; i < n; i++)
                		addMessageListener((MCHandleMessageListener) listeners.elementAt(i));
            	}
        	}
	} // end_assign

/**
* This method removes one message handler listener from the
* message handler listeners collection.
* @see org.quarolio.MsgConnect.MCBase
*/
   public synchronized void removeMessageListener(MCHandleMessageListener l) {
      if ( (MCHandleMessageListeners == null) || (!(MCHandleMessageListeners.contains(l))) ) return;
      else{
         Vector v = (Vector) MCHandleMessageListeners.clone();
         v.removeElement(l);
         MCHandleMessageListeners = v;
      }
   } // end_removeMessageListener

/**
* This method adds one message handler listener to the
* listeners collection, unless it is already there.
* @see org.quarolio.MsgConnect.MCBase
*/
   public synchronized void addMessageListener(MCHandleMessageListener l) {
      Vector v = (MCHandleMessageListeners == null) ? new Vector(2) : (Vector)MCHandleMessageListeners.clone();

      if (!v.contains(l)) {
         v.addElement(l);
         MCHandleMessageListeners = v;
      }
   } // end_addMessageListener

/**
* Used to fire <code>MessageHandler</code>'s event to registered message handler listeners.
*
* @see org.quarolio.MsgConnect.MCBase
* @param e message handler listener event passed to the received message.
* @return boolean value indicating if message is processed.
*
*/

  protected boolean fireMessage(MCHandleMessageEvent e){
  		boolean retVal = false;

   		if ( MCHandleMessageListeners != null ) {
      			Vector targets = MCHandleMessageListeners;
      			int cnt = targets.size();

      			for (int i = 0; i < cnt; i++) {
            			retVal = ((MCHandleMessageListener) targets.elementAt(i)).handleMessage(e);
            			if ( retVal ) break;	// abort message handling
      			} // for
   		} // end_if
   		return retVal;

  } // end_fireMessage()

/**
* Property read method returns the Enabled value of the MCMessageHandler.
* @see org.quarolio.MsgConnect.MCBase
* @return Defined enabled value of the MCMessageHandler property.
*
*/
	public boolean getEnabled(){
		return enabled;
	} // end_getEnabled

/**
* Property write method can be used to define enabled value of the MCMessageHandler property.
* @see org.quarolio.MsgConnect.MCBase
* @param newValue new Enabled value of the message handler.
*
*/
	public void setEnabled(boolean newValue){
		enabled = newValue;
	} // end_setEnabled

/**
* Property read method can be used to retrieve high range MsgCode value of the  MCMessageHandler code range definition: <VAL>MsgCodeLow</VAL> to <VAL>MsgCodeHigh</VAL>.
* @see org.quarolio.MsgConnect.MCBase
* @return Defined high MsgCode value of the MCMessageHandler property.
*
*/
	public int getMsgCodeHigh(){
		return msgCodeHigh;
	} // end_getMsgCodeHigh

/**
* Property write method can be used to define high range value of the MCMessageHandler code range definition: <VAL>MsgCodeLow</VAL> to <VAL>MsgCodeHigh</VAL>.
* @see org.quarolio.MsgConnect.MCBase
* @param newValue new MsgCodeHigh value of the message handler.
*
*/
	public void setMsgCodeHigh(int newValue){
		msgCodeHigh = newValue;
	} // end_setMsgCodeHigh

/**
* Property read method can be used to retrieve lower range MsgCode value from the  MCMessageHandler code range definition: <VAL>MsgCodeLow</VAL> to <VAL>MsgCodeHigh</VAL>.
* @see org.quarolio.MsgConnect.MCBase
* @return Defined low MsgCode value of the MCMessageHandler property.
*
*/
	public int getMsgCodeLow(){
		return msgCodeLow;
	} // end_getMsgCodeLow

/**
* Property write method can be used to define low range value of the MCMessageHandler code range definition: <VAL>MsgCodeLow</VAL> to <VAL>MsgCodeHigh</VAL>.
* @see org.quarolio.MsgConnect.MCBase
* @param newValue MsgCodeLow value of the message handler.
*
*/
	public void setMsgCodeLow(int newValue){
		msgCodeLow = newValue;
	} // end_setMsgCodeLow

  /**
* Returns a shallow copy of the original <VAL>MCMessageHandler</VAL> object.
* @see org.quarolio.MsgConnect.MCBase
* @return copy of the <VAL>MCMessageHandler</VAL> object.
*
*/

	public Object clone(){
		MCMessageHandler clonedObj = null;

		try{
			clonedObj = (MCMessageHandler) super.clone();
  		}
  		catch(CloneNotSupportedException e){
    		clonedObj = null;
  		}

  		return clonedObj;
	} // end_clone()


}
