/*
 * Implements the parts of a socket transport shared by its subclasses: the shared outgoing queue,
 * the list of connection entries (each with a processing job that owns its own outgoing queue),
 * and the listener, proxy and buffer settings. Outgoing messages enter through deliverMessage,
 * which splits the destination into socket name, URL part, route and queue name.
 * putMessageToOutgoing then adds the message to a matching connection's job queue, or to the
 * shared queue, from which initiateDelivery opens a new client connection. doSetActive starts a
 * listener job in P2P and server modes and, on deactivation, stops it, clears the thread pool and
 * cancels everything left in the shared queue. Results reach the messenger through
 * messageReceived, replyReceived, deliveryFailed and cleanupMessages, which add infos to its
 * incoming or complete queue and signal its events; putMessageToOutgoing, cancelMessage and the
 * counters take criticalSection before an entry's CS and that before its job's CS.
 */
package org.quarolio.MsgConnect.MCSocket;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCBaseTransport;
import org.quarolio.MsgConnect.MCBase.MCMessageInfo;
import org.quarolio.MsgConnect.MCMutex;
import org.quarolio.MsgConnect.MCRemoteAddress;
import org.quarolio.MsgConnect.MCSock.MCSocket;
import org.quarolio.MsgConnect.MCSock.MCSocketFactory;
import org.quarolio.MsgConnect.MCThreadPool;

public abstract class MCInetTransport extends org.quarolio.MsgConnect.MCBase.MCBaseTransport {
	/**
	 * Transport modes: stmP2P and stmServer make doSetActive start a listener, and stmP2P and
	 * stmClient let initiateDelivery open outgoing connections.
	 */
	public static final byte stmP2P = 0;
	public static final byte stmServer = 1;
	public static final byte stmClient = 2;

	protected long attemptsInterval = 1;
	protected int attemptsToConnect = 0;
	/**
	 * Holds MCInetConnectionEntry objects; initiateDelivery adds them, and findEntry,
	 * cancelMessage and the counters walk them, locking each entry's CS.
	 */
	protected Vector connections = new Vector();
	protected boolean failOnInactive = true;
	protected long inactivityTime = 0;
	protected long incomingMemoryThreshold = 0;
	protected long outgoingMemoryThreshold = 0;
	/**
	 * The wildcard default is swapped for loopback in doSetActive when the listener has to be
	 * woken for shutdown.
	 */
	protected String messengerAddress = "0.0.0.0";
	protected int messengerPort = 1458;
	protected String tempFilesFolder = null;
	/**
	 * Its size is set to 0 in the constructor; setClientThreadLimit stores one more than the limit
	 * it is given.
	 */
	protected MCThreadPool threadPool = new MCThreadPool();
	protected byte transportMode = stmP2P;
	protected boolean useTempFilesForIncoming = false;
	protected boolean useTempFilesForOutgoing = false;
	/**
	 * Set only while active in P2P or server mode; doSetActive sets it back to null after the
	 * listener finishes.
	 */
	protected MCInetListenerJob listenerJob = null;
	protected boolean reuseServerPort = true;
	protected int connectionTimeout;
	protected boolean routingAllowed = true;
	protected boolean noTransformerFallback = false;
	protected int incomingBufferSize = 8192;
	protected int outgoingBufferSize = 8192;
	protected int incomingSpeedLimit = 0;
	protected int outgoingSpeedLimit = 0;
	/**
	 * Holds messages that have no matching connection yet; initiateDelivery takes messages from
	 * its head and moves them to new jobs.
	 */
	protected Vector outgoingQueue = new Vector();
	
	/**
	 * setUseSocks(true) clears useWebTunneling and setUseWebTunneling(true) clears this flag, so
	 * at most one proxy kind is on after either setter.
	 */
	protected boolean useSocks = false;
	protected String socksServer = null;
	protected int socksPort = 1080;
	protected byte socksVersion = 5;
	protected byte socksAuth = 0;
	protected String socksUserCode = null;
	protected String socksPassword = null;
	
	protected boolean useWebTunneling = false;
	protected String webTunnelAddress = null;
	protected int webTunnelPort = 3128;
	protected byte webTunnelAuth = 0;
	protected String webTunnelUserId = null;
	protected String webTunnelPassword = null;
	
	/**
	 * When non-null, this replaces defaultSocketFactory in createClientSocket and
	 * createServerSocket.
	 */
	protected MCSocketFactory socketFactory = null;
	protected MCSocketFactory defaultSocketFactory = null;

    protected byte bandwidthPolicy = 1;

	/**
	 * The default factory is made here, so the socket-creating methods have a factory even when
	 * setSocketFactory is never called.
	 */
	public MCInetTransport(){
		defaultTransportName = "";
		defaultSocketFactory = new org.quarolio.MsgConnect.MCSock.MCStdSocketFactory();
		setActive(false);
		threadPool.setThreadSize(0);
	}
	
	public void destroy() {
		setActive(false);
	}
	
	/**
	 * initiateDelivery builds each new outgoing connection from createConnectionEntry and
	 * createTransportJob; needLiveConnectionForDelivery chooses the branch taken in
	 * putMessageToOutgoing and in messageProcessed.
	 */
	abstract protected MCInetTransportJob createTransportJob();
	abstract protected MCInetConnectionEntry createConnectionEntry();
	abstract protected boolean needLiveConnectionForDelivery();
	abstract protected long getDeliveryInterval();
	
	public MCMutex getLinkCriticalSection(){
		return linkCriticalSection;
	}
	
	/**
	 * Returns the live Vector itself, so callers see and share the entries that the locked methods
	 * here change.
	 */
	public Vector getConnections(){
		return connections;
	}
	
	protected Vector getOutgoingQueue(){
		return outgoingQueue;
	}
	
	public void setInactivityTime(long time){
		inactivityTime = time;
	}
	
	public long getInactivityTime(){
		return inactivityTime;
	}
	
	public int getAttemptsToConnect(){
		return attemptsToConnect;
	}
	
	public void setAttemptsToConnect(int attemptsToConnect){
		this.attemptsToConnect = attemptsToConnect;
	}
	
	public long getAttemptsInterval(){
		return attemptsInterval;
	}
	
	public void setAttemptsInterval(long value){
		attemptsInterval = value;
	}
	
	public int getThreadPoolSize(){
		return threadPool.getThreadSize();
	}
	
	public void setThreadPoolSize(int value){
		threadPool.setThreadSize(value);
	}
	
	public boolean getRoutingAllowed(){
		return routingAllowed;
	}
	
	public void setRoutingAllowed(boolean value){
		routingAllowed = value;
	}
	
	public boolean getUseSocks(){
		return useSocks;
	}
	
	/**
	 * The recursion ends after one step, because setUseWebTunneling(false) does not call back into
	 * this setter.
	 */
	public void setUseSocks(boolean value){
		useSocks = value;
		if(value)setUseWebTunneling(false);
	}
	
	public String getSocksServer(){
		return socksServer;
	}
	
	public void setSocksServer(String value){
		socksServer = value;
	}
	
	public int getSocksPort(){
		return socksPort;
	}
	
	public void setSocksPort(int value){
		socksPort = value;
	}
	
	public byte getSocksVersion(){
		return socksVersion;
	}
	
	public void setSocksVersion(byte version){
		socksVersion = version;
	}
	
	public byte getSocksAuthentication(){
		return socksAuth;
	}
	
	public void setSocksAuthentication(byte value){
		socksAuth = value;
	}
	
	public String getSocksUserCode(){
		return socksUserCode;
	}
	
	public void setSocksUserCode(String value){
		socksUserCode = value;
	}
	
	public String getSocksPassword(){
		return socksPassword;
	}
	
	public void setSocksPassword(String value){
		socksPassword = value;
	}
	
	public boolean getUseWebTunneling(){
		return useWebTunneling;
	}
	
	public void setUseWebTunneling(boolean value){
		useWebTunneling = value;
		if(value)setUseSocks(false);
	}
	
	public String getWebTunnelAddress(){
		return webTunnelAddress;
	}
	
	public void setWebTunnelAddress(String value){
		webTunnelAddress = value;
	}
	
	public int getWebTunnelPort(){
		return webTunnelPort;
	}
	
	public void setWebTunnelPort(int value){
		webTunnelPort = value;
	}
	
	public byte getWebTunnelAuthentication(){
		return webTunnelAuth;
	}
	
	public void setWebTunnelAuthentication(byte value){
		webTunnelAuth = value;
	}
	
	public String getWebTunnelUserId(){
		return webTunnelUserId;
	}
	
	public void setWebTunnelUserId(String value){
		webTunnelUserId = value;
	}
	
	public String getWebTunnelPassword(){
		return webTunnelPassword;
	}
	
	public void setWebTunnelPassword(String value){
		webTunnelPassword = value;
	}
	
	
	/**
	 * Owner is set before initialize, and the server socket comes from the same factory choice as
	 * client sockets.
	 */
	protected MCInetListenerJob createListenerJob() throws EMCError
	{
		MCInetListenerJob job = new MCInetListenerJob();
		job.setOwner(this);
		job.initialize(createServerSocket());
		return job;
		
	}
	
	public static boolean parseRemoteAddr(String addr, org.quarolio.MsgConnect.MCRemoteAddress remAddr) {
		String clientPart, ip;
		int firstColon, lastColon, secondColon;
		int port;
		boolean result;

		clientPart = "";
		ip = "";
		firstColon = lastColon = secondColon = -1;
		port = 0;
		result = false;

		// All four fields are cleared first, so values from an earlier parse into the same object
		// never survive.
		remAddr.setClientID(0);
		remAddr.setConnID(0);
		remAddr.setIP("");
		remAddr.setPort(0);

		if(null == addr) return result;

		// Passing the full length as the start index makes the search cover the whole string.
		lastColon = addr.lastIndexOf(':', addr.length());
		if(-1 != lastColon){
			firstColon = addr.indexOf(':', 0);
			if(firstColon != lastColon){
				secondColon = addr.indexOf(':', firstColon + 1);
				if(secondColon == lastColon) secondColon = firstColon;
				clientPart = addr.substring(0, secondColon);
				ip = addr.substring(0, lastColon);
				ip = ip.substring(secondColon + 1, ip.length());
				port = Integer.parseInt(addr.substring(lastColon + 1,  addr.length()));
				result = true;
			}else if(addr.length() - 1 == lastColon){
				clientPart = addr.substring(0, firstColon);
			}else{
				ip = addr.substring(0, lastColon);
				port = Integer.parseInt(addr.substring(lastColon + 1, addr.length()));
				result = true;
			}
		}else{
			// With no colon at all, the whole text is taken as the client part, for example "42"
			// or "42\3".
			clientPart = new String(addr);
		}

		// A colon splits client and connection IDs, as in "12:3"; otherwise a backslash does. An
		// empty side is skipped, so ":3" sets only the connection ID.
		if(clientPart.length() > 0){
			firstColon = clientPart.indexOf(':');
			if(firstColon > -1){
				if(firstColon > 0) remAddr.setClientID(Integer.parseInt(clientPart.substring(0, firstColon)));
				if( firstColon < clientPart.length()) remAddr.setConnID(Integer.parseInt(clientPart.substring(firstColon + 1, clientPart.length())));
			}else{
				firstColon = clientPart.indexOf('\\');

				if(firstColon == -1){
					remAddr.setClientID(Integer.parseInt(clientPart));
				} else if(firstColon > 0){
					remAddr.setClientID(Integer.parseInt(clientPart.substring(0, firstColon)));
				}

				if( (firstColon != -1) && (firstColon < clientPart.length()) ) remAddr.setConnID(Integer.parseInt(clientPart.substring(firstColon + 1, clientPart.length())));
			}
		}

		remAddr.setIP(ip);
		remAddr.setPort(port);

		return result;
	}
	
	/**
	 * Non-strict mode compares IP without regard to case, plus the port; strict mode also requires
	 * equal client IDs. Connection IDs are not compared, so "7:HOST:80" and "host:80" match only
	 * in non-strict mode (client 7 against 0).
	 */
	public static boolean compareAddress(String addr1, String addr2, boolean strict){
		MCRemoteAddress remAddr1, remAddr2;

		if((null == addr1) || (null == addr2)) return false;

		remAddr1 = new MCRemoteAddress();
		remAddr2 = new MCRemoteAddress();

		remAddr1.setIP(new String(""));
		remAddr2.setIP(new String(""));

		parseRemoteAddr(addr1, remAddr1);
		parseRemoteAddr(addr2, remAddr2);

		if(false == strict){
			return (( remAddr1.getIP().compareToIgnoreCase(remAddr2.getIP()) ==  0) && (remAddr1.getPort() == remAddr2.getPort()));
		}else{
			return ((remAddr1.getClientID() == remAddr2.getClientID()) &&
					(remAddr1.getIP().compareToIgnoreCase(remAddr2.getIP()) ==  0) &&
					(remAddr1.getPort() == remAddr2.getPort()) );
		}
	}
	
    /**
     * Searches in up to three passes. If info is given, the first pass returns the first entry
     * with its connection ID. Without a client ID, entries are then matched on their remote or
     * remote-S address. With a client ID, incoming connections match on client ID alone, and
     * outgoing ones need both the client ID and an address match.
     */
    protected MCInetConnectionEntry findEntry(String socketName, MCMessageInfo info) {
        MCInetConnectionEntry entry;
		
        if(socketName == null) return null;
        entry = null;
        int i = 0;
		
        if(null != info)
		{
		for(i = 0; i < connections.size(); i++)
				{
            entry = (MCInetConnectionEntry)connections.elementAt(i);
			if(entry != null)
			{
                entry.CS.enter();
					try
					{
						// Both continue and return leave through the finally block, so the entry's
						// CS is released on every path out of the loop body.
						if(entry.getConnID() != info.getConnID()) continue;		
						return entry;
					} finally
					{
                        entry.CS.leave();
					}
			}
		}
		}
		
		
		// info is read here even if the first pass was skipped, so callers pass a non-null info.
		if(info.getClientID() == 0){
			for(i = 0; i < connections.size(); i++){
                entry = (MCInetConnectionEntry)connections.elementAt(i);
				if(entry != null){
					
                    entry.CS.enter();
                    try{
                    if( ( compareAddress(entry.getRemoteAddress(), socketName, false)) || ( compareAddress(entry.getRemoteSAddress(), socketName, false))) return entry;
                    }finally{
                    entry.CS.leave();					
                }	
            }
        }
			
		}
		else{
			for(i = 0; i < connections.size(); i++){
				entry = (MCInetConnectionEntry)connections.elementAt(i);
				if(entry != null){
					entry.CS.enter();
					try{		
						// direction 1 is a passive (incoming) connection
						if(entry.getProcessingJob().getTransporter().getDirection() == MCSocket.isdIncoming){
							if(info.getClientID() == entry.getClientID()) return entry;
						}else{
							if(info.getClientID() == entry.getClientID()){
								if (compareAddress(entry.getRemoteAddress(), socketName, false) || compareAddress(entry.getRemoteSAddress(), socketName, false)) return entry;
							}
						}
					} finally{
						entry.CS.leave();
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Loads the standard socket class by its name, returning null instead of throwing when that
	 * class cannot be loaded.
	 */
	protected Class getSocketClass(){
		Class c = null;
		try{
			c = Class.forName("org.quarolio.MsgConnect.MCSock.MCStdSocket");
			return c;
		}catch(ClassNotFoundException e){
			return null;
		}
	}
	
	protected org.quarolio.MsgConnect.MCSock.MCSocket createClientSocket() throws org.quarolio.MsgConnect.MCBase.EMCError{
		org.quarolio.MsgConnect.MCSock.MCSocket s = null;
		
		if( socketFactory != null)
			s = socketFactory.createClientSocket();
		else
			s = defaultSocketFactory.createClientSocket();
		
		// Client sockets are set to stream type here before use; createServerSocket leaves that
		// step to the listener job.
		s.init(MCSocket.istStream);
		return s;
	}
	
	protected org.quarolio.MsgConnect.MCSock.MCSocket createServerSocket(){
		org.quarolio.MsgConnect.MCSock.MCSocket s = null;
		
		if( socketFactory != null)
			s = socketFactory.createServerSocket();
		else
			s = defaultSocketFactory.createServerSocket();
		
		return s;
	}
	
	protected boolean deliverMessage(String destAddress, org.quarolio.MsgConnect.MCBase.MCMessageInfo info) throws org.quarolio.MsgConnect.MCBase.EMCError{ 
		String socketName, queueName;
		StringBuffer sockName;
		int pipeIdx, slashIdx, lastPipeIdx;
		org.quarolio.MsgConnect.MCRemoteAddress remAddr;

		if((destAddress.length() > 0) && addressValid(destAddress)){
			pipeIdx = destAddress.indexOf('|');
			if(pipeIdx == -1) return false;
			socketName = destAddress.substring(destAddress.indexOf(':') + 1, pipeIdx);
			slashIdx = socketName.indexOf('/');
			if(slashIdx != -1){				
				info.setUrlPart(socketName.substring(slashIdx + 1));
				socketName = socketName.substring(0, slashIdx);
			}
			else
				info.setUrlPart(null);
			// Everything after the first pipe is route plus queue; with no further pipe, the whole
			// remainder is the queue name and the route is left as it was.
			queueName = destAddress.substring(destAddress.indexOf('|') + 1);
			if(queueName.length() == 0) return false;
			lastPipeIdx = queueName.lastIndexOf('|');
			if(lastPipeIdx >= 0){
				info.setRouteTo( queueName.substring(0, lastPipeIdx));
				queueName = queueName.substring(lastPipeIdx + 1);
			}
			info.setDQueue( queueName );
			sockName = new StringBuffer(socketName);

			remAddr = new org.quarolio.MsgConnect.MCRemoteAddress();
			// Client and connection IDs are taken out of the socket name so that findEntry can
			// match on them and on the remaining address separately.
			extractConnID(sockName, remAddr);
			socketName = sockName.toString();
				
			info.setConnID( remAddr.getConnID() );
			info.setClientID( remAddr.getClientID() );
			info.setDMessenger(socketName);
			info.setState( (byte) 1 );
			putMessageToOutgoing(socketName, info);
			return true; 
		}else 
			return false;
	}
	
	/**
	 * When the name carries client or connection IDs and has a colon, the text before the first
	 * colon is removed and the colon itself is kept. Names like "42" or "42\3" have IDs but no
	 * colon, so the IDs are reset to zero and the name is left unchanged.
	 */
	void extractConnID(StringBuffer socketName, org.quarolio.MsgConnect.MCRemoteAddress remAddr){	
		int colonIdx;

		parseRemoteAddr(socketName.toString(), remAddr);

		if(remAddr.getClientID() != 0 || remAddr.getConnID() != 0){
			colonIdx = socketName.toString().indexOf(':');
			if(-1 != colonIdx){
				socketName.delete(0, colonIdx);
			} else {
				remAddr.setClientID( 0 );
				remAddr.setConnID( 0 );
			}
		}
	}
	
	/**
	 * criticalSection is held across the lookup and the insert, so the choice between a
	 * connection's queue and the shared queue cannot be interleaved with cancelMessage or
	 * cleanupMessages. An EMCError from initiateDelivery reaches the caller.
	 */
	protected void putMessageToOutgoing(String socketName, org.quarolio.MsgConnect.MCBase.MCMessageInfo info) throws org.quarolio.MsgConnect.MCBase.EMCError{
		boolean foundEntry;
		MCInetConnectionEntry entry;

		foundEntry = false;
		entry = null;

		criticalSection.enter();

		try
		{
				entry = findEntry(socketName, info);

				if(null != entry){
					entry.CS.enter();
					try	
					{
				 		// The queued info takes the found entry's IDs, so later findEntry calls
				 		// for this message hit the same connection on the first pass.
				 		info.setConnID( entry.getConnID() );
						info.setClientID(entry.getClientID() );
						// The info gets a clone of its message before it is queued on the
						// connection; the shared-queue branch below keeps the original message.
						org.quarolio.MsgConnect.MCBase.MCMessage msg = (org.quarolio.MsgConnect.MCBase.MCMessage)info.getMessage().clone();
						info.setMessage(msg);
						entry.getProcessingJob().getCS().enter();
						try
						{
								// The job's own CS guards its queue, because the job reads from
								// that queue while this method holds only the transport and entry
								// locks.
								MCBaseTransport.insertInfoIntoQueueWithPriorities((Vector)entry.getProcessingJob().getOutgoingQueue(), info, false);
						}finally
						{
							entry.getProcessingJob().getCS().leave();
						}		
					}finally
					{
						entry.CS.leave();	
					}
				}else{
					MCBaseTransport.insertInfoIntoQueueWithPriorities(outgoingQueue, info, false);
					
					// If no live connection is needed, a connection is opened only for a socket
					// name with exactly one colon and a message still dispatching; otherwise every
					// shared-queue insert tries to open one.
					if (!needLiveConnectionForDelivery())	
					{
						if (IsImmediateDelivery(socketName))
						{
							if (info.getState() == MCMessageInfo.imsDispatching)						
								initiateDelivery(null, null);
						}
					}
					else
						initiateDelivery(null, null);
				}
			}finally
			{
				criticalSection.leave();	
			}
	}
	
	protected String createSMessenger(int clientID, int connID, String IP, int port){
	
		StringBuffer sb;
		
		sb = new StringBuffer();
		
		if(clientID != 0){
			sb.append(clientID);
			if(connID != 0) sb.append(":");
		}
		
		if(connID != 0) sb.append(connID);
		if((clientID != 0) || (connID != 0)) sb.append(":");
		sb.append(IP);
		sb.append(":");
		sb.append(port);
		
		return sb.toString(); 
	}
	
	/**
	 * Reports failure only for send messages that are not intermediate and are still dispatching
	 * or waiting: state 5 is set, the info is added to the complete queue, and any waiter is
	 * signalled. linkCriticalSection keeps messenger fixed while it is used.
	 */
	protected void deliveryFailed(org.quarolio.MsgConnect.MCBase.MCMessageInfo info){
		linkCriticalSection.enter();
		try
		{
		if( messenger != null){
			if( (info.getState() == MCMessageInfo.imsDispatching) || (info.getState() == MCMessageInfo.imsWaiting)){
				if(info.isSendMsg()){
					if(!info.getIntermed()){
						messenger.completeCriticalSection.enter(); 
						info.setState( (byte) 5 );
						messenger.completeQueue.add(info);
						messenger.completeEvent.signal();
						if( info.getReplyFlag() != null ) info.getReplyFlag().signal();
						messenger.completeCriticalSection.leave();
					}
				}
			}
		}
		}finally
		{
			linkCriticalSection.leave();
		}
	}
	
	protected void doSetActive(){
		org.quarolio.MsgConnect.MCAbstractJob job;
		String ip;
		
		// Activation without an attached messenger does nothing, so no listener is started until a
		// messenger exists.
		if(getActive() && (null == messenger)) return;
		
		if(getActive()){
			if((getTransportMode() == stmP2P) || (getTransportMode() == stmServer))
				try{
					listenerJob = createListenerJob();
					// The pool's run counter is reset before the listener is posted; a failure to
					// create or start the listener logs the trace and switches the transport off
					// again.
					threadPool.setJobsRan(0);
					threadPool.postJob(listenerJob);
					listenerJob.getStartSignal().attempt(100000);
				}catch(Exception e){
					org.quarolio.MsgConnect.MCGlobals.DEBUG_STACKTRACE(e);
					setActive(false);
				}
		
		}else{
			if(null != listenerJob){
				// The listener is marked terminated first; the connection made below then lets a
				// listener waiting for a client wake up and see that flag.
				listenerJob.getThread().setTerminated();
				
				ip = null;
				// The wildcard bind address is not a target that can be connected to, so loopback
				// is used to reach a listener bound to all interfaces.
				if(messengerAddress.compareTo("0.0.0.0") == 0){
					ip = "127.0.0.1";
				}else{
					ip = messengerAddress;
				}
				
				job = new MCFakeConnectionJob(ip, messengerPort);
				job.run();
				
				try{
					listenerJob.getFinishSignal().attempt(1000000);
				}catch(Exception e){
					org.quarolio.MsgConnect.MCGlobals.DEBUG_STACKTRACE(e);
				}
				listenerJob = null;
			}
			// Runs whether or not a listener existed, so client-mode transports also drop their
			// jobs and cancel queued messages with Shutdown.
			threadPool.clear();
			cleanOutgoingQueue();
		}	
	}
	
	protected void messageProcessed(org.quarolio.MsgConnect.MCBase.MCMessageInfo info){

		org.quarolio.MsgConnect.MCRemoteAddress remAddr;
		String socketName;
		
		if(false == needLiveConnectionForDelivery()){
			remAddr = new org.quarolio.MsgConnect.MCRemoteAddress();
			parseRemoteAddr(info.getDMessenger(), remAddr);
			socketName = Integer.toString(remAddr.getClientID());
		}else{
			socketName = new String(info.getDMessenger());	
		}

		try{
			putMessageToOutgoing(socketName, info); 
		}catch(org.quarolio.MsgConnect.MCBase.EMCError e){}
	}
	
	/**
	 * Credentials are checked first. A rejected send message is marked WrongCredentials and failed
	 * and sent back as a reply, while a rejected non-send message is dropped. An accepted message
	 * goes on the messenger's incoming queue, ordered by priority unless ignoreIncomingPriorities
	 * is set.
	 */
	protected void messageReceived(org.quarolio.MsgConnect.MCBase.MCMessageInfo info){ 
		linkCriticalSection.enter();
		try
		{
			if(messenger != null){

				if(!messenger.fireValidateCredentials(new org.quarolio.MsgConnect.MCBase.ValidateCredentialsEvent(this, info.getMessage(), info.getCredentials()))){
					info.setMCError(EMCError.WrongCredentials);
					info.setState(MCMessageInfo.imsFailed);
					if(info.isSendMsg()){
						// The link lock is released around messageProcessed because that path
						// takes criticalSection, and cleanupMessages takes the two in the opposite
						// order (criticalSection, then linkCriticalSection).
						linkCriticalSection.leave();
						messageProcessed(info);
						linkCriticalSection.enter();
					}
					else
						info = null;
				}else{
					info.setMCError(0);
					info.setTransport(this);
					info.setState(MCMessageInfo.imsWaiting);
					messenger.incomingCriticalSection.enter(); 
					try{
						insertInfoIntoQueueWithPriorities(messenger.incomingQueue, info, ignoreIncomingPriorities);
						messenger.incomingEvent.signal();
					}
					finally{
						messenger.incomingCriticalSection.leave();	
					}
				}
			} else info = null; 
		}
		finally
		{
			linkCriticalSection.leave();
		}
	}

	/**
	 * Replies skip credential checks and go straight to the complete queue, with the info's reply
	 * flag signalled when one is set.
	 */
	protected void replyReceived(org.quarolio.MsgConnect.MCBase.MCMessageInfo info){ 
		linkCriticalSection.enter();
		try
		{
			if(messenger != null){
				  messenger.completeCriticalSection.enter();
				  try{
					  messenger.completeQueue.add(info);
					  messenger.completeEvent.signal();
					  if(info.getReplyFlag() != null) info.getReplyFlag().signal();
				  }finally{
					  messenger.completeCriticalSection.leave();
			  	  }
		  	}
		}finally{
			linkCriticalSection.leave();
		}
	}

	/**
	 * The pool is sized one above the limit, leaving room for the listener job that doSetActive
	 * posts to the same pool; a limit of 4 gives 5 threads. With the constructor's size of 0, the
	 * getter returns -1.
	 */
	public void setClientThreadLimit(int value){
		threadPool.setThreadSize(value + 1);
	}
	
	public int getClientThreadLimit(){
		return (threadPool.getThreadSize() - 1);
	}
	
	public void setFailOnInactive(boolean value){
		failOnInactive = value;
	}
	
	public boolean getFailOnInactive(){
		return failOnInactive;
	}
	
	public void setIncomingMemoryThreshold(long value){
		// Setting the current value does nothing; while active, the write is made under
		// criticalSection so it is not mixed with queue work that holds that lock.
		if(incomingMemoryThreshold != value){
			if(getActive()){
				criticalSection.enter();
				try{
					incomingMemoryThreshold = value;
				}finally{
					criticalSection.leave();
				}
			}else{
				incomingMemoryThreshold = value;
			}
		}
	}
	
	public long getIncomingMemoryThreshold(){
		return incomingMemoryThreshold;
	}
	
	/**
	 * A null value throws NullPointerException when it differs from the current address. An
	 * unresolvable name throws InvalidAddress before anything changes, and the broadcast address
	 * is accepted without a lookup.
	 */
	public void setMessengerAddress(String value) throws EMCError{
		boolean b;
		if(!messengerAddress.equals(value)){
			if(!value.equals("255.255.255.255"))
			{
				try
				{
					InetAddress.getByName(value);
				}catch(UnknownHostException e){
					throw new EMCError(EMCError.InvalidAddress);
				}	
			}
			// Going inactive and back to the earlier state restarts the listener on the new
			// address; a transport that was inactive stays inactive.
			b = getActive();
			setActive(false);
			messengerAddress = value;
			setActive(b);
		}
	}
	
	public String getMessengerAddress(){
		return messengerAddress;
	}
	
	public void setMessengerPort(int value){
		boolean b;
	
		// Ports outside 1..65535, such as 0 or 70000, are ignored without an error.
		if((messengerPort != value) && (value > 0) && (value <= 65535))	{
			b = getActive();
			setActive(false);
			messengerPort = value;
			setActive(b);
		}
	}
	
	public int getMessengerPort(){
		return messengerPort;
	}
	
	/**
	 * Reports the port the listener actually bound, which can differ from messengerPort; the
	 * result is 0 when inactive or when no listener runs, as in client mode.
	 */
	public int getMessengerPortBound(){
		if( getActive() && ( listenerJob != null) ){
			return listenerJob.listener.getLocalPort();
		}else{
			return 0;
		}
	}
	
	public void setOutgoingMemoryThreshold(long value){
		if(outgoingMemoryThreshold != value){
			if(getActive()){
				criticalSection.enter();
				try{
					outgoingMemoryThreshold = value;
				}finally{
					criticalSection.leave();
				}
			}else{
				outgoingMemoryThreshold = value;
			}
		}
	}
	
	public long getOutgoingMemoryThreshold(){
		return outgoingMemoryThreshold;
	}
	
	public void setTempFilesFolder(String folderName){
		tempFilesFolder = folderName;
	}
	
	public String getTempFilesFolder(){ 
		return tempFilesFolder;
	}
	
	/**
	 * Changing the mode while active restarts the transport so the listener is started or stopped
	 * to match.
	 */
	public void setTransportMode(byte mode){
		if( getActive() ){
			setActive(false);
			transportMode = mode;
			setActive(true);
		}else{
			transportMode = mode;
		}
	}
	
	public byte getTransportMode(){
		return transportMode;
	}
	
	public void setUseTempFilesForIncoming(boolean value){
		if(useTempFilesForIncoming != value){
			if(getActive()){
				criticalSection.enter();
				try{
					useTempFilesForIncoming = value;
				}finally{
					criticalSection.leave();
				}
			}else{
				useTempFilesForIncoming = value;
			}
		}
	}
	
	public boolean getUseTempFilesForIncoming(){
		return useTempFilesForIncoming;
	}
	
	public void setUseTempFilesForOutgoing(boolean value){
		if(useTempFilesForOutgoing != value){
			if(getActive()){
				criticalSection.enter();
				try{
					useTempFilesForOutgoing = value;
				}finally{
					criticalSection.leave();
				}
			}else{
				useTempFilesForOutgoing = value;
			}
		}
	}
	
	public boolean getUseTempFilesForOutgoing(){
		return useTempFilesForOutgoing;
	}
	
	/**
	 * Removes info wherever it is queued. If the matching connection is sending it right now, the
	 * send is abandoned and the message ID is recorded as cancelled. When queue is null, every job
	 * queue is searched and the shared queue too; otherwise only the given list is searched.
	 */
	protected void cancelMessage(List queue, org.quarolio.MsgConnect.MCBase.MCMessageInfo info){ 
		int idx, j;
		MCInetConnectionEntry entry;
		MCInetTransportJob job;

		entry = null;

		criticalSection.enter();
		try
		{
						
		String socketName = info.getDMessenger();
		entry = findEntry(socketName, info);

		
		if(entry != null){
			entry.CS.enter();
			try{
				if((entry.getInfo() != null) && entry.getInfo().equals(info)){
					entry.setInfo(null);
					entry.setOutgoingStream(null);
					if( null != entry.getProcessingJob() ) entry.getProcessingJob().setSending(false);
					entry.setCancelID( info.getMessage().getMsgID() );
				}
				if( null != entry.getProcessingJob() ) {
					entry.getProcessingJob().getCS().enter();
					try
					{
						entry.getProcessingJob().getOutgoingQueue().remove(info);
					}finally
					{
						entry.getProcessingJob().getCS().leave();
					}
				}				
			}finally
			{
				entry.CS.leave();
			}
		
		}
		
		if(queue == null){
			for(j = 0; j < connections.size(); j++){
				entry = (MCInetConnectionEntry)connections.elementAt(j);
				entry.CS.enter();
				try{
					job = entry.getProcessingJob();
					if(job != null){
							job.getCS().enter();
							try
							{
								idx = job.getOutgoingQueue().indexOf(info);
								// continue and break both leave through the finally blocks, so the
								// job and entry locks are released; the scan stops after the first
								// job queue that held the info.
								if(idx == -1) continue;
								job.getOutgoingQueue().remove(idx);
								break;
							}finally
							{
								job.getCS().leave();
							}
					}
				}finally{
					entry.CS.leave();
				}
			}	
			outgoingQueue.remove(info);
			return;
		}
				
		queue.remove(info);
		}finally
		{
	    criticalSection.leave();
		}
	}
	
	/**
	 * Each pass cancels the head of the shared queue with Shutdown, so the loop ends only because
	 * cancelMessageByID removes that head from outgoingQueue.
	 */
	protected synchronized void cleanOutgoingQueue(){
        criticalSection.enter();
		try
		{
        while(outgoingQueue.size() > 0)
            cancelMessageByID(  ((org.quarolio.MsgConnect.MCBase.MCMessageInfo)outgoingQueue.elementAt(0)).getMessage().getMsgID(), EMCError.Shutdown );
		}finally
		{
			criticalSection.leave();
		}
	}
	
	/**
	 * Expires timed-out messages, first in the shared queue under criticalSection, then in each
	 * job queue under criticalSection, the entry's CS and the job's CS. Each expired info is
	 * marked expired and added to the messenger's complete queue.
	 */
	protected synchronized void cleanupMessages(){
		int i, j;
		org.quarolio.MsgConnect.MCBase.MCMessageInfo info;
		long now;
		boolean expired;
		MCInetConnectionEntry entry;
		MCInetTransportJob job;

		now = 0;
		// One timestamp serves the whole sweep, so every message is measured against the same
		// instant.
		now = System.currentTimeMillis();
		entry = null;
		
		i = 0;
		criticalSection.enter();
		
		try{
				while(  i < outgoingQueue.size() ){
					info = ( org.quarolio.MsgConnect.MCBase.MCMessageInfo)outgoingQueue.get(i);
					// A timeout of 0 means the message never expires here.
					if(info.getTimeout() == 0){
						i++;
						continue;
					}
		
					// Example: start 1000, timeout 500 and now 1500 give 500 >= 500, so the
					// message has expired.
					expired = (now - info.getStartTime()) >= info.getTimeout();
		
					if(expired){
						// cancelMessage with a null queue also removes the info from the shared
						// queue, so the next element moves into index i; the continue below
						// therefore skips the increment.
						cancelMessage(null, info);
			
						info.setState(MCMessageInfo.imsExpired);
						// The messenger is checked again after the link lock is taken, since it
						// can be detached between the two reads.
						if(getMessenger() != null ){
							linkCriticalSection.enter();
							try
							{
							if( messenger != null ){
								 messenger.completeCriticalSection.enter();
								 try
								 {
								 messenger.completeQueue.add(info);
								 messenger.completeEvent.signal();
								 if( info.getReplyFlag() != null) info.getReplyFlag().signal();
								 }finally
								 {
								 	messenger.completeCriticalSection.leave();
								 }
							}
							}finally
							{
								linkCriticalSection.leave();
							}
						}
						continue;
					}
					
					i++;
					}
					}finally
					{
						// The shared queue is released before the per-connection queues are
						// scanned, and taken again for each connection before its entry's CS, in
						// putMessageToOutgoing's order, since cancelMessage takes it too.
						criticalSection.leave();
					}
									
					for(j = 0; j < connections.size(); j++){
						entry = (MCInetConnectionEntry)connections.elementAt(j);
						criticalSection.enter();
						entry.CS.enter();
						try{
							job = entry.getProcessingJob();			
							if(job != null){
								i = 0;
								job.getCS().enter();
								try
								{	
									while(i < job.getOutgoingQueue().size()){
										info = ( org.quarolio.MsgConnect.MCBase.MCMessageInfo)job.getOutgoingQueue().get(i);
									
										if(info.getTimeout() > 0){
											expired = (now - info.getStartTime()) >= info.getTimeout();
										}
										else
											expired=false;
		
									if(expired){
										// The job's queue is passed in, so only that queue loses
										// the info, and the index again stays put for the element
										// that moves into its place.
										cancelMessage(job.getOutgoingQueue(), info);
										info.setState(MCMessageInfo.imsExpired);
										if(getMessenger() != null ){
											linkCriticalSection.enter(); 
											try
											{
											if(messenger != null ){
												 messenger.completeCriticalSection.enter(); 
											try
											{
												messenger.completeQueue.add(info);
												messenger.completeEvent.signal();
												if( info.getReplyFlag() != null) info.getReplyFlag().signal();
											 }finally
											 {
												messenger.completeCriticalSection.leave();
											} 
											}
											}finally
											{
												linkCriticalSection.leave();
											}
										}
										continue;
									}
								
									i++;
									}
								} finally
								{
									job.getCS().leave();
								}
							}
						}finally{
							entry.CS.leave();						
							criticalSection.leave();
						}
					
					}			
				
	}
	
	/**
	 * Searches the shared queue first under criticalSection, then each job queue under the entry
	 * and job locks; the result is null when no queued message has this ID.
	 */
	protected org.quarolio.MsgConnect.MCBase.MCMessageInfo getMessageByID(long msgID){ 
		org.quarolio.MsgConnect.MCBase.MCMessageInfo info, res;
		MCInetConnectionEntry entry;
		MCInetTransportJob job;

		res = null;
		entry = null;
		info = null;
		int i = 0;

		criticalSection.enter();
		try
		{
		for(; i < outgoingQueue.size(); i++){
			info = ( org.quarolio.MsgConnect.MCBase.MCMessageInfo)outgoingQueue.elementAt(i);
			if(info.getMessage().getMsgID() == msgID){
				res =  info;
				break;
			}
		}
		}finally
		{
			criticalSection.leave();
		}
		if(res != null) return res;
	
		for(int j = 0; j < connections.size();j++){
			entry = (MCInetConnectionEntry)connections.elementAt(j);
			entry.CS.enter();
			try
			{
			job = entry.getProcessingJob(); 
			if(job != null){
				i = 0;
				job.getCS().enter();
				try
				{
					for(; i < job.getOutgoingQueue().size(); i++){
						info = ( org.quarolio.MsgConnect.MCBase.MCMessageInfo)job.getOutgoingQueue().get(i);
						if(info.getMessage().getMsgID() == msgID){
							res =  info;
							break;
						}
					}
		
				}finally
				{
					job.getCS().leave();
				}
			}
			}finally
			{
				entry.CS.leave();
			}
		}
	
		return res;
	}
	
	/**
	 * Acts only when the shared queue is non-empty and the mode is P2P or client. It then builds
	 * one connection for the destination of the first queued message and returns true once its job
	 * has been posted; otherwise it returns false.
	 */
	public boolean initiateDelivery(MCInetTransportJob thread, MCInetConnectionEntry entry)  throws EMCError{ 
		org.quarolio.MsgConnect.MCSock.MCSocket socket;
		org.quarolio.MsgConnect.MCBase.MCMessageInfo info;
		MCInetConnectionEntry newEntry;
		MCInetTransportJob newJob;
		boolean r;
		r = false;
	
		socket = null;
		info = null;
		newEntry = null;
		newJob = null;
	
		boolean isMessage = outgoingQueue.size() > 0;
		boolean isClientMode = ((transportMode == stmP2P) || (transportMode == stmClient));
		boolean shouldCreateJob = true;
		if(isMessage && isClientMode && shouldCreateJob) 
	    {    	
			// The new entry records the IDs of whichever encryptor, compressor and sealer are set,
			// so the connection uses the transformers currently configured.
			newEntry = createConnectionEntry();
			if(null != getEncryptor()) newEntry.setEncryptID(getEncryptor().getID());
			if(null != getCompressor()) newEntry.setCompressID(getCompressor().getID());
			if(null != getSealer()) newEntry.setSealID(getSealer().getID());

			newJob = createTransportJob();
			
			// The entry joins connections before its job is attached, so code that walks
			// connections can meet an entry whose job is still null.
			connections.add(newEntry);		
			info = ( org.quarolio.MsgConnect.MCBase.MCMessageInfo)outgoingQueue.elementAt(0); 
			
			String s = info.getDMessenger();
			
			// move every queued message for the same destination to the new job
			int i = 0;
			while(i < outgoingQueue.size()){
					
				org.quarolio.MsgConnect.MCBase.MCMessageInfo candidateInfo = ( org.quarolio.MsgConnect.MCBase.MCMessageInfo)outgoingQueue.elementAt(i);
			
				if(true == compareAddress(s, candidateInfo.getDMessenger(), false) ){
					candidateInfo.setConnID(newEntry.getConnID());
					candidateInfo.setClientID(newEntry.getClientID());
					outgoingQueue.remove(candidateInfo);
			
					newJob.getOutgoingQueue().add(candidateInfo);
				}else
				i++;
			}
	    
//			 Client Mode
	
			socket = createClientSocket();
			
			newJob.setOwner(this);
			try{
				   newJob.initialize(socket, newEntry);
			}catch(org.quarolio.MsgConnect.MCBase.EMCError e){
				org.quarolio.MsgConnect.MCGlobals.DEBUG_STACKTRACE(e);
				// When initialize fails, the entry is withdrawn from connections, the messages
				// moved to the job go back to the shared queue and the socket is closed.
				connections.remove(newEntry);
				// The returned messages go to the front of the shared queue, keeping them ahead of
				// messages queued since.
				outgoingQueue.addAll(0, newJob.getOutgoingQueue());
				socket.close(true);
				return false;
			}
				// The job is linked and the addresses are set only after initialize succeeds, and
				// before the job is posted, so findEntry can match this connection by address from
				// then on.
				newEntry.setProcessingJob(newJob);

				newEntry.setRemoteAddress( info.getDMessenger());	
				newEntry.setRemoteSAddress(info.getDMessenger());		
			
			threadPool.postJob(newJob);
			
			r = true;
		}
	
		return r;
	}
	
	protected boolean IsImmediateDelivery(String remAddr)
{
	int secondColon;
	secondColon = -1;
	
	int firstColon = remAddr.indexOf(':');
	if (firstColon != -1) secondColon = remAddr.indexOf(':', firstColon + 1);
	if ((firstColon != -1) && (secondColon != -1)) return false;
	if ((firstColon != -1) && (secondColon == -1)) return true;
	return false;
}
	
	public boolean getNoTransformerFallback(){
		return noTransformerFallback;
	}
	
	public void setNoTransformerFallback(boolean value){
		noTransformerFallback = value;
	}
	
	public int getIncomingBufferSize(){
		return incomingBufferSize;
	}
	
	public void setIncomingBufferSize(int value){
		// Buffer sizes under 1024 are ignored and the old size is kept.
		if( (incomingBufferSize != value) && (value >= 1024)) 
		incomingBufferSize = value;
	}
	
	public int getOutgoingBufferSize(){
		return outgoingBufferSize;
	}

	public void setOutgoingBufferSize(int value){
		if( (outgoingBufferSize != value) && (value >= 1024) ) 
		outgoingBufferSize = value;				
	}

	public int getIncomingSpeedLimit(){
		return incomingSpeedLimit;
	}

	public void setIncomingSpeedLimit(int value){
		// Negative speed limits are ignored; 0 is the initial value.
		if( (incomingSpeedLimit != value) && (value >= 0)) 
		incomingSpeedLimit = value;
	}

	public int getOutgoingSpeedLimit(){
		return outgoingSpeedLimit;
	}

	public void setOutgoingSpeedLimit(int value){
		if( (outgoingSpeedLimit != value) && (value >= 0))
		outgoingSpeedLimit = value;
	}

	/**
	 * Counts entries whose job's transporter is incoming; entries still without a job are not
	 * counted.
	 */
	public int getIncomingConnectionCount(){
		int res, i;
		MCInetConnectionEntry entry;
		MCInetTransportJob job;

		res = 0;
		entry = null;
		job = null;
		i = 0;
		criticalSection.enter();
		
		try{	
		for(i = 0;i < connections.size(); i++){	
			entry = (MCInetConnectionEntry)connections.elementAt(i);
			entry.getCS().enter();
			try{		
				job = entry.processingJob;
				if(job != null) if(job.getTransporter().getDirection() == MCSocket.isdIncoming) res++;
			}finally{
				entry.getCS().leave();
			}
		}
		}finally{
			criticalSection.leave();
		}

		return res;
	}

	public int getOutgoingConnectionCount(){
		int res, i;
		MCInetConnectionEntry entry;
		MCInetTransportJob job;
		
		res = 0;
		entry = null;
		job = null;
		i = 0;
		criticalSection.enter();
		
		try{
		for(i = 0;i < connections.size(); i++){
			entry = (MCInetConnectionEntry)connections.elementAt(i);
			
			entry.getCS().enter();
			try{
				job = entry.processingJob;
				if(job != null) if(job.getTransporter().getDirection() == MCSocket.isdOutgoing) res++;
			}finally{
				entry.getCS().leave();
			}
		}
		}finally{
			criticalSection.leave();
		}

		return res;
	}

	/**
	 * Adds the shared queue length to the length of every job's queue, all read under the same
	 * criticalSection.
	 */
	public int getOutgoingMessagesCount(){
		int res, j;
		MCInetConnectionEntry entry;
		MCInetTransportJob job;

		res = 0;
		entry = null;
		job = null;

		criticalSection.enter();
		try
		{
		res = outgoingQueue.size();
		for(j = 0; j < connections.size(); j++){
			entry = (MCInetConnectionEntry)connections.elementAt(j);
			entry.CS.enter();
			try
			{
				job = entry.getProcessingJob();
				if(job != null){
					res = res + job.getOutgoingQueue().size();
				}
			}finally
			{
				entry.CS.leave();
			}
		}
		}finally
		{
			criticalSection.leave();
		}
  	return res;
	}

	
	public boolean getReuseServerPort(){
		return reuseServerPort;
	}

	public void setReuseServerPort(boolean value){
		reuseServerPort = value;
	}
	
	public MCSocketFactory getSocketFactory(){
		return socketFactory;
	}

	public void setSocketFactory(MCSocketFactory value){
		socketFactory = value;
	}
	 
    public byte getBandwidthPolicy(){
        return bandwidthPolicy;
    }

	public void setBandwidthPolicy(byte value){
        bandwidthPolicy = value;
    }
	 
	public int getConnectionTimeout(){
		return connectionTimeout;
	} 

    public void setConnectionTimeout(int value){
		// Negative timeouts are ignored.
		if (value >= 0)
			connectionTimeout = value;
    }

	/**
	 * Both lists start null and are created on the first add.
	 */
	private Vector SocketConnectedListeners;
	private Vector SocketDisconnectedListeners;

	/**
	 * Connected listeners are removed from the list in place under the object's lock.
	 */
	public synchronized void removeSocketConnectedListener(SocketConnectedListener l) {
		if (SocketConnectedListeners != null && SocketConnectedListeners.contains(l)) {
			SocketConnectedListeners.removeElement(l);
		}
	}

	public synchronized void addSocketConnectedListener(SocketConnectedListener l) {
		if (SocketConnectedListeners == null){
			SocketConnectedListeners = new Vector(2);
		}
		if (!SocketConnectedListeners.contains(l)) {
			SocketConnectedListeners.addElement(l);			
		}
	}

	/**
	 * Listeners run in order until one clears the event's allow flag; the flag's final value is
	 * returned, and with no listeners it is the event's initial value.
	 */
	protected boolean fireSocketConnected(SocketConnectedEvent e) {
		if (SocketConnectedListeners != null) {
			Vector listeners = SocketConnectedListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((SocketConnectedListener)listeners.elementAt(i)).socketConnected(e);

				if(!e.getAllowConnection()) break;
			}
		}
		return e.getAllowConnection();
	}

	public synchronized void removeSocketDisconnectedListener(SocketDisconnectedListener l) {
		if (SocketDisconnectedListeners != null && SocketDisconnectedListeners.contains(l)) {
			SocketDisconnectedListeners.removeElement(l);
		}
	}

	/**
	 * Adding replaces the list with an enlarged copy, so a fireSocketDisconnected loop already
	 * running keeps iterating the old list and does not see the new listener.
	 */
	public synchronized void addSocketDisconnectedListener(SocketDisconnectedListener l) {
		Vector v = SocketDisconnectedListeners == null ? new Vector(2) : (Vector)SocketDisconnectedListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			SocketDisconnectedListeners = v;
		}
	}

	/**
	 * The count is read once before the loop, so each call notifies the listeners present when it
	 * started.
	 */
	protected void fireSocketDisconnected(SocketDisconnectedEvent e) {
		if (SocketDisconnectedListeners != null) {
			Vector listeners = SocketDisconnectedListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((SocketDisconnectedListener)listeners.elementAt(i)).socketDisconnected(e);
			}
		}
	}

	protected String getMessageSource(org.quarolio.MsgConnect.MCBase.MCMessageInfo info){
		String s;
		MCInetConnectionEntry entry = findEntry(info.getDMessenger(), info);
		if(null != entry)
			s = entry.getRemoteAddress(); 
		else 
			s = info.getSMessenger();
		
		if("".equals(getName()))
		{
			return defaultTransportName + ":" + s;
		}
		else
		{
			return getName() + ":" + s;
		}
	}
}
