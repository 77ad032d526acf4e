/*
 * Listens for UDP datagrams on the transport's messenger port and turns each complete packet into
 * a message for the owner. A packet whose routing header names a route is forwarded still encoded
 * through routeMessage. Any other packet is decoded with unprepareDataBlock, then delivered either
 * as a new incoming message or as the reply to a matching request in the owner's outgoing queue.
 * The outgoing queue is shared with the sender thread and is only touched under the owner's
 * critical section. initialize must run before the thread starts, because it creates and binds the
 * socket that run reads from.
 */
package org.quarolio.MsgConnect.MCUDPSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessageDataHolder;
import org.quarolio.MsgConnect.MCBase.MCMessageInfo;
import org.quarolio.MsgConnect.MCGlobals;
import org.quarolio.MsgConnect.MCMemStream;
import org.quarolio.MsgConnect.MCRemoteAddress;
import org.quarolio.MsgConnect.MCSock.MCSocket;
import org.quarolio.MsgConnect.MCSock.MCStdSocket;
import org.quarolio.MsgConnect.MCSocket.MCInetHeader;



public class MCUDPReceiverThread extends MCUDPThread {
    /**
     * The argument is not used; the socket and packet buffer are set up later by initialize.
     */
    protected MCUDPReceiverThread(boolean acreateSuspended) {
    }

    public void initialize(MCUDPTransport Owner) throws EMCError {
	super.initialize(Owner);
	recvSocket = new MCStdSocket();

	// Binds to the messenger address and port, the one peers send to, while the sender thread
	// sends from its own socket.
	recvSocket.setLocalPort(owner.getMessengerPort());
	recvSocket.setLocalAddress(owner.getMessengerAddress());

	recvSocket.init(MCSocket.istDatagram);

	try {
	    // Port reuse is requested before bind, because it has to be set on the socket before the
	    // address is taken.
	    if (owner.getReuseServerPort())
		recvSocket.reusePort();
	} catch (SocketException e) {
	    throw new EMCError(EMCError.GenTransportFailure);
	}
	recvSocket.bind();
	// One packet object is reused for every receive. A datagram longer than DATAGRAM_PACKET_SIZE
	// is cut to that length, so its length field no longer matches and it is dropped below.
	datagramPacket = new DatagramPacket(new byte[MCSocket.DATAGRAM_PACKET_SIZE], MCSocket.DATAGRAM_PACKET_SIZE);

	String strList;
	// Each entry must contain at least two '|' separators: the multicast group comes before the
	// first and the interface between the first and the second. Further fields are read only by
	// the sender thread.
	for (int index = 0; index < Owner.multicastList.size(); index++) {
	    strList = (String) Owner.multicastList.get(index);
	    int start = 0;
	    int pos = start;
	    String strGroup;
	    int pos1 = strList.indexOf("|", start);
	    strGroup = strList.substring(start, pos1);
	    start = pos1 + 1;

	    String strInterface;
	    pos1 = strList.indexOf("|", start);
	    strInterface = strList.substring(start, pos1);

	    recvSocket.addToMulticastSrv(strGroup, strInterface);
	}
    }

    /**
     * Closing the socket makes a receive that is blocked fail, so run can see the terminated flag
     * and leave its loop.
     */
    public synchronized void setTerminated() {
	super.setTerminated();
	// closing the socket wakes up the blocking receive
	recvSocket.finalize();
    }

    public void run() {
	// An exception from one packet is logged and the loop goes on, so a bad datagram does not stop
	// reception.
	while (!getTerminated()) {
	    try {
		ReceiveMessage();
	    } catch (Exception e) {
		MCGlobals.DEBUG_STACKTRACE(e);
	    }
	}
	recvSocket.finalize();
    }

    /**
     * Checks each nonzero compress, encrypt and seal ID in the header against the owner's current
     * transformer of that kind, read under the link lock. A missing transformer or a different ID
     * clears that header ID and makes the result false. For example, a compress ID of 3 with no
     * compressor set gives false.
     */
    protected boolean isTransformerOK(MCInetHeader Header) {
	boolean result = true;
	owner.getLinkCriticalSection().enter();
	try {
	    if (0 != Header.getCompressID())
		if (null == owner.getCompressor()
			|| owner.getCompressor().getID() != Header
				.getCompressID()) {
		    Header.setCompressID(0);
		    result = false;
		}

	    if (0 != Header.getEncryptID())
		if (null == owner.getEncryptor()
			|| owner.getEncryptor().getID() != Header
				.getEncryptID()) {
		    Header.setEncryptID(0);
		    result = false;
		}

	    if (0 != Header.getSealID())
		if (null == owner.getSealer()
			|| owner.getSealer().getID() != Header.getSealID()) {
		    Header.setSealID(0);
		    result = false;
		}
	} finally {
	    owner.getLinkCriticalSection().leave();
	}

	return result;
    }

    /**
     * Blocks until one datagram arrives and handles it completely. Every packet that is dropped
     * still returns true.
     */
    boolean ReceiveMessage() throws IOException, EMCError {
	MCMessage pMsg = null;
	MCMessageInfo pInfo = null;

	String pSMessenger = "";
	String pDMessenger = "";
	String pRouteTo = "";
	String pRecvPath = "";
	byte cTransactCmd = 0;
	String pDQueue = "";

	boolean bSuccess;

	int nDataLen = 0;
	int nPacketLen;

	int j = 0;

	int i;
	try {
	    recvSocket.receive(datagramPacket);
	    bSuccess = true;
	    nDataLen = datagramPacket.getLength();
	    recvBuffer = datagramPacket.getData();
	    datagramPacket.getAddress().getHostName();
	    datagramPacket.getPort();
	} catch (EMCError e) {
	    bSuccess = false;
	}

	// At least 8 bytes are needed to read the length field. For example, bytes 4..7 of 2C 01 00 00
	// give 300, and the datagram must then be exactly 300 bytes long.
	if (bSuccess && nDataLen > 7 && !getTerminated()) {
	    // bytes 4..7 of the header hold the total packet length (little endian)
	    nPacketLen = (recvBuffer[j + 4] & 0xFF)
		    + ((recvBuffer[j + 5] & 0xFF) << 8)
		    + ((recvBuffer[j + 6] & 0xFF) << 16)
		    + ((recvBuffer[j + 7] & 0xFF) << 24);
	    if (nPacketLen == nDataLen) {

		j = 0;
		// Packets at or above the owner's maximum message size are dropped without notice.
		if (nDataLen < owner.getMaxMsgSize()) {
		    byte[] pEncodedMsg = null;

		    MCMemStream stream = new MCMemStream();
		    stream.write(recvBuffer, j, nDataLen - j);
		    stream.setPosition(0);

		    MCInetHeader Header = new MCInetHeader();
		    Header.readFromStream(stream);

		    String pIncomeUDPSender = null;
		    // This length covers the sender address plus the routing header that follows it: a
		    // zero byte, the transaction command byte, then the receive path, route and
		    // destination queue, each one as an int length followed by its bytes.
		    i = stream.readInt();
		    if (i > 0) {
			byte[] buffer = new byte[i];
			stream.read(buffer, 0, i);
			int nOffs = 0;
			// the sender address is zero-terminated and followed by the routing header
			while (nOffs < i) {
			    if (buffer[nOffs] == 0) {
				// The block length is cut back to the zero's offset so that the sender string
				// leaves out the routing header. If there is no zero byte, the whole block is the
				// sender and the routing fields stay empty.
				i = nOffs;
				MCMemStream oHeaderStream = new MCMemStream();
				oHeaderStream.write(buffer, nOffs + 1,
					buffer.length - nOffs - 1);
				oHeaderStream.setPosition(0);

				cTransactCmd = oHeaderStream.readByte();

				nOffs = oHeaderStream.readInt();
				pRecvPath = new String(oHeaderStream
					.readBytes(nOffs), 0, nOffs);

				nOffs = oHeaderStream.readInt();
				pRouteTo = new String(oHeaderStream
					.readBytes(nOffs), 0, nOffs);

				nOffs = oHeaderStream.readInt();
				pDQueue = new String(oHeaderStream
					.readBytes(nOffs), 0, nOffs);
				break;
			    }
			    nOffs++;
			}
			pIncomeUDPSender = new String(buffer, 0,
				i);
		    } else
			pIncomeUDPSender = "";

		    MCRemoteAddress ra = new MCRemoteAddress();
		    if (parseRemoteAddr(pIncomeUDPSender, ra)) {
			pSMessenger = ra.getIP();
			if (pSMessenger.compareTo("0.0.0.0") != 0 && pSMessenger.compareTo("0:0:0:0:0:0:0:0") != 0) {
			    pSMessenger = pSMessenger + ":"
				    + new Integer(ra.getPort()).toString();
			} else {
			    pSMessenger = datagramPacket.getAddress()
				    .getHostName()
				    + ":"
				    + new Integer(ra.getPort()).toString();
			}
		    } else {
			pSMessenger = pIncomeUDPSender;
		    }

		    // The destination is recorded as the sender's address string, and this is also the key
		    // that unprepareDataBlock receives.
		    pDMessenger = pSMessenger.substring(0);
		    // For a routed message this hop puts "transportName:sender" in front of the receive
		    // path, joined with '|'. For example, path P from h:5000 on transport T becomes
		    // "T:h:5000|P".
		    if (pRouteTo.length() > 0) {
			if (pRecvPath.length() > 0)
			    pRecvPath = owner.realTransportName()
				    + ":" + pSMessenger
				    + "|" + pRecvPath;
			else
			    pRecvPath = owner.realTransportName() + ":" + pSMessenger;
		    }

		    // Transformer IDs are checked only for local messages, because routed payloads are
		    // passed on still encoded; routed packets are dropped instead when routing is not
		    // allowed.
		    if (pRouteTo.length() == 0 && !isTransformerOK(Header))
			return true;
		    if (pRouteTo.length() > 0 && !owner.getRoutingAllowed())
			return true;

		    // The bytes left after the header and routing block are the encoded message, and a
		    // packet with no payload is ignored.
		    if (stream.getPosition() < stream.getLength()) {
			pEncodedMsg = new byte[stream.getLength()
				- stream.getPosition()];
			if (pEncodedMsg == null) {
			    throw new OutOfMemoryError();
			}
			stream.read(pEncodedMsg, 0, pEncodedMsg.length);

			if (pRouteTo.length() > 0) {
			    // The intermediate info keeps the encoded bytes and the header's transform IDs, so
			    // the sender thread sends the payload again unchanged, since it sees a non-null
			    // encoded message.
			    MCMessageInfo info = new MCMessageInfo();
			    info.setMessage(new MCMessage());
			    info.setSMessenger(pSMessenger);
			    info.setDMessenger(pDMessenger);
			    info.setRouteTo(pRouteTo);
			    info.setIntermed(true);
			    info.setRecvPath(pRecvPath);
			    info.setEncodedMsg(pEncodedMsg);
			    info.setEncodedLen(pEncodedMsg.length);
			    info.setSealID(Header.getSealID());
			    info.setEncryptID(Header.getEncryptID());
			    info.setCompressID(Header.getCompressID());
			    info.setStartTime(System.currentTimeMillis());
			    // The owner's timeout is clamped so that it fits in an int.
			    info.setTimeout((int) Math.min(owner.getMsgTimeout(), Integer.MAX_VALUE));
			    info.setDQueue(pDQueue);
			    info.setMsgID();
			    pEncodedMsg = null;

			    owner.routeMessage(info);
			} else {

			    MCMessageDataHolder holder = new MCMessageDataHolder(
				    pEncodedMsg);

			    holder.setEncryptID(Header.getEncryptID());
			    holder.setCompressID(Header.getCompressID());
			    holder.setSealID(Header.getSealID());
			    pEncodedMsg = null;

			    // A false result from decoding (unprepareDataBlock) drops the message.
			    if (owner.unprepareDataBlock(pDMessenger, holder)) {


				MCMessageInfo info = new MCMessageInfo();
				info.setMessage(new MCMessage());
				info.setSMessenger(pSMessenger);
				info.setDMessenger(pDMessenger);
				info.setStartTime(System.currentTimeMillis());
				info.setTimeout((int) Math.min(owner.getMsgTimeout(), Integer.MAX_VALUE));
				int res;

				info.setTransactCmd(cTransactCmd);
				info.setRecvPath(pRecvPath);

				MCMemStream oHolderStream = new MCMemStream();
				oHolderStream.write(holder.getData());
				oHolderStream.setPosition(0);

				// A result of 2 raises IOException, which run logs. For a dispatching message, a
				// result of 1 queues a failed reply with GenTransportFailure when the sender
				// expects one, and otherwise drops it.
				res = info.readFromStream(oHolderStream,
					owner.getMaxMsgSize());
				if (res == 2) {
				    throw new IOException();
				} else if (info.getState() == MCMessageInfo.imsDispatching) {
				    if (res == 1) {
					if (info.isSendMsg() && !getTerminated()) {
					    info.setMCError(EMCError.GenTransportFailure);
					    info.setState(MCMessageInfo.imsFailed);
					    owner.getCriticalSection().enter();
					    try {
						owner.getOutgoingQueue().add(
							info);

					    } finally {
						owner.getCriticalSection()
							.leave();
					    }
					}
				    } else
					owner.messageReceived(info);
				} else {
				    // Any state other than dispatching is a reply. It is matched by original ID to
				    // a request in the outgoing queue, and that request is removed there, so a
				    // second reply with the same ID finds nothing and is dropped.
				    MCMessageInfo pRequest = null;
				    owner.getCriticalSection().enter();

				    try {
					int i1;
					for (i1 = 0; i1 < owner
						.getOutgoingQueue().size(); i1++) {
					    if (((MCMessageInfo) owner
						    .getOutgoingQueue()
						    .get(i1)).getOrigID() == info
						    .getOrigID()) {
						pRequest = (MCMessageInfo) owner
							.getOutgoingQueue()
							.get(i1);
						owner.getOutgoingQueue()
							.remove(pRequest);
						break;
					    }
					}
				    } finally {
					owner.getCriticalSection().leave();

				    }
				    if (pRequest != null) {
					// Data is moved from reply to request only when the request's data type is
					// nonzero, and the reply's reference is cleared so only the request holds it.
					if (pRequest.getMessage().getDataType() != 0) {
					    if (pRequest.getMessage().getData() != null) {
						pRequest.getMessage().setData(
							null);
					    }
					    pRequest.getMessage().setData(
						    info.getMessage().getData());
					    info.getMessage().setData(null);
					}
					pRequest.getMessage().setResult(
						info.getMessage().getResult());
					pRequest.setMCError(info.getMCError());
					pRequest.setState(info.getState());
					owner.replyReceived(pRequest);
				    }
				}
			    }
			}
		    }
		}
	    }
	}
	return true;
    }

    protected MCStdSocket recvSocket = null;
    protected DatagramPacket datagramPacket = null;
    /**
     * Points at the packet's own buffer, so each receive overwrites it.
     */
    byte[] recvBuffer = null;

}
