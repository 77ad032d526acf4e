package org.quarolio.MsgConnect.MCBase;

//Notification function that will be called on complete of the long transaction with the message callback
public interface MCNotifyProc
{
	//This function is called when send message transaction with callback is complete.
	public void notifyProc(long userData, MCMessage message);
}
