/*
 * Implements a messaging endpoint that sends messages through registered transports and dispatches
 * the messages it receives to named queues. Outgoing messages are wrapped in MCMessageInfo
 * records, optionally readdressed by the router, and handed to the first transport that accepts
 * the address; blocking sends wait on a per-message reply event while still draining the shared
 * queues. Incoming messages wait in incomingQueue until dispatchMessages hands them to a queue or
 * getMessage copies them out, and messageProcessed then removes them and returns a reply through
 * their transport. Entries found in completeQueue are turned into caller callbacks or, for
 * forwarded messages, copied back to the original sender. Each shared queue has its own MCMutex,
 * which is released around callbacks and queue handlers.
 */
package org.quarolio.MsgConnect.MCBase;

import java.beans.Beans;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import org.quarolio.MsgConnect.IntegerHolder;
import org.quarolio.MsgConnect.MCEncryption.MCAESEncryption;
import org.quarolio.MsgConnect.MCEvent;
import org.quarolio.MsgConnect.MCGlobals;
import org.quarolio.MsgConnect.MCMutex;
import org.quarolio.MsgConnect.MCSealing.MCCRC32Sealing;
import org.quarolio.MsgConnect.MCThreadPool;
import org.quarolio.MsgConnect.MCWaitForMultipleObjects;

public class MCMessenger extends Beans implements Serializable, Cloneable
{
	/**
	 * Sentinel accepted by waitMessageEx as "wait without limit"; setMaxTimeout stores it as
	 * Integer.MAX_VALUE.
	 */
	public static final long INFINITE = java.lang.Long.MAX_VALUE;

	/**
	 * Set by destroy so that finalize does not tear the messenger down a second time.
	 */
	private boolean isDestroy = false;

	public MCMessenger()
	{
		// The hash code of the constructing thread is kept so destroy can tell whether it runs on
		// that thread or on another one.
		this.fThreadID = Thread.currentThread().hashCode();
	}

	public void destroy()
	{
		// Pending completions are delivered to their callbacks before the incoming queue is failed
		// and the queues are released.
		isDestroy = true;
		dispatchCompleteMessages();

		if(this.incomingQueue != null)
		{
			this.incomingCriticalSection.enter();

			// Every queued incoming message is marked imsFailed; blocking senders on a registered
			// transport are notified through messageProcessed, and any exception there is logged
			// so the remaining messages are still drained.
			while(this.incomingQueue.size() > 0)
			{
				MCMessageInfo MessageInfo = (MCMessageInfo)incomingQueue.get(0);
				this.incomingQueue.remove(0);
				MessageInfo.setState(MCMessageInfo.imsFailed);

				if(MessageInfo.isSendMsg() && this.fTransportList.indexOf(MessageInfo.getTransport()) != -1)
				{
					try
					{
						MessageInfo.getTransport().messageProcessed(MessageInfo);
					}
					catch(Exception e)
					{
						MCGlobals.DEBUG_STACKTRACE(e);
					}
				}

				MessageInfo = null;
			}
			this.incomingCriticalSection.leave();
		}

		// The events are signalled only when destroy runs on a thread other than the constructing
		// one, so a wait on them in getMessage or waitMessageEx can return.
		if(this.fThreadID != Thread.currentThread().hashCode())
		{
			this.completeEvent.signal();
			this.incomingEvent.signal();
		}

		// Transports are destroyed before the queue, mutex and list references are cleared,
		// because the loop still reads fTransportList.
		for(int i=0; i<this.fTransportList.size(); i++)
		{
			MCBaseTransport t = (MCBaseTransport)(this.fTransportList.elementAt(i));
			t.destroy();
			t = null;
		}
		this.pool.clear();
		this.completeCriticalSection = null;
		this.incomingCriticalSection = null;

		this.incomingQueue = null;
		this.incomingEvent = null;
		this.completeQueue = null;
		this.completeEvent = null;
		this.fTransportList = null;
		this.fQueues = null;
	}

	public void finalize() throws Throwable
	{
		if(!this.isDestroy)
		{
			this.destroy();
		}
		super.finalize();
	}

	/**
	 * Hash code of the constructing thread, compared by destroy against the calling thread.
	 */
	private long fThreadID = 0;
	private MCThreadPool pool = new MCThreadPool();
	public MCEvent completeEvent = new MCEvent();
	public MCEvent incomingEvent = new MCEvent();
	/**
	 * Default timeout in milliseconds for postMessage, sendMessageCallback and sendMessage; kept
	 * within int range by setMaxTimeout.
	 */
	private int fMaxTimeout = Integer.MAX_VALUE;
	/**
	 * Minimum milliseconds between runs of cleanupQueues; zero or less turns off the cleanup that
	 * dispatchCompleteMessages triggers.
	 */
	private int fCleanupInterval = 10000;
	/**
	 * Time of the last cleanup; starting at zero means the first cleanupQueues call after
	 * construction runs at once, since the current time far exceeds the 10000 ms interval.
	 */
	private long fLastCleanup = 0;
	/**
	 * Queues that dispatchMessages and findQueue search by name; addQueue keeps each queue at most
	 * once.
	 */
	protected Vector fQueues = new Vector();
	private Vector fTransportList = new Vector();
	/**
	 * Records this class only reads and removes; dispatchCompleteMessages turns each into a
	 * callback or a forwarded reply. Access is guarded by completeCriticalSection.
	 */
	public Vector completeQueue = new Vector();
	/**
	 * Received messages waiting for dispatch, guarded by incomingCriticalSection; their state
	 * moves from imsWaiting to imsProcessing or imsDispatching before messageProcessed removes
	 * them.
	 */
	public Vector incomingQueue = new Vector();
	public MCMutex completeCriticalSection = new MCMutex();
	public MCMutex incomingCriticalSection = new MCMutex();
	/**
	 * Holds the original incoming record of each forwarded message until a reply with a matching
	 * OrigID arrives or cleanupForwardQueue drops it on timeout.
	 */
	public Vector forwardQueue = new Vector();
	public MCMutex forwardCriticalSection = new MCMutex();

	/**
	 * Replaced with a new Vector on every add or remove, so fireValidateCredentials can iterate
	 * the current reference without locking.
	 */
	private Vector validateCredentialsListeners;

	private MCBaseRouter fRouter;

	/**
	 * Overwritten by setLicenseKey with the absolute difference it computes.
	 */
	private static int Checksum = 250;

	/**
	 * Maps a character to a digit value: '0'-'9' give 0-9, letters of either case give 10-35, and
	 * anything else gives 0.
	 */
	private static byte CharIndex(char Ch)
	{
		if ((Ch >= 'A') && (Ch <= 'Z'))
		{
			return (byte)((byte)(Ch)-(byte)('A') + 10);
		}
		if ((Ch >= 'a') && (Ch <= 'z'))
		{
			return (byte)((byte)(Ch)-(byte)('a') + 10);
		}
		if ((Ch >= '0') && (Ch <= '9'))
		{
			return (byte)((byte)(Ch)-(byte)('0'));
		}
		return 0;
	}

	private static int JavaKeyMask = 1245795905;

	/**
	 * Decodes the key as hex, decrypts it with AES under a key made from the MD5 digest of
	 * "LOCAL:", and derives the CRC32 polynomial and Checksum from the plaintext.
	 */
	public static boolean setLicenseKey(String LicenseKey)
	{
		MessageDigest MsgDigest = null;

		try
		{
			MsgDigest = MessageDigest.getInstance("MD5");
		}
		catch(NoSuchAlgorithmException e)
		{
			return false;
		}

		// Half the key length must leave 8 when divided by 16; for example 48 characters give 24
		// bytes and pass, while 32 characters give 16 bytes and fail.
		if(((LicenseKey.length() >> 1) % 16) != 8)
		{
			return false;
		}

		// Each pair of characters becomes one byte, high nibble first, so an odd final character
		// is ignored.
		byte Keybuf[] = new byte[(LicenseKey.length() >>> 1)];

		// decode the hexadecimal key string
		for(int i = 0; i < (LicenseKey.length() >>> 1); i++)
		{
			Keybuf[i] = (byte)((byte)(CharIndex(LicenseKey.charAt(i << 1)) << 4) | CharIndex(LicenseKey.charAt((i << 1) + 1)));
		}

		String LocalKey = "LOCAL:";
		byte Digest[] = MsgDigest.digest(LocalKey.getBytes());
		MCMessageDataHolder Data = new MCMessageDataHolder(Keybuf);
		MCAESEncryption AESEncryption = new MCAESEncryption();

		try
		{
			AESEncryption.setKey("LOCAL:", Digest);
		}
		catch(EMCError e)
		{
			return false;
		}

		// The decrypted bytes are read back from the same holder, so rawData is the plaintext.
		AESEncryption.decrypt("LOCAL:", Data);

		byte rawData[] = Data.getData();

		// Bytes 0-3 are assembled little-endian into the global CRC32 polynomial used by
		// MCCRC32Sealing from now on, including the crcBuffer call below.
		MCCRC32Sealing.CRC32_POLYNOMIAL = rawData[3]  << 24 & 0xFF000000 |
										  rawData[2]  << 16 & 0xFF0000 |
										  rawData[1]  << 8 & 0xFF00   |
										  rawData[0]
										  & 0xFF;
		// Bytes 4-7 give a little-endian stored value that is compared with the CRC of bytes 8
		// onward.
		int ValueSum = rawData[7]  << 24 & 0xFF000000 |
					   rawData[6]  << 16 & 0xFF0000 |
					   rawData[5]  << 8 & 0xFF00   |
					   rawData[4]
					   & 0xFF;
		int value2 = MCCRC32Sealing.crcBuffer(1, rawData, 8, rawData.length - 8);
		int value3 = value2 ^ JavaKeyMask;
		int value4 = ValueSum - value3;
		// Checksum is the absolute difference between the stored value and the masked CRC.
		Checksum = java.lang.Math.abs(value4);
		Digest = null;
		LocalKey = null;
		rawData = null;
		Keybuf = null;
		MsgDigest = null;
		Data = null;
		AESEncryption = null;
		// True is returned whenever decoding and decryption get this far, whatever value Checksum
		// received.
		return true;
	}

	public long getThreadID()
	{
		return fThreadID;
	}

	/**
	 * Adding an already registered queue is a no-op; removeQueue likewise ignores queues that are
	 * not registered.
	 */
	protected void addQueue(MCQueue queue)
	{
		if(this.fQueues.indexOf(queue) == -1)
		{
			this.fQueues.add(queue);
		}
	}

	protected void removeQueue(MCQueue queue)
	{
		int index = this.fQueues.indexOf(queue);
		if(index != -1)
		{
			this.fQueues.remove(index);
		}
	}

	/**
	 * Duplicates are ignored, so each transport is cleaned up, cancelled and destroyed once per
	 * loop.
	 */
	protected void addTransport(MCBaseTransport transport)
	{
		if(this.fTransportList.indexOf(transport) == -1)
		{
			this.fTransportList.add(transport);
		}
	}

	protected void removeTransport(MCBaseTransport transport)
	{
		int index = this.fTransportList.indexOf(transport);
		if(index != -1)
		{
			this.fTransportList.remove(index);
		}
	}

	protected static void setMessageID(MCMessageInfo MsgInfo)
	{
		MsgInfo.setMsgID();
	}

	/**
	 * Chooses a transport for the address, lets it deliver, and records it in the message info so
	 * later replies, cancellation and source lookups use the same transport.
	 */
	protected void doSendMessage(String To, MCMessageInfo MsgInfo) throws EMCError
	{
		boolean delivered = false;
		MCBaseTransport Transport = null;
		if(this.fRouter != null)
		{
			// With a router, the part before the first '|' is translated; a non-empty result is
			// prepended, for example "tcp:a|q" with a route to "tcp:gw" becomes "tcp:gw|tcp:a|q".
			int Idx = To.indexOf('|');
			String S = this.fRouter.TranslateAddress(To.substring(0, Idx));
			if((S.length()) > 0)
			{
				To = S + "|" + To;
			}
			S = null;
		}

		// Transports are tried in registration order; one that accepts the address but whose
		// deliverMessage returns false lets the search continue with the next.
		for(int i=0; i<this.fTransportList.size(); i++)
		{
			Transport = (MCBaseTransport)this.fTransportList.elementAt(i);
			if(Transport.addressValid(To))
			{
				// An inactive transport that accepts the address ends the search with
				// TransportInactive instead of falling through to later transports.
				if(!Transport.getActive())
				{
					throw new EMCError(EMCError.TransportInactive);
				}
				if(Transport.deliverMessage(To, MsgInfo))
				{
					MsgInfo.setTransport(Transport);
					delivered = true;
					break;
				}
			}
		}
		Transport = null;
		if(!delivered)
		{
			throw new EMCError(EMCError.BadTransport);
		}
	}

	/**
	 * Drains completeQueue completely: removing at index i while i stays zero processes every
	 * entry, including ones added while the lock was released for a callback.
	 */
	protected void dispatchCompleteMessages()
	{
		MCMessageInfo MsgInfo = null;
		MCMessageInfo MessageInfo = null;
		int i = 0;
		boolean NoReplyNeeded = false;

		// Cleanup piggybacks on dispatch and itself waits until fCleanupInterval has elapsed since
		// the last run.
		if(this.fCleanupInterval > 0)
		{
			this.cleanupQueues();
		}

		this.completeCriticalSection.enter();
		while(i < this.completeQueue.size())
		{
			MsgInfo = (MCMessageInfo)completeQueue.elementAt(i);
			NoReplyNeeded = false;
			this.completeQueue.removeElementAt(i);

			if(MsgInfo.getReplyFlag() == null)
			{
				NoReplyNeeded = true;
			}

			MessageInfo = null;
			//replace element in forward queue
			this.forwardCriticalSection.enter();
			// A completion whose OrigID matches a forwarded message is a reply to a forward, so
			// its result goes back to the original sender instead of to a local callback.
			int idx = findMessageInQueue(MsgInfo.getOrigID(), this.forwardQueue);
			if(idx != -1)
			{
				MessageInfo = (MCMessageInfo)this.forwardQueue.elementAt(idx);
			}
			if(MessageInfo != null)
			{
				this.forwardQueue.removeElement(MessageInfo);
				this.forwardCriticalSection.leave();
				//copy last message
				MessageInfo.setMCError(MsgInfo.getState() == MCMessageInfo.imsExpired ? EMCError.TransportTimeout : MsgInfo.getMCError());
				MessageInfo.setMessage(MsgInfo.getMessage());
				// The reply carries the original message ID so the sender's transport can match it
				// with its pending request.
				MessageInfo.getMessage().setMsgID(MsgInfo.getOrigID());
				MsgInfo.getMessage().setData(null);
				doMessageProcessed(MessageInfo);
			}
			else
			{
				this.forwardCriticalSection.leave();

				// The completion lock is released around each callback so the callback may call
				// back into the messenger without holding it.
				if(MsgInfo.getState() == MCMessageInfo.imsComplete)
				{
					if(MsgInfo.getNotifyProc() != null)
					{
						this.completeCriticalSection.leave();
						MsgInfo.getNotifyProc().notifyProc(MsgInfo.getUserData(), MsgInfo.getMessage());
						this.completeCriticalSection.enter();
					}
					;
				}
				else if(MsgInfo.getState() == MCMessageInfo.imsExpired)
				{
					if(MsgInfo.getTimeoutProc() != null)
					{
						this.completeCriticalSection.leave();
						MsgInfo.getTimeoutProc().timeoutProc(MsgInfo.getUserData(), MsgInfo.getMessage());
						this.completeCriticalSection.enter();
					}
					;
				}
				else if(MsgInfo.getState() == MCMessageInfo.imsFailed)
				{
					if(MsgInfo.getErrorProc() != null)
					{
						this.completeCriticalSection.leave();
						MsgInfo.getErrorProc().errorProc(MsgInfo.getUserData(), MsgInfo.getMessage(), MsgInfo.getMCError());
						this.completeCriticalSection.enter();
					}
					;
				}

				if((NoReplyNeeded))
				{
					MsgInfo = null;
				}
			}
		}
		// The event is reset only after the queue has been emptied under the lock.
		this.completeEvent.reset();
		MsgInfo = null;
		MessageInfo = null;
		this.completeCriticalSection.leave();
	}

	/**
	 * Linear scan returning the index of the first entry whose message ID matches, or -1 when none
	 * does or the queue is empty.
	 */
	protected static int findMessageInQueue(long MessageID, Vector Queue)
	{
		for(int i = 0; i < Queue.size(); i++)
		{
			if(((MCMessageInfo)Queue.elementAt(i)).getMessage().getMsgID() == MessageID)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Queue names are matched case-insensitively and the first registered match wins; null means
	 * no such queue.
	 */
	protected MCQueue findQueue(String QueueName)
	{
		MCQueue result = null;
		Enumeration e = this.fQueues.elements();
		while(e.hasMoreElements())
		{
			MCQueue aQueue = (MCQueue)e.nextElement();
			if(aQueue.getQueueName().equalsIgnoreCase(QueueName))
			{
				result = aQueue;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the index of the first message still in imsWaiting, or -1; messages already being
	 * processed or dispatched are skipped.
	 */
	protected int hasPendingMessages(Vector Queue)
	{
		int result = -1;
		MCMessageInfo MsgInfo = null;
		for(int i=0; i < Queue.size(); i++)
		{
			MsgInfo = (MCMessageInfo)Queue.get(i);
			if(MsgInfo.getState() == MCMessageInfo.imsWaiting)
			{
				result = i;
				break;
			}
		}
		MsgInfo = null;
		return result;
	}

	/**
	 * Values above Integer.MAX_VALUE, such as INFINITE, are stored as Integer.MAX_VALUE.
	 */
	public void setMaxTimeout(long i)
	{
		int NewMaxTimeout = 0;
		if(i > Integer.MAX_VALUE)
		{
			NewMaxTimeout = Integer.MAX_VALUE;
		}
		else
		{
			NewMaxTimeout = (int)i;
		}
		// Transports are updated only when the stored value changes, and they receive the caller's
		// value i.
		if(this.fMaxTimeout != NewMaxTimeout)
		{
			this.fMaxTimeout = NewMaxTimeout;
			for(int x = 0; x < this.fTransportList.size(); x++)
			{
				((MCBaseTransport)this.fTransportList.get(x)).setMsgTimeout(i);
			}
		}
	}

	public long getMaxTimeout()
	{
		return this.fMaxTimeout;
	}

	/**
	 * When cleanup is switched on from zero, the clock restarts so the first cleanup waits a full
	 * interval.
	 */
	public void setCleanupInterval(int i)
	{
		if((this.fCleanupInterval == 0) && (i > 0))
		{
			this.fLastCleanup = System.currentTimeMillis();
		}
		this.fCleanupInterval = i;
	}

	public int getCleanupInterval()
	{
		return this.fCleanupInterval;
	}

	/**
	 * Completions are delivered first, then each waiting incoming message goes to the queue named
	 * by its destination.
	 */
	public synchronized void dispatchMessages() throws EMCError
	{
		MCQueue queue = null;
		MCMessageInfo MsgInfo = null;
		int i = 0;
		this.dispatchCompleteMessages();
		this.incomingCriticalSection.enter();
		i = 0;
		while(i < this.incomingQueue.size())
		{
			MsgInfo = (MCMessageInfo)this.incomingQueue.get(i);
			// Messages already marked imsProcessing are skipped by advancing i; every other
			// message is handled and i stays put.
			if(MsgInfo.getState() == MCMessageInfo.imsProcessing)
			{
				MCGlobals.DEBUG_PRINTLN("DispatchMessages - Message " + MsgInfo.getMessage().getMsgID() + " is already being processed");
				i++;
				continue;
			}
			;

			try
			{
				// mark the message as being processed
				MsgInfo.setState(MCMessageInfo.imsProcessing);
			}
			catch(UnknownDataTypeException e)
			{
			}
			// i is not advanced after handling, because on the next pass the message is either
			// gone, removed by messageProcessed, or marked imsProcessing and skipped.
			queue = this.findQueue(MsgInfo.getDQueue());
			MCGlobals.DEBUG_PRINTLN("DispatchMessages - Message " + MsgInfo.getMessage().getMsgID() + " to be processed");
			if(queue != null)
			{
				MCGlobals.DEBUG_PRINTLN("DispatchMessages - Message " + MsgInfo.getMessage().getMsgID() + " queue found");
				// The incoming lock is released while the queue runs its handler so the handler
				// can call messageProcessed, which takes the same lock.
				this.incomingCriticalSection.leave();
				queue.processMessage(MsgInfo);
				this.incomingCriticalSection.enter();
			}
			else
			{
				// An unknown destination is answered at once with BadDestinationName through
				// messageProcessed, which removes the message and replies to the sender.
				MCGlobals.DEBUG_PRINTLN("DispatchMessages - Message " + MsgInfo.getMessage().getMsgID() + " bad destination queue");
				MsgInfo.setMCError(EMCError.BadDestinationName);
				this.incomingCriticalSection.leave();
				this.messageProcessed(MsgInfo.getMessage());
				this.incomingCriticalSection.enter();
			}
		}
		this.incomingCriticalSection.leave();
		MsgInfo = null;
		queue = null;
	}

	/**
	 * Blocks until a waiting message exists, then marks it imsDispatching and copies it into Msg;
	 * the message stays queued until messageProcessed is called for its ID.
	 */
	public synchronized void getMessage(MCMessage Msg) throws EMCError, InterruptedException
	{
		int i = 0;
		MCEvent eventList[] = null;
		boolean done = false;
		MCWaitForMultipleObjects MultiObject = null;

		this.dispatchCompleteMessages();

		while(!done)
		{
			incomingCriticalSection.enter();
			i = this.hasPendingMessages(this.incomingQueue);
			if(i == -1)
			{
				this.incomingCriticalSection.leave();
				eventList = new MCEvent[] {
					this.incomingEvent,
							this.completeEvent
				};

				MultiObject = new MCWaitForMultipleObjects(this.pool, eventList);
				// A completeEvent only triggers dispatch of completions and the wait goes on; an
				// incomingEvent, any other result or null ends the wait.
				while(true)
				{
					MCEvent result = MultiObject.waitAny();
					if(result == null)
					{
						break;
					}
					;
					if(result == this.incomingEvent)
					{
						break;
					}
					;
					if(result == this.completeEvent)
					{
						this.dispatchCompleteMessages();
					}
					else
					{
						break;
					}
				}

				this.dispatchCompleteMessages();
				this.incomingCriticalSection.enter();
			}

			// The pending check is repeated under the lock, because the event only shows that
			// something arrived and another caller may have taken it.
			if(i == -1)
			{
				i = this.hasPendingMessages(this.incomingQueue);
			}
			// When the recheck still finds nothing, done stays false and the outer loop waits
			// again.
			if(i != -1)
			{
				MCMessageInfo info = (MCMessageInfo)this.incomingQueue.elementAt(i);
				info.setState(MCMessageInfo.imsDispatching);
				this.incomingEvent.waitFor(0);
				info.getMessage().copy(Msg);
				info = null;
				done = true;
			}
			this.incomingCriticalSection.leave();
			if(MultiObject != null)
			{
				MultiObject.close();
			}
		}
	}

	/**
	 * Marks a message as processed.
	 */
	protected synchronized void doMessageProcessed(MCMessageInfo MsgInfo)
	{
		// A zero error code counts as success; any other code marks the message imsFailed.
		if(MsgInfo.getMCError() == 0)
		{
			MsgInfo.setState(MCMessageInfo.imsComplete);
		}
		else
		{
			MsgInfo.setState(MCMessageInfo.imsFailed);
		}
		// The message is retargeted to the internal reply destination before it is returned to the
		// transport.
		MsgInfo.setDQueue("intREPLY");
		// Constant-type data is dropped before the reply, so only bdtVar data travels back to a
		// blocking sender.
		if(MsgInfo.getMessage().getDataType() == MCMessage.bdtConst)
		{
			MsgInfo.getMessage().setData(null);
		}

		// Only messages whose sender asked for a reply, and whose transport is still registered,
		// get a reply; the receive path becomes the route back and is then cleared.
		if(MsgInfo.isSendMsg() && this.fTransportList.indexOf(MsgInfo.getTransport()) != -1)
		{
			try
			{
				MsgInfo.setRouteTo(MsgInfo.getRecvPath());
				MsgInfo.setRecvPath("");
				MsgInfo.getTransport().messageProcessed(MsgInfo);
			}
			catch(Exception e)
			{
				MCGlobals.DEBUG_STACKTRACE(e);
			}
		}
		;
		MsgInfo = null;
	}

	/**
	 * Message IDs match the copy handed out by getMessage or peekMessage; an unknown ID is
	 * ignored.
	 */
	public synchronized void messageProcessed(MCMessage Msg) throws EMCError
	{
		MCMessageInfo MsgInfo = null;
		this.incomingCriticalSection.enter();
		int i = this.findMessageInQueue(Msg.getMsgID(), this.incomingQueue);
		if(i != -1)
		{
			MsgInfo = (MCMessageInfo)this.incomingQueue.elementAt(i);
			MsgInfo.setMessage(Msg);
			MCGlobals.DEBUG_PRINTLN("MessageProcessed - Message " + Msg.getMsgID() + " taken from message queue.");
			this.incomingQueue.remove(i);
			// incomingEvent is reset only when the queue becomes empty, so waiters are still woken
			// while messages remain.
			if(this.incomingQueue.size() == 0)
			{
				incomingEvent.reset();
			}
			// The incoming lock is released before the reply is sent, so transport work does not
			// happen while the queue is locked.
			this.incomingCriticalSection.leave();
			this.doMessageProcessed(MsgInfo);
		}
		else
		{
			this.incomingCriticalSection.leave();
		}
		MsgInfo = null;
	}

	/**
	 * Copies the first waiting message into Msg without changing its state or removing it, so a
	 * later getMessage or dispatchMessages will still see it.
	 */
	public synchronized boolean peekMessage(MCMessage Msg) throws EMCError
	{
		boolean result = false;
		int i = 0;
		this.dispatchCompleteMessages();
		this.incomingCriticalSection.enter();
		try
		{
			i = this.hasPendingMessages(this.incomingQueue);
			if(i != -1)
			{
				((MCMessageInfo)this.incomingQueue.elementAt(i)).getMessage().copy(Msg);

				try
				{
					this.incomingEvent.waitFor(0);
				}
				catch(Exception e)
				{
				}

				result = true;
			}
		}
		finally
		{
			this.incomingCriticalSection.leave();
		}
		return result;
	}

	/**
	 * Non-blocking send: results come later through the callbacks, which dispatchCompleteMessages
	 * runs from the complete queue.
	 */
	public synchronized void sendMessageTimeoutCallback(String To, MCMessage Msg, int Timeout, MCNotifyProc NotifyProc, MCTimeoutProc TimeoutProc, MCErrorProc ErrorProc, Object UserData, MCMessageCredentials Credentials) throws EMCError
	{
		MCMessageInfo MsgInfo = null;
		MsgInfo = new MCMessageInfo();
		MsgInfo.setMessage(Msg);
		// A fresh OrigID does not match any forwarded message, so dispatchCompleteMessages sends
		// the completion to the callbacks.
		MsgInfo.setOrigID(MCMessage.getUniqueID());
		MsgInfo.setNotifyProc(NotifyProc);
		MsgInfo.setTimeoutProc(TimeoutProc);
		MsgInfo.setTimeout(Timeout);
		MsgInfo.setErrorProc(ErrorProc);
		MsgInfo.setUserData(UserData);
		MsgInfo.setReplyFlag(null);
		MsgInfo.setStartTime(System.currentTimeMillis());
		// A reply is requested only when a notify callback is given, so postMessage, which passes
		// none, sends without asking for a reply.
		MsgInfo.setSendMsg(NotifyProc != null);
		if(Credentials != null)
		{
			// Credentials are cloned so the queued message does not share the caller's object.
			MsgInfo.setCredentials((MCMessageCredentials)Credentials.clone());
		}

		try
		{
			this.doSendMessage(To, MsgInfo);
		}
		catch(EMCError e)
		{
			Msg = null;
			MsgInfo = null;
			throw e;
		}
		Msg = null;
		MsgInfo = null;
	}

	public synchronized void postMessage(String To, MCMessage Msg, MCMessageCredentials Credentials) throws EMCError
	{
		sendMessageTimeoutCallback(To, Msg, fMaxTimeout, null, null, null, null, Credentials);
	}

	public synchronized void sendMessageCallback(String To, MCMessage Msg, MCNotifyProc NotifyProc, Object UserData, MCMessageCredentials Credentials) throws EMCError
	{
		sendMessageTimeoutCallback(To, Msg, (fMaxTimeout > java.lang.Integer.MAX_VALUE ? java.lang.Integer.MAX_VALUE : this.fMaxTimeout), NotifyProc, null, null, UserData, Credentials);
	}

	/**
	 * Blocking send: returns true and fills Result once the reply flag is signalled, or cancels
	 * the message and returns false when Timeout runs out or the wait is interrupted.
	 */
	public synchronized boolean sendMessageTimeout(String To, MCMessage Msg, long Timeout, boolean NoWaitMessages, MCMessageCredentials Credentials, IntegerHolder Result) throws EMCError
	{
		MCMessageInfo MsgInfo = null;
		boolean MsgProcessed = false;
		long MsgProcStartTime = 0;
		long StartTimeout = 0;
		MCEvent eventList[] = new MCEvent[3];
		MCWaitForMultipleObjects MultiObject = null;
		MsgInfo = new MCMessageInfo();
		MsgInfo.setMessage(Msg);
		MsgInfo.setOrigID(MCMessage.getUniqueID());
		MsgInfo.setReplyFlag(new MCEvent());
		MsgInfo.setSendMsg(true);

		if(Credentials != null)
		{
			MsgInfo.setCredentials((MCMessageCredentials)Credentials.clone());
		}

		try
		{
			this.doSendMessage(To, MsgInfo);
		}
		catch(EMCError e)
		{
			Msg = null;
			MsgInfo = null;
			throw e;
		}

		// Waiting also on the shared events lets the loop deliver completions and, unless
		// NoWaitMessages, serve incoming messages while the reply is outstanding.
		eventList[0] = MsgInfo.getReplyFlag();
		eventList[1] = incomingEvent;
		eventList[2] = completeEvent;

		do
		{
			StartTimeout = System.currentTimeMillis();
			MultiObject = new MCWaitForMultipleObjects(this.pool, eventList);
			// Timeouts above int range are clamped so the cast passed to waitAny stays positive.
			if(Timeout > Integer.MAX_VALUE)
			{
				Timeout = Integer.MAX_VALUE;
			}

			MCEvent result = null;
			try
			{
				result = MultiObject.waitAny((int)Timeout);
			}
			catch(InterruptedException e)
			{
				break;
			}

			// the reply flag is signalled once the reply has arrived
			if(result != null && result == MsgInfo.getReplyFlag())
			{
				MsgProcessed = true;
				// Setting Timeout to -1 makes the loop condition end the loop after this pass's
				// dispatching.
				Timeout = 0xFFFFFFFFFFFFFFFFL; /*break*/
			}
			result = null;

			this.dispatchCompleteMessages();
			// Wait time and, below, dispatch time are both charged to the budget; for example 5000
			// ms with a 1200 ms wait and 300 ms of dispatching leaves 3500 ms.
			Timeout -= (int)(System.currentTimeMillis() - StartTimeout);
			if(!NoWaitMessages)
			{
				MsgProcStartTime = System.currentTimeMillis();
				dispatchMessages();
				long MsgProcEndTime = System.currentTimeMillis();
				// If the end time is earlier than the start, the elapsed time is taken as if the
				// clock wrapped at Long.MAX_VALUE.
				if(MsgProcStartTime > MsgProcEndTime)
				{
					Timeout -= (int)(Long.MAX_VALUE - MsgProcStartTime + MsgProcEndTime);
				}
				else
				{
					Timeout -= (int)(MsgProcEndTime - MsgProcStartTime);
				}
			}
		}
		while(!(Timeout <= 0));

		if(MsgProcessed)
		{
			try
			{
				this.completeCriticalSection.enter();
				// A failed reply is rethrown as EMCError carrying the reply's error code.
				if(MsgInfo.getState() == MCMessageInfo.imsFailed)
				{
					throw new EMCError(MsgInfo.getMCError());
				}
				;
				Result.setI(MsgInfo.getMessage().getResult());
				Msg.setResult(MsgInfo.getMessage().getResult());
				// Reply data is copied back only for bdtVar messages; constant data was cleared by
				// the receiver before replying.
				if(Msg.getDataType() == MCMessage.bdtVar)
				{
					Msg.setData(MsgInfo.getMessage().getData());
				}
			}
			finally
			{
				this.completeCriticalSection.leave();
			}
		}
		else
		{
			// On timeout the pending request is withdrawn from the transport that accepted it.
			MsgInfo.getTransport().cancelMessage(null, MsgInfo);
		}

		if(MultiObject != null)
		{
			MultiObject.close();
		}
		Msg = null;
		MsgInfo = null;
		if(MsgProcessed)
		{
			return true;
		}
		return false;
	}

	/**
	 * Uses the default maximum timeout and serves incoming messages while waiting; no reply in
	 * time raises TransportTimeout instead of returning a result.
	 */
	public int sendMessage(String To, MCMessage Msg, MCMessageCredentials Credentials) throws EMCError, InterruptedException
	{
		IntegerHolder MsgResult = new IntegerHolder();
		boolean ret = sendMessageTimeout(To, Msg, this.fMaxTimeout, false, Credentials, MsgResult);

		if(ret)
		{
			return MsgResult.i;
		}

		throw new EMCError(EMCError.TransportTimeout);
	}

	/**
	 * Sends a received message on to another address and parks the original in forwardQueue, so
	 * the eventual reply is relayed to the first sender.
	 */
	public synchronized boolean forwardMessage(String To, MCMessage Msg, long Timeout, MCMessageCredentials Credentials) throws EMCError
	{
		MCMessageInfo MsgInfo = null;
		MCMessageInfo TempMsgInfo = null;
		int i = 0;
		// The incoming lock is held throughout, so the message cannot be processed or removed
		// between the lookup and the move into forwardQueue.
		incomingCriticalSection.enter();
		try
		{
			forwardCriticalSection.enter();
			i = this.findMessageInQueue(Msg.getMsgID(), this.forwardQueue);
			if(i != -1)
			{
				TempMsgInfo = (MCMessageInfo)this.forwardQueue.elementAt(i);
			}
			forwardCriticalSection.leave();

			// the message is already being forwarded
			if(TempMsgInfo != null)
			{
				MsgInfo = null;
				return false;
			}

			// A message that is no longer in the incoming queue cannot be forwarded and yields
			// false.
			i = this.findMessageInQueue(Msg.getMsgID(), this.incomingQueue);
			if(i != -1)
			{
				MsgInfo = (MCMessageInfo)this.incomingQueue.elementAt(i);
			}
			if(MsgInfo == null)
			{
				TempMsgInfo = null;
				MsgInfo = null;
				return false;
			}

			// The forwarded copy keeps the incoming ID as OrigID, which dispatchCompleteMessages
			// uses to find the parked original, and gets a fresh unique ID for delivery.
			TempMsgInfo = new MCMessageInfo();
			TempMsgInfo.setMessage(Msg);
			TempMsgInfo.setOrigID(Msg.getMsgID());
			TempMsgInfo.getMessage().setMsgID(MCMessage.getUniqueID());
			TempMsgInfo.setTimeout((int)Math.min(Timeout, Integer.MAX_VALUE));
			TempMsgInfo.setStartTime(System.currentTimeMillis());
			TempMsgInfo.setNotifyProc(null);
			TempMsgInfo.setTimeoutProc(null);
			TempMsgInfo.setErrorProc(null);
			TempMsgInfo.setUserData(null);
			TempMsgInfo.setReplyFlag(null);
			TempMsgInfo.setSendMsg(true);

			if(Credentials != null)
			{
				TempMsgInfo.setCredentials((MCMessageCredentials)Credentials.clone());
			}

			// If delivery throws, the exception propagates before the move below, so the original
			// stays in the incoming queue.
			this.doSendMessage(To, TempMsgInfo);
			this.incomingQueue.remove(MsgInfo);
			if(this.incomingQueue.size() == 0)
			{
				this.incomingEvent.reset();
			}
			this.forwardCriticalSection.enter();
			try
			{
				this.forwardQueue.add(MsgInfo);
			}
			finally
			{
				this.forwardCriticalSection.leave();
			}
		}
		finally
		{
			this.incomingCriticalSection.leave();
		}
		TempMsgInfo = null;
		MsgInfo = null;
		return true;
	}

	/**
	 * Returns true once a waiting message exists or an event ends the wait, and false when time,
	 * in milliseconds, runs out; Long.MAX_VALUE waits without limit.
	 */
	public synchronized boolean waitMessageEx(long time) throws EMCError, InterruptedException
	{
		MCEvent[] eventList = new MCEvent[2];
		MCWaitForMultipleObjects MultiObject = null;

		long timeMillis = System.currentTimeMillis();
		dispatchCompleteMessages();
		this.incomingCriticalSection.enter();
		int i = this.hasPendingMessages(this.incomingQueue);
		if(i == -1)
		{
			this.incomingCriticalSection.leave();
			eventList[0] = this.incomingEvent;
			eventList[1] = this.completeEvent;
			long timespan = (System.currentTimeMillis() - timeMillis);

			// Time already spent delivering completions counts against the limit; for example with
			// time 50 and 60 ms spent, false is returned without waiting.
			if((time != Long.MAX_VALUE) && (time < timespan))
			{
				return false;
			}

			MultiObject = new MCWaitForMultipleObjects(this.pool, eventList);
			MCEvent aresult = null;
			do
			{
				aresult = null;
				// With a limit, a timed-out wait returns false; an unlimited wait continues until
				// an event other than completeEvent is signalled.
				if(time != Long.MAX_VALUE)
				{
					aresult = MultiObject.waitAny((int)(time - timespan));
					if(aresult == null)
					{
						return false;
					}
				}
				else
				{
					aresult = MultiObject.waitAny();
				}
				if(aresult == null)
				{
					break;
				}
				if(aresult == this.incomingEvent)
				{
					break;
				}
				if(aresult == this.completeEvent)
				{
					dispatchCompleteMessages();
				}
				else
				{
					break;
				}
			}
			while(true);
		}
		else
		{
			this.incomingCriticalSection.leave();
		}
		if(MultiObject != null)
		{
			MultiObject.close();
		}
		this.dispatchCompleteMessages();
		return true;
	}

	/**
	 * Waits without a time limit.
	 */
	public synchronized void waitMessage() throws EMCError, InterruptedException
	{
		waitMessageEx(Long.MAX_VALUE);
	}

	/**
	 * Drops forwarded originals whose timeout has passed; no reply is sent to their senders from
	 * here.
	 */
	protected synchronized void cleanupForwardQueue()
	{
		int i = 0;
		MCMessageInfo MsgInfo = null;
		int TimeElapsed = 0;
		long CurrentTime = System.currentTimeMillis();
		this.forwardCriticalSection.enter();
		i = 0;
		while(i < this.forwardQueue.size())
		{
			MsgInfo = (MCMessageInfo)this.forwardQueue.elementAt(i);
			// A zero timeout means the entry never expires here.
			if(MsgInfo.getTimeout() == 0)
			{
				i++;
				continue;
			}
			;
			// determine whether the message timeout has expired, allowing for timer wrap-around
			if(CurrentTime < MsgInfo.getStartTime())
			{
				// The timeout counts from StartTime; for example start 1000, timeout 500 and now
				// 1600 give 600 elapsed ms, so the entry is removed. A current time below the
				// start is handled as a wrapped clock.
				TimeElapsed = -1L - MsgInfo.getStartTime() + CurrentTime >= MsgInfo.getTimeout() ? 1 : 0;
			}
			else
			{
				TimeElapsed = CurrentTime - MsgInfo.getStartTime() >= MsgInfo.getTimeout() ? 1 : 0;
			}
			if(TimeElapsed == 1)
			{
				// i is not advanced after a removal because the next entry has shifted into slot
				// i.
				this.forwardQueue.removeElement(MsgInfo);
			}
			else
			{
				i++;
			}
		}

		MsgInfo = null;
		this.forwardCriticalSection.leave();
	}

	/**
	 * Runs at most once per fCleanupInterval milliseconds, asking each transport to clean up its
	 * messages and then expiring forwarded messages.
	 */
	public synchronized void cleanupQueues()
	{
		int i;

		long CurrentTime = 0;
		boolean DoCleanup = false;
		CurrentTime = System.currentTimeMillis();
		if(CurrentTime < this.fLastCleanup)
		{
			DoCleanup = -1L - this.fLastCleanup + CurrentTime >= this.fCleanupInterval ? true : false;
		}
		else
		{
			DoCleanup = CurrentTime - this.fLastCleanup >= this.fCleanupInterval ? true : false;
		}

		if(DoCleanup)
		{
			this.fLastCleanup = CurrentTime;
			for(i = 0; i < this.fTransportList.size(); i++)
			{
				((MCBaseTransport)(this.fTransportList.get(i))).cleanupMessages();
			}
			cleanupForwardQueue();
		}
	}

	/**
	 * Stops at the first transport that reports the ID as cancelled; false means no transport did.
	 */
	public synchronized boolean cancelMessage(long MessageID)
	{
		int i = 0;
		boolean result = false;
		for(i = 0; i < this.fTransportList.size(); i++)
		{
			if(((MCBaseTransport)(this.fTransportList.get(i))).cancelMessageByID(MessageID, true))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	public synchronized boolean cancelMessageEx(long MessageID, boolean includeComplete)
	{
		int i = 0;
		MCMessageInfo MsgInfo = null;
		boolean result = false;
		for(i = 0; i < this.fTransportList.size(); i++)
		{
			if(((MCBaseTransport)(this.fTransportList.get(i))).cancelMessageByID(MessageID, true))
			{
				return true;
			}
		}
		// With includeComplete, a finished message not yet delivered is also removed from
		// completeQueue, so dispatchCompleteMessages will run no callback for it.
		if(includeComplete)
		{
			this.completeCriticalSection.enter();
			try
			{
				for(i = 0; i < this.completeQueue.size(); i++)
				{
					MsgInfo = (MCMessageInfo)(this.completeQueue.elementAt(i));
					if(MsgInfo.getMessage().getMsgID() == MessageID)
					{
						this.completeQueue.removeElementAt(i);
						result = true;
						break;
					}
				}
			}
			finally
			{
				this.completeCriticalSection.leave();
			}
		}
		return result;
	}

	public synchronized void removeValidateCredentialsListener(ValidateCredentialsListener l)
	{
		if(validateCredentialsListeners != null && validateCredentialsListeners.contains(l))
		{
			// The list is copied rather than changed in place, so an iteration in
			// fireValidateCredentials keeps a consistent snapshot.
			Vector v = (Vector)validateCredentialsListeners.clone();
			v.removeElement(l);
			validateCredentialsListeners = v;
		}
	}

	public synchronized void addValidateCredentialsListener(ValidateCredentialsListener l)
	{
		// Adding a listener twice leaves the list unchanged.
		Vector v = validateCredentialsListeners == null ? new Vector(2) : (Vector)validateCredentialsListeners.clone();
		if(!v.contains(l))
		{
			v.addElement(l);
			validateCredentialsListeners = v;
		}
	}

	/**
	 * With no listeners every credential is accepted; otherwise the first listener returning true
	 * accepts, and false means every listener rejected.
	 */
	public boolean fireValidateCredentials(ValidateCredentialsEvent e)
	{
		boolean valid = false;
		if(this.validateCredentialsListeners == null || this.validateCredentialsListeners.size() == 0)
		{
			return true;
		}
		else
		{
			Vector v = this.validateCredentialsListeners;
			int count = v.size();
			for(int i = 0; i < count; i++)
			{
				valid = ((ValidateCredentialsListener)v.elementAt(i)).ValidateCredentials(e);
				if(valid)
				{
					break;
				}
			}
		}
		return valid;
	}

	/**
	 * Returns an empty string unless the message is still queued and its transport is registered.
	 */
	public synchronized String getMessageSource(MCMessage Message)
	{
		String Result = "";
		int i;
		MCMessageInfo MsgInfo = null;
		this.incomingCriticalSection.enter();
		try
		{
			i = this.findMessageInQueue(Message.getMsgID(), this.incomingQueue);
			if(i != -1)
			{
				MsgInfo = (MCMessageInfo)(this.incomingQueue.elementAt(i));
				if((MsgInfo != null))
				{
					if((this.fTransportList.indexOf(MsgInfo.getTransport())) != -1)
					{
						Result = MsgInfo.getTransport().getMessageSource(MsgInfo);
					}
				}
			}
		}
		finally
		{
			this.incomingCriticalSection.leave();
		}
		return Result;
	}

	/**
	 * Counts queued incoming messages, sums their data sizes and finds the largest one; the
	 * results are written to the holders, which start at zero.
	 */
	public void GetQueueStatus(String QueueName, int MinMsgCode, int MaxMsgCode, IntegerHolder Count, IntegerHolder TotalSize, IntegerHolder MaxMessageSize)
	{
		int i;
		MCMessageInfo MsgInfo;
		int CurrentMessageSize;
		String Query;
		int MsgCount = 0;
		int MaxMsgSize = 0;
		int MsgsTotalSize = 0;
		Count.setI(0);
		MaxMessageSize.setI(0);
		TotalSize.setI(0);
		Query = QueueName;
		// A null or empty name counts every queue; other names are compared case-insensitively
		// with the destination queue.
		if((Query != null) && ((Query.length()) == 0))
		{
			Query = null;
		}
		if(Query != null)
		{
			Query = Query.toLowerCase();
		}
		MsgInfo = null;
		this.incomingCriticalSection.enter();
		try
		{
			for(i = 0; i < this.incomingQueue.size(); i++)
			{
				MsgInfo = ((MCMessageInfo)(this.incomingQueue.elementAt(i)));
				if(((Query != null)) && ((MsgInfo.getDQueue().toLowerCase().compareTo(Query)) != 0))
				{
					continue;
				}
				// Zero for both codes disables the code filter; otherwise the range is inclusive,
				// so with 100 and 200 a code of 150 is counted and 201 is skipped.
				if(!((0 == MinMsgCode) && (0 == MaxMsgCode)) && ((MsgInfo.getMessage().getMsgCode() < MinMsgCode) || (MsgInfo.getMessage().getMsgCode() > MaxMsgCode)))
				{
					continue;
				}
				CurrentMessageSize = MsgInfo.getMessage().getDataSize();
				MsgsTotalSize = MsgsTotalSize + CurrentMessageSize;
				if(CurrentMessageSize > MaxMsgSize)
				{
					MaxMsgSize = CurrentMessageSize;
				}
				MsgCount++;
			}
		}
		finally
		{
			this.incomingCriticalSection.leave();
		}

		MaxMessageSize.setI(MaxMsgSize);
		TotalSize.setI(MsgsTotalSize);
		Count.setI(MsgCount);
	}

	protected MCBaseRouter getRouter()
	{
		return this.fRouter;
	}

	protected synchronized void setRouter(MCBaseRouter rt)
	{
		this.fRouter = rt;
	}

	boolean getMessageSent(long MessageID)
	{
		boolean Result;
		int i;
		MCMessageInfo MI;
		Result = true;
		for(i = 0; i < this.fTransportList.size(); i++)
		{
			MI = ((MCBaseTransport)(this.fTransportList.elementAt(i))).getMessageByID(MessageID);
			if(MI != null)
			{
				// The first transport that knows the ID decides: true only while the message is
				// still imsWaiting; true is also returned when no transport knows it.
				Result = MI.getState() == MCMessageInfo.imsWaiting;
				break;
			}
			Result = true;
		}
		MI = null;
		return Result;
	}

	
	public static MCMessage createMessageSimple(int msgCode, int param1, int param2){
		MCMessage msg = new MCMessage();
		
		msg.setMsgCode( msgCode );
		msg.setParam1( param1 );
		msg.setParam2( param2 );
		

		return msg;
		
	}
	
	public static MCMessage createMessageFromBinary(int msgCode, int param1, int param2, byte[] data, boolean isBinary ){
		MCMessage msg = new MCMessage();
		
		msg.setMsgCode( msgCode );
		msg.setParam1( param1 );
		msg.setParam2( param2 );
		

		// The array is cloned, so later changes to the caller's array do not reach the message.
		msg.setData(data.clone());
		// bdtVar data is copied back to the sender on reply, while bdtConst data is cleared by
		// doMessageProcessed before replying.
		msg.setDataType( ( isBinary ? MCMessage.bdtVar : MCMessage.bdtConst ) );

		return msg;
		
	}
	
	public static MCMessage createMessageFromText(int msgCode, int param1, int param2, String message, CharsetEncoder enc, 
			boolean isBinary ){
		MCMessage msg = new MCMessage();
		
		msg.setMsgCode( msgCode );
		msg.setParam1( param1 );
		msg.setParam2( param2 );
		
		byte data[] = null;
		// With an encoder, the text is encoded from a freshly reset state; without one, the
		// platform default charset is used.
		if(enc!=null){
			CharBuffer cb = CharBuffer.allocate(message.length()).put(message);
			cb.flip();
			ByteBuffer byteBuffer = null;
			enc.reset();
			
			try{
				byteBuffer=enc.encode(cb);
				
			}catch (CharacterCodingException e) {
				// An encoding failure does not throw; the message gets empty data instead.
				byteBuffer=ByteBuffer.allocate(0);
			}
			
			data = new byte[byteBuffer.remaining()];
			byteBuffer.get(data);
		}
		else{
			data = message.getBytes();
		}
		
		msg.setData(data );
		msg.setDataType( ( isBinary ? MCMessage.bdtVar : MCMessage.bdtConst ) );

		return msg;
		
	}
}
