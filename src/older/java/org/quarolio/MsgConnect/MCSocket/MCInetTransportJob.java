package org.quarolio.MsgConnect.MCSocket;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessageDataHolder;
import org.quarolio.MsgConnect.MCBase.MCMessageInfo;
import org.quarolio.MsgConnect.MCFileStream;
import org.quarolio.MsgConnect.MCMemStream;
import org.quarolio.MsgConnect.MCRemoteAddress;
import org.quarolio.MsgConnect.MCSock.EMCSockError;
import org.quarolio.MsgConnect.MCSock.MCSocket;
import org.quarolio.MsgConnect.MCSock.MCSocketJob;
import org.quarolio.MsgConnect.MCStream;

/**
 * One job drives one connection: a client connects with retries, a server runs its post-connection
 * step, and then both loop over sending and receiving until an error, inactivity timeout, close or
 * termination.
 */
public abstract class MCInetTransportJob extends MCSocketJob {

	/*
	 * User data
	 */
	protected MCInetConnectionEntry entry = null;
	protected byte[] incomingBuffer = new byte[1024*8];
	protected byte[] outgoingBuffer = new byte[1024*8];
	protected MCSocket transporter = null;
	protected boolean initialized = false;
	protected boolean isReceiving = false;
	protected boolean isSending = false;
	protected boolean canSend = true;
	protected boolean isConnected = false;

	protected MCInetTransport owner = null;

	protected boolean newAttempt = false;

	protected boolean useMem = true;
	protected java.io.File fileForSending = null;
	protected java.io.File fileForReceiving = null;

	protected byte priorityCount = -2;
	protected int curPriority = 5;
	protected long inactiveTimeCount = 0;
	/**
	 * The sending and reading paths share this queue; the code here reads and changes it while
	 * holding the entry's critical section.
	 */
	protected volatile List outgoingQueue = new Vector();
	protected boolean errorFlag = false;
	protected boolean timeout = false;
	protected boolean closeConnection = false;


	/**
	 * The initialize method of the complete base class MCInetTransportJob base class is invoked,
	 * when the same task is required from all derived classes.
	 * @param transporter -	The Socket used for communication
	 * @param entry -	Describes the remote part
	 * @throws EMCSockError -	thrown in the event of a communication or logic error
	 *
	 */
	public void initialize(MCSocket transporter, MCInetConnectionEntry entry) throws EMCSockError{
		// Both arguments are checked before any field is set, so a failed call leaves initialized
		// false.
		if (null == transporter || null == entry)
			throw new NullPointerException();
		setTransporter(transporter);
		setEntry(entry);

	    initialized = true;
	}

	/*
	 * Access
	 */

	/**
	 * Sets the isReceiving property of MCInetTransportJob, which indicates whether data is being received
	 *
	 * @param isReceiving-	true if is job is receiving at the moment, otherwise false
	 *
	 */
	public void setReceiving(boolean isReceiving) {
		this.isReceiving = isReceiving;
	}

	/**
	 * Gets the isReceiving property of MCInetTransportJob. Returns an indication, whether data is being received
	 *
	 * @return 	Returns an indication, whether data is being received
	 *
	 */
	public boolean getReceiving() {
		return isReceiving;
	}

	/**
	 * Sets the isSending property of MCInetTransportJob, which indicates whether data is being sent
	 *
	 * @param isSending -	true if data is being sent now, otherwise false
	 *
	 */
	public void setSending(boolean isSending) {
		this.isSending = isSending;
	}

	/**
	 * Gets the isSending property of MCInetTransportJob. Returns an indication, whether data is being sent
	 *
	 * @return 	true if is job is sending at the moment, otherwise false
	 *
	 */
	public boolean getSending() {
		return isSending;
	}

	/**
	 * Sets the owner property of MCInetTransportJob. Is set to the MCInetTransport object, that has created the job,
	 * and is the owner. This has not to be confused with the transporter property, which is set to the socket
	 * used for the connection.
	 *
	 * @param owner - MCInetTransport that has created the job
	 *
	 */
	public void setOwner(MCInetTransport owner){
		this.owner = owner;
	}

	/**
	 * Gets the owner property of MCInetTransportJob. Is set to the MCInetTransport object, that has created the job,
	 * and is the owner. This has not to be confused with the transporter property, which is set to the socket
	 * used for the connection.
	 *
	 * @return  	MCInetTransport that has created the job
	 *
	 */
	public MCInetTransport getOwner(){
		return owner;
	}

	/**
	 * Sets the transporter property of MCInetTransportJob. Is set to the socket used for the connection.
	 * This has not to be confused with the owner property, which is set to the MCInetTransport object,
	 * that has created the job, and is the owner.
	 *
	 * @param transporter - 	Transporter that is handling connection
	 *
	 */
	public void setTransporter(MCSocket transporter){
		this.transporter = transporter;
	}

	/**
	 * Gets the transporter property of MCInetTransportJob. Is set to the socket used for the connection.
	 * This has not to be confused with the owner property, which is set to the MCInetTransport object,
	 * that has created the job, and is the owner.
	 *
	 * @return 		transporter that is handling connection
	 *
	 */
	public MCSocket getTransporter(){
		return transporter;
	}

	/**
	 * Sets the entry property of MCInetTransportJob. Contains information, which describes the address information
	 * about the remote side, and the setting of compression, encryption and sealing.
	 *
	 * @param entry - 			Describes the remote part
	 *
	 */
	public void setEntry(MCInetConnectionEntry entry){
		this.entry = entry;
	}

	/**
	 * Gets the entry property of MCInetTransportJob. Contains information, which describes the address information
	 * about the remote side, and the setting of compression, encryption and sealing.
	 *
	 * @return 	Describes the remote part
	 *
	 */
	public MCInetConnectionEntry getEntry(){
		return entry;
	}

	/*
	 * Job execution
	 */


	/**
	 * Get the next message for delivery to the remote location. The default implementation
	 * selects the first MCMessageInfo object in the outgoingQueue whose state is 1, 4, 5 or 6.
	 *
	 * @return 	next message for delivery
	 *
	 */
	protected MCMessageInfo getMessageForDelivery(){
		MCMessageInfo info = null;
		// Queue order decides: the first message in state 1, 4, 5 or 6 wins. A message in state 2
		// is skipped, so one already being sent is never picked twice.
		entry.getCS().enter();
		try{
			for (int i = 0; i < this.outgoingQueue.size(); i++){
				MCMessageInfo tmpInfo = (MCMessageInfo)this.outgoingQueue.get(i);
				if (tmpInfo.getState() == 1 ||
					tmpInfo.getState() == 4 ||
					tmpInfo.getState() == 5 ||
					tmpInfo.getState() == 6){
					info = tmpInfo;
					break;
				};
			};
		}finally{
			this.entry.getCS().leave();
		};
		return info;
	};

	/**
	 * Performs the common part of sending a message: serializes the current message, applies compression,
	 * encryption and sealing, prepends the header and sets the result as the outgoing stream of the entry.
	 *
	 * @return false if there is no message to send, true otherwise
	 */
	protected boolean prepareMessageForSending(){
		MCMessageInfo info = null;
		MCStream outgoingStream = null;
		try {
			// Locks are taken owner first, then entry, the same order used by run and
			// clientExecute.
			owner.criticalSection.enter();
			try{
				this.entry.getCS().enter();
				try{
					if (this.entry.getInfo() == null){
						this.entry.setInfo(getMessageForDelivery());
						if (this.entry.getInfo() == null) {
							this.entry.CS.leave();
							owner.criticalSection.leave();
							return false;
						}
					};
					info = this.entry.getInfo();
					this.entry.getInfo().setSMessenger(this.owner.createSMessenger(this.entry.getClientID(),
							                                                       this.transporter.getLocalAddress(),
																				   this.owner.getMessengerPort()));
					// Restores the state saved by setMessageForSending so the serialized message
					// carries its real state; the message is then marked 2 again while in flight.
					this.entry.getInfo().setState(this.entry.getInfoState());

					MCStream tmpStream = new MCMemStream();
					info.writeToStream(tmpStream);
					info.setState((byte) 2);

					byte[] tmpData= ((MCMemStream)tmpStream).toByteArray();
					tmpStream.close();
					MCMessageDataHolder batch = new MCMessageDataHolder(tmpData);
					batch.setEncryptID(this.entry.getEncryptID()); //set encryption
					batch.setCompressID(this.entry.getCompressID()); //set compression
					batch.setSealID(this.entry.getSealID()); // set sealing
					// The owner applies the transformers for the peer's "host:port", so the batch
					// IDs must be set before this call.
					owner.prepareDataBlock (transporter.getRemoteAddress()+":"+transporter.getRemotePort(), batch);
					byte[] rawData = batch.getData();
					// create the default Message Header.
					MCInetHeader dHeader = new MCInetHeader();
					// The 14 counts the zero-filled block written after the address. Example: a
					// 20-character sender address and 100 bytes of payload give 24 + 20 + 100 + 14
					// = 158.
					dHeader.setDataSize(24 + info.getSMessenger().length() + rawData.length + 14);
					dHeader.setCompressID(entry.getCompressID());
					dHeader.setEncryptID(entry.getEncryptID());
					dHeader.setSealID(entry.getSealID());
					// A temporary file is used only when enabled and the total size exceeds the
					// threshold; if the file can't be created, the message goes through memory
					// instead.
					if ((owner.getUseTempFilesForOutgoing()) && (dHeader.getDataSize() > owner.getOutgoingMemoryThreshold()))
						try{
							this.fileForSending = createTempFile();
							outgoingStream = new MCFileStream(this.fileForSending);
						}catch(IOException e){
							// the temporary file can't be used, fall back to memory
							outgoingStream = new MCMemStream();
						}
					else{
						outgoingStream = new MCMemStream();
					};
					dHeader.writeToStream(outgoingStream);
					int offset = 14;
					byte[] idBuf = info.getSMessenger().getBytes();
					// The length prefix covers the address bytes plus the 14 zero bytes, so
					// readString on the receiving side reads both as one string; a 20-byte address
					// gives 34.
					outgoingStream.write(idBuf.length + offset);
					outgoingStream.write(idBuf,0,idBuf.length);
					byte[] idbuf = new byte[14];
					for (int i = 0;i<idbuf.length;i++) idbuf[i] = (byte)0x00;
					outgoingStream.write(idbuf,0,idbuf.length);
					outgoingStream.write(rawData,0,rawData.length);
					// Rewinds so sendData starts at the header; messageSentCompletely treats
					// position equal to length as fully sent.
					outgoingStream.setPosition(0);
					this.entry.setOutgoingStream(outgoingStream);
					this.isSending = true;
				}finally{
					this.entry.getCS().leave();
				};
			}finally{
				owner.criticalSection.leave();
			};
		}catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}


	//    Specific

	/**
	 * Reads available data from the connection into the incoming stream. Returns false in case of error.
	 *
	 * @return true if data was received successfully
	 *
	 */
	protected abstract boolean receiveData();

	/**
	 * Performs execution of all pending send jobs in the queue. Returns false in case of error.
	 * The specific data emerges depend on SMessenger and language.
	 *
	 * @return true if send jobs is performed successfully
	 *
	 */
	protected abstract boolean sendData();

	/**
	 * Executes post-connection operations, i.e. sends initial messages and other
	 * initial actions. Returns false in case of error.
	 *
	 * @return true if postConnection parameters are OK
	 *
	 */
	protected abstract boolean postConnectionStep(); /*send initial messages and other initial actions*/

	/**
	 * Sets the remote address of the transporter before an attempt to connect.
	 * @throws Exception - in case the address can't be set
	 *
	 */
	protected abstract void setTransporterAddress() throws Exception;


	/*
	 * Helper methods
	 */

	/**
	 * Suspends executing of the current thread for up to the period of time specified by timePeriod parameter,
	 * or until the job is terminated.
	 *
	 * @param timePeriod
	 * @return always false
	 *
	 */
	protected boolean waitForSignal(long timePeriod){
		// Polls every millisecond. With timePeriod 0 the current time is never refreshed, so the
		// loop runs until the job is terminated.
		long curTime = System.currentTimeMillis();
		long endTime = curTime + timePeriod;
		while((curTime <= endTime) && (!this.getTerminated())){
			try { Thread.sleep(1); } catch(Exception e){};
			if (0 != timePeriod)
				curTime = System.currentTimeMillis();

		};
		// Callers combine this result with getTerminated to learn why the wait ended.
		return false;
	}



	/**
	 * Executes the connection operations. Return value true indicates that further attempts are allowed
	 *
	 * @return false when the maximum number of attempts is reached
	 *
	 */
	protected boolean clientConnect(){
		boolean bContinue = true;
		boolean bConnected = false;

		// Each pass is one connect attempt and raises the entry's attempt counter, including the
		// first try.
		while(bContinue && !bConnected && !this.getTerminated()){
			try {
				entry.setAttempt(entry.getAttempt()+1);
				setTransporterAddress();
				transporter.connect();
				// A connect that returns without the socket reaching state 4 counts as a failed
				// attempt.
				if (transporter.getState() != MCSocket.issConnected) throw new EMCError(0);
				bConnected = true;
			}catch(Exception e){
				// Retries continue while fewer attempts were made than allowed; an allowed count
				// of 0 means unlimited attempts.
				bContinue = (owner.getAttemptsToConnect() == 0) || (owner.getAttemptsToConnect() > entry.getAttempt());
				// waitForSignal always returns false, so bConnected becomes true here only on
				// termination, which ends the loop while still returning true.
				if (bContinue == true){
					// stop retrying if the job was terminated while waiting
					bConnected = waitForSignal(this.owner.getAttemptsInterval()*1000L) | this.getTerminated();
				}
			}
		}
		// Error 205 is set on the current message only when the attempts have run out.
		if ((bContinue == false) && (entry.getInfo() != null))
			entry.getInfo().setMCError(EMCSockError.MCError_ConnectionFailed);
		return (bContinue);
	}

	/**
	 * Common reading operations. Invokes protected method receiveData
	 *
	 * @return true for success, false for errors
	 * @see receiveData
	 */
	protected boolean handleIncomingData(){
		/**
		 * Handle read event
		 */
		boolean result = false;
		// A partly received message still counts as success; only a receiveData failure or an
		// exception from messageReceivedCompletely yields false.
		if (receiveData()){
			try {
				messageReceivedCompletely();
				result = true;
			}
			catch (Exception e) {
				result = false;
			}
		}
		return result ;
	}

	/**
	 * Common writing operations. Invokes protected method sendData
	 *
	 * @return true for success, false for errors
	 *
	 * @see sendData
	 */
	protected boolean handleOutgoingData(){
		// A partly sent stream also counts as success; only a sendData failure or an exception
		// yields false.
		boolean result = false;
		/*
		 * Handle write event
		 */
		if (sendData()){
			/*
			 * Data sending successful
			 */
			try {
				messageSentCompletely();
				result = true;
			}catch (Exception e) {
				result = false;
			}
		};
		return result;
	}

	/**
	 * Waits until new data is available on the socket, a queued message is waiting to be sent,
	 * or the time period elapses.
	 *
	 * @param timePeriod -	The time period to wait for signal
	 * @return 2 is added if a queued message waits to be sent, 4 if data is available or the socket failed;
	 *         0 means the time period elapsed
	 *
	 */
	protected int selectSocket(long timePeriod){
		boolean eventSet = false;
		boolean bMessageWaiting = false;
		long curTime = System.currentTimeMillis();
		long endTime = curTime + timePeriod;
		// Ends as soon as the socket has data, a queued message needs sending, or the period
		// elapses. With timePeriod 0 the time is not refreshed, so only an event or termination
		// ends it.
		while((curTime <= endTime) && (!eventSet) && (!this.getTerminated()) && (!bMessageWaiting)){
			try { Thread.sleep(1); } catch(Exception e){e.printStackTrace();};
		       try
          {
	           // An exception here counts as an event, so a closed socket ends the wait and is
	           // handed to handleIncomingData.
	           eventSet = this.transporter.available();
          }
          catch (Exception e)
          {
	           // The socket has closed!
	           eventSet = true;
          }
			this.entry.getCS().enter();
			// Recomputed on every pass: true when any queued message is in a state other than 2,
			// that is, not already being sent.
			bMessageWaiting = false;
			int i = 0;
			while ((i < this.outgoingQueue.size()) && (!bMessageWaiting)){
				bMessageWaiting = (((MCMessageInfo)this.outgoingQueue.get(i)).getState() != 2);
				i++;
			};
			this.entry.getCS().leave();

			if (0 != timePeriod)
				curTime = System.currentTimeMillis();
		};
		// Possible results are 0, 2, 4 and 6; 6 means both conditions held.
		int retCode = 0;
		if (bMessageWaiting) retCode += 2;
		if (eventSet) retCode += 4 ;
		return retCode;
	}

	/**
	 * get the sending info and mark it as executing
	 *
	 * @return true if it is the message is found and marked for execution, false otherwise
	 */
	protected boolean setMessageForSending(){
		boolean result = false;
		this.entry.getCS().enter();
		try{
			// A new message is chosen only when the entry has none; otherwise the current one
			// keeps its place.
			if (this.entry.getInfo() == null){
				this.entry.setInfo(getMessageForDelivery());
				if (this.entry.getInfo() != null){
					// The original state is kept in the entry and restored by
					// prepareMessageForSending; marking it 2 hides the message from
					// getMessageForDelivery and selectSocket.
					this.entry.setInfoState(this.entry.getInfo().getState());
					this.entry.getInfo().setState((byte) 2);
				}
			};
			result = (this.entry.getInfo() != null);
		}finally{
			this.entry.getCS().leave();
		}
		return result;
	}

	protected abstract void updateConnectionContext(); /*Update information like compressID, encryptID, sealID in the connection context.*/


	protected boolean performRecvSend(){

		// An exception inside the loop is only printed and sets no flag, so the loop tries again;
		// the method always returns true and callers go by the flags.
		while((!this.errorFlag) && (!this.timeout) && (!closeConnection) && (!getTerminated())) {
			try {
				int selectResult = 0;

				if ((!this.isSending) && (setMessageForSending()))
						prepareMessageForSending();

				updateConnectionContext();

				if ((this.isSending) && (false == handleOutgoingData()))
						this.errorFlag = true;

				if (false == errorFlag){
					/*
					 * Handle communication state
					 */
					selectResult = selectSocket(owner.getInactivityTime()*1000L);
					// Readable data takes priority; with result 6, the queued message is picked up
					// on the next pass before selecting again.
					if ((selectResult & 4) != 0){
						if (false == handleIncomingData())
								this.errorFlag = true;
					}else if (2  == selectResult){
						// only queued messages are waiting to be sent
					}else if (0 == selectResult){
						// After inactivityTime seconds of inactivity: with failOnInactive the job
						// stops via timeout; otherwise it sets errorFlag, which lets clientExecute
						// retry.
						if (this.owner.getFailOnInactive())
							this.timeout = true;
						else
							this.errorFlag = true;
					}else
						this.errorFlag = true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	};


	/*
	 * Other
	 */


	/**
	 * Creates empty MCMessageInfo for constructing the packet, described in MCInetProtocol.
	 *
	 * @return the packet
	 *
	 */
	protected MCMessageInfo makeEmptyPacket(){
		MCMessageInfo info = new MCMessageInfo();
		info.setDMessenger(owner.createSMessenger(entry.getClientID(), transporter.getLocalAddress(), owner.getMessengerPort()));
		info.setSMessenger(entry.remoteAddress);
		info.setMCError(0);
		// State 6 is what messageReceivedCompletely treats as a synchronisation packet.
		info.setState((byte) 6);
		return info;
	}

	/**
	 * finalizeJob - Finalize the object when the execution of the job is finished
	 */
	protected void finalizeJob()
   {
		// After this the entry is gone, so callers remove it from the owner's connections before
		// calling.
		entry = null;
		isSending = false;
		isReceiving = false;
		transporter.close(false);
	}


	public void run(){
		try{
			// Direction 0 is the client side; any other value runs the server side.
			if (transporter.getDirection() == MCSocket.isdOutgoing)
				// Client
				clientExecute();
			else
				//Server side
				serverExecute();
		}catch(Exception e){
			e.printStackTrace();
		};

		// Cleanup runs even after an exception in the executing part, under the owner's critical
		// section.
		this.owner.criticalSection.enter();
		owner.getConnections().remove(this.entry);
		finalizeJob();
		transporter = null;
		this.owner.criticalSection.leave();
	}

	/*
	 * Executable part
	 */

	/**
	 Executes the part of the job of the object, associated with client side operations
	 */
	  protected void clientExecute(){
		boolean bConnected = false;
		this.errorFlag = false;
		/*current process receive && send*/
		this.closeConnection = false;
		this.timeout = false;
		// An allowed attempt count of 0 means unlimited attempts.
		while ((this.errorFlag == false) && (this.closeConnection == false) && !this.getTerminated() && (this.timeout == false) &&
			  ((this.owner.getAttemptsToConnect() == 0) || (entry.getAttempt() <= this.owner.getAttemptsToConnect()))){
			if (false == bConnected){
				/* if not connected yet or disconnected: */
				if (clientConnect()){
					// A successful connection resets the counter so later rounds get the full
					// number of attempts.
					entry.setAttempt(1);
					bConnected = true;
					/*perform initial actions after a connection is established*/
					if ((postConnectionStep() == false) || this.getTerminated())
						continue;
				}
				else{
					// clientConnect has already counted its own attempts; this adds one more for
					// the failed round.
					this.entry.setAttempt(entry.getAttempt()+1);
					// Fails only when a limit is set and the counter has passed it.
					if ((this.owner.getAttemptsToConnect() < this.entry.getAttempt()) && (this.owner.getAttemptsToConnect() != 0))
						this.errorFlag = true;
				}
			}else{
				performRecvSend();
				if ((this.errorFlag == true) && !this.getTerminated() && (this.timeout == false))
				{
					// While attempts remain or are unlimited, the job waits deliveryInterval
					// seconds and goes on; an empty queue gets a synchronisation packet so there
					// is something to send.
					if ((owner.getAttemptsToConnect() > entry.getAttempt()) || (owner.getAttemptsToConnect() == 0)){
						this.errorFlag = false;
						this.closeConnection = false;
						waitForSignal(this.owner.getDeliveryInterval() * 1000L);
						this.entry.getCS().enter();
						/*	if no message for delivery let's create a synchronisation packet	*/
						if (!this.getTerminated())
							if (outgoingQueue.size() == 0)
								outgoingQueue.add(makeEmptyPacket());
						this.entry.getCS().leave();
					}else{ /* disconnect and remove all the objects for delivery*/
						// Attempts are exhausted: the entry is dropped and the queue emptied,
						// taking the owner lock before the entry lock.
						this.owner.criticalSection.enter();
						owner.getConnections().remove(this.entry);
						this.entry.getCS().enter();
						int count = this.outgoingQueue.size();
						for (int i = 0; i < count; i++){
							// Taking index 0 each time works because every pass removes that
							// element; count is fixed before the loop.
							MCMessageInfo temp = (MCMessageInfo)this.outgoingQueue.get(0);
							temp.setTrack(null);
							// Only messages in state 1 or 5 are reported as failed with error 206;
							// others are discarded without notice.
							if (1 == temp.getState() || 5 == temp.getState()) {
								temp.setMCError(EMCSockError.MCError_ConnectionLost);
								this.owner.deliveryFailed (temp);
							}
							this.outgoingQueue.remove(temp);
						}
						this.entry.getCS().leave();
						finalizeJob();
						this.owner.criticalSection.leave();
						this.errorFlag = false;
						bConnected = false;
						// Setting closeConnection ends the outer loop, so no more attempts are
						// made.
						this.closeConnection = true;
					}
				};
			}
		}
	  }

	  /**
	 Executes the part of the job of the object, associated with server side operations
	 */
	  protected void serverExecute(){
		this.errorFlag = false;
		this.closeConnection = false;
		this.timeout = false;
		if ((this.getTerminated() == false) && (postConnectionStep() == true)){
			// closeConnection is set at the end of the first pass, so the body runs at most once.
			while (!this.errorFlag && !this.getTerminated() && !this.timeout && !this.closeConnection) {
				performRecvSend();
				this.owner.criticalSection.enter();
				owner.getConnections().remove(this.entry);
				// Only on an error are queued messages handed back to the owner's queue with their
				// track cleared; after a timeout or termination they stay in this job's queue.
				if ((this.errorFlag == true) && (this.getTerminated() == false) && (this.timeout == false)){
				/*
				 * Fatal error occured
				 */
					this.entry.getCS().enter();
					int count = this.outgoingQueue.size();
					for (int i = 0; i < count; i++){
						MCMessageInfo temp = (MCMessageInfo)this.outgoingQueue.get(0);
						temp.setTrack(null);
						this.outgoingQueue.remove(temp);
						this.owner.getOutgoingQueue().add(temp);
					}
					this.entry.getCS().leave();
				};
				finalizeJob();
				this.owner.criticalSection.leave();
				this.errorFlag = false;
				this.closeConnection = true;
			};
		};
	};


	protected boolean isTransformerOK(MCInetHeader header){
		// Only the server side (direction 1) checks transformers; the client side always accepts.
		if (this.transporter.getDirection() == MCSocket.isdIncoming){
			this.owner.getLinkMCMutex().enter();
			// IDs start at 0 and are set only to values that the owner's own transformer matches;
			// a 0 in the header means none was requested.
			this.entry.setCompressID(0);
			this.entry.setSealID(0);
			this.entry.setEncryptID(0);
			this.entry.setRejectedTransformer(false);
			if (0 != header.getCompressID()){
				if (this.owner.getCompressor() != null){
					if (this.owner.getCompressor().getID() == header.getCompressID())
						this.entry.setCompressID(header.getCompressID());
					else
						this.entry.setRejectedTransformer(true);
				}else
					this.entry.setRejectedTransformer(true);
			};
			if (0 != header.getEncryptID())
			{
				if (this.owner.getEncryptor() != null)
				{
					if (this.owner.getEncryptor().getID() == header.getEncryptID())
						this.entry.setEncryptID( header.getEncryptID());
					else
						this.entry.setRejectedTransformer(true);
				}else
					this.entry.setRejectedTransformer( true);
			};
			if (0 != header.getSealID())
			{
				if (this.owner.getSealer() != null)
				{
					if (this.owner.getSealer().getID() == header.getSealID())
						this.entry.setSealID(header.getSealID());
					else
						this.entry.setRejectedTransformer(true);
				}else
					this.entry.setRejectedTransformer(true);
			};
			this.owner.getLinkMCMutex().leave();
			// A single mismatch or missing transformer rejects the whole message.
			return (this.entry.getRejectedTransformer() != true);
		}else
			return true;
	}

	protected int extractClientID(String remoteAddr){
		MCRemoteAddress remAddr = new MCRemoteAddress();
		// The parse result is ignored; the client ID comes from whatever the parse filled in.
		MCInetTransport.parseRemoteAddr(remoteAddr, remAddr);
		return remAddr.getClientID();
	}


	/**
	 * Reads a string stored as its length followed by its bytes */
	protected String readString(MCStream in) throws IOException, EOFException {
		int size = in.readInt();
		// Length checks come before allocating, so a negative or oversized length never allocates
		// beyond the bytes left.
		if (size < 0)
			throw new IOException("Invalid string length: " + size);
		if (size > in.getLength() - in.getPosition())
			throw new EOFException();
		if (0 != size) {
			byte[] data = new byte[size];
			in.read(data, 0, size);
			// Decodes with the platform default charset.
			return new String(data);
		} else
			return new String();
	}

	/**
	 * Processes the incoming stream once the whole message has been received: parses the header and the
	 * sender address, checks the transformers and dispatches the message, reply or synchronisation packet.
 	 *
 	 * @return true if a complete message was received
	 * @throws Exception
 	 *
	 */
	public boolean messageReceivedCompletely() throws Exception{
		MCMessageInfo info = null;
		MCStream inStream = null;
		String remoteAddr = null;
		MCMessageDataHolder batch  = null;
		boolean bMessageReceived = false;
		this.entry.getCS().enter();
		try{
			// A message is handled only when the whole expected size has arrived; otherwise the
			// partial stream is kept for later reads and false is returned.
			if ((this.entry.getIncomingStream() != null) && (entry.getMsgSize() > 0) && (this.entry.getIncomingStream().getLength() == entry.getMsgSize()))
			bMessageReceived = true;
		}catch(Exception e) {
			// On this path the processing block is never entered, so the lock is released here
			// before rethrowing.
			this.entry.getCS().leave();
			throw e;
		}
		if (bMessageReceived)
		{
			try{
				inStream = this.entry.getIncomingStream();
				inStream.setPosition(0);
				MCInetHeader datHeader = new MCInetHeader();
				datHeader.readFromStream( inStream);
				remoteAddr = readString(inStream);
				MCRemoteAddress rA = new MCRemoteAddress();
				boolean bParseOK = MCInetTransport.parseRemoteAddr(remoteAddr, rA);
				int tmpClientID = rA.getClientID();
				// A missing or non-positive client ID is replaced by a fresh unique ID.
				if (tmpClientID < 1)
					entry.setClientID((int)MCMessage.getUniqueID());
				else
					entry.setClientID(tmpClientID);

				String tempRemoteAddr = remoteAddr;
				remoteAddr = null;
				// messages from server hasn't host and port
				if (true == bParseOK)
				{
					if (rA.getIP().compareTo("0.0.0.0") != 0)
						remoteAddr = this.owner.createSMessenger(entry.getClientID(), rA.getIP(), rA.getPort());
					else {
						MCRemoteAddress rA2 = new MCRemoteAddress();
						MCInetTransport.parseRemoteAddr(entry.getRemoteAddress(), rA2);
						remoteAddr = this.owner.createSMessenger(entry.getClientID(), rA2.getIP(), rA.getPort());
					}
				} else {
					// An address that can't be parsed is replaced by the client ID alone.
					remoteAddr = Integer.toString(entry.getClientID());
				}
				entry.setRemoteAddress(remoteAddr);

				// With a rejected transformer, the message is not decoded; an error 8 reply in
				// state 5 is queued to the sender instead.
				if (false == isTransformerOK(datHeader)){
					MCMessage mcMes = new MCMessage();
					mcMes.setMsgID(0);
					info = new MCMessageInfo();
					info.setMessage(mcMes);
					info.setSMessenger(remoteAddr);
					info.setMsgID();
					info.setMCError(EMCError.MCError_GenTransportFailure);
					info.setState((byte) 5);
					this.outgoingQueue.add(info);
					return true;
				}

				try{
					if (entry.getIncomingStream().getLength()>0)
					{
						byte[] data = new byte[inStream.getLength()-inStream.getPosition()];
						inStream.read(data,0,data.length);
						batch = new MCMessageDataHolder(data) ;
						batch.setEncryptID(entry.getEncryptID()); //set encryption
						batch.setCompressID(entry.getCompressID()); //set compression
						batch.setSealID(entry.getSealID()); // set sealing
						// If the block can't be unprepared, the message is dropped and the method
						// still reports it as received.
						if (this.owner.unprepareDataBlock(remoteAddr, batch))
						{
							try
							{
								info = new MCMessageInfo();
								info.setMessage(new MCMessage());
								info.setSMessenger(tempRemoteAddr);
								info.setDMessenger(remoteAddr);
								info.setTrack(entry);
								MCStream tmpInStream = new MCMemStream();
								tmpInStream.write(batch.getData());
								tmpInStream.setPosition(0);
								int compResult = info.readFromStream(tmpInStream);

								if (compResult == 2) // throw only compr exceptions
								throw new IOException();
								if (6 == info.getState()) // it is sync packet
								{
									// Every message waiting in the owner's queue for this peer
									// moves to this job. The index advances only when nothing was
									// removed, since a removal shifts later elements down. If
									// nothing is left to send, a synchronisation packet is queued
									// in answer.
									this.owner.criticalSection.enter();
									int i = 0;
									while (i < this.owner.getOutgoingQueue().size()) {
										MCMessageInfo tmpInfo = (MCMessageInfo)this.owner.outgoingQueue.elementAt(i);
										if (MCInetTransport.compareAddress(tmpInfo.getSMessenger(), entry.getRemoteAddress())){ // queued for this peer
											this.owner.getOutgoingQueue().remove(tmpInfo);
											this.outgoingQueue.add(tmpInfo);
										}
										else
											i++;
									}
									if (this.outgoingQueue.size() == 0)
										this.outgoingQueue.add(makeEmptyPacket());
									this.owner.criticalSection.leave();
									return true;
								}
								else if ((5 == info.getState()) && (9 == info.getMCError()))
								{// situation with not received confirmation
									// Error 9 in state 5 means the peer did not get a message:
									// every queued message with the same OrigID goes back to state
									// 1 to be sent again.
									MCMessageInfo tmpInfo = null;
									for (int i = 0; i < this.outgoingQueue.size(); i++)
									{
										if (((MCMessageInfo)this.outgoingQueue.get(i)).getOrigID() == info.getOrigID())
										{
											tmpInfo = (MCMessageInfo)this.outgoingQueue.get(i);
											tmpInfo.setState((byte) 1);
										}
									}
									return bMessageReceived;
								}
								if ( 1 == info.getState())
								{// it is a message
									// A send message that arrived with result 1 gets an error 8
									// reply, but is still passed to messageReceived.
									if ( (1 == compResult && info.isSendMsg()) && (!this.getTerminated()))
									{
										info.setMCError(EMCError.MCError_GenTransportFailure); // Error will be send to remote
										info.setState((byte) 5);
										this.outgoingQueue.add(info);
									};
									this.owner.messageReceived(info);
									return true;
								}else
								{// reply on our request
									// Any other state is a reply. It is matched to the first
									// queued message with the same OrigID, which is removed; an
									// unmatched reply is dropped.
									String testAddr = remoteAddr;
									entry.setClientID(extractClientID(testAddr));
									MCMessageInfo tmpInfo = null;
									int i = 0;
									while (i<this.outgoingQueue.size())
									{
										if (((MCMessageInfo)this.outgoingQueue.get(i)).getOrigID() != info.getOrigID())
											i++;
										else{
											tmpInfo = (MCMessageInfo)this.outgoingQueue.get(i);
											outgoingQueue.remove(tmpInfo);
											break;
										}
									}
									if (null != tmpInfo)
									{
										// Data is copied over only when the original message has a
										// data type other than 0; result, error and state are
										// always copied.
										if (tmpInfo.getMessage().getDataType() != 0)
										{
											if (null != tmpInfo.getMessage().getData())
												tmpInfo.getMessage().setData(null);
											tmpInfo.getMessage().setData(info.getMessage().getData());
											info.getMessage().setData(null);
										};
										tmpInfo.getMessage().setResult(info.getMessage().getResult());
										tmpInfo.setMCError(info.getMCError());
										tmpInfo.setState(info.getState());
										this.owner.replyReceived(tmpInfo);
									}
									return bMessageReceived;
								}
							}
							catch(Throwable e)
							{
								throw e;
							}
						}
					}
				}catch(Throwable e){
					throw e;
				}
			}finally{
				// Runs on every exit from the processing, so the next message starts with no size
				// and no stream. Closing a file stream also deletes its temporary file.
				this.entry.setMsgSize(0);
				this.isReceiving = false;
				this.entry.getIncomingStream().close();
				this.entry.setIncomingStream(null);
				this.entry.getCS().leave();
			};
		}else
			this.entry.getCS().leave();
		return bMessageReceived;
	}

	/**
 	 * Returns the queue containing the outgoing messages
 	 *
 	 * @return Outgoing queue
	 *
	 */
	public List getOutgoingQueue(){
		return this.outgoingQueue;
	}

	/**
 	 * Returns an indication, whether the current message has been sent successfully. Invoked from classes, derived
 	 * from MCInetTransportJob in the case of finish of operation, invoked by the sendData protected method.
	 *
 	 * @return Returns an indication, whether the current message has been sent successfully
	 * @throws Exception
 	 *
	 */
	public boolean messageSentCompletely() throws Exception{
		boolean bSent = false;
		this.entry.getCS().enter();
		MCMessageInfo info = null;
		MCStream outStream = this.entry.getOutgoingStream();
		// The message counts as sent only when the whole stream has been written; a partial write
		// leaves everything as it is.
		if (outStream != null && (outStream.getLength() == outStream.getPosition()))
			bSent = true;
		if (bSent)
			try{
				// A message with infoState 1 and isSendMsg stays in outgoingQueue in state 2,
				// hidden from getMessageForDelivery until its reply removes it or error 9 sets it
				// back to 1. Any other message is removed from both queues.
				if (this.entry.getInfoState() == 1 && this.entry.getInfo().isSendMsg()){
					info = this.entry.getInfo();
					this.entry.setInfo(null);
				}else{
					info = this.entry.getInfo();
					this.entry.setInfo(null);
					owner.getMessenger().incomingMCMutex.enter();
					owner.getMessenger().incomingQueue.removeElement(info);
					owner.getMessenger().incomingMCMutex.leave();
					this.outgoingQueue.remove(info);
				}
			}
			finally
			{
				// Cleared even if a removal throws, so the next message can be prepared. Closing
				// a file stream also deletes its temporary file.
				this.entry.setMsgSize(0);
				outStream.close();
				this.entry.setOutgoingStream(null);
				this.isSending = false;
			}
		this.entry.getCS().leave();
		return bSent;
	}

	/**
	 * Creates a temporary file for an outgoing message
	 *
	 * @return the File object, created on the basis of the java.io.File.createTempFile
 	 * @throws IOException
 	 *
	 */
	protected File createTempFile() throws IOException{
		File outFile = null;
		File tempPath = null;
		// With no folder set, createTempFile uses the system temporary directory.
		if (null != this.owner.getTempFilesFolder())
			tempPath = new File(this.owner.getTempFilesFolder());

		outFile = File.createTempFile(Integer.toHexString((int)(MCMessage.getUniqueID())), ".msg", tempPath);
		// deleteOnExit removes the file only when the JVM exits normally.
		outFile.deleteOnExit();
		return outFile;
	}

	/**
	 * Returns the InactiveTime property of MCInetTransportJob.
	 *
	 * @return 		The InactiveTime property of MCInetTransportJob.
	 *
	 */
	protected long getInactiveTimeCount(){
		return this.inactiveTimeCount;
	}

	/**
	 * Sets the InactiveTime property of MCInetTransportJob.
	 *
	 * @param totalInactiveTime -	The new time of inactivity
	 *
	 */
	protected void setInactiveTimeCount(long totalInactiveTime){
		this.inactiveTimeCount = totalInactiveTime;
	}

	/**
	 * Adds time to the InactiveTime property of MCInetTransportJob.
	 *
	 * @param value -	the time to be added to inactiveTime property
	 *
	 */
	protected void addInactiveTimeCount(long value){
		this.inactiveTimeCount += value;
	}

};
