package org.quarolio.MsgConnect.MCBase;

import java.util.EventObject;

/**
* <b>MCHandleMessageEvent</b> is passed to <code>MCHandleMessageListener</code>s when an
* <code>MCQueue</code> hands a message over for handling.
*
*
*/
public class MCHandleMessageEvent extends EventObject {

	private MCQueue sender = null;
	private MCMessage message = null;

	public MCHandleMessageEvent(MCQueue sender, MCMessage msg) {
		super(sender);	// the sender of the event
		this.sender = sender;
		this.message = msg;
	}

/**
* This property read method is used to get the value of the <code>MCQueue</code> that produced the event.
* @see org.quarolio.MsgConnect.MCBase
* @return Value of a <code>MCQueue</code> producer of the event.
*
*/
  public MCQueue getSender(){
    return sender;
  }

/**
* This property read method is used to get the <code>MCMessage</code> to be handled.
* @see org.quarolio.MsgConnect.MCBase
* @return <code>MCMessage</code> to be handled.
*
*/
  public MCMessage getMessage(){
    return message;
  }
}
