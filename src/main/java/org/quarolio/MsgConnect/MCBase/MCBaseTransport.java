package org.quarolio.MsgConnect.MCBase;

import java.util.List;

import org.quarolio.MsgConnect.MCGlobals;
import org.quarolio.MsgConnect.MCMutex;

/**
 * Base class for all transports.
 */
@SuppressWarnings("serial")
public abstract class MCBaseTransport extends java.beans.Beans implements java.io.Serializable {
	/**
	 * Name of the transport.
	 */
	protected String defaultTransportName = null;

	private String name = null;

	/**
	 * Starts true, so a new transport counts as active before it is attached. doSetActive is not
	 * called for this initial state.
	 */
	private boolean active = true;

	private MCBaseCompression compressor = null;

	private MCBaseEncryption encryptor = null;

	private MCBaseSealing sealer = null;

	/**
	 * Object that links the transport with its transport-auxilary Messenger
	 * object.
	 */
	protected MCMessenger messenger = null;

	/**
	 * Time value after which messages are considered expired.
	 */
	protected long messageExpiresAfter = 100000;

	/**
	 * used to synchronize etc
	 */
	protected MCMutex criticalSection = new MCMutex();

	/**
	 * Use this property to let messenger know whether it must ignore
	 * priorities of incoming messages. This affects processing sequence - MC
	 * will process incoming messages in the order in which they appear.
	 */
	protected boolean ignoreIncomingPriorities = false;

	/**
	 * Set while the transport is being shut down with discarding of the
	 * messages that have not been sent yet.
	 */
	protected boolean discardUnsentMessages = false;

	/**
	 * Object to protect properties in critical section. Some properties are
	 * accessed form different threads and insome cases there can be violation
	 * of read-write sequence of properties. Use this object to protect the
	 * properties in a critical section.
	 */
	protected MCMutex linkCriticalSection = new MCMutex();

	/**
	 * Defaults are the maxima of their types.
	 */
	private int maxMsgSize = Integer.MAX_VALUE;

	private long maxTimeout = Long.MAX_VALUE;

	private long msgTimeout = Long.MAX_VALUE;

	/**
	 * Identity equality: a transport equals only itself, whatever its settings.
	 */
	public boolean equals(Object o)
	{
		return this == o;
	}

	/**
	 * Gets the {@link MCMessenger}, this transport is assosiated with.
	 * @return The MCMessenger object, with that this transport is assosiated
	 * with.
	 */
	public MCMessenger getMessenger() {
		return messenger;
	}

	/**
	 * Sets the {@link MCMessenger}, this transport is assosiated with.
	 * @param messenger Messenger object to be assosiated with.
	 */
	public void setMessenger(MCMessenger messenger) {
		// Skipped when the messenger is unchanged. An active transport is deactivated while the
		// link changes and reactivated afterwards. doSetActive thus runs against the old messenger
		// going down and the new one coming up.
		if (this.messenger != messenger) {
			boolean b = getActive();
			setActive(false);
			linkCriticalSection.enter();
			try {
				if (this.messenger != null)
					this.messenger.removeTransport(this);
				this.messenger = messenger;
				if (messenger != null)
					messenger.addTransport(this);
			} finally {
				linkCriticalSection.leave();
			}
			setActive(b);
		}
	}

	/**
	 * Gets the critical section object for transport category - use this when
	 * setting properties and their values related to the certain transport.
	 * @return The MCMutex object representing critical section of transport
	 * link properties.
	 */
	public MCMutex getLinkCriticalSection() {
		return linkCriticalSection;
	}

	/**
	 * Gets the alias name of this transport (which is, default transport name).
	 * @return The transport name.
	 */
	public String getName() {
		// A null name falls back to defaultTransportName. An empty name does not, unlike
		// realTransportName.
		if (name == null)
			return defaultTransportName;
		return name;
	}

	/**
	 * Sets the alias transport name.
	 * @param name The name of the transport.
	 */
	public void setName(String name) {
		// Null copies the current defaultTransportName. If that is null, getName keeps falling
		// back to the default later.
		if (name == null) {
			this.name = defaultTransportName;
		} else
			this.name = name;
	}

	/**
	 * Retrieves a data compressor, currently active for this transport.
	 * @return The MCCompress object or null.
	 */
	public MCBaseCompression getCompressor() {
		return compressor;
	}

	/**
	 * Sets a data compressor to this transport.
	 * @param compressor A MCCompress component or descendant
	 */
	public void setCompressor(MCBaseCompression compressor) {
		// Swapped under linkCriticalSection so that prepareDataBlock and unprepareDataBlock never
		// see a component change in the middle of a block.
		if (this.compressor != compressor) {
			linkCriticalSection.enter();
			this.compressor = compressor;
			linkCriticalSection.leave();
		}
	}

	/**
	 * Retrieves an encryptor instance assosiated with this transport or null.
	 * @return The MCEncrypt or descendant associated with this transport.
	 */
	public MCBaseEncryption getEncryptor() {
		return encryptor;
	}

	/**
	 * Assigns an encryptor to this transport.
	 * @param encryptor The MCEncrypt or its descendant
	 */
	public void setEncryptor(MCBaseEncryption encryptor) {
		// Same locking as setCompressor.
		if (this.encryptor != encryptor) {
			linkCriticalSection.enter();
			this.encryptor = encryptor;
			linkCriticalSection.leave();
		}
	}

	/**
	 * Gets current sealer assosiated with transport.
	 * @return The MCSeal or its descendant.
	 */
	public MCBaseSealing getSealer() {
		return sealer;
	}

	/**
	 * Sets the sealer for this transport
	 * @param sealer The MCSeal object or descendant.
	 */
	public void setSealer(MCBaseSealing sealer) {
		// Same locking as setCompressor.
		if (this.sealer != sealer) {
			linkCriticalSection.enter();
			this.sealer = sealer;
			linkCriticalSection.leave();
		}
	}

	/**
	 * Checks whether the address starts with the name of this transport
	 * followed by ':' (the case of characters is ignored).
	 * @param addr The address to check.
	 * @return The truth whether the address belongs to this transport
	 */
	protected boolean addressValid(String addr) {
		String s = null;
		if (getName() == null)
			s = defaultTransportName;
		else
			s = getName();
		// Case-insensitive prefix test of name plus ':'. For example, name "Foo" matches
		// "foo:host", but an address shorter than the prefix never matches.
		return addr.regionMatches(true, 0, s + ":", 0, s.length() + 1);
	}

	/**
	 * Forces the message to cancel rather than completing or expiring. This
	 * method is called by cancelMessageByID.
	 * @param thread The thread containing the message to cancel.
	 * @param info The instance of the message to cancel.
	 */
	protected abstract void cancelMessage(List thread, MCMessageInfo info);

	/**
	 * Delivers message to the specified address. This method must be
	 * overriden.
	 * @param destination The destination to deliver message to.
	 * @param mi The information about a message
	 * @return true if no failure occured, false otherwise.
	 * @throws EMCError Thrown if some fatal error happened.
	 */
	protected abstract boolean deliverMessage(String destination, MCMessageInfo mi) throws EMCError;

	/**
	 * Perform actual control of transport. Called when the active state of
	 * the transport changes while it is attached to a messenger.
	 * @throws java.lang.Exception Exception is thrown if some error happen.
	 */
	protected void doSetActive() throws Exception {
	}

	public boolean getActive() {
		return active;
	}

	/**
	 * Sets this property to TRUE after transport supplies all the needed
	 * properties with meaningfull data and is ready to process messages coming
	 * in and out online.
	 * @param active The truth whether to activate the transport.
	 */
	public void setActive(boolean active) {
		// Does nothing when unchanged. doSetActive runs only while attached to a messenger. If it
		// throws, the transport is left inactive and a RuntimeException is raised.
		if (this.active == active) {
			return;
		}
		// Set before doSetActive so the override sees the new state.
		this.active = active;
		if (getMessenger() != null) {
			try {
				doSetActive();
			} catch (Exception e) {
				MCGlobals.DEBUG_STACKTRACE(e);
				this.active = false;
				throw new RuntimeException();
			}
		}
	}

	/**
	 * Sets the maximum size of message that can be route over this transport.
	 * @param value The maximum message size.
	 */
	public void setMaxMsgSize(int value) {
		maxMsgSize = value;
	}

	/**
	 * Gets the maximum size of message that can pass over this transport.
	 * @return The maximum size of message that can pass over this transport.
	 */
	public int getMaxMsgSize() {
		return maxMsgSize;
	}

	/**
	 * Sets the maximum timeout of the message to be transported over this
	 * transport.
	 * @param Value The maximum timeout.
	 */
	public void setMaxTimeout(long Value) {
		maxTimeout = Value;
	}

	/**
	 * Gets the maximum timeout of message that can pass over this transport.
	 * @return The maximum timeout for a message.
	 */
	public long getMaxTimeout() {
		return maxTimeout;
	}

	/**
	 * Sets the default timeout for the messages going over this transport.
	 * @param value The default timeout value.
	 */
	public void setMsgTimeout(long value) {
		msgTimeout = value;
	}

	/**
	 * Gets the timeout to send messages, used by default.
	 * @return The default timeout value to send messages.
	 */
	public long getMsgTimeout() {
		return msgTimeout;
	}

	/**
	 * Use this property to let messenger know whether it must ignore
	 * priorities of incoming messages. This affects processing sequence -
	 * MsgConnect will process incoming messages in the order in which they
	 * appear.
	 * @param aIgnorePriorities Pass TRUE or FALSE.
	 */
	public void setIgnoreIncomingPriorities(boolean aIgnorePriorities) {
		ignoreIncomingPriorities = aIgnorePriorities;
	}

	/**
	 * Gets whether the transport ignores the priorities for incoming messages.
	 * @return TRUE, if transport ignore the priorities of incoming messages,
	 * FALSE - otherwise.
	 */
	public boolean getIgnoreIncomingPriorities() {
		return ignoreIncomingPriorities;
	}

	public boolean getDiscardUnsentMessages() {
		return discardUnsentMessages;
	}

	/**
	 * Shutdowns the transport optionally discarding unsent messages.
	 * @param aDiscardUnsentMessages If true passed, unsent messages are
	 * discarded; if the transport is already inactive, the outgoing queue is
	 * cleaned.
	 */
	public void shutdown(boolean aDiscardUnsentMessages) {
		// discardUnsentMessages is true only while setActive(false) runs, so doSetActive can read
		// it during deactivation.
		if (getActive() == true) {
			discardUnsentMessages = aDiscardUnsentMessages;
			setActive(false);
			discardUnsentMessages = false;
		} else if (aDiscardUnsentMessages == true) {
			cleanOutgoingQueue();
		}
	}

	/**
	 * Some action on transport performed on the message after it has been
	 * processed.
	 * @param Info The instance of the message that has been processed.
	 * @throws Exception thrown if something went wrong.
	 */
	protected abstract void messageProcessed(MCMessageInfo Info) throws Exception;

	/**
	 * Sends the message on to the address it must be routed to.
	 * @param Info The info to route.
	 * @throws EMCError Thrown if some error happened.
	 */
	public synchronized void routeMessage(MCMessageInfo Info) throws EMCError {
		// Does nothing without a messenger. The route target is cleared on the info before
		// resending. The address passed on is the route target, '|', then the destination queue;
		// for example, "Foo:host" and "Q" give "Foo:host|Q".
		if (getMessenger() != null) {
			String S = Info.getRouteTo();
			Info.setRouteTo("");
			getMessenger().doSendMessage(S + "|" + Info.getDQueue(), Info);
		}
	}

	/**
	 * Perform initial data processing on the message (compression, sealing
	 * and encryption), depending on supplied components. If a step is not
	 * applied, its ID in the data holder is reset to 0.
	 * @param destination The address the message shall be sent to.
	 * @param data The data holder.
	 */
	public void prepareDataBlock(String destination, MCMessageDataHolder data) {
		// Steps run in the order compress, seal, encrypt, and unprepareDataBlock undoes them in
		// reverse. A step runs only when its ID is positive and equals the installed component's
		// ID. Otherwise, or when the component returns false, its ID is set to 0, so the receiver
		// skips that step.
		boolean b = false;
		linkCriticalSection.enter();
		if (data.getCompressID() > 0) {
			if (compressor != null && compressor.getID() == data.getCompressID()) {
				b = compressor.compress(destination, data);
				if (!b)
					data.setCompressID(0);
			} else {
				data.setCompressID(0);
			}
		} else
			data.setCompressID(0);

		if (data.getSealID() > 0) {
			if (sealer != null && sealer.getID() == data.getSealID()) {
				b = sealer.seal(destination, data);
				if (!b)
					data.setSealID(0);
			} else {
				data.setSealID(0);
			}
		} else
			data.setSealID(0);

		if (data.getEncryptID() > 0) {
			if (encryptor != null && encryptor.getID() == data.getEncryptID()) {
				b = encryptor.encrypt(destination, data);
				if (!b)
					data.setEncryptID(0);
			} else {
				data.setEncryptID(0);
			}
		} else
			data.setEncryptID(0);
		linkCriticalSection.leave();
	}

	/**
	 * Performs decryption, unsealing and uncompression of data on receiver.
	 * @param source The address the message shall be sent from.
	 * @param data The data holder.
	 * @return true if no error occured, false otherwise.
	 */
	public boolean unprepareDataBlock(String source, MCMessageDataHolder data) {
		// Reverse order: decrypt, unseal, then decompress, each only if the previous step
		// succeeded. A nonzero encryption or seal ID without a matching component fails the block.
		boolean b = true;
		linkCriticalSection.enter();

		if (data.getEncryptID() != 0) {
			if (encryptor != null && encryptor.getID() == data.getEncryptID())
				b = encryptor.decrypt(source, data);
			else
				b = false;
		}

		if (b && data.getSealID() != 0) {
			if (sealer != null && sealer.getID() == data.getSealID())
				b = sealer.unseal(source, data);
			else
				b = false;
		}

		if (b && data.getCompressID() != 0) {
			if (compressor != null && compressor.getID() == data.getCompressID())
				b = compressor.decompress(source, data);
		}
		linkCriticalSection.leave();
		return b;
	}

	/**
	 * Cleans the outgoing queue.
	 */
	protected abstract void cleanOutgoingQueue();

	/**
	 * Cleans up messages.
	 */
	protected abstract void cleanupMessages();

	private void writeObject(java.io.ObjectOutputStream oos) throws java.io.IOException {
		oos.defaultWriteObject();
	}

	/**
	 * These overloads default to EMCError.Cancelled and keep the info, with Discard false.
	 */
	protected boolean cancelMessageByID(long MsgID) {
		return cancelMessageByID(MsgID, EMCError.Cancelled, false);
	}

	protected boolean cancelMessageByID(long MsgID, boolean Discard) {
		return cancelMessageByID(MsgID, EMCError.Cancelled, Discard);
	}

	protected boolean cancelMessageByID(long MsgID, int ErrorCode) {
		return cancelMessageByID(MsgID, ErrorCode, false);
	}

	/**
	 * Cancel the message with specified ID.
	 * @param MsgID ID of the message to cancel.
	 * @param ErrorCode Error code to assign to the cancelled message.
	 * @param Discard Set the truth to discard the info or put it to complete
	 * queue.
	 * @return true if the message has been found and cancelled, false
	 * otherwise.
	 */
	protected boolean cancelMessageByID(long MsgID, int ErrorCode, boolean Discard) {
		// Lock order is criticalSection, then linkCriticalSection, then the messenger's
		// completeCriticalSection. Other paths taking these locks should keep that order.
		boolean res = false;
		criticalSection.enter();
		try {
			MCMessageInfo Info = getMessageByID(MsgID);
			if (Info != null) {
				cancelMessage(null, Info);
				Info.setState(MCMessageInfo.imsFailed);
				Info.setMCError(ErrorCode);
				res = true;
				// Unless discarded, the cancelled info is queued as complete, and both the
				// complete event and any reply flag are signalled.
				if (!Discard && getMessenger() != null) {
					linkCriticalSection.enter();
					try {
						// Checked again under linkCriticalSection, which setMessenger holds while
						// it changes the field.
						if (messenger != null) {
							messenger.completeCriticalSection.enter();
							try {
								messenger.completeQueue.add(Info);
								messenger.completeEvent.signal();
								if (Info.getReplyFlag() != null) {
									Info.getReplyFlag().signal();
								}
							} finally {
								messenger.completeCriticalSection.leave();
							}
						}
					} finally {
						linkCriticalSection.leave();
					}
				}
			}
		} finally {
			criticalSection.leave();
		}
		return res;
	}

	private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException, java.io.IOException {
		ois.defaultReadObject();
	}

	/**
	 * The source is the transport name, ':', then the sender's messenger; for example, "Foo:peer".
	 * If reading the sender fails, only the name and ':' remain.
	 */
	protected String getMessageSource(MCMessageInfo Info) {
		StringBuffer s = new StringBuffer();
		if (getName() == null)
			s.append(defaultTransportName);
		else
			s.append(getName());
		try {
			s.append(':');
			s.append(Info.getSMessenger());
		} catch (Exception e) {
			;
		}
		return s.toString();
	}

	/**
	 * Gets the number of all outgoing messages for the transport (both
	 * primary queue and active messages).
	 * @return The number of messages in queues
	 */
	public abstract int getOutgoingMessagesCount();

	/**
	 * Internal method to put MCMessageInfo to the proper place into the
	 * queue.
	 * @param Queue The queue to insert info into.
	 * @param Info The info instance to insert in queue.
	 * @param IgnoreMode Set this mode to true to ignore the priorities of
	 * messages and store them in the order they come.
	 */
	public static final void insertInfoIntoQueueWithPriorities(java.util.Vector Queue, MCMessageInfo Info, boolean IgnoreMode) {
		// Assuming the queue is already ordered, this keeps send messages ahead of the others.
		// Within each group, entries follow descending priority, and equal priorities keep arrival
		// order. The scan runs from the tail for the first entry that should stay ahead of Info
		// and inserts Info after it. j == -1 means no entry qualifies, so Info goes to the front.
		// IgnoreMode drops the priority test but still keeps send messages first. Null entries are
		// passed over. Example: with priorities [5, 3, 3], a new 4 of the same kind gives [5, 4,
		// 3, 3]. An empty request or reply packet has no message and stays ahead of Info.
		int Cnt = Queue.size();
		// searching from the tail for a neighbour with higher or equal priority
		for (int j = Cnt - 1; j >= -1; j--) {
			if (j == -1) {
				Queue.insertElementAt(Info, 0);
			} else {
				MCMessageInfo TmpInfo = (MCMessageInfo) Queue.elementAt(j);
				// send messages first
				if (TmpInfo != null && (TmpInfo.isSendMsg() && !Info.isSendMsg()
					|| TmpInfo.isSendMsg() == Info.isSendMsg() &&
					(IgnoreMode || TmpInfo.getMessage() == null || TmpInfo.getMessage().getPriority() >= Info.getMessage().getPriority()))) {
					Queue.insertElementAt(Info, j + 1);
					break;
				}
			}
		}
	}

	/**
	 * Returns the name of the transport based on name property and default
	 * transport name.
	 * @return Gets alias name of the transport.
	 */
	public String realTransportName() {
		// Unlike getName, an empty name also falls back to the default.
		if (name != null && name.length() > 0)
			return name;
		return defaultTransportName;
	}

	/**
	 * Internally used to retrieve message by ID.
	 * @param MsgID The ID of the message to get
	 * @return The instance of MCMessageInfo or null if nothing was found.
	 */
	protected MCMessageInfo getMessageByID(long MsgID) {
		// The base version finds nothing, so cancelMessageByID returns false unless a subclass
		// overrides this.
		return null;
	}

	/**
	 * Performs the cleanup (deactivates the transport).
	 */
	public void destroy() {
		setActive(false);
	}

	/**
	 * Overrides the finalize method - performs cleanup
	 * @throws Throwable An exception occured.
	 */
	public void finalize() throws Throwable {
		// Deactivation may run doSetActive on the finalizer thread.
		destroy();
		super.finalize();
	}

	/**
	 * Enters the critical section of the transport.
	 */
	public void enterCriticalSection() {
		// Pair each call with leaveCriticalSection in a finally block, as cancelMessageByID does.
		criticalSection.enter();
	}

	public void leaveCriticalSection() {
		criticalSection.leave();
	}

}
