/*
 * Routes a received message info to handlers and reports back to the owning messenger.
 * processMessage scans the handler collection in order and stops at the first enabled handler
 * whose inclusive code range covers the message code and which returns true. If none does, the
 * unhandled-message listeners are tried, and if they also decline, the message result is set to 0.
 * Either way the messenger's messageProcessed is then called. The listener list is copy-on-write,
 * so a fire in progress keeps iterating the Vector it captured.
 */
package org.quarolio.MsgConnect.MCBase;

import java.beans.Beans;
import java.io.Serializable;
import java.util.Vector;

import org.quarolio.MsgConnect.MCGlobals;

public class MCQueue extends Beans implements Serializable, Cloneable {

  private MCMessageHandlers handlers = new MCMessageHandlers(this);
  private MCMessenger messenger = null;
  private String queueName = null;
  private Vector MCHandleMessageListeners;


    /**
     * default constructor
     */
    public MCQueue() {
        this.queueName = "";
    }

    /**
     * Constructor with queue name
     * @param queueName The name of this queue
     */
    public MCQueue(String queueName) {
        this.queueName = queueName;
    }


    /**
     * @param handlers MCMessageHandlers - The handlers of this queue
     */
    public void setHandlers(MCMessageHandlers handlers) {
        // Hands the given collection to assign on the existing object instead of replacing the
        // field, so getHandlers keeps returning the same object that was built with this queue as
        // owner.
        this.handlers.assign(handlers);
    }

    /**
     * @return MCMessageHandlers
     */
    public MCMessageHandlers getHandlers() {
        return handlers;
    }


    /**
     * Set messenger to this queue
     * @param value MCMessenger
     */
    public void setMessenger(MCMessenger value) {
        // Returning early on the same messenger avoids a needless remove and re-add; otherwise the
        // queue detaches from the old messenger before joining the new one.
        if (messenger == value) return;

        if (messenger != null && messenger != value)
            messenger.removeQueue(this);

        messenger = value;

        if (messenger  != null)
            messenger.addQueue(this);
    }

    /**
     *
     * @return MCMessenger
     */
    public MCMessenger getMessenger() {
        return messenger;
    }


    /**
     * @param name The name of this queue
     */
    public void setQueueName(String name) {
        queueName = name;
    }

    /**
     * @return queueName as String - The name of this queue
     */
    public String getQueueName() {
        return queueName;
    }

    /**
     * Method call if messege is in MessageQueue
     */
    protected void processMessage(MCMessageInfo info) {
        boolean handled = false;

        // A messenger is required because the result is always reported through messageProcessed
        // at the end.
        if( messenger == null){
            MCGlobals.DEBUG_PRINTLN("Error in MCQueue.processMessage. Queue does not belong to any messenger.");
            throw new NullPointerException("Queue does not belong to any messenger.");
        }
        for(int i = 0; i< handlers.size(); i++) {
            MCMessageHandler mh = handlers.getItems(i);
            // Bounds are inclusive: a handler with low 100 and high 199 receives code 150 and also
            // codes 100 and 199.
            if(mh.getMsgCodeHigh() >= info.getMessage().getMsgCode()
               && mh.getMsgCodeLow() <= info.getMessage().getMsgCode()
               && mh.getEnabled()) {
                    handled = mh.fireMessage( new MCHandleMessageEvent(this, info.getMessage()));
            }
            // A handler that returns false lets later handlers in the collection try the same
            // message.
            if (handled) break;
        }

        if(!handled) {
            MCGlobals.DEBUG_PRINTLN("MCQueue.processMessage. Message " + info.getMessage().getMsgCode() + " -- calling unhandled filter.");
            handled = fireUnhandledMessage(new MCHandleMessageEvent (this, info.getMessage()));
            if (!handled)
                info.getMessage().setResult(0);
        }

        try {
            // Called whether or not anything handled the message; an EMCError here is only logged.
            messenger.messageProcessed(info.getMessage());
        }
        catch( EMCError e){
            MCGlobals.DEBUG_STACKTRACE(e);
        }
    }


    //-----------------   Unhandled message filter start ------------------
    public synchronized void removeUnhandledMessageListener(MCHandleMessageListener l) {
      if (MCHandleMessageListeners != null && MCHandleMessageListeners.contains(l)) {
        @SuppressWarnings("unchecked")
        Vector<MCHandleMessageListener> v = (Vector<MCHandleMessageListener>) MCHandleMessageListeners.clone();
        v.removeElement(l);
        MCHandleMessageListeners = v;
      }
    }

    public synchronized void addUnhandledMessageListener(MCHandleMessageListener l) {
        Vector<MCHandleMessageListener> v = MCHandleMessageListeners == null ? new Vector<MCHandleMessageListener>(2) :
                  (Vector<MCHandleMessageListener>) MCHandleMessageListeners.clone();
      // Adding a listener that is already present leaves the list unchanged.
      if (!v.contains(l)) {
        v.addElement(l);
        MCHandleMessageListeners = v;
      }
    }

    protected boolean fireUnhandledMessage(MCHandleMessageEvent e) {
      boolean res = false;
      if (MCHandleMessageListeners != null) {
        Vector<?> listeners = MCHandleMessageListeners;
        int count = listeners.size();
        // Returns true at the first listener that accepts the event, and false when there are no
        // listeners or all decline.
        for (int i = 0; i < count; i++)
          if((res = ((MCHandleMessageListener) listeners.elementAt(i)).handleMessage(e))){
                return res;
        }
      }
      return res;
    }
  //-----------------   Unhandled message filter end ------------------
}
