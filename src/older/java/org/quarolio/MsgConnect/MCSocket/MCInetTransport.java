package org.quarolio.MsgConnect.MCSocket;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCBaseTransport;
import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessageInfo;
import org.quarolio.MsgConnect.MCBase.ValidateCredentialsEvent;
import org.quarolio.MsgConnect.MCMutex;
import org.quarolio.MsgConnect.MCRemoteAddress;
import org.quarolio.MsgConnect.MCSock.EMCSockError;
import org.quarolio.MsgConnect.MCSock.MCSocket;
import org.quarolio.MsgConnect.MCThreadPool;

/**
 * The <code>MCInetTransport</code> class is a base class for TCP message transports.
 */
public abstract class MCInetTransport extends MCBaseTransport {
    /**
     * Guards connections and outgoingQueue. Every change to either vector in this class happens
     * while holding it.
     */
    protected MCMutex criticalSection;
    protected long inactivityTime;
    protected long attemptsInterval;
    protected int attemptsToConnect;
    protected Vector connections;
    protected boolean failOnInactive;
    protected long incomingMemoryThreshold;
    protected long outgoingMemoryThreshold;
    protected String messengerAddress;
    protected int messengerPort;
    protected String tempFilesFolder;
    protected MCThreadPool threadPool;
    protected byte transportMode;
    protected boolean useTempFilesForIncoming;
    protected boolean useTempFilesForOutgoing;

    //Messages, which are not assigned to any connection and are pending for transmission
    protected Vector outgoingQueue;

    /**
     * Values stored in transportMode. P2P and Server run a listener, and P2P and Client start
     * outgoing connections.
     */
    public static final byte stmP2P = 0;
    public static final byte stmServer = 1;
    public static final byte stmClient = 2;

    /**
     * The constructor.
     */
    public MCInetTransport() {
        criticalSection = new MCMutex();
        inactivityTime = 0;
        attemptsInterval = 1;
        attemptsToConnect = 10;
        connections = new Vector();
        failOnInactive = true;
        incomingMemoryThreshold = 0;
        outgoingMemoryThreshold = 0;
        messengerAddress = "127.0.0.1";
        messengerPort = 1458;
        tempFilesFolder = null;
        threadPool = new MCThreadPool();
        transportMode = stmP2P;
        useTempFilesForIncoming = false;
        useTempFilesForOutgoing = false;
        outgoingQueue = new Vector();
        this.defaultTransportName = "";
        // setActive(false) runs before the pool size is set, so no listener is started from the
        // constructor.
        setActive(false);
        threadPool.setThreadSize(0);
    }

    /**
     * Destroys this <code>MCInetTransport</code> object.
     */
    public void destroy() {
        setActive(false);
    }

    protected abstract MCInetTransportJob createTransportJob();

    protected abstract MCInetConnectionEntry createConnectionEntry();

    protected abstract boolean needLiveConnectionForDelivery();

    protected abstract long getDeliveryInterval();

    /**
     * Returns a pointer to the vector of
     * <code>MCInetConnectionEntry</code> objects.
     *
     * @return the connections vector
     */
    public Vector getConnections() {
        return connections;
    }

    /**
     * Returns a pointer to the vector of
     * <code>MCMessageInfo</code> objects.
     *
     * @return the outgoingQueue vector
     */
    protected Vector getOutgoingQueue() {
        return outgoingQueue;
    }

    /**
     * Sets the time the connection stays inactive.
     * @param time value
     */
    public void setInactivityTime(long time) {
        inactivityTime = time;
    }

    /**
     * Gets the time the connection stays inactive.
     * @return time value
     */
    public long getInactivityTime() {
        return inactivityTime;
    }

    /**
     * The number of retries to connect to same address.
     * <p>Default value: 10</p>
     * @return value
     */
    public int getAttemptsToConnect() {
        return attemptsToConnect;
    }

    /**
     * @see #getAttemptsToConnect()
     * @param value
     */
    public void setAttemptsToConnect(int value) {
        attemptsToConnect = value;
    }

    /**
     * The interval between retries.
     * <p>Default value: 1</p>
     * @return value
     */
    public long getAttemptsInterval() {
        return attemptsInterval;
    }

    /**
     * @see #getAttemptsInterval()
     * @param value
     */
    public void setAttemptsInterval(long value) {
        this.attemptsInterval = value;
    }

    /**
     * Changes the size of the thread pool used for message processing.
     * <p>Default value: 0</p>
     * @param size
     */
    public void setThreadPoolSize(int size) {
        threadPool.setThreadSize(size);
    }

    /**
     * The size of the thread pool used for message processing.
     *
     * @return the internal thread pool size
     */
    public int getThreadPoolSize() {
        return threadPool.getThreadSize();
    }

    protected MCInetListenerJob createListenerJob() throws EMCSockError {
        MCInetListenerJob job = new MCInetListenerJob();
        job.setOwner(this);
        job.initialize();
        return job;
    }

    /**
     * Converts the address string, representing an object
     * of the MCRemoteAddress class into this class's fields.
     * <p>Accepted forms are "CID", "CID:IP:Port" and "IP:Port".
     * Parts that can not be parsed are reset to 0 or an empty string.</p>
     * @param addressToConvert String to convert
     * @param destinationAddress destination MCRemoteAddress
     * @return true if a client ID or a port was parsed
     */
    public static boolean parseRemoteAddr(String addressToConvert, MCRemoteAddress destinationAddress) {
        // On null the destination is left untouched and not reset.
        if (addressToConvert == null) {
            return false;
        } else {
            boolean parseOK = false;
            destinationAddress.setClientID(0);
            destinationAddress.setIP("");
            destinationAddress.setPort(0);

            int p1 = -1;
            int p2 = -1;


            // p1 is the first colon and p2 the second. No colon means "CID", two colons mean
            // "CID:IP:Port", and one colon means "IP:Port".
            p1 = addressToConvert.indexOf(':');
            if (p1 != -1) {
                p2 = addressToConvert.indexOf(':', p1 + 1);
            }

            if (p1 == -1) {
                try {
                    destinationAddress.setClientID(Integer.parseInt(addressToConvert.substring(0)));
                    parseOK = true;
                } catch (Exception e) {
                    destinationAddress.setClientID(0);
                }
            } else if (p1 != -1 && p2 != -1) {
                try {
                    destinationAddress.setClientID(Integer.parseInt(addressToConvert.substring(0, p1)));
                    parseOK = true;
                } catch (Exception e) {
                    destinationAddress.setClientID(0);
                }
                destinationAddress.setIP(addressToConvert.substring(p1 + 1, p2));
                try {
                    // With more than two colons the port text keeps a colon, fails to parse and
                    // leaves port 0.
                    destinationAddress.setPort(Integer.parseInt(addressToConvert.substring(p2 + 1)));
                    parseOK = true;
                } catch (Exception e) {
                    destinationAddress.setPort(0);
                }
            } else {
                destinationAddress.setIP(addressToConvert.substring(0, p1));
                try {
                    destinationAddress.setPort(Integer.parseInt(addressToConvert.substring(p1 + 1)));
                    parseOK = true;
                } catch (Exception e) {
                    destinationAddress.setPort(0);
                }

            }
            // True if either the client ID or the port parsed. For example, "abc" gives false and
            // "x:y:1458" gives true with client ID 0.
            return parseOK;
        }
    }

    protected void cancelMessage(MCMessageInfo messageInfo) {
        MCInetConnectionEntry entry = null;
        criticalSection.enter();
        // check and delete it from queues
        entry = findEntry(messageInfo.getSMessenger());

        if (entry != null) {
            entry.CS.enter();
            // The entry's current message is not removed but marked by its ID through setCancelID.
            if (entry.getInfo() != null && entry.getInfo().equals(messageInfo)) {
                entry.setCancelID(messageInfo.getMessage().getMsgID());
            }
            if (null != entry.getProcessingJob()) {
                // if message not yet handled by the processing job
                entry.getProcessingJob().getOutgoingQueue().remove(messageInfo);
            }

            entry.CS.leave();
        }
        // Removing a message absent from the vector changes nothing, so this is done whether or
        // not an entry held it.
        outgoingQueue.remove(messageInfo);
        criticalSection.leave();
    }

    /**
     * Compares addresses represented by strings.
     * <p>If both addresses carry a client ID other than 0 and -1, the client IDs
     * are compared. Otherwise the IPs are compared ignoring case, together
     * with the ports. Returns true if the addresses are equivalent,
     * false otherwise.
     * </p>
     * @param s1 first string to compare
     * @param s2 second string to compare
     * @return boolean
     */
    public static boolean compareAddress(String s1, String s2) {
        MCRemoteAddress a1 = new MCRemoteAddress();
        MCRemoteAddress a2 = new MCRemoteAddress();
        boolean Result = false;

        a1.setIP(new String(""));
        a2.setIP(new String(""));
    
        parseRemoteAddr(s1, a1);
        parseRemoteAddr(s2, a2);

        if (((a1.getClientID() != 0) && (a1.getClientID() != -1) && (a2.getClientID() != 0) && (a2.getClientID() != -1))) {
            Result = a1.getClientID() == a2.getClientID();      
        } else {
            Result = (a1.getIP().compareToIgnoreCase(a2.getIP()) == 0) && (a1.getPort() == a2.getPort());
        }
        return Result;
    }

    protected MCInetConnectionEntry findEntry(String s) {
        if (s == null) {
            return null;
        }
        for (int i = 0; i < connections.size(); i++) {
           MCInetConnectionEntry connectionEntry = (MCInetConnectionEntry) (connections.elementAt(i));
           // The first entry with an equivalent address wins, so duplicate entries for one
           // destination never get matched.
           if (true == compareAddress(connectionEntry.getRemoteAddress(), s)) {
              return connectionEntry;
          }
       }

       return null;
    }

    protected Class getSocketClass() {
       Class socketClass = null;
       try {
           // The socket class is loaded by name, and getSocketClass returns null if it cannot be
           // found.
           socketClass = Class.forName("org.quarolio.MsgConnect.MCSock.MCStdSocket");
       } catch (ClassNotFoundException e) {
           return null;
       }
       return socketClass;
    }

    protected MCSocket createClientSocket() {
       MCSocket socket = null;

       try {
            // Any failure, including a socket class that cannot be loaded, leaves socket null.
            socket = (MCSocket) (getSocketClass().newInstance());
            socket.init((byte) 1);
       } catch (Exception e) {
       }
       return socket;
    }

    protected boolean deliverMessage(String address, MCMessageInfo messageInfo) {
        if ((address.length() > 0) && (addressValid(address))) { //skip transport name
            int pos = address.indexOf("|");
            String s;
            if (pos == -1) {
                return false;
            } else {
                s = address.substring((defaultTransportName + ":").length(), pos);
            }

            // split off the URL part after the slash
            int slashPos = s.indexOf('/');
            if (slashPos != -1) {
                messageInfo.setUrlPart(s.substring(slashPos + 1));
                s = s.substring(0, slashPos);
            } else {
                messageInfo.setUrlPart(null);
            }

            // The queue name is everything after the first '|'. An empty name rejects the message
            // before it is queued.
            String dqName = address.substring(address.indexOf('|') + 1);
            if (dqName.length() == 0) {
                return false;
            }
            messageInfo.setDQueue(dqName);

            messageInfo.setDMessenger(s);
            // State 1 marks a new outgoing message. deliveryFailed reports only messages in this
            // state.
            messageInfo.setState((byte) 1);
            putMessageToOutgoing(s, messageInfo);
            return true;

        }
        return false;
    }

    /**
     * Puts message to the corresponding outgoing queue.
     * <p>
     * <code>s</code> is the destination messenger ID.
     * There are two possible cases:<br/><ol>
     * <li>The message has track data pointing to one of the connection entries
     *   and its state is 4.<br/></li>
     * <li>There is a <code>connectionEntry</code> object inside connections vector,
     *   representing the connection to the same messenger,
     *   which name is contained in <code>s</code>.</li></ol>
     * </p>
     * <p>
     * In the first case a copy of the message is added to the outgoing queue
     * of the processing job of the tracked connection entry.
     * In the second case the message is added to the <code>connectionEntry</code>'s
     * outgoing queue, no cloning is needed.
     * </p>
     * <p>
     * If no <code>connectionEntry</code> exists inside connections vector,
     * the message is being added into the common outgoingQueue.
     * </p>
     * @param s destination address
     * @param messageInfo message info
     */

    protected void putMessageToOutgoing(String s, MCMessageInfo messageInfo) {
        boolean messagePut = false;
        // criticalSection is always taken before an entry's CS, as in cancelMessage; keeping this
        // order on both paths keeps the two locks from being taken in opposite orders.
        MCInetConnectionEntry entry = null;
        criticalSection.enter();
        try {
            // A message in state 4 that carries a track goes back over the tracked connection
            // entry. Its message is replaced by its clone() before it joins that entry's job
            // queue.
            if ((null != messageInfo.getTrack()) && (4 == (messageInfo.getState()))) {
                for (int i = 0; i < connections.size(); i++) {
                    entry = (MCInetConnectionEntry) (connections.elementAt(i));
                    if (entry == messageInfo.getTrack()) {
                        messagePut = true;
                        entry.getCS().enter();
                        messageInfo.setMessage((MCMessage) (messageInfo.getMessage().clone()));
                        entry.getProcessingJob().getOutgoingQueue().add(messageInfo);
                        entry.getCS().leave();
                        break;
                    }
                }
            }
            // Also reached when the tracked entry is no longer in connections; the message is then
            // routed by address like any other.
            if (false == messagePut) {
                entry = findEntry(s);

                if (entry != null) {
                    entry.getCS().enter();
                    entry.getProcessingJob().getOutgoingQueue().add(messageInfo);
                    entry.getCS().leave();
                } else {
                    // With no matching connection the message waits in the common queue until
                    // initiateDelivery moves it to a new job.
                    outgoingQueue.add(messageInfo);
                    if (false == needLiveConnectionForDelivery()) {
                        // Without a live-connection requirement, delivery starts only for IP:Port
                        // addresses and messages still in state 1. Client-ID-only addresses stay
                        // queued.
                        if (true == IsImmediateDelivery(s)) {
                            if (messageInfo.getState() == 1) {
                                // initiateDelivery enters criticalSection again while it is held
                                // here, so this relies on MCMutex allowing re-entry by the same
                                // thread.
                                initiateDelivery(null, null);
                            }
                        }
                    } else {
                        initiateDelivery(null, null);
                    }
                }
            }
        } finally {
            criticalSection.leave();
        }
    }

    protected String createSMessenger(int id, String s, int b) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(id);
        buffer.append(":").append(s);
        buffer.append(":").append(b);
        return buffer.toString();

    }

    protected void deliveryFailed(MCMessageInfo messageInfo) {
        // Lock order is linkMCMutex, then the messenger's completeMCMutex, the same order as in
        // replyReceived.
        linkMCMutex.enter();
        if (messenger != null) {
            if (messageInfo.getState() == 1) {
                if (messageInfo.isSendMsg()) {
                    messenger.completeMCMutex.enter();
                    // State 5 with the error already set on messageInfo completes the send for the
                    // messenger. The reply flag wakes any caller waiting on it.
                    messageInfo.setState((byte) 5);
                    messenger.completeQueue.add(messageInfo);
                    messenger.completeEvent.signal();
                    if (messageInfo.getReplyFlag() != null) {
                        messageInfo.getReplyFlag().signal();
                    }
                    messenger.completeMCMutex.leave();
                }
            }
        }
        linkMCMutex.leave();
    }

    protected void doSetActive() {
        // An active transport with no messenger attached starts nothing.
        if ((getActive() == true) && (null == messenger)) {
            return;
        }
        if (getActive()) {
            if ((getTransportMode() == MCInetTransport.stmP2P) || (getTransportMode() == MCInetTransport.stmServer)) {
                try {
                    MCInetListenerJob job = createListenerJob();
                    // jobsRan is reset first so the loop below waits for this listener job, not an
                    // earlier one.
                    threadPool.setJobsRan(0);
                    threadPool.postJob(job);
                    // Busy-waits in 1 ms steps so activation returns only once the pool reports
                    // the listener job has run.
                    while (threadPool.getJobsRan() == 0) {
                        Thread.sleep(1);
                        Thread.yield();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A listener that cannot be created or posted leaves the transport inactive.
                    setActive(false);
                }
            }
        } else {
            threadPool.clear();
        }
    }

    protected void messageProcessed(MCMessageInfo messageInfo) {
        if (false == needLiveConnectionForDelivery()) {
            MCRemoteAddress cli = new MCRemoteAddress();
            parseRemoteAddr(messageInfo.getDMessenger(), cli);
            messageInfo.setSMessenger(Integer.toString(cli.getClientID()));
            messageInfo.setDMessenger(Integer.toString(cli.getClientID()));
        }
        putMessageToOutgoing(messageInfo.getDMessenger(), messageInfo);
    }

    protected void messageReceived(MCMessageInfo messageInfo) {
        linkMCMutex.enter();
        if (messenger != null) {
            // A rejected credential check sets error 16 and state 5. Only send messages get an
            // answer back to the sender.
            if (false == messenger.fireValidateCredentials(new ValidateCredentialsEvent(this, messageInfo.getMessage(), messageInfo.getCredentials()))) {
                messageInfo.setMCError(EMCError.MCError_WrongCredentials);
                messageInfo.setState((byte) 5);
                if (messageInfo.isSendMsg()) {
                    // linkMCMutex is released around messageProcessed so it is not held while
                    // messageProcessed takes criticalSection.
                    linkMCMutex.leave();
                    messageProcessed(messageInfo);
                    linkMCMutex.enter();
                } else {
                    messageInfo = null;
                }
            } else {
                messageInfo.setMCError(0);
                messageInfo.setTransport(this);
                // State 2 with error 0 hands the message to the messenger's incoming queue.
                messageInfo.setState((byte) 2);
                messenger.incomingMCMutex.enter();
                messenger.incomingQueue.add(messageInfo);
                messenger.incomingEvent.signal();
                messenger.incomingMCMutex.leave();
            }
        } else {
            messageInfo = null;
        }
        linkMCMutex.leave();
    }

    protected void replyReceived(MCMessageInfo messageInfo) {
        linkMCMutex.enter();
        if (messenger != null) {
            messenger.completeMCMutex.enter();
            messenger.completeQueue.add(messageInfo);
            messenger.completeEvent.signal();
            if (messageInfo.getReplyFlag() != null) {
                messageInfo.getReplyFlag().signal();
            }
            messenger.completeMCMutex.leave();
        }
        linkMCMutex.leave();
    }

    /**
     * Sets the limit of client threads.
     * <p>The thread pool is sized to this value plus one.</p>
     * @param count value
     */
    public void setClientThreadLimit(int count) {
        // The pool is one thread larger than the limit, e.g. limit 4 gives pool size 5.
        // getClientThreadLimit subtracts the same one.
        threadPool.setThreadSize(count + 1);
    }

    /**
     * @see #setClientThreadLimit(int)
     */
    public int getClientThreadLimit() {
        return threadPool.getThreadSize() - 1;
    }

    /**
     * Should the DnS error or any other transport error be produced
     * if the remote messenger is not active.
     * <p>True - produces the corresponding error, False - silently holds the message in the queue</p>
     * @param value
     */
    public void setFailOnInactive(boolean value) {
        failOnInactive = value;
    }

    /**
     * @see #setFailOnInactive(boolean)
     */
    public boolean getFailOnInactive() {
        return failOnInactive;
    }

    /**
     * The memory threshold for incoming messages after which messages
     * will be written to the temporary files.
     * @param value (0 = disabled)
     */
    public void setIncomingMemoryThreshold(long value) {
        // The lock is taken only while the transport is active. An inactive transport has no jobs
        // reading the value.
        if (incomingMemoryThreshold != value) {
          if (getActive()) {
              criticalSection.enter();
          }
          incomingMemoryThreshold = value;
          if (getActive()) {
              criticalSection.leave();
          }
       }
    }

    /**
     * @see #setIncomingMemoryThreshold(long)
     */
    public long getIncomingMemoryThreshold() {
        return incomingMemoryThreshold;
    }

    /**
     * The listener messenger address for P2P and Server transport mode.
     * <p>Default value: 127.0.0.1</p>
     * @param value
     * @throws EMCError
     */
    public void setMessengerAddress(String value) throws EMCError {
        if (messengerAddress.equals(value) == false) {
            if (!value.equals("255.255.255.255")) {
              try {
                 InetAddress.getByName(value);
              } catch (UnknownHostException e) {
                  throw new EMCSockError(EMCSockError.MCError_InvalidAddress);
              }
            }
            boolean wasActive = getActive();
            // The listener address applies only through a restart, so the transport is stopped
            // once the address is known good and restored to its previous state.
            setActive(false);
            messengerAddress = value;
            setActive(wasActive);
        }
    }

    /**
     * @see #setMessengerAddress(String)
     */
    public String getMessengerAddress() {
        return messengerAddress;
    }

    /**
     * The listener port.
     * <p>Default value: 1458</p>
     * @param value
     */
    public void setMessengerPort(int value) {
        // Equal values and ports outside 1..65535 return without restarting the transport.
        if ((messengerPort == value) || (value <= 0) || (value > 65535)) {
            return;
        }
        boolean wasActive = getActive();
        setActive(false);
        messengerPort = value;
        setActive(wasActive);
    }

    /**
     * @see #setMessengerPort(int)
     */
    public int getMessengerPort() {
        return messengerPort;
    }

    /**
     * The memory threshold for outgoing messages after which messages
     * will be written to the temporary files.
     * @param value (0 = disabled)
     */
    public void setOutgoingMemoryThreshold(long value) {
        if (outgoingMemoryThreshold != value) {
            if (getActive()) {
                criticalSection.enter();
            }
            outgoingMemoryThreshold = value;
            if (getActive()) {
                criticalSection.leave();
            }
        }
    }

    /**
     * @see #setOutgoingMemoryThreshold(long)
     */
    public long getOutgoingMemoryThreshold() {
        return outgoingMemoryThreshold;
    }

    /**
     * The folder for storing temp file on disk when message size is larger than memory threshold...
     * @param value
     */
    public void setTempFilesFolder(String value) {
        tempFilesFolder = value;
    }

   /**
    * @see #setTempFilesFolder(String)
    */
    public String getTempFilesFolder() {
       return tempFilesFolder;
    }

    /**
     * Transport mode (P2P, Server or Client)
     * <p>An active transport is deactivated and activated again to apply the change.</p>
     * @param value
     */
    public void setTransportMode(byte value) {
        // An active transport is restarted so the listener matches the new mode.
        if (getActive()) {
            setActive(false);
            transportMode = value;
            setActive(true);
        } else {
            transportMode = value;
        }
    }

    /**
     * @see #setTransportMode(byte)
     */
    public byte getTransportMode() {
        return transportMode;
    }

    /**
     * Create temp file for incoming messages bigger that incomingMemoryThreshold.
     * @param value true = use
     */
    public void setUseTempFilesForIncoming(boolean value) {
        if (useTempFilesForIncoming != value) {
            if (getActive()) {
                criticalSection.enter();
            }
            useTempFilesForIncoming = value;
            if (getActive()) {
                criticalSection.leave();
            }
        }
    }

  /**
   * @see #setUseTempFilesForIncoming(boolean)
   */
    public boolean getUseTempFilesForIncoming() {
        return useTempFilesForIncoming;
    }

  /**
   * Create temp file for outgoing messages bigger that outgoingMemoryThreshold.
   * @param value true = use
   */
    public void setUseTempFilesForOutgoing(boolean value) {
        if (useTempFilesForOutgoing != value) {
            if (getActive()) {
                criticalSection.enter();
            }
            useTempFilesForOutgoing = value;
            if (getActive()) {
                criticalSection.leave();
            }
        }
    }

    /**
     * @see #setUseTempFilesForOutgoing(boolean)
     */
    public boolean getUseTempFilesForOutgoing() {
        return useTempFilesForOutgoing;
    }

    protected void removeExpiredMessages() {
        // Expiry applies only in Server and P2P mode and only when messageExpiresAfter is
        // positive. Age is the current time in milliseconds minus the message's stored time.
        if (((transportMode == MCInetTransport.stmServer) || (transportMode == MCInetTransport.stmP2P)) && messageExpiresAfter > 0) {
            MCMessageInfo messageInfo;
            for (int i = 0; i < outgoingQueue.size(); i++) {
                messageInfo = (MCMessageInfo) (outgoingQueue.elementAt(i));
                if ((System.currentTimeMillis() - messageInfo.getTime().getLongTime()) > messageExpiresAfter) {
                    // Error 17 is set before deliveryFailed so the completed message carries it.
                    messageInfo.setMCError(EMCError.MCError_MessageTimeExpired);
                    deliveryFailed(messageInfo);
                    getOutgoingQueue().remove(messageInfo);
                }
            }
        }
    }

     /**
     * Initiates message delivery procedure.
     * <p>In P2P and Client mode, when pending messages exist, a new connection
     * entry and transport job are created for the destination of the first
     * pending message, and all pending messages for that destination are
     * moved to the job's queue.</p>
     * @param client client
     * @param entry entry
     * @return true if a new delivery job was posted
     */
    public boolean initiateDelivery(MCInetTransportJob client, MCInetConnectionEntry entry) {
        MCInetConnectionEntry newEntry = null;
        MCInetTransportJob newJob = null;
        MCMessageInfo messageInfo = null;
        MCMessageInfo messageInfo1 = null;
        String dMessenger;
        MCSocket socket = null;
        boolean deliveryStarted = false;
        boolean connectionLimitedReached = true;
        criticalSection.enter();
        boolean hasPendingMessages = outgoingQueue.size() > 0;
        try { //used to unsync the critical section after exit
            boolean modeSatisfied =
                    ((transportMode == MCInetTransport.stmP2P) ||
                     (transportMode == MCInetTransport.stmClient));
        
            if ((true == hasPendingMessages) &&
                    (true == connectionLimitedReached) &&
                    (true == modeSatisfied)) {
                // The entry is added to connections before the job is initialized, and it is
                // removed again if initialization fails.
                newEntry = createConnectionEntry();
                newJob = createTransportJob();
                connections.add(newEntry);
                // The first pending message picks the destination. Every queued message whose
                // address compareAddress finds equivalent moves to the new job.
                messageInfo = (MCMessageInfo) (outgoingQueue.elementAt(0));
                dMessenger = messageInfo.getDMessenger();

                int i = 0;
                // The index advances only when nothing was removed, because remove shifts the
                // later elements one place left.
                while (i < outgoingQueue.size()) {
                    messageInfo1 = (MCMessageInfo) (outgoingQueue.elementAt(i));

                    //add to new connection processing queue
                    if (true == compareAddress(dMessenger, messageInfo1.getDMessenger())) {
                        newJob.getOutgoingQueue().add(messageInfo1);
                        outgoingQueue.remove(messageInfo1);
                    } else {
                        i++;
                    }
                }

                socket = createClientSocket();
                newJob.setOwner(this);
                try {
                    newJob.initialize(socket, newEntry);
                }   catch (EMCSockError e) {
                    e.printStackTrace();
                    // On this return the finally block still releases criticalSection. The moved
                    // messages go back to the front of the common queue.
                    connections.remove(newEntry);
                    outgoingQueue.addAll(0, newJob.getOutgoingQueue());
                    socket.close(true);
                    return false;
                }
                newEntry.setProcessingJob(newJob);
                newEntry.setSocket(socket);
                // The entry is keyed by the first message's address, which findEntry later matches
                // against.
                newEntry.setRemoteAddress(messageInfo.getDMessenger());
                threadPool.postJob(newJob);
                deliveryStarted = true;
            }

            return deliveryStarted;
        } finally {
            criticalSection.leave();
        }
   }

     /**
     * Checks whether the delivery address has the IP:Port form, without a client ID.
     * @param address
     * @return boolean value
     */
    protected boolean IsImmediateDelivery(String address) {
        int pt1 = address.indexOf(':');
        int pt2 = -1;
        if (pt1 != -1) {
            pt2 = address.indexOf(':', pt1 + 1);
        }
        if ((pt1 != -1) && (pt2 != -1)) {
            return false;
        } else if ((pt1 != -1) && (pt2 == -1)) {
            return true;
        } else {
            return false;
        }
    }
}
