/*
 * Polls the owner's outgoing queue, builds a UDP packet for the first message in a sendable state
 * and sends it to the message's destination address. prepareMessage does the queue scan and
 * encoding under the owner's critical section, and sendMessage then sends outside that lock;
 * MCUDPMsgData carries the message from one to the other. The state saved before the message is
 * marked waiting decides whether it stays queued for a reply or is removed with messageFailed.
 * initialize must run before the thread starts.
 */
package org.quarolio.MsgConnect.MCUDPSocket;

import java.net.InetAddress;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCMessageDataHolder;
import org.quarolio.MsgConnect.MCBase.MCMessageInfo;
import org.quarolio.MsgConnect.MCGlobals;
import org.quarolio.MsgConnect.MCMemStream;
import org.quarolio.MsgConnect.MCRemoteAddress;
import org.quarolio.MsgConnect.MCSock.MCSocket;
import org.quarolio.MsgConnect.MCSock.MCStdSocket;
import org.quarolio.MsgConnect.MCSocket.MCInetHeader;
import org.quarolio.MsgConnect.MCStream;


public class MCUDPSenderThread extends MCUDPThread {

    /**
     * The argument is not used; the socket is created by initialize.
     */
    public MCUDPSenderThread(boolean acreateSuspended) {

    }


    public void run() {
	while (!getTerminated()) {
	    try {
		MCUDPMsgData MsgData = new MCUDPMsgData();
		if (prepareMessage(MsgData))
		    sendMessage(MsgData);
		else
		    Thread.sleep(1);
	    } catch (Exception e) {
		MCGlobals.DEBUG_STACKTRACE(e);
	    }
	}
    }

    public void initialize(MCUDPTransport Owner) throws EMCError {
	super.initialize(Owner);

	sendSocket = new MCStdSocket();
	// Port 0 lets the system pick the sending port; replies come back to the messenger port that
	// is written into the sender address.
	sendSocket.setLocalPort(0);
	sendSocket.setLocalAddress(owner.getMessengerAddress());

	sendSocket.init(MCSocket.istDatagram);

	String strList = "";
	for (int index = 0; index < Owner.multicastList.size(); index++) {
	    strList = (String) Owner.multicastList.get(index);
	    int pos, start = 0;
	    String strInterface;

	    pos = strList.indexOf("|", start);
	    strList.substring(start, pos);
	    start = pos + 1;

	    pos = strList.indexOf("|", start);
	    strInterface = strList.substring(start, pos);
	    start = pos + 1;

	    pos = strList.indexOf("|", start);
	    byte ttl = (byte) Integer.parseInt(strList.substring(start, pos));
	    start = pos + 1;

	    boolean loop = (Integer.parseInt(strList.substring(start,
		    strList.length())) != 0);

	    sendSocket.addToMulticastCli(strInterface, ttl, loop);
	}
    }

    protected boolean prepareMessage(MCUDPMsgData MsgData) {
	MCMessageInfo Info = null;

	MsgData.setInfo(null);

	owner.getCriticalSection().enter();

	boolean Peek = false;
	try {

	    int index;
	    // Picks the first queued message in one of these five states, and skips messages that are
	    // already waiting.
	    for (index = 0; index < owner.getOutgoingQueue().size(); index++) {
		Info = (MCMessageInfo) owner.getOutgoingQueue().get(index);
		if (Info.getState() == MCMessageInfo.imsComplete
			|| Info.getState() == MCMessageInfo.imsFailed
			|| Info.getState() == MCMessageInfo.imsDispatching
			|| Info.getState() == MCMessageInfo.imsEmptyRequest
			|| Info.getState() == MCMessageInfo.imsEmptyReply) {
		    Peek = true;
		    break;
		}
	    }

	    if (Peek) {

		// The sender address pairs the socket's local address with the messenger port, so the
		// receiver answers the listening port rather than this socket's port.
		Info.setSMessenger(sendSocket.getLocalAddress() + ":"
			+ owner.getMessengerPort());

		int nDataSize;
		byte[] pDataBuf = null;
		MCInetHeader Header;
		Peek = false;

		MCMessageDataHolder holder;

		MCStream Stream = new MCMemStream();

		// an already encoded message (routed one) is sent as it is
		Peek = false;
		// Peek is reused here to mean that the message already holds encoded bytes.
		if (Info.getEncodedMsg() != null)
		    Peek = true;

		if (!Peek)
		    Info.writeToStream(Stream);

		MsgData.setInfo(Info);
		// The previous state is saved for sendMessage, and the message is marked waiting so that
		// later polls skip it.
		MsgData.setInfoState(Info.getState());
		Info.setState(MCMessageInfo.imsWaiting);
		Header = new MCInetHeader();

		// Pre-encoded messages keep the transform IDs recorded when they were received. Others get
		// the owner's current IDs, and prepareDataBlock transforms their bytes to match.
		if (Peek) {
		    Header.setCompressID(Info.getCompressID());
		    Header.setEncryptID(Info.getEncryptID());
		    Header.setSealID(Info.getSealID());
		} else {
		    if (null != owner.getCompressor())
			Header.setCompressID(owner.getCompressor().getID());
		    if (null != owner.getEncryptor())
			Header.setEncryptID(owner.getEncryptor().getID());
		    if (null != owner.getSealer())
			Header.setSealID(owner.getSealer().getID());
		}

		if (Peek) {
		    pDataBuf = Info.getEncodedMsg();
		    Info.setEncodedMsg(null);
		    Info.setEncodedLen(0);
		} else {
		    pDataBuf = ((MCMemStream) Stream).toByteArray();
		    Stream.close();
		    Stream = null;


		    holder = new MCMessageDataHolder(pDataBuf);
		    holder.setEncryptID(Header.getEncryptID());
		    holder.setCompressID(Header.getCompressID());
		    holder.setSealID(Header.getSealID());
		    pDataBuf = null;

		    owner.prepareDataBlock(sendSocket.getLocalAddress() + ":"
			    + owner.getMessengerPort(),
			    holder);

		    pDataBuf = holder.getData();
		}

		nDataSize = 24 + Info.getSMessenger().length()
			+ pDataBuf.length;
		// 14 covers the zero byte, the command byte and three 4-byte length fields. For example,
		// with empty strings, a 13-character sender and a 100-byte payload, the data size is 137 +
		// 14 = 151.
		int nHeaderSize = 14
			+ (Info.getRecvPath().length()
				+ Info.getRouteTo().length() + Info
				.getDQueue().length());
		Header.setDataSize(nDataSize + nHeaderSize);
		Stream = new MCMemStream();
		Header.writeToStream(Stream);

		// the sender address length covers the routing header that follows it
		byte buffer[] = Info.getSMessenger().getBytes("US-ASCII");
		// The length written covers the address plus the routing header, which is why the receiver
		// looks for the zero byte inside this block.
		Stream.write(buffer.length + nHeaderSize);
		if (buffer.length > 0)
		    Stream.write(buffer, 0, buffer.length);

		int i = 0;
		Stream.write((byte) i);

		Stream.write(Info.getTransactCmd());

		i = Info.getRecvPath().length();
		Stream.write(i);

		if (i > 0)
		    Stream.write(Info.getRecvPath().getBytes("US-ASCII"));

		i = Info.getRouteTo().length();
		Stream.write(i);

		if (i > 0)
		    Stream.write(Info.getRouteTo().getBytes("US-ASCII"));

		i = Info.getDQueue().length();
		Stream.write(i);
		if (i > 0)
		    Stream.write(Info.getDQueue().getBytes("US-ASCII"));

		if (1 == 0) {
		    byte zeroBuf[] = new byte[nHeaderSize];
		    for (int j = 0; j < zeroBuf.length; j++) {
			zeroBuf[j] = 0;
		    }
		    Stream.write(zeroBuf, 0, zeroBuf.length);
		}

		Stream.write(pDataBuf, 0, pDataBuf.length);
		Stream.setPosition(0);

		// Copies the whole stream into an array of exactly the packet's length.
		byte[] packetBuf = new byte[Stream.getLength()];
		Stream.read(packetBuf, 0, packetBuf.length);



		MsgData.setData(packetBuf);
		return true;
	    }
	} catch (Exception e) {
	    MCGlobals.DEBUG_STACKTRACE(e);
	    return true;
	} finally {
	    owner.getCriticalSection().leave();

	}
	return Peek;
    }


    /**
     * Sends the packet to the destination parsed from DMessenger. A socket error reports
     * WrongSocketResult and an unparsable address reports InvalidAddress. Only a non-intermediate
     * message that was in state 1 and expects a reply stays queued after a successful send; all
     * others are removed through messageFailed with error 0, which reports nothing.
     */
    boolean sendMessage(MCUDPMsgData MsgData) {
	boolean result = true;
	MCMessageInfo Info;
	byte state;

	Info = MsgData.getInfo();
	byte[] pDataBuf = MsgData.getData();
	state = MsgData.getInfoState();

	MCRemoteAddress ra = new MCRemoteAddress();
	if (parseRemoteAddr(Info.getDMessenger(), ra)) {
	    try {
		sendSocket.sendTo(InetAddress.getByName(ra.getIP()), ra
			.getPort(), pDataBuf, 0, pDataBuf.length);
	    } catch (Exception e) {
		messageFailed(EMCError.WrongSocketResult, Info,
			state);
		return false;
	    }
	    if (state == 1
		    && Info.isSendMsg() && !Info.getIntermed()) {
		return result;
	    }
	    messageFailed(0, Info, state);
	    result = false;
	} else {
	    messageFailed(EMCError.InvalidAddress, Info, state);
	    result = false;
	}
	return result;
    }

    /**
     * Always removes the message from the outgoing queue. Only a non-intermediate message in state
     * 1 with a nonzero error also gets that error set and is passed to deliveryFailed. The link
     * lock is taken before the queue lock.
     */
    public void messageFailed(int aMCError, MCMessageInfo Info, byte aByte) {
	owner.getLinkCriticalSection().enter();

	try {
	    
	    if (aByte == 1
		    && aMCError != 0
		    && !Info.getIntermed()) {
		owner.getCriticalSection().enter();
		try {
		    owner.getOutgoingQueue().remove(Info);
		} finally {
		    owner.getCriticalSection().leave();
		}

		Info.setMCError(aMCError);
		owner.deliveryFailed(Info);
	    } else {
		owner.getCriticalSection().enter();
		try {
		    owner.getOutgoingQueue().remove(Info);
		} finally {
		    owner.getCriticalSection().leave();
		}
	    }

	} finally {
	    owner.getLinkCriticalSection().leave();
	}
    }

    protected long cancelID = 0;
    protected MCStdSocket sendSocket = null;

}
