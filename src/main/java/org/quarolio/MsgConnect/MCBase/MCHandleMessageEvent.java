package org.quarolio.MsgConnect.MCBase;

import java.util.EventObject;

/**
 * Creates a MCHandleMessageEvent object for a message event on an MCQueue
 * component.
 *
 *
 * @see MCHandleMessageListener
 */
public class MCHandleMessageEvent extends EventObject {
    /**
     * The sender of the MCHandleMessageEvent event.
     *
     * @see #getSender()
     */
    private MCQueue sender;

    /**
     * The message that creates the event.
     *
     * @see #getMessage()
     */
    private MCMessage message;

    /**
     * Constructs a new MCHandleMessageEvent object.
     *
     * @param aSender    the MCQueue object that creates the event
     * @param aMessage   the message object that creates the event
     */
    public MCHandleMessageEvent(MCQueue aSender, MCMessage aMessage) {
        // EventObject rejects a null source with IllegalArgumentException, so aSender must not be
        // null.
        super(aSender);
        sender = aSender;
        message = aMessage;
    }

    /**
     * Returns the MCQueue component that fired the event.
     *
     * @return the MCQueue component that fired the event
     */
    public MCQueue getSender() {
        return sender;
    }


    /**
     * Returns the message that fired the event.
     *
     * @return the message that fired the event
     */
    public MCMessage getMessage() {
        return message;
    }

}
