package org.quarolio.MsgConnect.MCBase;

import java.io.Serializable;
import java.util.Vector;

/*
 *******************************************************************************************
 * Class    : MCMessageHandler
 *
 * Contain structure own MessageHandler Item
 *
 * @see MCMessageHandlers
 *
 *******************************************************************************************
 */
public class MCMessageHandler implements Serializable, Cloneable {

    /**
     * The code range runs from msgCodeLow to msgCodeHigh, and both start at 0.
     */
    private boolean enabled = true;               // enabled/disabled intercept event
    private int msgCodeHigh = 0;       // max message code
    private int msgCodeLow = 0;    // min message code
    protected Vector MCHandleMessageListeners; // Vector containing handlers of MCHandleMessage event

    /**
     * assign one variable to another
     */
    public void assign(Object o) {

        if (o instanceof MCMessageHandler) {
            setEnabled(((MCMessageHandler) o).getEnabled());
            setMsgCodeHigh(((MCMessageHandler) o).getMsgCodeHigh());
            setMsgCodeLow(((MCMessageHandler) o).getMsgCodeLow());
            Vector listeners = ((MCMessageHandler) o).MCHandleMessageListeners;
            if (listeners != null) {
                final int count = listeners.size();
                for (int i = 0; i < count; i++) {
                    addMessageListener((MCHandleMessageListener) listeners.elementAt(i));
                }
            }

        }
    }

    /**
     * Copy-on-write: a new vector replaces the old one, so a fireMessage loop already running
     * keeps its unchanged snapshot.
     */
    public synchronized void removeMessageListener(MCHandleMessageListener l) {
        if (MCHandleMessageListeners != null && MCHandleMessageListeners.contains(l)) {
            Vector v = (Vector) MCHandleMessageListeners.clone();
            v.removeElement(l);
            MCHandleMessageListeners = v;
        }
    }

    /**
     * Copy-on-write like removeMessageListener. A listener already present leaves the vector
     * untouched.
     */
    public synchronized void addMessageListener(MCHandleMessageListener l) {
        Vector v = (MCHandleMessageListeners == null ? new Vector(2) : (Vector) MCHandleMessageListeners.clone());
        if (!v.contains(l)) {
            v.addElement(l);
            MCHandleMessageListeners = v;
        }
    }

    /**
     * Stops at the first listener that returns true. Returns false when there are no listeners or
     * all of them decline.
     */
    protected boolean fireMessage(MCHandleMessageEvent e) {
        boolean res = false;

        if (MCHandleMessageListeners != null) {
            Vector listeners = MCHandleMessageListeners;
            final int count = listeners.size();
            for (int i = 0; i < count; i++) {
                res = ((MCHandleMessageListener) listeners.elementAt(i)).handleMessage(e);
                if (res) {
                    break;
                }
            }
        }
        return res;
    }

    /**
     * returns current enabled/disabled state of message intercept event
     * @return true - if enabled
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * changes state of message intercept event
     * @param b true - if enabled false - disabled
     */
    public void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * returns current high limit for message code identifier
     * @return high limit
     */
    public int getMsgCodeHigh() {
        return msgCodeHigh;
    }

    /**
     * sets the high limit for message code identifier
     * @param id new high limit
     */
    public void setMsgCodeHigh(int id) {
        msgCodeHigh = id;
    }

    /**
     * returns current low limit for message code identifier
     * @return  low limit
     */
    public int getMsgCodeLow() {
        return msgCodeLow;
    }

    /**
     * sets the low limit for message code identifier
     * @param id new low limit
     */
    public void setMsgCodeLow(int id) {
        msgCodeLow = id;
    }

    /**
     * Shallow copy that starts out sharing the listener vector. Because add and remove replace the
     * vector rather than change it, later changes on one copy do not reach the other.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
