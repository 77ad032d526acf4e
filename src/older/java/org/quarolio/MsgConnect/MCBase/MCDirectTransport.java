/*
 * Delivers messages inside one process by placing them straight into the linked messenger's
 * incoming queue, holding that messenger's incoming mutex and signalling its incoming event. When
 * a message is processed, it goes to the complete queue and any reply flag is signalled.
 */
package org.quarolio.MsgConnect.MCBase;

public class MCDirectTransport extends MCBaseTransport {

	public MCDirectTransport(){
		super();
		// With this default name, addressValid accepts addresses that begin with "LOCAL:", in any
		// case.
		defaultTransportName = "LOCAL";
	}
	
   protected boolean deliverMessage(String destAddress, MCMessageInfo ms) {

		  boolean retVal = false;

      	if ( destAddress.length() > 0 ){
        		if ( addressValid(destAddress) ) {

        	    	ms.setState((byte) 2);
				ms.setSMessenger("LOCAL:");
				ms.setDQueue(destAddress);
				ms.setTransport(this);

				messenger.incomingMCMutex.enter();

        	    	if ( ms.isSendMsg() ) {
					// Send messages go in before the first non-send entry, so they get ahead of
					// posted ones but stay in order among themselves; with [send, post] queued,
					// the new one lands at index 1.
					for (int i = 0; i <= messenger.incomingQueue.size(); i++)
						if ( (i == messenger.incomingQueue.size()) ||
							!((MCMessageInfo)(messenger.incomingQueue.elementAt(i))).isSendMsg() ) {
							messenger.incomingQueue.insertElementAt(ms, i);
						break;
        				}
            		}
				else
        	    	      messenger.incomingQueue.add(ms);


				messenger.incomingEvent.signal();
				messenger.incomingMCMutex.leave();

        	    	retVal = true;
        		} //end_if_addressValid
		} //end_if

		return retVal;

  	}	//end_deliverMessage(

   protected void messageProcessed(MCMessageInfo ms) {

		  messenger.incomingMCMutex.enter();
		  messenger.completeQueue.add(ms);
		  messenger.completeEvent.signal();

  		  // The reply flag is signalled only after the message is in the complete queue, under the
  		  // same mutex.
  		  if ( ms.getReplyFlag() != null ) ms.getReplyFlag().signal();
        	  messenger.incomingMCMutex.leave();

   } //end_messageProcessed

	protected void cancelMessage(MCMessageInfo ms) {}

}
