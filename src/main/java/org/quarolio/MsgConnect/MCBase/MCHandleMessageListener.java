package org.quarolio.MsgConnect.MCBase;

public interface MCHandleMessageListener extends java.util.EventListener {

/**
* Called for each registered listener in the order they were added to a
* <code>MCMessageHandler</code>, until one of them returns <code>true</code>.
*
* @see org.quarolio.MsgConnect.MCBase
* @param event event describing the message and the queue that produced it.
* @return <code>true</code> if the message was handled.
*/

	public abstract boolean handleMessage(MCHandleMessageEvent event);
}
