package org.quarolio.MsgConnect.MCSocket;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.quarolio.MsgConnect.IntegerHolder;
import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessageDataHolder;
import org.quarolio.MsgConnect.MCBase.MCMessageInfo;
import org.quarolio.MsgConnect.MCFileStream;
import org.quarolio.MsgConnect.MCGlobals;
import org.quarolio.MsgConnect.MCMemStream;
import org.quarolio.MsgConnect.MCMutex;
import org.quarolio.MsgConnect.MCRemoteAddress;
import org.quarolio.MsgConnect.MCSock.EMCSockError;
import org.quarolio.MsgConnect.MCSock.MCSocket;
import org.quarolio.MsgConnect.MCSock.MCSocketJob;
import org.quarolio.MsgConnect.MCSock.MCStdSocket;
import org.quarolio.MsgConnect.MCStream;

/** 
 * Base class to download/upload job.
 */
public abstract class MCInetTransportJob extends MCSocketJob
{
	protected MCInetConnectionEntry entry = null;
	protected byte[] incomingBuffer = null;
	protected byte[] outgoingBuffer = null;
	protected MCSocket transporter = null;
	protected boolean initialized = false;
	protected boolean isReceiving = false;
	protected boolean isSending = false;
	protected boolean canSend = true;
	protected boolean isConnected = false;
	protected MCInetTransport owner = null;
	protected boolean newAttempt = false;
	protected boolean useMem = true;
	protected byte priorityCount = -2;
	protected int curPriority = 5;
	protected long inactiveTimeCount = 0;
	protected Vector outgoingQueue = new Vector();
	protected MCMutex criticalSection = new MCMutex();
	protected boolean errorFlag = false;
	protected boolean timeout = false;
	protected boolean closeConnection = false;
	protected int lastReceived = 0;
	protected int incomingBufferSize = 0;
	protected int outgoingBufferSize = 0;
	protected int incomingSpeedLimit, outgoingSpeedLimit;
	protected long blInSessionStartTime, blOutSessionStartTime;
    protected long blInMsgStartTime, blOutMsgStartTime;
    protected long blInSessionTransferred, blOutSessionTransferred;
    protected long blInMsgTransferred, blOutMsgTransferred;
    protected long blInSecTransferred, blOutSecTransferred;
    protected long blInNextTime = 0;
    protected long blOutNextTime = 0;
    protected int blToRecv, blToSend;
	protected long activityTime, lastMsgSendTime, lastMsgRecvTime;
	protected int lastMsgSendState, lastMsgRecvState;
	protected int serverRequestTime;

	boolean wasConnected = false;

	///
	/**
	 * Create new instance
	 */
	public MCInetTransportJob()
    {
		adjustBufferSize(8192, 8192);
	}

	///
	/**
	 * Change size of incoming and outgoing buffers
	 * 
	 * @param Incoming size of incoming buffer
	 * @param Outgoing size of outgoing buffer
	 */
	public void adjustBufferSize(int Incoming, int Outgoing)
    {
		incomingBufferSize = Incoming;
		// Existing buffer contents are discarded. Negative sizes throw NegativeArraySizeException,
		// and a size of 0 makes rate-limited transfers impossible.
		incomingBuffer = new byte[incomingBufferSize];
		outgoingBufferSize = Outgoing;
		outgoingBuffer = new byte[outgoingBufferSize];

		blToRecv = incomingBufferSize;
		blToSend = outgoingBufferSize;
	}

	///
	/**
	 * Setup bandwidth limitations
	 * 
	 * @param Incoming limit of incoming traffic, bytes per second
	 * @param Outgoing limit of outgoing traffic, bytes per second
	 */
	public void adjustSpeedLimits(int Incoming, int Outgoing)
    {
		// Only values above 0 enable a limit. performRecvSend reloads both from the owner on every
		// pass.
		incomingSpeedLimit = Incoming;
		outgoingSpeedLimit = Outgoing;
	}

	///
	/**
	 * Initialize job entity with socket and entry
	 * 
	 * @param socket instance of MCSocket to be used as transporter
	 * @param entry instance of MCInetConnectionEntry to use in this job
	 * @exception NullPointerException if one or more paramers are null
	 */
	public void initialize(MCSocket socket, MCInetConnectionEntry entry) throws EMCError
    {
		// Both arguments are checked before anything is assigned, so a failed call leaves the job
		// unchanged.
		if (null == socket || null == entry)
		{
			throw new NullPointerException();
		}
		setTransporter(socket);
		setEntry(entry);
		initialized = true;
	}

	///
	/** 
	 * Sets internal member isReceiving.
	 * @param receiving a value to isReceiving
	 */
	public void setReceiving(boolean receiving)
    {
		isReceiving = receiving;
		// Clearing the expected size keeps isMessageFetched false until a new size is known.
		if (false == receiving)
		{
			if (null != entry)
			{
				entry.setMsgSize(0);
			}
		}
	}
	
	///
	/** 
	 * Returns value of internal member isReceiving.
	 */
	public boolean getReceiving()
    {
		return isReceiving;
	}
	
	///
	/** 
	 * Sets internal member isSending.
	 * @param sending a value to isSending
	 */
	public void setSending(boolean sending)
    {
		isSending = sending;
	}
	
	///
	/** 
	 * Returns value of internal member isSending.
	 */
	public boolean getSending()
    {
		return isSending;
	}

	///
	/**
	 * Set own MCInetTransport instance
	 * @param owner owner of this job 
	 */
	public void setOwner(MCInetTransport owner)
    {
		this.owner = owner;
	}

	///
	/**
	 * Get own MCInetTransport instance
	 * @return a reference to owning MCInetTransport instance
	 */
	public MCInetTransport getOwner()
    {
		return owner;
	}

	///
	/** Set internal member transporter.
	 * @param socket a value to set
	 */
	public void setTransporter(MCSocket socket)
    {
		transporter = socket;
	}

	///
	/**
	 * Return value of internal member transporter
	 * @return value of internal member transporter
	 */
	public MCSocket getTransporter()
    {
		return transporter;
	}
	
	///
	/** Set internal member entry.
	 * @param entry a value to set
	 */
	public void setEntry(MCInetConnectionEntry entry)
    {
		this.entry = entry;
	}

	///
	/**
	 * Return value of internal member entry
	 * @return value of internal member entry
	 */
	public MCInetConnectionEntry getEntry()
    {
		return entry;
	}

	/**
	 * Searches internal collection of messages waiting for delivery
	 * for first record which is not beeing delivered
	 * @return the reference to first message that is not beeing delivered
	 * or null if no message is waiting
	 */
	protected MCMessageInfo getMessageForDelivery()
	{
		MCMessageInfo r = null;
		MCMessageInfo r1 = null;

		criticalSection.enter();
		try
		{
			// With a known client ID, states 1, 4, 5, 6 and 7 are eligible. With client ID 0, only
			// state 6 packets (those handled by handleEmptyRequest) can go out. State 2 marks a
			// message already taken and is never picked again.
			for (int i = 0; i < outgoingQueue.size(); i++)
			{
				r = (MCMessageInfo)outgoingQueue.get(i);
				if (entry.getClientID() != 0)
				{
					if (r.getState() == MCMessageInfo.imsDispatching || r.getState() == MCMessageInfo.imsComplete
						|| r.getState() == MCMessageInfo.imsFailed || r.getState() == MCMessageInfo.imsEmptyRequest
						|| r.getState() == MCMessageInfo.imsEmptyReply)
					{
						r1 = r;
						break;
					}
				}
				else if (r.getState() == MCMessageInfo.imsEmptyRequest)
				{
					r1 = r;
					break;
				}
			}
		}
		finally
		{
			criticalSection.leave();
		}

		return r1;
	}


	/**
	 * Prepare entry contained messaging session info for sending: 
	 * take next message waiting for delivery if none is assigned,
	 * initialize outgoing stream with serialized 
	 * and encoded entry data.
	 * Enter entry criticalSection to be sure that data is syncronized.
	 * @return true if message was successfully prepared, false otherwise
	 */
	protected boolean prepareMessageForSending()
	{
		MCMessageInfo info = null;
		MCStream outStream = null;
		MCInetHeader header = null;
		byte[] dataBuf = null;
		boolean im = false;
		boolean wrt;
		int extra = 0;
		int i = 0;
		byte bt = 0;
		try
		{
			owner.enterCriticalSection();
			try
			{
				// Locks are taken in this order: owner, entry CS, job criticalSection (via
				// getMessageForDelivery). Every method that nests them keeps this order, and
				// handleEmptyRequest drops the entry CS first so it can take the owner lock before
				// it.
				entry.getCS().enter();
				try
				{
					if (null == entry.getInfo())
					{
						entry.setInfo(getMessageForDelivery());	// Try to get next element for delivery
						if (null == entry.getInfo()) return false;	// If isn't then stop deliver it
					}

					info = entry.getInfo();		// Retrieve this message shorter name alias

					String s = owner.createSMessenger(entry.getClientID(),
						entry.getConnID(), transporter.getLocalAddress(), owner.getMessengerPort() );

					info.setSMessenger(s);
					// setMessageForSending stored the real state in OldState and marked the
					// message 2. The real state is restored here so writeToStream serializes it,
					// and it is marked 2 again below.
					entry.getInfo().setState(entry.getInfo().getOldState());

					// Create output stream
					outStream = new MCMemStream();

					// A message that already carries encoded bytes is sent as is. Its transform
					// IDs come from the message info instead of the entry, and it is never
					// re-serialized.
					im = false;
					// Prevent info to serialize its message
					if (null != info.getEncodedMsg()) im = true;

					if (!im)
					{
						info.writeToStream(outStream);
					}

					info.setState(MCMessageInfo.imsWaiting);

					if (true == im)
					{
						// Acquire data block from message info
						dataBuf = info.getEncodedMsg();

						// Prevent message data to be destroyed along with message object
						info.setEncodedMsg(null);
						info.setEncodedLen(0);
					}
					else
					{
						// Convert serialized entry info to byte array
						dataBuf = ((MCMemStream)outStream).toByteArray();
						outStream.close();
						outStream = null;

						// Processing: encrypting, compressing, signing, ...
						MCMessageDataHolder md = new MCMessageDataHolder(dataBuf);
						md.setEncryptID(entry.getEncryptID());
						md.setCompressID(entry.getCompressID());
						md.setSealID(entry.getSealID());
						MCRemoteAddress remAddr = new MCRemoteAddress();
						MCInetTransport.parseRemoteAddr(info.getDMessenger(), remAddr);
						if ((null != remAddr.getIP()) && (remAddr.getIP().length() > 0))
						{
							s = remAddr.getIP() + ":" + remAddr.getPort();
						}
						else
						{
							s = "";
						}
						owner.prepareDataBlock(s, md);
						dataBuf = md.getData();
					}

					// Create header
					header = new MCInetHeader();
					// The data size is 24 fixed bytes, plus the sender string, plus the encoded
					// payload, plus the routing block counted in extra. For example, a
					// 20-character SMessenger, empty routing strings and a 100-byte payload give
					// 24 + 20 + 100 + 14 = 158.
					header.setDataSize(24 + info.getSMessenger().length() + dataBuf.length);

					// Write header block: MCInetHeader type, dataSize, SMessenger
					extra = 14;
					// The 14 covers the direction byte, the transaction command byte and three int
					// length prefixes (1 + 1 + 3 * 4). The string lengths are counted in chars,
					// which match the written US-ASCII bytes only while these strings are ASCII.
					extra += info.getRecvPath().length() + info.getRouteTo().length() + info.getDQueue().length();

					if (true == im)
					{
						// Init expert factors
						header.setCompressID(info.getCompressID());
						header.setEncryptID(info.getEncryptID());
						header.setSealID(info.getSealID());
					}
					else
					{
						header.setCompressID(entry.getCompressID());
						header.setEncryptID(entry.getEncryptID());
						header.setSealID(entry.getSealID());
					}

					header.setDataSize(header.getDataSize() + extra);

					// Large messages go to a temp file when enabled. If the file cannot be
					// created, memory is used instead of failing the send.
					if (true == owner.getUseTempFilesForOutgoing() && header.getDataSize() > owner.getOutgoingMemoryThreshold())
					{
						// Choose type of output stream
						try
						{
							outStream = new MCFileStream(createTempFile());
						}
						catch (IOException E)
						{
							outStream = new MCMemStream();
						}
					}
					else
					{
						outStream = new MCMemStream();
					}

					// Serialize defined header. Save it to output stream
					header.writeToStream(outStream );

					byte[] b = info.getSMessenger().getBytes("US-ASCII");
					// This prefix is the sMsgLen that readHeader reads back: the sender bytes plus
					// the whole routing block. readHeader rejects it unless it is at least 1 and
					// below the maximum message size plus 8192.
					outStream.write(b.length + extra);
					if (b.length > 0)
					{
						outStream.write(b, 0, b.length);
					}
					wrt = false;

					// Write data to outStream
					// Write message direction
					bt = 0;
					// The zero direction byte ends the sender string. readHeader scans for the
					// first zero byte, so an SMessenger containing a zero byte would be split
					// early.
					outStream.write(bt);

					// Message transacional cmd
					bt = info.getTransactCmd();
					outStream.write(bt);

					// Write recv path
					i = info.getRecvPath().length();
					outStream.write(i);
					if (i > 0)
					{
						outStream.write(info.getRecvPath().getBytes("US-ASCII"));
					}
					// Write route
					i = info.getRouteTo().length();
					outStream.write(i);
					if (i > 0)
					{
						outStream.write(info.getRouteTo().getBytes("US-ASCII"));
					}

					// Write DQueue
					i = info.getDQueue().length();
					outStream.write(i);
					if (i > 0)
					{
						outStream.write(info.getDQueue().getBytes("US-ASCII"));
					}

					wrt = true;
					outStream.write(dataBuf, 0, dataBuf.length);

					// The stream is rewound so the sender starts from the header.
					// handleOutgoingData treats position 0 as the start of a new message for rate
					// accounting.
					outStream.setPosition(0);

					entry.setOutgoingStream(outStream);
					setSending(true);
				}
				finally
				{
					entry.getCS().leave();
				}
				return true;
			}
			finally
			{
				owner.leaveCriticalSection();
			}
		}
		catch (Exception e2)
		{
			MCGlobals.DEBUG_STACKTRACE(e2);
		}
		return true;
	}

	/**
	 * Read incoming data and stop when it receiving is complete;
	 * compute has been received amount;
	 * return		TRUE on success and FALSE on fail
	 * @return true if data was successfully received, false otherwise
	 */
	protected abstract boolean receiveData();
	
	/**
	 * Send outgoing data and stop when sending is complete; 
	 * compute has been sent amount; 
	 * return TRUE on success and FALSE on fail
	 * @return true if data was successfully sent, false otherwise
	 */
	protected abstract boolean sendData();
	
	protected abstract boolean postConnectionStep();

	/**
	 * Tells whether the connection is closed after a complete response (HTTP) or kept open
	 */
	protected abstract boolean needClose();
	
	/**
	 * Sets up transporter address
	 */
	protected abstract void setTransporterAddress() throws Exception;

	/**
	 * Waits until timeout expires or job is terminated
	 * @param ms Timeout specified in milliseconds
	 * @return always false
	 */
	protected boolean waitForSignal(long ms)
	{
		long time = System.currentTimeMillis();
		long finish = time + ms;
		
		// With ms 0 the clock is never re-read, so the loop runs until the job is terminated. The
		// 1 ms sleep only limits the polling rate.
		while (time <= finish && !getTerminated())
		{
			try {Thread.sleep(1);}
			catch (Exception e){};
			// If timeout is 0 then there is no need to get ticks count again
			if (0 != ms) time = System.currentTimeMillis();
		}
		return false;
	}
	
	/**
	 * Connects transporter to remote host and performs other actions
	 * @return true if operation was performed  successfully, false otherwise
	 */
	protected boolean clientConnect() throws Exception
    {
		// setTransporterAddress runs outside the try, so its exception propagates to the caller
		// instead of counting as a failed attempt.
		boolean tryToConnect = true;
		boolean breakFlag = false;
		
		// Try to connect to remote host
		setTransporterAddress();
		try
		{
			// Setup all params to connect
			transporter.setUseSocks(owner.getUseSocks());
			transporter.setSocksAuthentication( owner.getSocksAuthentication());
			transporter.setSocksPassword(owner.getSocksPassword());
			transporter.setSocksUserCode(owner.getSocksUserCode());
			transporter.setSocksPort( owner.getSocksPort());
			transporter.setSocksServer(owner.getSocksServer());
			transporter.setSocksPort(owner.getSocksPort());
			transporter.setSocksVersion(owner.getSocksVersion());
			transporter.setUseWebTunneling(owner.getUseWebTunneling());
			transporter.setWebTunnelAuthentication(owner.getWebTunnelAuthentication());
			transporter.setWebTunnelPassword(owner.getWebTunnelPassword());
			transporter.setWebTunnelUserId(owner.getWebTunnelUserId());
			transporter.setWebTunnelPort(owner.getWebTunnelPort());
			transporter.setWebTunnelAddress(owner.getWebTunnelAddress());
			transporter.setWebTunnelPort(owner.getWebTunnelPort());

			int timeout = owner.getConnectionTimeout();
			if (0 == timeout)
			{
				// A timeout of 0 means 30 seconds here, but afterConnection still receives the
				// configured value.
				timeout = 30000;
			}
			
			// Connect socket
			transporter.connect(timeout );

			// Connection failed
			if (MCSocket.issConnected != transporter.getState())
			{
				return false;
			}
			else
			{
				if (0 != transporter.afterConnection(owner.getConnectionTimeout()))
				{
					// Closing changes the state, so the check below returns false.
					transporter.close(true);
				}

				if (MCSocket.issConnected == transporter.getState())
				{
					// Initialize after-connect things
					if (!initializeConnection()) return false;
					return true;
				}
			}
		}
		catch (Exception E)
		{
			return false;
		}
		return false;
	}
	
	/**
	 * Process incoming data by reading it from socket and storing
	 * into downloading file or check for complete message receiving
	 * @return true if no errors occured
	 */
	protected boolean handleIncomingData()
    {
		try
		{
			// A new message (no stream, or one at position 0) restarts per-message rate
			// accounting. A stream error restarts it too.
			if ((null == entry.getIncomingStream()) || (0 == entry.getIncomingStream().getPosition()))
			{
				blInMsgStartTime = System.currentTimeMillis();
				blInMsgTransferred = 0;
			}
		}
		catch (IOException E)
		{
			blInMsgStartTime = System.currentTimeMillis();
			blInMsgTransferred = 0;
		}

		if (receiveData())
		{
			try
			{
				boolean complete = isMessageFetched();
				// The handler result is not used. Only an exception marks the receive as failed.
				if (messageReceivedCompletely2())
				{
				}
				// A complete message lets the job write again (an HTTP server waits for a request
				// before its response). After a complete response the client closes, if its
				// transport says so, and the next exchange opens a new connection.
				if (complete) canSend = true;
				if (complete && MCSocket.isdOutgoing == transporter.getDirection() && needClose()) closeConnection = true;
			}
			catch (Exception E)
			{
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Process outgoing data by checking if there is some data for sending 
	 * and it is enough data in outgoing stream for sending. If so, it
	 * performs sending operatatio and checks if message is sent
	 * completely so another upload or download operation could be started
	 * @return true if no errors occured
	 */
	protected boolean handleOutgoingData()
    {
		try
		{
			if ((null == entry.getOutgoingStream()) || (0 == entry.getOutgoingStream().getPosition()))
			{
				blOutMsgStartTime = System.currentTimeMillis();
				blOutMsgTransferred = 0;
			}
		}
		catch (IOException E)
		{
			blOutMsgStartTime = System.currentTimeMillis();
			blOutMsgTransferred = 0;
		}

		if (sendData())
		{
			try
			{
				messageSentCompletely();
				return true;
			}
			catch (Exception E)
			{
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Wait until data is available for receiving, a message is ready
	 * for sending or till timeout will expire
	 * @param RecvAllowed true if receiving allowed
	 * @param timeoutMS timeout value in milliseconds
	 * @return 0 if time out occured, bit 2 set if ready for write, bit 4 set if ready for read
	 * @exception EMCSockError on socket error
	 */
	protected int selectSocket(boolean RecvAllowed, long timeoutMS) throws EMCSockError
    {
		long time = System.currentTimeMillis();
		long finish;
		// This guards against overflow when timeoutMS is Long.MAX_VALUE (no inactivity limit). The
		// end time is pinned at the maximum instead of wrapping negative.
		if ((Long.MAX_VALUE - timeoutMS) < time)
		{
			finish = Long.MAX_VALUE;
		}
		else
		{
			finish = time + timeoutMS;
		}
				
		boolean dataAvailable = false;
		boolean messageAvailable = false;
		
		while (time <= finish && !dataAvailable && !getTerminated() && !messageAvailable)
		{
			// Check if some data in readbuffer;
			if (RecvAllowed)
			{
				try
				{
					dataAvailable = transporter.available();
				}
				catch (Exception E)
				{
					// A failing availability check counts as readable data, so the read path runs
					// and reports the socket error.
					dataAvailable = true;
				}
				if (dataAvailable)
				{
					break;
				}
			}
			
			// Check if some data to send
			entry.getCS().enter();
			messageAvailable = false;
			try
			{
				if (transporter.selectNow(MCSocket.OP_WRITE) != 0)
				{
					if (getSending() || (canSend && null != getMessageForDelivery()))
					{
						messageAvailable = true;
						break;
					}
					else
					{
						messageAvailable = false;
					}
				}
			}
			catch (Exception E)
			{
				throw new EMCSockError(E.getMessage());
			}
			finally
			{
				entry.getCS().leave();
			}
			
			try {Thread.sleep(10);} catch(Exception e) {MCGlobals.DEBUG_STACKTRACE(e); }
			
			// With timeoutMS 0 the clock is never re-read, so the loop waits until data, a message
			// or termination.
			if (0 != timeoutMS) time = System.currentTimeMillis();
		}

		int resCode = 0;
		if (messageAvailable) resCode += 2;
		if (dataAvailable) resCode += 4;
		
		return resCode;
	}
	
	/**
	 * Get message from outgoing queue
	 * @return true when messageInfo assigned for sending, false if there is no elements to send
	 */
	protected boolean setMessageForSending()
    {
		boolean bRet = false;
		entry.getCS().enter();
		try
		{
			if (entry.getInfo() == null)
			{
				MCMessageInfo info = getMessageForDelivery();
				entry.setInfo(info);
				if (null != info)
				{
					// The current state is saved in OldState before marking the message 2. The
					// send, failure and cleanup paths all decide by OldState.
					info.setOldState(info.getState());
					info.setState(MCMessageInfo.imsWaiting);
				}
			}
			bRet = (entry.getInfo() != null);
		}
		finally
		{
			entry.getCS().leave();
		}
		return bRet;
	}
	
	/**
	 * check to see if something has been changed in context
	 */
	protected abstract void updateConnectionContext();

	/**
	 * Fails current message
	 * Enter entry criticalSection to be sure that data is syncronized.
	 * @param errorCode the error code to be reported to a user
	 * @return true if there are even some messages in queue, false otherwise
	 */
	protected boolean failCurrentMessage(int errorCode)
    {
		MCMessageInfo info = null;
		boolean result = false;
		entry.getCS().enter();
		try
		{
			criticalSection.enter();
			try
			{
				// A state 6 request packet at the head of the queue is dropped without a failure
				// report. After that, the entry's current message, or the head message if none is
				// assigned, is failed.
				if (outgoingQueue.size() > 0)
				{
					info = (MCMessageInfo)outgoingQueue.get(0);
					if (info.getState() == MCMessageInfo.imsEmptyRequest || info.getOldState() == MCMessageInfo.imsEmptyRequest)
					{
						outgoingQueue.remove(0);
						if (entry.getInfo() == info)
						{
							entry.setInfo(null);
						}
					}
				}

				int index = 0;
				if (entry.getInfo() != null)
				{
					// If the entry's message is no longer queued, indexOf gives -1 and nothing is
					// failed.
					index = outgoingQueue.indexOf(entry.getInfo());
				}
				if (index >= 0 && outgoingQueue.size() > 0) 
				{
					info = (MCMessageInfo)outgoingQueue.get(index);
					info.setMCError(errorCode);
					outgoingQueue.remove(index);
					if (entry.getInfo() == info)
					{
						entry.setInfo(null);
					}
					// Both locks are released in reverse order around deliveryFailed, so the
					// callback can take them. They are then re-taken in the same entry-then-job
					// order.
					criticalSection.leave();
					entry.getCS().leave();
					try
					{
						owner.deliveryFailed(info);
					}
					finally
					{
						entry.getCS().enter();
						criticalSection.enter();
					}
				}
				result = (outgoingQueue.size() > 0);
			}
			finally
			{
				criticalSection.leave();
			}
		}
		finally
		{
			entry.getCS().leave();
		}
		return result;
	}

	/**
	 * Determines when it is time to init new send/receive operation
	 * @return always true
	 */
	protected boolean performRecvSend()
    {
		long CurTicks, InactTime = 0;

		CurTicks = System.currentTimeMillis();
		blInMsgStartTime = CurTicks;
		blOutMsgStartTime = CurTicks;

		// While we are not late
		while (!errorFlag && !timeout && !closeConnection && !getTerminated())
        {
			try
			{
				if (!getSending() && canSend && setMessageForSending())
				{
					prepareMessageForSending();
				}

				if (isRequestNeeded())
				{
					// The request packet is put first so it goes out before any queued message.
					// The loop then restarts to pick it up.
					criticalSection.enter();
					try
					{
						outgoingQueue.insertElementAt(makeEmptyPacket((byte)6), 0);
					}
					finally
					{
						criticalSection.leave();
					}
					continue;
				}

				updateConnectionContext();

				adjustSpeedLimits(owner.getIncomingSpeedLimit(), owner.getOutgoingSpeedLimit());
				boolean IsBWLimit = (incomingSpeedLimit > 0) || (outgoingSpeedLimit > 0);

				// One second is added to the clock, so each limit grants one second of credit
				// ahead. Without it, a fresh session would have a zero budget.
				CurTicks = System.currentTimeMillis() +  1000;

				boolean RecvAllowed = true;

				// Compute incoming speed
				blToRecv = incomingBufferSize;
				if (incomingSpeedLimit > 0)
				{
					if (owner.getBandwidthPolicy() == 1)
					{
						if (CurTicks > blInNextTime)
						{
							// Policy 1 resets the budget at whole-second boundaries. For example,
							// CurTicks 12345 sets the next reset at 13000.
							blInNextTime = ((CurTicks / 1000) + 1) * 1000;
							blInSecTransferred = 0;
						}

						if (blInSecTransferred < incomingSpeedLimit)
						{
							blToRecv = incomingSpeedLimit;
							if (incomingBufferSize < blToRecv)
							{
								blToRecv = incomingBufferSize;
							}

							if (0 == blToRecv)
							{
								RecvAllowed = false;
							}
						}
						else
						{
							RecvAllowed = false;
						}
					}
					else
					{
						// The other policy caps the average rate since session start and since
						// message start. With a limit of 1000 B/s, a session 3000 ms old (4000 ms
						// with the credit) and 2500 bytes moved, the budget is 4000 - 2500 = 1500.
						// That is then cut to the 1000-byte limit.
						if (blInSessionTransferred <= (CurTicks - blInSessionStartTime) * incomingSpeedLimit / 1000 && blInMsgTransferred <= (CurTicks - blInMsgStartTime) * incomingSpeedLimit / 1000)
						{
							blToRecv = (int)((CurTicks - blInSessionStartTime) * incomingSpeedLimit / 1000 - blInSessionTransferred);
							int x1 = (int)((CurTicks - blInMsgStartTime) * incomingSpeedLimit / 1000 - blInMsgTransferred);

							if (x1 < blToRecv) blToRecv = x1;
							if (incomingBufferSize < blToRecv) blToRecv = incomingBufferSize;
							if (blToRecv > incomingSpeedLimit) blToRecv = incomingSpeedLimit;
							if (blToRecv == 0)
							{
								RecvAllowed = false;
							}
						}
						else
						{
							RecvAllowed = false;
						}
					}
				}

				// Compute outgoing speed
				boolean SendAllowed = true;
				blToSend = outgoingBufferSize;

				if (getSending() && outgoingSpeedLimit > 0)
				{
					if (owner.getBandwidthPolicy() == 1)
					{
						if (CurTicks > blOutNextTime)
						{
							blOutNextTime = ((CurTicks / 1000) + 1) * 1000;
							blOutSecTransferred = 0;
						}

						if (blOutSecTransferred < outgoingSpeedLimit)
						{
							blToSend = outgoingSpeedLimit;
							if (outgoingBufferSize < blToSend)
							{
								blToSend = outgoingBufferSize;
							}

							if (0 == blToSend)
							{
								SendAllowed = false;
							}
						}
						else
						{
							SendAllowed = false;
						}
					}
					else
					{
						if (blOutSessionTransferred <= (CurTicks - blOutSessionStartTime) * outgoingSpeedLimit / 1000
							&& blOutMsgTransferred <= (CurTicks - blOutMsgStartTime) * outgoingSpeedLimit / 1000)
						{
							blToSend = (int)((CurTicks - blOutSessionStartTime) * outgoingSpeedLimit / 1000 - blOutSessionTransferred);
							int x1 = (int)((CurTicks - blOutMsgStartTime) * outgoingSpeedLimit / 1000 - blOutMsgTransferred);

							if (x1 < blToSend) blToSend = x1;
							if (outgoingBufferSize < blToSend) blToSend = outgoingBufferSize;
							if (blToSend > outgoingSpeedLimit) blToSend = outgoingSpeedLimit;
							if (blToSend == 0)
							{
								SendAllowed = false;
							}
						}
						else
						{
							SendAllowed = false;
						}
					}
				}

				InactTime = owner.getInactivityTime();
				long timeoutV;

				// With a bandwidth limit, the wait is capped at 1 s so budgets are recomputed each
				// second even when the inactivity time is longer or unlimited.
				if (IsBWLimit && (0 == InactTime || InactTime > 1000))
				{
					timeoutV = 1000;
				}
				else
				{
					if (serverRequestTime != 0)
					{
						timeoutV = Math.min(serverRequestTime, 1000);
					}
					else
					{
						timeoutV = (int)InactTime;
						if (0 == timeoutV)
						{
							// An inactivity time of 0 means no timeout. selectSocket guards the
							// Long.MAX_VALUE addition against overflow.
							timeoutV = Long.MAX_VALUE;
						}
					}
				}

				if (RecvAllowed && transporter.hasBufferedIncomingData())
				{
					// If has some buffered data then read it
					if (handleIncomingData())
					{
						changeLastRecvTime(lastMsgRecvState);
					}
					else
					{
						errorFlag = true;
					}
					// Buffered data is consumed before any select. A select would not report bytes
					// the socket has already buffered.
					continue;	// to eliminate unnecessary with Select operations
				}

				if (SendAllowed)
				{
					boolean bSending = getSending();
					if (bSending && !handleOutgoingData())
					{
						errorFlag = true;
					}
					else if (transporter.postprocessOutgoingData())
					{
						if (bSending) changeLastSendTime(lastMsgSendState);
					}
				}

				if (false == errorFlag)
				{
					int select_res = selectSocket(RecvAllowed, timeoutV);
					if ((RecvAllowed) && (select_res & 4) != 0)
					{
						if (transporter.preprocessIncomingData())
						{
							if (handleIncomingData())
							{
								changeLastRecvTime(lastMsgRecvState);
							}
							else
							{
								errorFlag = true;
							}
						}
					}

					if ((select_res & 2) != 0)
					{
						// A message became ready, so the loop restarts at once to prepare and send
						// it without waiting.
						continue;
					}

					// There was a timeout.
					if (0 == select_res)
					{
						// Without limits or a server request time, the select waited for the full
						// inactivity time, so its expiry ends the session. Otherwise the wait was
						// short, and only the time since the last activity can end it.
						if (IsBWLimit || 0 != serverRequestTime)
						{
							// Bandwidth limits does not have caused closing connection by timeout
							if (owner.getInactivityTime() > 0)
							{
								MCGlobals.DEBUG_PRINTLN("Currently activityTime is " + activityTime);
								long elapsed = System.currentTimeMillis() - activityTime;
								MCGlobals.DEBUG_PRINTLN("elapsed: " + elapsed);
								timeout = (elapsed > owner.getInactivityTime());
							}
							else
							{
								timeout = false;
							}
						}
						else
						{
							timeout = true;
						}
					}
				}
			}
			catch (Exception E)
			{
				errorFlag = true;
				MCGlobals.DEBUG_STACKTRACE(E);
			}
		}
		return true;
	}

	/**
	 * Creates instance of empty packet with requested state
	 * @return empty packet instance
	 */

	protected MCMessageInfo makeEmptyPacket(byte state)
	{
		MCMessageInfo res;
		res = new MCMessageInfo();
		res.setOrigID(MCMessage.getUniqueID());
		res.setDQueue("");
		res.setSMessenger(owner.createSMessenger(entry.getClientID(), entry.getConnID(), 
			transporter.getLocalAddress(), owner.getMessengerPort()));
		res.setDMessenger(entry.remoteAddress);
		res.setMCError(0);
		res.setState(state);
		res.setStartTime(System.currentTimeMillis());
		res.setTimeout((int)Math.min(owner.getMsgTimeout(), Integer.MAX_VALUE));
		return res;
	}
	
	/**
	 * Free all remaining data and return job to "virgin" state
	 */
	protected void finalizeJob()
    {
		// The entry is cleared first. Methods that use the entry must not run on this job
		// afterwards.
		entry = null;
		setSending(false);
		setReceiving(false);
		if (null != transporter)
		{
			transporter.close(false);
			transporter = null;
		}
	}

	/**
	 * Main operating method for job as thread
	 */
	@Override
	public void run()
    {
		try
		{
			// Direction 0 runs the client side. Any other value runs the server side.
			if (MCSocket.isdOutgoing == transporter.getDirection())
			{
				clientExecute();
			}
			else
			{
				serverExecute();
			}
		}
		catch (Exception E)
		{
			MCGlobals.DEBUG_STACKTRACE(E);
		}
	}
	
	/**
	 * Client-specific processing
	 * @exception Exception
	 */
	protected void clientExecute() throws Exception
    {
		errorFlag = false;
		closeConnection = false;
		timeout = false;
		boolean connected = false;

		try {

			// While no errors
			while (!errorFlag && !closeConnection && !getTerminated() && !timeout && (0 == owner.getAttemptsToConnect() || entry.getAttempt() <= owner.getAttemptsToConnect()))
			{

				// If connection not in performing mode then try to connect
				if (false == connected)
				{
					// The attempt is counted before connecting. With a limit of 3, the fourth pass
					// fails the current message with 205 instead of connecting.
					entry.setAttempt(entry.getAttempt() + 1);
					// If maximum attempts count exceeded then terminate thread
					if ((owner.getAttemptsToConnect() > 0) && (entry.getAttempt() > owner.getAttemptsToConnect()))
					{
						// Now we must fail current message
						if (failCurrentMessage(EMCError.ConnectionFailed))
						{
							// Other messages remain, so the attempt count restarts for them
							// instead of ending the job.
							entry.setAttempt(0);
							continue;
						}
						else
						{
							errorFlag = true;
							continue;	// Quick rollback
						}
					}

					if (entry.getAttempt() > 1)
					{
						Thread.sleep(0);
					}

					// Connect
					if (clientConnect())
					{
						if (postConnectionStep())
						{
							connected = !getTerminated();

							// Ask the server for the next message if nothing is pending
							if (connected && (0 == entry.getClientID()) && (null == entry.getInfo()))
							{
								// So put request packet to prescribe to queue a new message
								criticalSection.enter();
								try
								{
									outgoingQueue.insertElementAt(makeEmptyPacket((byte)6), 0);
								}
								finally
								{
									criticalSection.leave();
								}
							}
							continue;
						}
						else
						{
							// Connection not initialized anyway
							finalizeConnection();

							// Therefore we must close socket
							if (null != transporter)
							{
								transporter.close(true);
							}
						}
					}

					// Initialize socket only if timeout had not been fired
					if (false == timeout && ((owner.getAttemptsToConnect() >= entry.getAttempt()) || (0 == owner.getAttemptsToConnect())))
					{
						// Replace socket with new one
						MCSocket newTransporter = owner.createClientSocket();
						transporter.close(false);
						transporter = newTransporter;
						newTransporter = null;
						waitForSignal(owner.getAttemptsInterval());
					}
					else
					{
						// Now we must fail current message
						if (failCurrentMessage(EMCError.ConnectionFailed))
						{
							entry.setAttempt(0);
						}
						else
						{
							errorFlag = true;
						}
					}
				}
				else
				{
					// Exchange data until the connection ends
					performRecvSend();
					finalizeConnection();
					// If error in permorming then replace socket object with blank one

					if ((errorFlag || closeConnection) && !getTerminated() && !timeout)
					{
						connected = false;
						boolean tryAgain = false;
						entry.getCS().enter();
						try
						{
							// The partly transferred streams are dropped, so the next connection
							// starts every message from the beginning.
							entry.setOutgoingStream(null);
							entry.setIncomingStream(null);
							setReceiving(false);
							setSending(false);
						}
						finally
						{
							entry.getCS().leave();
						}

						// Initialize socket only if timeout had not been fired
						if (!timeout && ((owner.getAttemptsToConnect() > entry.getAttempt()) || (0 == owner.getAttemptsToConnect())))
						{
							tryAgain = true;
						}
						else
						{
							// Now we must fail current message
							if (failCurrentMessage(EMCError.ConnectionLost))
							{
								tryAgain = true;
								entry.setAttempt(0);
							}
						}

						if (tryAgain)
						{
							// To the next run
							boolean askNow = errorFlag || (7 != lastMsgRecvState);
							errorFlag = false;
							closeConnection = false;
							connected = false;

							entry.getCS().enter();
							try
							{
								criticalSection.enter();
								try
								{
									// After an error, which may have lost one, or a message, behind
									// which more may wait, the request is queued only if no message
									// is assigned, and either nothing unsent is waiting or the client
									// ID is still 0. After an empty reply it comes when it is due.
									if (askNow && !getTerminated() && (null == entry.getInfo()) && (!areRequestsInQueue() || (0 == entry.getClientID())))
									{
										outgoingQueue.insertElementAt(makeEmptyPacket((byte)6), 0);
									}
								}
								finally
								{
									criticalSection.leave();
								}
							}
							finally
							{
								entry.getCS().leave();
							}

							// Replace socket with new one
							MCSocket newTransporter = owner.createClientSocket();
							transporter.close(false);
							transporter = null;
							transporter = newTransporter;
							newTransporter = null;

							// Wait for new attempt
							waitForSignal(owner.getAttemptsInterval());
						}
					}
				}
			}
		}
		finally {

			// The error code for unsent messages depends on whether the socket ever got a remote
			// address: 204 without one, 206 with one. This relies on the transporter being an
			// MCStdSocket.
			int errorCode;
			// What a error happened with socket?
			if (null == ((MCStdSocket)transporter).getInAddr())
			{
				errorCode = EMCError.InvalidAddress;
			}
			else
			{
				// Remote host error
				errorCode = EMCError.ConnectionLost;
			}

			// Mark this slot as available
			owner.enterCriticalSection();
			try
			{
				// The entry is removed from the owner's connections before finalizeJob, which
				// clears the entry field.
				owner.getConnections().remove(entry);

				criticalSection.enter();

				try
				{
					if (0 < outgoingQueue.size())
					{
						// Destroy any remaining messages
						finalizeJob();
						MCMessageInfo info;
						while (0 < outgoingQueue.size())
						{
							info = (MCMessageInfo)outgoingQueue.get(0);
							info.setTrack(null);
							// A message taken for sending but not fully sent gets its saved state
							// back before it is returned or failed.
							if (info.getState() == MCMessageInfo.imsWaiting && !info.getSent())
							{
								info.setState(info.getOldState());
							}
							outgoingQueue.remove(info);

							// Packets whose old state is 6 or 7 are dropped here. Of the rest,
							// with DiscardUnsentMessages set, messages not waiting for a reply are
							// dropped and those waiting for one are failed. They are also failed
							// on termination when failOnInactive is set. All others go back to the
							// owner's queue for another connection.
							if (info.getOldState() != MCMessageInfo.imsEmptyRequest && info.getOldState() != MCMessageInfo.imsEmptyReply)
							{
								if (owner.getDiscardUnsentMessages() && !info.isSendMsg())
								{
									info = null;
									continue;
								}
								if (owner.getDiscardUnsentMessages() && info.isSendMsg() || (getTerminated() && owner.failOnInactive))
								{
									// Error reply to sender
									info.setMCError(errorCode);
									// Both locks are released around deliveryFailed so the
									// callback can take them. The owner lock is re-taken first to
									// keep the lock order.
									criticalSection.leave();
									owner.leaveCriticalSection();
									try
									{
										owner.deliveryFailed(info);
									}
									finally
									{
										owner.enterCriticalSection();
										criticalSection.enter();
									}
									continue;
								}
								// Return message to the owner's queue
								owner.outgoingQueue.add(info);
								continue;
							}
							info = null;
						}

					}
					else
					{
						finalizeJob();
					}
				}
				finally
				{
					criticalSection.leave();
				}
			}
			finally
			{
				owner.leaveCriticalSection();
			}
			errorFlag = false;
			connected = false;
			closeConnection = true;
		}
	}

	/**
	 * Server-specific processing
	 */
	protected void serverExecute()
    {
		boolean connected = false;
		errorFlag = false;
		closeConnection = false;
		timeout = false;

		try
		{
			// A nonzero result from afterConnection means the accepted connection could not be
			// completed, and no data is exchanged.
			errorFlag = (0 != transporter.afterConnection(owner.getConnectionTimeout()));
		}
		catch (Exception E)
		{
			errorFlag = true;
		}

		// If socket connected successfully
		if (!errorFlag)
		{
			if (!initializeConnection())
			{
				errorFlag = true;
			}

			if (!errorFlag && (false == getTerminated()) && (true == postConnectionStep()))
			{
				performRecvSend();
			}
			// finalizeConnection fires the disconnected event only if initializeConnection
			// reported the connection.
			finalizeConnection();
		}

		// Mark this slot as available
		owner.enterCriticalSection();
		try
		{
			owner.getConnections().remove(entry);
			entry.setAttempt(0);
			int errorCode = EMCError.ConnectionLost;
			criticalSection.enter();
			try
			{
				if (0 < outgoingQueue.size())
				{
					// Destroy any remaining messages
					finalizeJob();
					MCMessageInfo info;
					while (0 < outgoingQueue.size())
					{
						info = (MCMessageInfo)outgoingQueue.get(0);
						info.setTrack(null);
						if (info.getState() == MCMessageInfo.imsWaiting && !info.getSent())
						{
							info.setState(info.getOldState());
						}
						outgoingQueue.remove(info);
						if (info.getOldState() != MCMessageInfo.imsEmptyRequest && info.getOldState() != MCMessageInfo.imsEmptyReply)
						{
							if (owner.getDiscardUnsentMessages() && !info.isSendMsg())
							{
								info = null;
								continue;
							}
							if (owner.getDiscardUnsentMessages() && info.isSendMsg()
								|| (getTerminated() && owner.failOnInactive))
							{
								//  reply to sender
								info.setMCError(errorCode);
								criticalSection.leave();
								owner.leaveCriticalSection();
								try
								{
									owner.deliveryFailed(info);
								}
								finally
								{
									owner.enterCriticalSection();
									criticalSection.enter();
								}
								continue;
							}
							// Return message to the owner's queue
							owner.outgoingQueue.add(info);
							continue;
						}
						info = null;
					}
				}
				else
				{
					finalizeJob();
				}
			}
			finally
			{
				criticalSection.leave();
			}
		}
		finally
		{
			owner.leaveCriticalSection();
		}
	}

	/**
	* Check for used transforms type and their params
	* Enter entry criticalSection to be sure that data is syncronized.
	* @param Header of incoming message
	* @return true if all used transformation types are supported
	*/
	protected boolean isTransformerOK(MCInetHeader Header)
    {
		if (MCSocket.isdIncoming == transporter.getDirection())
		{
			// We are server to incoming connection

			owner.getLinkCriticalSection().enter();
			try
			{
				// Init expert factors
				entry.setCompressID(0);
				entry.setSealID(0);
				entry.setEncryptID(0);

				entry.setRejectedTransformer(false);

				// Check for compressor support
				if (0 != Header.getCompressID())
				{
					if (null != owner.getCompressor())
					{
						if (owner.getCompressor().getID() == Header.getCompressID())
						{
							entry.setCompressID(Header.getCompressID());
						}
						else
						{
							entry.setRejectedTransformer(true);
						}
					}
					else
					{
						entry.setRejectedTransformer(true);
					}
				}

				// Check for encryptor support
				if (0 != Header.getEncryptID())
				{
					if (null != owner.getEncryptor())
					{
						if (owner.getEncryptor().getID() == Header.getEncryptID())
						{
							entry.setEncryptID(Header.getEncryptID());
						}
						else
						{
							entry.setRejectedTransformer(true);
						}
					}
					else
					{
						entry.setRejectedTransformer(true);
					}
				}

				// Check for signature validator support
				if (0 != Header.getSealID())
				{
					if (null != owner.getSealer())
					{
						if (owner.getSealer().getID() == Header.getSealID())
						{
							entry.setSealID(Header.getSealID());
						}
						else
						{
							entry.setRejectedTransformer(true);
						}
					}
					else
					{
						entry.setRejectedTransformer(true);
					}
				}
			}
			finally
			{
				owner.getLinkCriticalSection().leave();
			}
			if (entry.getRejectedTransformer())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			// We are client to incoming connection	
			return true;
		}
	}

	/**
	* extracts Client ID from Messenger string
	* @param S Messenger string
	* @return Client ID
	*/
	protected int extractClientID(String S)
	{
		MCRemoteAddress remAddr = new MCRemoteAddress();
		MCInetTransport.parseRemoteAddr(S, remAddr);
		return remAddr.getClientID();
	}

	/**
	 * Reads string from serialized stream
	 * @param input stream to read string from
	 * @return string read from input stream
	 * @exception IOException
	 * @exception EOFException
	 */
	protected String readString(MCStream input) throws IOException, EOFException
    {
		int len = input.readInt();
		// The length is checked against the remaining bytes before allocating, so a corrupt or
		// negative length throws EOFException instead of allocating a huge array.
		if (len < 0 || len > input.getLength() - input.getPosition())
		{
			throw new EOFException();
		}
		if (0 != len)
		{
			byte[] buf = new byte[len];
			input.read(buf, 0, len);

			// The bytes are decoded with the platform default charset.
			return new String(buf);
		}
		else
		{
			return new String();
		}
	}
	
	/**
	 * Tells whether unsent messages exist in queue
	 * @return true if there exist some unsent messages in queue otherwise false
	 */
	protected boolean areRequestsInQueue()
    {
		criticalSection.enter();
		int i = 0;
		try
		{
			while (i < outgoingQueue.size())
			{
				MCMessageInfo info = (MCMessageInfo)outgoingQueue.get(i);
				if (false == info.getSent())
				{
					return true;
				}
				i++;
			}
			return false;
		}
		finally
		{
			criticalSection.leave();
		}
	}

	/**
	 * Determines if message is fetched completely
	 * @return true if entire message is downloaded and ready for processing, otherwise false
	 * @exception IOException on I/O error
	 */
	protected boolean isMessageFetched() throws IOException
    {
		if (null != entry.getIncomingStream())
		{
			// A message size of 0 means the size is not known yet, so an empty stream never counts
			// as fetched.
			return (entry.getMsgSize() > 0) && (entry.getIncomingStream().getLength() == entry.getMsgSize());
		}
		else
		{
			return false;
		}
	}

	/**
	 * Parses transaction cmd and routing information
	 * @param strArray from where to extract strings
	 * @param offset start offset of strings
	 * @param outS parsed peer name from the message
	 * @param routeTo parsed routing instruction from the message
	 * @param transactCmd receives parsed message type instruction from header
	 * @param recvPath parsed previous points of the request
	 * @param dQueue parsed destination queue
	 * @return false on error
	 * @exception IOException on read error
	 */
	protected boolean parseRoutingStrings(byte[] strArray, int offset, StringBuffer outS, StringBuffer routeTo, IntegerHolder transactCmd, StringBuffer recvPath, StringBuffer dQueue) throws IOException
    {
		int i = offset;

		MCMemStream pathReader = new MCMemStream();
		// offset is the index of the zero separator, so reading starts with the transaction
		// command byte that follows it.
		pathReader.write(strArray, offset + 1, strArray.length - offset - 1);
		pathReader.setPosition(0);
		transactCmd.setI(pathReader.readByte());
		i = pathReader.readInt();
		// Each length is checked against the bytes left in the block before reading, so a corrupt
		// length makes the parse fail instead of over-reading.
		if (!isValidRoutingLength(pathReader, i))
		{
			return false;
		}
        recvPath.append(new String(pathReader.readBytes(i), 0, i));
		i = pathReader.readInt();
		if (!isValidRoutingLength(pathReader, i))
		{
			return false;
		}
        routeTo.append(new String(pathReader.readBytes(i), 0, i));
		i = pathReader.readInt();
		if (!isValidRoutingLength(pathReader, i))
		{
			return false;
		}
		dQueue.append(new String(pathReader.readBytes(i), 0, i));

		return true;
	}
	
	private boolean isValidRoutingLength(MCMemStream reader, int len) throws IOException
	{
		return len >= 0 && len <= reader.getLength() - reader.getPosition();
	}

	/**
	 * Reads MCInetHeader from serialized stream, message source, intermediaries and path
	 * @param header MCInetHeader instance to read serialized data into
	 * @param s recovered address of message source
	 * @param transactCmd indicates incoming message type
	 * @param routeTo recovered route string
	 * @param recvPath recovered previous points
	 * @param dQueue destination queue
	 * @return false on error
	 * @exception IOException on read error
	 */
	protected boolean readHeader(MCInetHeader header, StringBuffer s, IntegerHolder transactCmd, 
		StringBuffer routeTo, StringBuffer recvPath, StringBuffer dQueue) throws IOException
    {
		MCStream inStream = entry.getIncomingStream();
		header.readFromStream(inStream);
		int sMsgLen, i;

		sMsgLen = inStream.readInt();

		byte[] strArray = null;

		StringBuffer newS = new StringBuffer();
		// The limit allows 8192 bytes over the maximum message size for addressing. For example,
		// 1000000 gives 1008192. If the sum overflows to negative, the plain maximum is used.
		int maxMsgSize = owner.getMaxMsgSize() + 8192;
		if (maxMsgSize < 0) {
			maxMsgSize = owner.getMaxMsgSize();
		}

		if (sMsgLen <= 0 || sMsgLen >= maxMsgSize)
		{
			return false;
		}
		else
		{
			strArray = new byte[sMsgLen];
			inStream.read(strArray, 0, sMsgLen);
		}

		// Extract sender address
		for (i = 0; i < sMsgLen; i++)
		{
			if (strArray[i] == 0)
			{
				// extract transaction cmd, recv path and route string
				if (false == parseRoutingStrings(strArray, i, newS, routeTo, transactCmd, recvPath, dQueue))
				{
					return false;
				}
				s.append(new String(strArray, 0, i));
				return true;
			}
		}
		// Without a zero separator, the whole block is the sender address, and the routing outputs
		// and transactCmd stay unset.
		s.append(new String(strArray, 0, i));

		return true;
	}

	/**
	 * Creates client ID and remote address for incoming message
	 * @param s the source messeger address
	 * @param outS receives the original source messenger address
	 * @return true on succes, false on error
	 * @exception EMCError
	 */
	protected boolean updateEntry(StringBuffer s, StringBuffer outS) throws EMCError
    {
		boolean isRemoteAddr;
		MCRemoteAddress remAddr = new MCRemoteAddress();
		// The original sender string is kept in outS before s is cleared and rebuilt as this
		// entry's remote address.
		outS.append(s);
		isRemoteAddr = MCInetTransport.parseRemoteAddr(s.toString(), remAddr);

		// If message ID is specifyed
		if (remAddr.getClientID() != 0)
		{
			// Save ID of remote message handler
			if (entry.getClientID() == 0)
			{
				entry.setClientID(remAddr.getClientID());
			}
		}
		else
		{
			// Assign new unique ID to ID entry of remote message handler if is not assigned
			// Because in case of 0, no message will be delivered to partner
			if (entry.getClientID() == 0)
			{
				entry.setClientID(MCMessage.getUniqueID());
			}
		}
		if (s.length() != 0)
		{
			s.delete(0, s.length());
		}
		// If a remote address was parsed then assign IP and port and generate SMessenger
		if (true == isRemoteAddr)
		{
			if (remAddr.getIP().compareTo("0.0.0.0") != 0)
			{
				s.append(owner.createSMessenger(entry.getClientID(), entry.getConnID(),
					remAddr.getIP(), remAddr.getPort()));
			}
			else
			{
				// Or generate SMessenger with remote host IP and received port
				MCRemoteAddress oldAddr = new MCRemoteAddress();
				MCInetTransport.parseRemoteAddr(entry.getRemoteAddress(), oldAddr);
				s.append(owner.createSMessenger(entry.getClientID(), entry.getConnID(),
					oldAddr.getIP(), remAddr.getPort()));
			}
		}
		else
		{
			// Without a parsable remote address, the result is just "clientID:connID".
			s.append(Integer.toString(entry.getClientID()));
			s.append(":");
			s.append(Integer.toString(entry.getConnID()));
		}
		// Save remote message source address
		entry.setRemoteAddress(s.toString());

		return true;
	}

	/**
	 * Attach it's own name to the recvPath; if routing
	 * is not allowed - create error packet for sender
	 * @param s handled message peer's ID from where we've received this message
	 * @param originalSMsg original senders messenger id
	 * @param recvPath the message route declaration	(MCMessage.RecvPath)
	 * @return true on succes, false on error
	 */
	protected boolean prepareRouting(String s, String originalSMsg, StringBuffer recvPath)
    {
		StringBuffer tmpPath = new StringBuffer();
		// The new hop is prepended. For example, transport name T, s "5:2" and an existing path
		// "A:1" give "T:5:2|A:1".
		tmpPath.append(owner.realTransportName());
		tmpPath.append(":");
		tmpPath.append(s);
		if (recvPath.length() > 0)
		{
			tmpPath.append("|");
			tmpPath.append(recvPath);
		}
		recvPath.delete(0, recvPath.length());
		recvPath.append(tmpPath);
		// If routing is not allowed then send error
		if (!owner.getRoutingAllowed())
		{
			putErrorPacket(originalSMsg, s, recvPath.toString(), 0, EMCError.RoutingNotAllowed);
			return false;
		}
		return true;
	}

	/** 
	 * Creates new message info and puts it to outgoing queue
	 * @param dMessenger destination address
	 * @param sMessenger source address
	 * @param recvPath recv path
	 * @param msgID the ID of original message
	 * @param error Error code
	 */
	protected void putErrorPacket(String dMessenger, String sMessenger, String recvPath, long msgID, int error)
    {
		MCMessage message = new MCMessage();
		MCMessageInfo info = new MCMessageInfo();
		info.setMessage(message);
		info.setDQueue("");
		info.setDMessenger(dMessenger);
		info.setSMessenger(sMessenger);
		info.setMCError(error);
		info.setState(MCMessageInfo.imsFailed);
		info.setStartTime(System.currentTimeMillis());
		info.setTimeout((int)Math.min(owner.getMsgTimeout(), Integer.MAX_VALUE));
		info.setOrigID(msgID);
		info.setMsgID();
		info.setRecvPath(recvPath);
		criticalSection.enter();
		try
		{
			outgoingQueue.add(info);
		}
		finally
		{
			criticalSection.leave();
		}
	}

	/**
	 * Reads and unpacks message from serialized stream
	 * @param header MCInetHeader instance read from serial stream
	 * @param stream instance of stream which can be used for reading buffers of binary data
	 * @param s source address of the message
	 * @param sMsg senders messenger address
	 * @param transactCmd the number of transaction cmd for loaded message
	 * @param recvPath the path passed over by original message
	 * @return loaded and unpacked message on success or NULL on error
	 * @exception IOException on I/O error
	 */
	private MCMessageInfo loadAndUnpackMessage(MCInetHeader header, MCMemStream stream, String s, String sMsg, byte transactCmd, String recvPath) throws IOException
    {
		MCMessageInfo info = null;
		MCStream inStream = entry.getIncomingStream();

		if (inStream.getPosition() >= inStream.getLength())
		{
			return null;
		}
		// Everything after the header and routing block is the encoded payload.
		int dataLen = inStream.getLength() - inStream.getPosition();
		byte[] dataBufArr = new byte[dataLen];
		try
		{
			inStream.read(dataBufArr, 0, dataLen);
			MCMessageDataHolder dataHolder = new MCMessageDataHolder(dataBufArr);

			// Decrypt
			dataHolder.setCompressID(entry.getCompressID());
			dataHolder.setEncryptID(entry.getEncryptID());
			dataHolder.setSealID(entry.getSealID());
			MCRemoteAddress remAddr = new MCRemoteAddress();
			MCInetTransport.parseRemoteAddr(s, remAddr);
			// Decoding uses the same "ip:port" key form that prepareMessageForSending passes to
			// prepareDataBlock.
			if (owner.unprepareDataBlock(remAddr.getIP() + ":" + remAddr.getPort(), dataHolder))
			{
				// Create message with specified recvPath
				info = new MCMessageInfo();
				MCMessage message = new MCMessage();	// Will be passed into info
				info.setMessage(message);
				info.setSMessenger(sMsg);
				info.setDMessenger(s);
				info.setTrack(entry);
				info.setTransactCmd(transactCmd);
				info.setRecvPath(recvPath);
				// Loading intemediate buffer from decoded block
				stream.write(dataHolder.getData());
				stream.setPosition(0);

				int rez = info.readFromStream(stream, owner.getMaxMsgSize());
				if (rez != 0)
				{
					// A message that cannot be read but expects a reply gets error 8 queued back
					// to its sender. Otherwise it is discarded.
					if (info.isSendMsg() && !(getTerminated()))
					{
						// Create error packet
						putErrorPacket(info.getDMessenger(), info.getSMessenger(), recvPath,
							info.getOrigID(), EMCError.GenTransportFailure);
						info = null;
					}
					else
					{
						info = null;
					}
				}
			}
		}
		catch (Exception E)
		{
			MCGlobals.DEBUG_STACKTRACE(E);
		}

		return info;
	}

	/**
	 * Reacts to request for next message: moves messages for this peer
	 * from owner's queue to this job's queue
	 * @param info message info received from remote peer
	 * @return always true
	 */
	protected boolean handleEmptyRequest(MCMessageInfo info, MCMemStream stream)
    {
		int i;

		// Leave entry cs
		entry.getCS().leave();

		owner.enterCriticalSection();
		// Enter entry cs
		entry.getCS().enter();
		try
		{
			i = 0;
			criticalSection.enter();
			try
			{
				while (i < owner.outgoingQueue.size())
				{
					MCMessageInfo pInfo =(MCMessageInfo)owner.outgoingQueue.get(i);
					if (pInfo.getClientID() != entry.getClientID() && (0 != pInfo.getClientID() || 
						!MCInetTransport.compareAddress(pInfo.getDMessenger(), entry.getRemoteAddress(), false)))
					{
						i++;
						continue;
					}
					owner.outgoingQueue.remove(pInfo);
					outgoingQueue.add(pInfo);
				}
				
				// A state 7 packet is queued when nothing can go out (a sent message waiting for its
				// reply cannot), so the peer always receives an answer to its request.
				if (null == getMessageForDelivery())
				{
					// Put an empty packet with appropriate job defined
					outgoingQueue.add(makeEmptyPacket((byte)7));
				}
			}
			finally
			{
				criticalSection.leave();
			}
		}
		finally
		{
			// Leave entry cs
			entry.getCS().leave();
		
			owner.leaveCriticalSection();

			// Enter entry cs
			entry.getCS().enter();

			info = null;	// Briefly dereference
		}

		return true;
	}

	/**
	 * Reacts to EMPTY_REPLY message from remote peer
	 * @param info message info reply from remote peer
	 * @return always true
	 */
	protected boolean handleEmptyReply(MCMessageInfo info)
    {
		return true;
	}

	/**
	 * Passes message received from remote peer to the owner
	 * @param info message info received from remote peer
	 * @param recvPath path which was passed through message
	 * @return always true
	 */
	protected boolean handleDispatching(MCMessageInfo info, String recvPath)
    {
		info.setMsgID();
		
		// Loaded buffer have now died
		if (0 == info.getMessage().getDataSize())
		{
			info.getMessage().setData(null);
		}
		// Leave entry cs
		entry.getCS().leave();
		try
		{
			owner.messageReceived(info);
		}
		finally
		{
			// Enter entry cs
			entry.getCS().enter();
		}
		return true;
	}

	/**
	 * Reacts to reply for message sent from this peer
	 * @param info message info received from remote peer
	 * @param stream instance of stream irrelevant with current job
	 * @return always true
	 */
	protected boolean handleReply(MCMessageInfo info, MCMemStream stream)
    {
		int i;
		MCMessageInfo curInfo = null;

		i = -1;
		criticalSection.enter();
		for (i = 0; i < outgoingQueue.size(); i++)
		{
			// We found a match, so get that and peel off
			if (((MCMessageInfo)outgoingQueue.get(i)).getOrigID() == info.getOrigID())
			{
				curInfo = (MCMessageInfo)outgoingQueue.get(i);
				outgoingQueue.remove(i);
				break;
			}
		}
		criticalSection.leave();

		if (null == curInfo)
		{
			// Through a proxy the reply can come on another connection than its message went out
			// on; the message then waits in the owner's queue (j -1) or in that connection's.
			entry.getCS().leave();
			owner.enterCriticalSection();
			try
			{
				for (int j = -1; null == curInfo && j < owner.getConnections().size(); j++)
				{
					MCInetTransportJob job = (j < 0) ? this : ((MCInetConnectionEntry)owner.getConnections().get(j)).getProcessingJob();
					List queue = (j < 0) ? owner.getOutgoingQueue() : job.getOutgoingQueue();
					job.getCS().enter();
					for (i = 0; null == curInfo && i < queue.size(); i++)
						if (((MCMessageInfo)queue.get(i)).getOrigID() == info.getOrigID()) curInfo = (MCMessageInfo)queue.remove(i);
					job.getCS().leave();
				}
			}
			finally
			{
				owner.leaveCriticalSection();
				entry.getCS().enter();
			}
		}

		if (null != curInfo)
		{
			// Save reply data
			if (0 != curInfo.getMessage().getDataType())
			{
				// Destroy data from outgoingMsg
				if (null != curInfo.getMessage().getData())
				{
					curInfo.getMessage().setData(null);
				}

				if (info.getMessage().getDataSize() > 0)
				{
					// Adopt data from replyMsg to messageInfo
					curInfo.getMessage().setData(info.getMessage().getData());
				}
				else
				{
					curInfo.getMessage().setData(null);
				}

				// Destroy data from replyMsg
				info.getMessage().setData(null);
			}

			curInfo.getMessage().setResult(info.getMessage().getResult());

			curInfo.setMCError(info.getMCError());
			curInfo.setState(info.getState());
			owner.replyReceived(curInfo);
		}
		return true;
	}

	/**
	 * Reacts to unknown message received from remote peer
	 * @param info message info received from remote peer
	 * @param stream instance of stream irrelevant with current job
	 * @return true if handled successfully
	 */
	protected boolean handleUnknown(MCMessageInfo info, MCMemStream stream)
    {
		info = null;
		return true;
	}

	protected void updateRemoteSAddress(MCMessageInfo info)
    {
		if (null != info.getSMessenger())
		{
			MCRemoteAddress remAddr = new MCRemoteAddress();
			boolean trueRemote = MCInetTransport.parseRemoteAddr(info.getSMessenger(), remAddr);
			StringBuffer buf = new StringBuffer();

			// The address is rebuilt as "clientID:connID", followed by ":ip:port" when the sender
			// string parses as a remote address.
			buf.append(entry.getClientID());
			buf.append(":");
			buf.append(entry.getConnID());
			if (true == trueRemote )
			{
				buf.append(":");
				buf.append(remAddr.getIP());
				buf.append(":");
				buf.append(remAddr.getPort());
			}

			info.setSMessenger(buf.toString() );
			entry.setRemoteSAddress(buf.toString() );
		}
	}

	/// <summary>
	/// Reacts when message received completely
	/// </summary>
	protected boolean messageReceivedCompletely2()
    {
		boolean r = false;

		MCInetHeader header = new MCInetHeader();
		StringBuffer s = new StringBuffer();
		StringBuffer routeTo = new StringBuffer();
		StringBuffer recvPath = new StringBuffer();
		StringBuffer dQueue = new StringBuffer();
		StringBuffer originalSMsg = new StringBuffer();

		int dataLen;
		
		MCMessageInfo info = null;
		
		MCMemStream aStream = new MCMemStream();
		dataLen = 0;

		r = false;

		// The entry CS is held for the whole parse. Handlers that call out release and re-take it.
		entry.getCS().enter();
		try
		{
			// This does nothing until the full message size has arrived.
			if (isMessageFetched())
			{
				
				entry.getIncomingStream().setPosition(0);

				IntegerHolder transactCmd = new IntegerHolder();

				// Reads MCInetHeader from serialized stream, message source, intermediaries and path
				if (readHeader(header, s, transactCmd, routeTo, recvPath, dQueue))
				{
					// Creates client ID and remote address for incoming message
					updateEntry(s, originalSMsg);
					if (routeTo.toString().compareTo("") != 0)
					{
						// Attach it's own name to the recvPath or
						// create error packet for sender
						if (prepareRouting(s.toString(), originalSMsg.toString(), recvPath))
						{
							// The encoded payload goes on unchanged to the next address of the route
							MCStream inStream = entry.getIncomingStream();
							byte[] encodedMsg = new byte[inStream.getLength() - inStream.getPosition()];
							inStream.read(encodedMsg, 0, encodedMsg.length);
							info = new MCMessageInfo();
							info.setMessage(new MCMessage());
							info.setSMessenger(s.toString());
							info.setDMessenger(s.toString());
							info.setRouteTo(routeTo.toString());
							info.setIntermed(true);
							info.setRecvPath(recvPath.toString());
							info.setEncodedMsg(encodedMsg);
							info.setEncodedLen(encodedMsg.length);
							info.setSealID(header.getSealID());
							info.setEncryptID(header.getEncryptID());
							info.setCompressID(header.getCompressID());
							info.setStartTime(System.currentTimeMillis());
							info.setTimeout((int)Math.min(owner.getMsgTimeout(), Integer.MAX_VALUE));
							info.setDQueue(dQueue.toString());
							info.setMsgID();
							// Leave entry cs: routing takes the owner's lock first
							entry.getCS().leave();
							try
							{
								owner.routeMessage(info);
							}
							catch (EMCError E)
							{
								MCGlobals.DEBUG_STACKTRACE(E);
							}
							finally
							{
								// Enter entry cs
								entry.getCS().enter();
							}
							info = null;
						}
					}
					else
					{
						// Check that transformers (used in incoming message) are supported
						if (!isTransformerOK(header))
						{
							putErrorPacket(originalSMsg.toString(), s.toString(), recvPath.toString(),
								0, EMCError.NoTransformer);
						}
						entry.setSealID(header.getSealID());
						entry.setCompressID(header.getCompressID());
						entry.setEncryptID(header.getEncryptID());
					}
					// Loads and unpacks message from serialized stream; a routed message is not
					// handled here
					if (routeTo.length() == 0)
						info = loadAndUnpackMessage(header, aStream, s.toString(), originalSMsg.toString(),
							(byte)transactCmd.getI(), recvPath.toString());

					if (null != info)
					{
						// Convert the remote address to SMessenger address
						if (transporter.getDirection() == MCSocket.isdIncoming)
							updateRemoteSAddress(info);

						// Saving message type and passing control to its handlers
						byte state = info.getState();
						try
						{
							info.setConnID(entry.getConnID());
							info.setClientID(entry.getClientID());
							switch (info.getState())
							{
								case 1:
									r = handleDispatching(info, recvPath.toString());
									break;
								case 4:
								case 5:
									r = handleReply(info, aStream);
									break;
								case 6:
									r = handleEmptyRequest(info, aStream);
									break;
								case 7:
									r = handleEmptyReply(info);
									break;
								default:
									r = handleUnknown(info, aStream);
									break;
							}
							info = null;

							if (r)
							{
								lastMsgRecvState = state;
							}

						}
						catch (Exception E)
						{
							MCGlobals.DEBUG_STACKTRACE(E);
						}
					}
				}

				// The incoming stream is cleared whether or not parsing succeeded, so the next
				// message starts fresh.
				if (null != entry)
				{
					entry.setIncomingStream(null);
					entry.setMsgSize(0);
				}
				setReceiving(false);
			}
		}
		catch (Exception E)
		{
			MCGlobals.DEBUG_STACKTRACE(E);
			r = false;
		}

		entry.getCS().leave();
		return r;
	}

	public List getOutgoingQueue()
    {
		// This returns the live queue, so callers must hold getCS while using it.
		return outgoingQueue;
	}

	/**
	 * Reacts to "message sent to remote peer" event
	 * @return true if outgoing message was sent completely
	 */
	protected boolean messageSentCompletely() throws Exception
    {
		MCMessageInfo pMCInfo;
		boolean r = false;

		entry.getCS().enter();
		try
		{
			MCStream stream = entry.getOutgoingStream();
			if (null != stream)
			{
				// The message counts as sent only when the whole stream has been written.
				r = (stream.getLength() == stream.getPosition());
			}

			if (r)
			{
				try
				{
					// A completed send resets the connection attempt count.
					entry.setAttempt(0);
					entry.getInfo().setSent(true);
					lastMsgSendState = entry.getInfo().getOldState();

					// A state 1 message that expects a reply and is not intermediate stays in the
					// queue until handleReply removes it by OrigID. Any other sent message is
					// removed now.
					if (entry.getInfo().getOldState() == MCMessageInfo.imsDispatching && entry.getInfo().isSendMsg() && !entry.getInfo().getIntermed())
					{
						entry.getInfo().getMessage();
						entry.setInfo(null);
					}
					else
					{
						pMCInfo = entry.getInfo();
						entry.setInfo(null);
						criticalSection.enter();
						outgoingQueue.remove(pMCInfo);
						criticalSection.leave();
						pMCInfo = null;
					}

				}
				finally
				{
					// Just dereference
					entry.setOutgoingStream(null);
					setSending(false);

				}
			}
		}
		finally
		{
			entry.getCS().leave();
		}
		return r;
	}

	protected File createTempFile() throws IOException
	{
		File dir = null;
		File tempFile = null;
		String prefix = "mc";

		if (owner.getTempFilesFolder() != null)
		{
			dir = new File(owner.getTempFilesFolder());
		}

		// The prefix is always at least three characters, as File.createTempFile requires. A null
		// folder uses the system temp directory.
		prefix += Integer.toHexString(MCMessage.getUniqueID());
		tempFile = File.createTempFile(prefix, ".msg", dir);
		return tempFile;
	}

	protected long getInactiveTimeCount()
	{
		return inactiveTimeCount;
	}

	protected void setInactiveTimeCount(long value)
	{
		inactiveTimeCount = value;
	}

	protected void addInactiveTimeCount(long value )
	{
		inactiveTimeCount += value;
	}

	protected boolean initializeConnection()
	{
		activityTime = System.currentTimeMillis();
		lastMsgSendTime = activityTime;
		lastMsgRecvTime = activityTime;
		blInSessionStartTime = activityTime;
		blOutSessionStartTime = activityTime;
		blInSessionTransferred = 0;
		blOutSessionTransferred = 0;
		// Message start times are zeroed here and set again when the first message starts.
		blInMsgStartTime = 0;
		blOutMsgStartTime = 0;
		blInMsgTransferred = 0;
		blOutMsgTransferred = 0;
		serverRequestTime = 0;

		SocketConnectedEvent e = new SocketConnectedEvent(owner, transporter.getDirection(), 
			transporter.getRemoteAddress(), 
			transporter.getRemotePort(), true);
		// A false result from the connected event aborts the connection. It also suppresses the
		// later disconnected event.
		wasConnected = owner.fireSocketConnected(e);
		return wasConnected;
	}

	protected void finalizeConnection()
	{
		if (wasConnected)
		{
			SocketDisconnectedEvent e = new SocketDisconnectedEvent(owner, transporter.getDirection(),
				transporter.getRemoteAddress(), transporter.getRemotePort());
			owner.fireSocketDisconnected(e);
		}
	}
	protected void changeLastSendTime(int state)
	{
		lastMsgSendTime = System.currentTimeMillis();
		activityTime = lastMsgSendTime;
	}

	protected void changeLastRecvTime(int state)
	{
		lastMsgRecvTime = System.currentTimeMillis();
		activityTime = lastMsgRecvTime;
	}

	protected boolean isRequestNeeded() 
	{
		// The base job never asks the peer for messages on its own; subclasses may return true.
		return false;
	}

	public MCMutex getCS()
	{
		return criticalSection;
	}
}
