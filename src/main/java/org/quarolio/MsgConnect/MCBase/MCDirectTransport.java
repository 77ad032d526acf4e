/*
 * Moves messages between transports in the same process without any network, by handing a message
 * record straight to the destination transport's messenger queues. Each active transport is listed
 * in a shared static registry, so a sender can look up a destination by the ID carried in an
 * address such as "LOCAL:42|inbox". A sent message waits in the sender's outgoing queue until the
 * receiver's messageProcessed passes the reply back through replyReceived. replyReceived then
 * moves the entry to the messenger's completion queue; posted messages are not tracked.
 * cleanupMessages expires outgoing entries whose timeout has passed, and deactivation cancels
 * every pending entry with a shutdown error.
 */
package org.quarolio.MsgConnect.MCBase;

import java.util.List;
import java.util.Vector;

import org.quarolio.MsgConnect.MCMutex;

public class MCDirectTransport extends MCBaseTransport {

    // active transport objects cache
    private static Vector directTransports = null;

    static {
        // Every instance shares this registry, so it is guarded by the static directTransportCS
        // rather than by the per-instance criticalSection.
        directTransports = new Vector();
    }

    private static MCMutex directTransportCS = new MCMutex();

    // unique identificator of transport object
    protected String FTransportID = null;

    // outgoing messages queue
    protected Vector outgoingQueue;

    public MCDirectTransport() {
        super();
        defaultTransportName = "LOCAL";
        // The ID comes from the same counter as message IDs and becomes a decimal string such as
        // "42", the form an address carries after its ':'.
        FTransportID = Long.toString(MCMessage.getUniqueID());
        outgoingQueue = new Vector();
    }

    protected void doSetActive() throws Exception {

        // The branch tests the state as it stands after the base call.
        super.doSetActive();
        if (getActive()) {
            directTransportCS.enter();
            directTransports.addElement(this);
            directTransportCS.leave();
        } else {
            // Deregistering first means no other transport can find this one and deliver to it
            // while its queue is being drained.
            directTransportCS.enter();
            directTransports.removeElement(this);
            directTransportCS.leave();

            criticalSection.enter();
            // The loop ends only once the queue is empty, so each cancellation has to take the
            // head entry out; cancelMessage below does that.
            while (outgoingQueue.size() > 0) {
                cancelMessageByID(((MCMessageInfo) outgoingQueue.elementAt(0)).getMessage().getMsgID(),
                        EMCError.Shutdown);
            }
            criticalSection.leave();
        }
    }

    /**
     * Deactivating here takes the transport out of the static registry and cancels its pending
     * sends.
     */
    public void finalize() throws Throwable {
        setActive(false);
        super.finalize();
    }

    /**
     * Searches the registry in order under its lock and returns null when no active transport has
     * that ID; deliverMessage turns null into BadDestinationName.
     */
    public static MCDirectTransport findTransportByID(String ID) {
        int i;
        String lID;
        MCDirectTransport result;

        result = null;
        directTransportCS.enter();
        for (i = 0; i < directTransports.size(); i++) {
            lID = ((MCDirectTransport) directTransports.elementAt(i)).getTransportID();
            if (lID.compareTo(ID) == 0) {
                result = (MCDirectTransport) directTransports.elementAt(i);
                break;
            }
        }
        directTransportCS.leave();
        return result;
    }

    public String getTransportID() {
        return FTransportID;
    }

    /**
     * The queue argument is ignored; the entry always comes out of this transport's own outgoing
     * queue.
     */
    protected void cancelMessage(List Queue, MCMessageInfo info) {

        criticalSection.enter();
        outgoingQueue.removeElement(info);
        criticalSection.leave();

    }

    protected synchronized void cleanOutgoingQueue() {

        criticalSection.enter();
        try {
            while (outgoingQueue.size() > 0) {
                cancelMessageByID(((MCMessageInfo) outgoingQueue.elementAt(0)).getMessage().getMsgID(),
                        EMCError.Shutdown);
            }
        } finally {
            criticalSection.leave();
        }
    }

    protected void cleanupMessages() {
        int i = 0;
        MCMessageInfo info;
        long TC;

        TC = System.currentTimeMillis();

        boolean me;

        criticalSection.enter();
        while (i < outgoingQueue.size()) {
            info = (MCMessageInfo) outgoingQueue.elementAt(i);
            // A timeout of zero means the entry never expires, however long it waits.
            if (info.getTimeout() == 0) {
                i++;
                continue;
            }
            // For example, an entry started at 1000 ms with a timeout of 500 expires on any pass
            // at 1500 ms or later.
            me = (TC - info.getStartTime()) >= info.getTimeout();

            if (me) {
                // This removes the entry at index i, so i is not advanced: the next entry has
                // moved into that slot.
                cancelMessage(null, info);
                info.setState(MCMessageInfo.imsExpired);

                // An expired entry is finished like a reply: it goes on the completion queue, the
                // messenger's completion waiter is woken, and so is any thread waiting on the
                // reply flag.
                if (getMessenger() != null) {
                    linkCriticalSection.enter();
                    try {
                        if (messenger != null) // may be changed in another thread
                        {
                            messenger.completeCriticalSection.enter();
                            messenger.completeQueue.add(info);
                            messenger.completeEvent.signal();
                            if (info.getReplyFlag() != null) {
                                info.getReplyFlag().signal();
                            }
                            messenger.completeCriticalSection.leave();
                        }
                    } finally {
                        linkCriticalSection.leave();
                    }
                }
            } else {
                i++;
            }
        }
        criticalSection.leave();
    }

    /**
     * Returns the first outgoing entry whose message has this ID, or null.
     */
    protected MCMessageInfo getMessageByID(long MsgID) {
        MCMessageInfo Info;
        int i;
        MCMessageInfo res;

        res = null;
        i = 0;
        criticalSection.enter();
        while (i < outgoingQueue.size()) {
            Info = (MCMessageInfo) outgoingQueue.elementAt(i);
            if (Info.getMessage().getMsgID() == MsgID) {
                res = Info;
                break;
            }
            i++;
        }
        criticalSection.leave();
        return res;
    }

    /**
     * Returns false, leaving info unchanged, when the address is empty or addressValid rejects it;
     * otherwise it hands a new info to the destination and returns true.
     */
    protected boolean deliverMessage(String destAddress, MCMessageInfo info) throws EMCError {
        MCMessageInfo NewInfo = null;
        String dm;
        MCDirectTransport destTransport;
        int sp;
        long saveID;

        dm = FTransportID.toString();
        destTransport = null;
        if ((destAddress.length() > 0) && (addressValid(destAddress))) {
            info.setState(MCMessageInfo.imsWaiting);
            // get destination transport id from destination address
            sp = destAddress.indexOf('|');
            // With a '|', the text after the first ':' and up to the first '|' names the
            // destination transport, so "LOCAL:42|inbox" goes to transport "42". Without one the
            // message loops back to this transport, and dm keeps this transport's own ID.
            if (sp >= 0) {
                dm = destAddress.substring(destAddress.indexOf(':') + 1, sp);
                destTransport = findTransportByID(dm);

                if (destTransport == null) {
                    // destination transport not found
                    throw new EMCError(EMCError.BadDestinationName);
                }
            } else {
                destTransport = this;
            }

            // message delivery to acceptor
            saveID = info.getMessage().getMsgID();
            // The receiver gets a newly built info; the message ID is saved before setMessage and
            // written back afterwards, so the sender's message keeps its ID.
            NewInfo = new MCMessageInfo();
            NewInfo.setMessage(info.getMessage());
            info.getMessage().setMsgID(saveID);
            info.setTransport(this);
            NewInfo.setOrigID(info.getOrigID());
            NewInfo.setDMessenger(dm);
            // As in the socket transports, only the last '|' segment is the queue, so a route that
            // a router put before it is passed over. Without '|' the whole address is the queue
            // name. For "LOCAL:42|inbox" and "LOCAL:42|LOCAL:7|inbox" the queue is "inbox".
            NewInfo.setDQueue(destAddress.substring(destAddress.lastIndexOf('|') + 1, destAddress.length()));
            // SMessenger carries this transport's ID so that messageProcessed on the receiving
            // side can find the sender for the reply.
            NewInfo.setSMessenger(new String(FTransportID));
            NewInfo.setSendMsg(info.isSendMsg());
            // The receiver gets its own clone of the credentials.
            if (info.getCredentials() != null) {
                NewInfo.setCredentials((MCMessageCredentials) info.getCredentials().clone());
            }
            
            // A sent message is queued before delivery and inside the same lock, so its entry is
            // already in outgoingQueue when replyReceived looks for it by OrigID.
            if (info.isSendMsg()) {
                criticalSection.enter();
                try {
                    outgoingQueue.addElement(info);
                    destTransport.messageReceived(NewInfo);
                } finally {
                    criticalSection.leave();
                }
            } else {
                info = null; // no longer needed here
                destTransport.messageReceived(NewInfo);

            }
            return true;
        }
        return false;
    }

    /**
     * Runs on the destination transport. It needs messenger to be set, files the info into the
     * incoming queue by priority and wakes the messenger's incoming waiter.
     */
    protected void messageReceived(MCMessageInfo info) {

        info.setTransport(this);
        info.setState(MCMessageInfo.imsWaiting);

        messenger.incomingCriticalSection.enter();
        try {
            insertInfoIntoQueueWithPriorities(messenger.incomingQueue, info, false);
            messenger.incomingEvent.signal();
        } finally {
            messenger.incomingCriticalSection.leave();
        }
    }

    /**
     * Completion follows the same steps as expiry in cleanupMessages, all under
     * completeCriticalSection.
     */
    protected void doMessageProcessed(MCMessageInfo info) {
        messenger.completeCriticalSection.enter();
        messenger.completeQueue.addElement(info);
        messenger.completeEvent.signal();
        if (info.getReplyFlag() != null) {
            info.getReplyFlag().signal();
        }
        messenger.completeCriticalSection.leave();
    }

    /**
     * Runs on the receiving transport and sends the reply to the transport named by SMessenger; if
     * that transport is no longer registered, the reply is dropped.
     */
    protected void messageProcessed(MCMessageInfo info) {
        MCDirectTransport DestTransport;

        DestTransport = findTransportByID(info.getSMessenger());
        if (DestTransport != null) {
            DestTransport.replyReceived(info);
            info = null;                        // not longer needed here
        }
    }

    /**
     * Matches on OrigID, not message ID, and takes out only the first match. A reply whose entry
     * has already expired or been cancelled finds nothing and is ignored.
     */
    protected void replyReceived(MCMessageInfo info) {
        MCMessageInfo CurInfo;
        int i;

        CurInfo = null;
        criticalSection.enter();
        for (i = 0; i < outgoingQueue.size(); i++) {
            if (((MCMessageInfo) outgoingQueue.elementAt(i)).getOrigID() == info.getOrigID()) {
                CurInfo = (MCMessageInfo) outgoingQueue.elementAt(i);
                outgoingQueue.removeElementAt(i);
                break;
            }
        }
        criticalSection.leave();

        if (CurInfo != null) {
            CurInfo.setMessage(info.getMessage());
            info.getMessage().setData(null);                     // message data may contains information - let set null
            CurInfo.setMCError(info.getMCError());
            CurInfo.setState(info.getState());

            // message processing complete
            doMessageProcessed(CurInfo);
        }
    }

    public int getOutgoingMessagesCount() {
        return outgoingQueue.size();
    }
}
