package org.quarolio.MsgConnect.MCBase;

/**
 * Implement this interface if you have any interest to get
 * OnNotifyProc callback
 */

public interface MCNotifyProc {
   /**
	 * Message processing completion procedure.
	 * @param sender<BR>Specifies the sender object
	 * @param message<BR>Specifies the message
	 */

   void notifyProc(Object sender, MCMessage message);

}
