/*
 * Runs one HTTP connection of the transport, wrapping each outgoing stream in a POST request on
 * the client or a 200 response on the server, and stripping those headers from incoming data.
 * sendData writes in two stages: first the header built into outgoingBuffer, then the body in
 * chunks, after which it clears canSend so the side waits for its peer. receiveData collects bytes
 * until a blank line ends the header and parses it with parseHeaders. It then reads exactly
 * Content-Length body bytes into a memory or temp-file stream. A client polls at the interval the
 * server announces in X-Request-Time.
 */
package org.quarolio.MsgConnect.MCHttpSocket;

import java.io.IOException;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCMessageInfo;
import org.quarolio.MsgConnect.MCFileStream;
import org.quarolio.MsgConnect.MCGlobals;
import org.quarolio.MsgConnect.MCMemStream;
import org.quarolio.MsgConnect.MCRemoteAddress;
import org.quarolio.MsgConnect.MCSock.MCSocket;
import org.quarolio.MsgConnect.MCSocket.MCInetTransport;
import org.quarolio.MsgConnect.MCSocket.MCInetTransportJob;
import org.quarolio.MsgConnect.MCStream;

public class MCHttpTransportJob extends MCInetTransportJob {
    /**
     * Number of bytes at the start of incomingBuffer that belong to a header still being
     * collected; the next receive appends after them.
     */
    protected int headerRead = 0;
    protected int alreadyReceived = -1;
    protected String httpURL = null;
    protected String hostName = null;
    /**
     * Results of the last parseHeaders call, cleared at its start: whether a POST request line was
     * seen, the Content-Length value, and the status code of a response line.
     */
    protected boolean postFound = false;
    protected int contentLength = 0;
    protected int httpCode = 0;
    /**
     * Progress of sendData's header stage: header bytes already written, total header length, and
     * the stage (ssHeader or ssBody) the next call resumes in.
     */
    protected int headerSent = 0;
    protected int headerSize = 0;
    protected int sendingStage = 0;
    /**
     * Time of the last poll decision or of connection setup, read by isRequestNeeded.
     */
    protected long lastRequestTime = 0;

    private final String HTTPPostFormatString1 = "POST {0} HTTP/1.1\r\nHost: {1}\r\nUser-Agent: MsgConnect\r\n";
    private final String HTTPPostFormatString2 = "Content-Length: {0}\r\nPragma: no-cache\r\nCache-Control: no-cache\r\nContent-Type: application/octet-stream\r\n\r\n";
    private final int ssHeader = 0;
    private final int ssBody = 1;
    private static final int MAX_HEADER_SIZE = 4096;

    protected boolean postConnectionStep () {
        return true;
    }

    /**
     * Copies the URL part of the message info into the entry, where clientBuildHTTPHeader places
     * it after the host and port in the request line.
     */
    protected void updateConnectionContext() {
        if (entry.getInfo() != null)
            ((MCHttpConnectionEntry)entry).setURL(entry.getInfo().getUrlPart());
    }

    /**
     * Points the socket at the proxy when the entry uses one, otherwise at the IP and port parsed
     * from the entry's remote address. If that address does not parse, the socket keeps its
     * previous target. With the proxy on, getProxyIP must be non-null, which requires a successful
     * lookup in the transport.
     */
    protected void setTransporterAddress() throws EMCError {
        MCHttpConnectionEntry httpEntry = ((MCHttpConnectionEntry)entry);
        MCSocket socket = transporter;
        if (httpEntry.getUseProxy()) {
            socket.setRemoteAddress(httpEntry.getProxyIP().getHostAddress());
            socket.setRemotePort(httpEntry.getProxyPort());
        }
        else {
            MCRemoteAddress remAddr = new MCRemoteAddress();
            if (MCInetTransport.parseRemoteAddr(httpEntry.getRemoteAddress(), remAddr)) {
                socket.setRemoteAddress(remAddr.getIP());
                socket.setRemotePort(remAddr.getPort());
            }
        }
    }

    public boolean messageReceivedCompletely2() {
        boolean result = super.messageReceivedCompletely2();
        if (result) {
            alreadyReceived = -1;
            headerRead = 0;
        }
        return result;
    }

    /**
     * Keeps the connection while a send is in progress; otherwise it drops any partly buffered
     * header and agrees to close.
     */
    protected boolean needClose() {
        if (getSending()) return false;
        alreadyReceived = -1;
        headerRead = 0;
        return true;
    }

    protected void resetTransfer() {
    }

    /**
     * On the server, a client's post is a request too and is answered as a poll is; a client's
     * send is answered by its reply.
     */
    protected boolean handleDispatching(MCMessageInfo info, String recvPath) {
        // answer is fixed before the base call runs. The result is true unless an answer was due
        // and handleEmptyRequest returned false.
        boolean answer = (transporter.getDirection() == MCSocket.isdIncoming) && !info.isSendMsg();
        super.handleDispatching(info, recvPath);
        return !answer || handleEmptyRequest(info, null);
    }

    /**
     * On the server, a client's reply is a request too and is answered as a poll is.
     */
    protected boolean handleReply(MCMessageInfo info, MCMemStream stream) {
        super.handleReply(info, stream);
        // The base result is ignored: the outcome is true on the client and whatever
        // handleEmptyRequest returns on the server.
        return (transporter.getDirection() != MCSocket.isdIncoming) || handleEmptyRequest(info, stream);
    }

    /**
     * Writes the request line in absolute form (scheme, IP, port, then the URL part), which is the
     * form a proxy expects. Host carries only the IP, without the port. Returns the header length,
     * which sendData keeps in headerSize.
     */
    protected int clientBuildHTTPHeader() {
        MCRemoteAddress remAddr = new MCRemoteAddress();
        MCInetTransport.parseRemoteAddr(entry.getRemoteAddress(), remAddr);

        StringBuffer result=new StringBuffer("POST ");
        MCHttpConnectionEntry httpEntry = ((MCHttpConnectionEntry)entry);
        result.append("http://");
        result.append(remAddr.getIP());
        result.append(":");
        result.append(remAddr.getPort());
        result.append("/");
        if(httpEntry.getURL() != null)
            result.append(httpEntry.getURL());
        result.append(" ");
        result.append("HTTP/1.1");
        result.append("\r\n");

        result.append("Host: ");
        result.append(remAddr.getIP());
        result.append("\r\n");
        result.append("User-Agent: MsgConnect\r\n");
        result.append("Content-Length: ");
        result.append(httpEntry.getContentLength());
        result.append("\r\nPragma: no-cache\r\nCache-Control: no-cache\r\nContent-Type: application/octet-stream\r\n\r\n");
        byte header[] = result.toString().getBytes();
        // Placed at the start of outgoingBuffer, from which sendData writes starting at offset
        // headerSent.
        System.arraycopy(header, 0, outgoingBuffer, 0, header.length);
        return header.length;
    }

    /**
     * Builds the response header with the body length and the transport's request time truncated
     * to int. The client's parseHeaders stores that value as serverRequestTime, so a setting of
     * 1000 paces client polls at 1000 ms.
     */
    protected int serverBuildHTTPHeader() {
        StringBuffer result=new StringBuffer();
        MCHttpConnectionEntry httpEntry = ((MCHttpConnectionEntry)entry);
        result.append("HTTP/1.0 200 OK\r\n");
        result.append("Content-Type: application/octet-stream\r\n");
        result.append("Content-Length: ");
        result.append(httpEntry.getContentLength());
        result.append("\r\n");
        result.append("X-Request-Time: ");
        result.append((int)((MCHttpTransport)owner).getRequestTime());
        result.append("\r\n\r\n");
        byte header[] = result.toString().getBytes();
        System.arraycopy(header, 0, outgoingBuffer, 0, header.length);
        return header.length;
    }


    /**
     * Each call does one step under the entry's lock: part of the header, or one body chunk of at
     * most blToSend bytes. Returns false when a send or stream operation throws.
     */
    protected boolean sendData() {
        int toSend = 0;
        int sent = 0;
        boolean res = true;
        if (getSending()) {
            entry.getCS().enter();
            try {
                if (sendingStage == ssHeader) {
                    // headerSent is 0 only at the start of a header, so the length and header are
                    // built once per message even when the header takes several calls to go out.
                    if (headerSent == 0) {
                        try {
                            ((MCHttpConnectionEntry)entry).setContentLength(entry.getOutgoingStream().getLength());
                        }
                        catch(Exception e) {
                            MCGlobals.DEBUG_STACKTRACE(e);
                        }
                        // on a connection the client opened, the client writes requests and the server responses
                        if (transporter.getDirection() == MCSocket.isdOutgoing)
                            headerSize = clientBuildHTTPHeader();
                        else
                            headerSize = serverBuildHTTPHeader();
                    }
                    // Resumes where the last call stopped; for example, with headerSize 180 and
                    // 120 already sent, 60 bytes are offered.
                    toSend = headerSize - headerSent;
                    try {
                        sent = transporter.send(outgoingBuffer, headerSent, toSend);
                        transporter.flush();
                        blOutSessionTransferred += sent;
                        blOutMsgTransferred += sent;
                        blOutSecTransferred += sent;
                    }
                    catch(Exception e) {
                        res = false;
                        sent = 0;
                    }
                    headerSent += sent;
                    // Only a complete header moves on to the body; the counters are cleared for
                    // the next message.
                    if (headerSent == headerSize) {
                        sendingStage = ssBody;
                        headerSent = 0;
                        headerSize = 0;
                    }
                }
                else if (sendingStage == ssBody) {
                    MCStream is = entry.getOutgoingStream();
                    if (is.getLength() > 0) {
                        toSend = is.getLength() - is.getPosition();
                        // Caps the chunk; for example, 10000 bytes left with blToSend 4096 sends
                        // 4096.
                        if (toSend > blToSend) toSend = blToSend;
                        is.read(outgoingBuffer, 0, toSend);
                        sent = transporter.send(outgoingBuffer, 0, toSend);
                        transporter.flush();
                        if (sent > 0) {
                            blOutSessionTransferred += sent;
                            blOutMsgTransferred += sent;
                            blOutSecTransferred += sent;
                        }
                        // A short write rewinds the stream by the unsent part, so those bytes are
                        // read again on the next call. For example, 4096 read and 3000 sent moves
                        // the position back 1096.
                        if (toSend != sent)
                            is.setPosition(is.getPosition() -toSend + sent);
                        // Once the whole body is out, the next call starts with a new header.
                        // A client then waits for the response before it writes its next request,
                        // and a server for the next request before it writes another response.
                        if (entry.getOutgoingStream().getPosition() == entry.getOutgoingStream().getLength()) {
                            sendingStage = ssHeader;
                            canSend = false;
                        }
                    }
                }
            }
            catch(Exception e) {
                MCGlobals.DEBUG_STACKTRACE(e);
                res = false;
            }
            entry.getCS().leave();
        }
        return res;
    }

    /**
     * Walks the header one CRLF-terminated line at a time, splitting each line at its first space
     * into an upper-cased name and a trimmed value. The loop stops at the CRLF that forms the last
     * two characters, which is the blank line. A line without a space returns false. A number that
     * fails to parse is logged, and the method returns true with the fields read so far.
     */
    protected boolean parseHeaders(String headers, StringBuffer URL, StringBuffer host) {
        boolean res = true;
        int headerStart = 0;
        int headerEnd = headers.indexOf("\r\n");
        postFound = false;
        contentLength = 0;
        httpCode = 0;
        try {
            while (headerEnd != -1 && (headerEnd != headers.length()-2)) {
                int spaceP = headers.indexOf(" ", headerStart);
                if (spaceP == -1 || spaceP > headerEnd) return false;
                String headerName = headers.substring(headerStart, spaceP).toUpperCase();
                String headerValue = headers.substring(spaceP + 1, headerEnd).trim();

                // A request line such as POST /path HTTP/1.1 gives the name POST and the value
                // "/path HTTP/1.1"; the URL is the value up to its first space.
                if (headerName.regionMatches(true, 0, "POST", 0, "POST".length())) {
                    int spaceP2 = headerValue.indexOf(" ");
                    if (-1 != spaceP2) {
                        URL.append(headerValue.substring(0, spaceP2));
                        postFound = true;
                    }
                }
                else if (headerName.regionMatches(true, 0, "HOST:", 0, "HOST:".length())) {
                    host.append(headerValue);
                }
                else if (headerName.length() > 4 && headerName.regionMatches(false, 0, "HTTP", 0, 4)) {
                    httpCode = Integer.decode(headerValue.substring(0,3)).intValue(); //HTTP/1.1 200 OK
                }
                else if (headerName.compareTo("CONTENT-LENGTH:") == 0) {
                    contentLength = Integer.parseInt(headerValue);
                }
                else if (headerName.compareTo("X-REQUEST-TIME:") == 0) {
                    serverRequestTime = Integer.parseInt(headerValue);
                }
                headerStart = headerEnd + 2;
                headerEnd = headers.indexOf("\r\n", headerStart);
            }
        }
        catch(Exception e) {
            MCGlobals.DEBUG_STACKTRACE(e);
            MCGlobals.DEBUG_PRINTLN(headers);
        }
        return true;
    }

    /**
     * Reads four bytes as a little-endian int, masking each byte to 0..255 first. For example,
     * bytes FF 00 00 00 give 255 rather than -1. offset+3 must lie within data.
     */
    protected int makeIntFromBytes(byte[] data, int offset) {
        int arg0 = (data[offset + 0] < 0) ? ((int)data[offset + 0] & 0xff) : (int)data[offset + 0];
        int arg1 = ((data[offset + 1]) < 0) ? ((int)data[offset + 1] & 0xff) : (int)data[offset + 1];
        int arg2 = ((data[offset + 2]) < 0) ? ((int)data[offset + 2] & 0xff) : (int)data[offset + 2];
        int arg3 = ((data[offset + 3]) < 0) ? ((int)data[offset + 3] & 0xff) : (int)data[offset + 3];
        return arg0 + (arg1 << 8) + (arg2 << 16) + (arg3 << 24);
    }

    /**
     * Index of the blank line that ends the header, or -1 if it has not arrived; the header plus
     * its terminator spans index + 4 characters.
     */
    protected int isHttpHeaderRead(String buffer) {
        return buffer.indexOf("\r\n\r\n");
    }

    /**
     * Handles one read under the entry's lock. Before the header is complete, it appends to
     * incomingBuffer after headerRead bytes and tries to parse. Once receiving, it reads body
     * bytes up to the entry's message size. Returns false on a rejected header or an empty body
     * read.
     */
    protected boolean receiveData() {
        boolean res = false;
        int received = 0;
        StringBuffer host = new StringBuffer();
        StringBuffer URL = new StringBuffer();

        entry.getCS().enter();
        try {
            if (getReceiving()) {
                // The header was consumed when receiving began, so its buffer state is dropped.
                alreadyReceived = -1;
                headerRead = 0;
                // Asks only for what the body still lacks, capped at blToRecv, so bytes of the
                // next message stay in the socket. For example, a size of 5000 with 3000 stored
                // asks for 2000.
                long toRecv = entry.getMsgSize() - entry.getIncomingStream().getLength();
                if (toRecv > blToRecv) toRecv = blToRecv;
                try {
                    received = transporter.receive(incomingBuffer, 0, (int)toRecv);
                    lastReceived = received;
                    blInSessionTransferred += received;
                    blInMsgTransferred += received;
                    blInSecTransferred += received;
                }
                catch(Exception e)  {
                    MCGlobals.DEBUG_STACKTRACE(e);
                }
                if (received > 0) {
                    entry.getIncomingStream().write(incomingBuffer, 0, received);
                    res = true;
                }
                else res = false;
            }
            else {
                entry.setMsgSize(0);
                received = transporter.receive(incomingBuffer, headerRead, incomingBufferSize - headerRead);
                blInSessionTransferred += received;
                blInMsgTransferred += received;
                blInSecTransferred += received;
                // headerRead becomes the total now buffered; for example, 100 held plus 60 read
                // gives 160.
                received += headerRead;
                headerRead = received;
                if (received > 0) {
                    int offset = 0;
                    int remains = received - offset;
                    // Decoded as US-ASCII, one character per byte, so string indexes match byte
                    // offsets in incomingBuffer.
                    String httpHeader = new String(incomingBuffer, offset, headerRead, "us-ascii");
                    int headerSize = isHttpHeaderRead(httpHeader);
                    if (headerSize > 0) {
                        if (false == parseHeaders(httpHeader.substring(offset, headerSize + 4), URL, host)) {
                            res = false;
                            alreadyReceived = -1;
                            setReceiving(false);
                            return res;
                        }
                        if (false == postFound && 200 != httpCode) {
                            res = false;
                            alreadyReceived = -1;
                            setReceiving(false);
                            return res;
                        }
                        // Rejects a negative length, or one above the transport's maximum message
                        // size when that maximum is nonzero.
                        if (contentLength < 0 || (owner.getMaxMsgSize() != 0 && contentLength > owner.getMaxMsgSize())) {
                            res = false;
                            alreadyReceived = -1;
                            headerRead = 0;
                            setReceiving(false);
                            return res;
                        }
                        entry.setMsgSize(contentLength);
                        boolean useMem = true;
                        // A body above the memory threshold goes to a temp file when the transport
                        // allows it; if the file cannot be created, a memory stream is used
                        // instead.
                        if (owner.getUseTempFilesForIncoming() && entry.getMsgSize() > owner.getIncomingMemoryThreshold())
                            try {
                                entry.setIncomingStream(new MCFileStream(createTempFile()));
                                useMem = false;
                            }
                            catch(IOException e) {
                                MCGlobals.DEBUG_STACKTRACE(e);
                            }
                        if (useMem)
                            entry.setIncomingStream(new MCMemStream());
                        setReceiving(true);
                        // Stores the body bytes that arrived with the header, at most
                        // contentLength of them. For example, 300 buffered bytes with the blank
                        // line ending at byte 200 and contentLength 60 store 60 bytes, and the
                        // remaining 40 go back to the transporter for the next read.
                        offset += headerSize + 4;
                        remains = received - offset;
                        if (remains > contentLength)
                            remains = contentLength;
                        if (0 != remains)
                            entry.getIncomingStream().write(incomingBuffer, offset, remains);
                        offset += remains;
                        if (received > offset) {
                            transporter.returnData(incomingBuffer,offset, received-offset);
                        }
                        res = true;
                    }
                    else {
                        // Reached with headerSize -1 while the blank line has not arrived, which
                        // keeps the buffered bytes and returns true to wait for more. A buffer
                        // that begins with the blank line gives 0 and ends the receive.
                        if (headerSize <= MAX_HEADER_SIZE && headerSize != 0)
                            return true;
                        res = false;
                        alreadyReceived = -1;
                        setReceiving(false);
                        return res;
                    }
                }
            }
        }
        catch(Exception e) {
            MCGlobals.DEBUG_STACKTRACE(e);
        }
        finally {
            entry.getCS().leave();
        }
        return res;
    }

    /**
     * serverRequestTime stays at 1000 ms until a reply carries X-Request-Time; a new connection of
     * the job keeps what an earlier one was told. A client may write at once, a server once a
     * request has come.
     */
    protected boolean initializeConnection() {
        int requestTime = serverRequestTime;
        if (super.initializeConnection()) {
            sendingStage = ssHeader;
            canSend = (transporter.getDirection() == MCSocket.isdOutgoing);
            // Starts the poll clock at setup, so the first poll comes no earlier than
            // serverRequestTime after connecting.
            lastRequestTime = System.currentTimeMillis();
            serverRequestTime = (0 != requestTime) ? requestTime : 1000;
            headerSent = 0;
            headerRead = 0;
            return true;
        }
        return false;
    }

    /**
     * Only a client polls. The elapsed time is the shorter of the time since the last poll and the
     * time since the last received message, so either event restarts the wait. For example, with
     * 1000 ms, a poll 1500 ms ago and a message 400 ms ago give 400, so no poll is made. Once the
     * interval has passed, the clock restarts even when a send in progress or a queued message
     * makes the poll unnecessary.
     */
    protected boolean isRequestNeeded() {
        if (transporter.getDirection() == MCSocket.isdIncoming) return false;
        long currentTime = System.currentTimeMillis();
        long lastRequest = Math.min(currentTime - lastRequestTime,
                                    currentTime - lastMsgRecvTime);
        if (lastRequest > serverRequestTime) {
            boolean ret = true;
            entry.getCS().enter();
            try {
                if (getSending() || getMessageForDelivery() != null)
                    ret = false;
            } finally {
                entry.getCS().leave();
            }
            lastRequestTime = currentTime;
            return ret;
        } else {
            return false;
        }
    }

    /**
     * Every other state moves lastMsgSendTime and activityTime to now; changeLastRecvTime does the
     * same for receives.
     */
    protected void changeLastSendTime(int state) {
        // states 6 and 7 do not count as message activity
        if (state == 6 || state == 7) {
            // activityTime falls back to the later of the last counted send and the last counted
            // receive.
            activityTime = Math.max(lastMsgSendTime, lastMsgRecvTime);
            MCGlobals.DEBUG_PRINTLN("ActivityTime reset to " + activityTime);
        } else {
            lastMsgSendTime = System.currentTimeMillis();
            activityTime = lastMsgSendTime;
            MCGlobals.DEBUG_PRINTLN("Last message with state " + state +
                          " sent at " + lastMsgSendTime);
        }
    }

    protected void changeLastRecvTime(int state) {
        // states 6 and 7 do not count as message activity
        if (state == 6 || state == 7) {
            activityTime = Math.max(lastMsgSendTime, lastMsgRecvTime);
            MCGlobals.DEBUG_PRINTLN("ActivityTime reset to " + activityTime);
        } else {
            lastMsgRecvTime = System.currentTimeMillis();
            activityTime = lastMsgRecvTime;
            MCGlobals.DEBUG_PRINTLN("Last message with state " + state +
                          " received at " + lastMsgRecvTime);
        }
    }
}
