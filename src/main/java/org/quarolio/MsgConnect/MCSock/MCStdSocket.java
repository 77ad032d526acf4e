/*
 * Implements the socket contract on top of Java NIO channels for streams and a MulticastSocket for
 * datagrams, tracking a state that moves from initialized through bound to connected or listening,
 * and back to initialized on close. Stream connects either go straight to the peer through
 * syncConnect, or first reach a SOCKS or HTTP proxy and run a handshake there through
 * socksSendReceive. Bytes read during a handshake that belong to the tunnelled stream are pushed
 * back with returnData, and intReceive delivers those bytes before reading the channel again. The
 * channel, selector, datagram socket, pending packet and push-back buffer are fields of the
 * superclass.
 */
package org.quarolio.MsgConnect.MCSock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.quarolio.MsgConnect.IntegerHolder;
import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCGlobals;

public class MCStdSocket extends MCSocket 
{
	/**
	 * Resolved by bind, falling back to the local host. Used to bind the stream channel and the
	 * datagram socket.
	 */
	protected InetAddress localAddr;
	/**
	 * Resolved by syncConnect. Used as the destination of datagrams sent by intSend, and returned
	 * by getInAddr.
	 */
	protected InetAddress remoteAddr;

	public MCStdSocket()
	{
	}


	@Override
	public void init(byte socketType, boolean AllocateSocket) throws EMCError
	{
		// Re-initializing an already initialized socket is allowed, so the type can be changed
		// before bind.
		if (getState()==issNotASocket || getState()==issInitialized)
			setSocketType(socketType);
		else
			throw new EMCError(EMCError.WrongSocketState);
		setState(issInitialized);
	}

	@Override
	public void bind()
	throws EMCError
	{
		if (getState()!=issInitialized && getState()!=issBound)
			throw new EMCError(EMCError.WrongSocketState);
		// A port outside 1..65534 is not an error: the port is reset to 0 and the state stays
		// unchanged, so later code lets the OS pick an ephemeral port. For example, port 0 leaves
		// the socket in issInitialized.
		if (getLocalPort()>0 && getLocalPort()<65535) 
		{
			if (getLocalAddress()!=null)
			{
				try {
					// If the configured local name cannot be resolved, the local host address is
					// used instead, and only a failure of that lookup raises InvalidAddress.
					localAddr = InetAddress.getByName(getLocalAddress());
				} catch (UnknownHostException e) {
					try {
						localAddr = InetAddress.getLocalHost();
					} catch (UnknownHostException ex)
					{
						throw new EMCError(EMCError.InvalidAddress);
					}
				}
			} else
			{
				try {
					localAddr = InetAddress.getLocalHost();
				} catch (UnknownHostException e) {
					throw new EMCError(EMCError.InvalidAddress);
				}
			}
			// The datagram socket is created only once, on the first successful bind, and later
			// binds reuse it.
			if (getSocketType()==istDatagram && datagramSocket==null) allocateDatagramSocket();
			setState(issBound);
		} else
		{
			setLocalPort(0);
		}
	}

	@Override
	public void  connect(int timeout)
	throws EMCError
	{
		// Only stream sockets do anything here, so a datagram connect is a no-op. SOCKS is checked
		// first and takes precedence over web tunnelling when both are enabled.
		if (getSocketType() == istStream)
		{
			if (useSocks)
			{
				socksConnect(timeout);
				return;
			}
			else
			if (useWebTunneling)
			{
				httpConnect(timeout);
				return;
			} else
				syncConnect(timeout);
		}
	}

	/**
	 * Resolves the remote address, needs a remote port from 1 to 65534, binds, then waits up to
	 * the timeout for the non-blocking connect, and raises 205 if it has not completed by then. A
	 * timeout of 0 or less means 30000 ms.
	 */
	protected void  syncConnect(int timeout)
	throws EMCError
	{
		if (getState() != issInitialized && getState() != issBound)
			throw new EMCError(EMCError.WrongSocketState);
		if (getRemoteAddress()!=null)
		{
			try {
				// Clearing the address first means a failed lookup does not leave the previous
				// peer address in place.
				remoteAddr=null;
				remoteAddr=InetAddress.getByName(getRemoteAddress());
			} catch (UnknownHostException e) {
				throw new EMCError(EMCError.InvalidAddress);
			}
		} else throw new EMCError(EMCError.InvalidAddress);
		if (getRemotePort()>0 && getRemotePort()<65535)
		{} else throw new EMCError(EMCError.InvalidAddress);
		// bind accepts the bound state as well as the initialized state, so calling it again here
		// is harmless on a socket that is already bound.
		bind();
		try {
			if (getSocketType() == istStream)
			{
				socketChannel = SocketChannel.open();
				socketChannel.configureBlocking(false);
				// With a local port of 0 the channel is left unbound and the OS assigns an address
				// and port at connect time.
				if (getLocalPort() != 0)
					socketChannel.socket().bind(new InetSocketAddress(localAddr, getLocalPort()));
				if (timeout <= 0) timeout = 30000;
				socketChannel.connect(new InetSocketAddress(remoteAddr, getRemotePort()));
				selector = Selector.open();
				// For a SocketChannel the valid operations are connect, read and write, so the key
				// can report connect readiness.
				socketChannel.register(selector, socketChannel.validOps());
				// Only this one channel is registered, so a result of 1 means its key is ready. A
				// result of 0 means the wait timed out.
				if (selector.select(timeout) == 1)
				{
					SelectionKey selKey = selector.selectedKeys().iterator().next();
					if (selKey.isValid() && selKey.isConnectable())
					{
						// finishConnect completes the pending non-blocking connect. If it returns
						// false, the key is cancelled and the isConnected check below raises the
						// error.
						boolean success = socketChannel.finishConnect();
						if (!success) selKey.cancel();
					}
				} 
				// A connect that has not completed within the timeout fails.
				if (!socketChannel.isConnected()) throw new EMCError(EMCError.ConnectionFailed);
			}
		} catch (IOException e) {
			// I/O failures are turned into EMCError carrying the exception message rather than an
			// error code.
			throw new EMCError(e.getMessage());
		}
		// The superclass is told about the connect only after the channel is actually connected,
		// and the state changes after that.
		super.connect(timeout);
		setState(issConnected);
	}

	@Override
	public void listen(int backlog)
	throws EMCError
	{
		if (getState() != issBound && getState() != issInitialized)
			throw new EMCError(EMCError.WrongSocketState);
		// bind is called only from the initialized state. If bind rejects the port, the state
		// stays initialized, and listening still proceeds on port 0.
		if (getState() == issInitialized)
			bind();
		try {
			if (getSocketType() == istDatagram)
			{
				// A datagram socket needs no server channel, so listening only marks its direction
				// as incoming.
				setDirection(isdIncoming);
			} else
			{
				serverSocketChannel = ServerSocketChannel.open();
				serverSocketChannel.configureBlocking(false);
				// The server channel binds to the wildcard address on the local port, not to
				// localAddr. A port of 0 gives an ephemeral port.
				serverSocketChannel.socket().bind(new InetSocketAddress(getLocalPort()), backlog);
				selector = Selector.open();
				serverSocketChannel.register(selector, serverSocketChannel.validOps());
				super.listen(backlog);
			}
			setState(issListening);
		} catch (Exception e)
		{
			// Any failure here, I/O or otherwise, is reported as ConnectionFailed. The EMCError
			// from bind is not affected, because bind is called outside the try.
			e.printStackTrace();
			throw new EMCError(EMCError.ConnectionFailed);
		}
	}

	protected void allocateDatagramSocket()
	throws EMCError
	{
		try {
			// The resolved localAddr is preferred. If it is null, the configured name is resolved
			// here. With neither, the socket takes a wildcard address and an ephemeral port.
			if (localAddr!=null) datagramSocket = new MulticastSocket(new InetSocketAddress(localAddr, getLocalPort()));	
			else if (getLocalAddress()!=null) datagramSocket = new MulticastSocket(new InetSocketAddress(InetAddress.getByName(getLocalAddress()), getLocalPort()));
			else datagramSocket = new MulticastSocket();
		} catch (IOException e) {
			throw new EMCError(e.getMessage());
		}
	}

	/**
	 * Hook used by accept to create the socket object for each incoming connection, so a subclass
	 * can return its own type.
	 */
	@Override
	public MCSocket createAcceptingSocket()
	{
		return new MCStdSocket();
	}

	@Override
	public MCSocket  accept()
		throws EMCError
	{
		MCSocket retSock=null;
		if (getState() != issListening) throw new EMCError(EMCError.WrongSocketState);
		if (getSocketType() == istDatagram) throw new EMCError(EMCError.WrongSocketType);
		try {
			// The server channel is non-blocking, so this returns null when no connection is
			// pending, and accept then returns null.
			SocketChannel newSocket = serverSocketChannel.accept();
			if (newSocket!=null) 
			{
				retSock = createAcceptingSocket();
				retSock.init(istStream, false);
				retSock.socketChannel = newSocket;
				retSock.socketChannel.configureBlocking(false);
				// Each accepted socket gets its own selector, registered for read and write
				// readiness.
				retSock.selector = Selector.open();
				retSock.socketChannel.register(retSock.selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				retSock.setDirection(isdIncoming);
				// The endpoint ports and numeric host addresses are copied from the accepted
				// channel, so the new socket reports its real endpoints.
				retSock.setLocalPort( newSocket.socket().getLocalPort());
				retSock.setRemotePort( newSocket.socket().getPort());
				retSock.setLocalAddress(newSocket.socket().getLocalAddress().getHostAddress());
				retSock.setRemoteAddress(newSocket.socket().getInetAddress().getHostAddress());
				retSock.setState(issConnected);
			}
			return retSock;
		} catch (IOException e)
		{
			throw new EMCError(e.getMessage());
		}
	}
	/**
	 * Each resource is closed and its field is set to null, so a second close finds nothing to
	 * release. The state is reset in finally even if a close throws, and an EMCError from setState
	 * is swallowed.
	 */
	@Override
	public void close(boolean forced)
	{
		try {
			if (socketChannel!=null)
			{
				socketChannel.close();
				socketChannel=null;
			}
			if (serverSocketChannel!=null)
			{
				serverSocketChannel.close();
				serverSocketChannel=null;
			}
			if (selector!=null)
			{
				selector.close();
				selector=null;
			}
			if (datagramSocket!=null)
			{
				datagramSocket.close();
				datagramSocket=null;
			}
		} catch (IOException e)
		{
		} finally
		{
			try {
				setState(issInitialized);
			}
			catch (EMCError ersUnknown)
			{}
		}
	}
	@Override
	public void finalize()
	{
		// Releases the channels, selector and datagram socket if the object is garbage-collected
		// without an explicit close.
		close(false);
	}
	@Override
	public int receive(byte[] b, int offset, int dataLength)
	throws EMCError
	{
		// Both receive and intReceive share one implementation.
		return intReceive(b, offset, dataLength);
	}
	ByteBuffer buf = ByteBuffer.allocateDirect(1024);
	public int intReceive(byte[] b, int offset, int dataLength)
	throws EMCError
	{
		// Sockets made connected by accept, syncConnect or sendTo pass this check.
		if (getState()!=issConnected) throw new EMCError(EMCError.WrongSocketState);
		int ret = 0;

		// The length is limited to the array size, not to the space left after offset.
		if (dataLength>b.length) 
			dataLength = b.length;

		// data pushed back by the proxy handshake is delivered first
		if (returnedDatabuffer.length()>0)
		{
			// Pushed-back bytes come first. For example, with 3 bytes buffered and 10 requested, 3
			// bytes are copied, offset moves by 3, and 7 more are read from the channel. If 10
			// bytes are buffered and 4 requested, the call returns 4 at once.
			ret += returnedDatabuffer.getData(b, offset, dataLength);
			offset+=ret;
			dataLength-=ret;
			if (dataLength==0) return ret;
		}

		try {
			if (getSocketType() == istStream)
			{
				ByteBuffer bb = ByteBuffer.wrap(b, offset, dataLength);
				// The channel is non-blocking, so this read can return 0 when no data is waiting.
				ret += socketChannel.read(bb);
			} else
			{
				// A datagram already held in packet is consumed instead of reading the socket. Its
				// data is copied from index 0, cut to dataLength, and then the packet is cleared.
				if (packet == null) {
					DatagramPacket dp = new DatagramPacket(b, offset, dataLength);
					// This blocks until a datagram arrives. A datagram larger than dataLength is
					// truncated by DatagramPacket.
					datagramSocket.receive(dp);
					ret += dp.getLength();
				}
				else {
	
					int len = (dataLength < packet.getLength()) ? dataLength : packet.getLength();
					byte[] temp = packet.getData();
					for (int i = 0; i < len; i++)
						b[i + offset] = temp[i];
					packet = null;
					return len;
				}
			}
		} catch (IOException e) {
			throw new EMCError(e.getMessage());
		}
		return ret;
	}

	@Override
	public int send(byte[] b, int offset, int dataLength)
	throws EMCError
	{
		return intSend(b, offset, dataLength);
	}

	@Override
	public void  flush()
	throws EMCError
	{
		if (getState()!=issConnected) throw new EMCError(EMCError.WrongSocketState);
		try {
			// Only stream sockets have an output stream to flush, so datagram sockets pass
			// through.
			if (getSocketType() == istStream)
				socketChannel.socket().getOutputStream().flush();
		} catch (IOException e) {
			MCGlobals.DEBUG_STACKTRACE(e);
			throw new EMCError(e.getMessage());
		}
	}

	public int intSend(byte[] b, int offset, int dataLength)
	throws EMCError
	{
		if (getState()!=issConnected) throw new EMCError(EMCError.WrongSocketState);
		// Limited to the array length, the same way as in intReceive.
		if (dataLength > b.length) dataLength = b.length;
		int ret = 0;
		try {
			if (getSocketType() == istStream)
			{
				ByteBuffer bb = ByteBuffer.wrap(b, offset, dataLength);
				// A non-blocking write may accept fewer bytes than requested, and the returned
				// count tells the caller how many were written.
				ret= socketChannel.write(bb);
			}
			else
			{
				DatagramPacket dp=null;
				int sendLen=0;
				while (dataLength>0)
				{
					// A buffer larger than DATAGRAM_PACKET_SIZE is rejected, and otherwise the
					// whole buffer is sent as one datagram, so the loop runs at most once.
					if (dataLength>DATAGRAM_PACKET_SIZE) throw new EMCError(EMCError.PacketTooLarge);
					sendLen = dataLength;
					dataLength -= sendLen;
					// The destination is the peer resolved by syncConnect.
					dp = new DatagramPacket(b, offset, sendLen, remoteAddr, getRemotePort());
					offset += sendLen;
					try {
						datagramSocket.send(dp);
						ret = sendLen;
					} catch (IOException e) {
						throw new EMCError(e.getMessage());
					}
				}
			}
			return ret;
		} catch (IOException e) {
			MCGlobals.DEBUG_STACKTRACE(e);
			throw new EMCError(e.getMessage());
		}
	}

	public void  sendTo(InetAddress address, int port, byte[] b, int offset, int dataLength)
	throws Exception
	{
		// Only datagram sockets may send to an explicit address.
		if (getSocketType() != istDatagram) throw new EMCError(503);
		if (dataLength > DATAGRAM_PACKET_SIZE) throw new EMCError(EMCError.PacketTooLarge);
		if (datagramSocket==null) allocateDatagramSocket();
		// Broadcast is enabled on every call, so broadcast destinations are accepted.
		datagramSocket.setBroadcast(true);
		// Marking the socket connected lets intSend and intReceive be used on it afterwards.
		setState(issConnected);
		DatagramPacket dp = new DatagramPacket(b, offset, dataLength, address, port);
		try {
			datagramSocket.send(dp);
		} catch (IOException e)
		{
			throw new EMCError(e.getMessage());
		}
	}

	@Override
	public void  receive(DatagramPacket P)
	throws EMCError
	{
		if (getSocketType() != istDatagram) throw new EMCError(EMCError.WrongSocketType);
		try {
			datagramSocket.receive(P);
		} catch (IOException e)
		{
			MCGlobals.DEBUG_STACKTRACE(e);
			throw new EMCError(e.getMessage());
		}
		// The size check looks at the length of P's buffer and runs only after the datagram has
		// been received.
		if (P.getData().length>DATAGRAM_PACKET_SIZE) throw new EMCError(EMCError.PacketTooLarge);
	}

	@Override
	public void  send(DatagramPacket P)
	throws EMCError
	{
		// Requires a bound socket whose datagram socket was already created by bind.
		if (getState() != issBound || datagramSocket == null)
			throw new EMCError(EMCError.WrongSocketState);
		if (getSocketType() == istStream) throw new EMCError(EMCError.WrongSocketType);
		try {
			datagramSocket.send(P);
		} catch (IOException e) {
			e.printStackTrace();
			throw new EMCError(e.getMessage());
		}
	}
	public InetAddress getInAddr()
	{
		return remoteAddr;
	}

	@Override
	public int  addToMulticastCli(String bindAddress, byte ttl, boolean loop)
	throws EMCError
	{
		if (getState()!=issInitialized) throw new EMCError(EMCError.WrongSocketState);
		if (getSocketType()==istStream) throw new EMCError(EMCError.WrongSocketType);
		try {
			if (datagramSocket==null) allocateDatagramSocket();
			// An interface is chosen only for a specific bind address. A wildcard address or null
			// leaves the system default.
			if (bindAddress!=null && !InetAddress.getByName(bindAddress).isAnyLocalAddress()) (datagramSocket).setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(bindAddress)));
			// setLoopbackMode(true) disables loopback.
			(datagramSocket).setLoopbackMode(!loop);
			(datagramSocket).setTimeToLive(ttl & 0xFF);
			return 0;
		} catch (UnknownHostException e)
		{
			throw new EMCError(EMCError.SockInitFailed);
		} catch (IOException e)
		{
			throw new EMCError(EMCError.SockInitFailed);
		}
	}
	@Override
	public int  addToMulticastSrv(String groupAddress, String bindAddress)
	throws EMCError
	{
		if (getState()!=issBound) throw new EMCError(EMCError.WrongSocketState);
		if (getSocketType()==istStream) throw new EMCError(EMCError.WrongSocketType);
		try {
			if (datagramSocket==null) allocateDatagramSocket();
			// With a bind address, the group is joined on that address's interface. Otherwise the
			// default interface is used.
			if (bindAddress!=null) datagramSocket.joinGroup(new InetSocketAddress(groupAddress, 0), NetworkInterface.getByInetAddress(InetAddress.getByName(bindAddress)));
			else datagramSocket.joinGroup(InetAddress.getByName(groupAddress));
			return 0;
		} catch (UnknownHostException e)
		{
			throw new EMCError(EMCError.SockInitFailed);
		} catch (IOException e)
		{
			throw new EMCError(EMCError.SockInitFailed);
		}
	}

    /**
     * Sends the whole request, records sendBufSize as sent, then polls available() every 10 ms
     * until data arrives or timeout ms pass. A timeout of 0 waits without limit. Only one read is
     * done, of at most readBufSize bytes, so a reply split across reads is not joined. Callers
     * pass the same holder, and often the same array, for both sides, so the reply overwrites the
     * request and the read count overwrites the sent count. Returns false on timeout.
     */
    protected boolean socksSendReceive(int timeout,
            byte[] sendBuf, int sendBufSize, IntegerHolder wasSent,
            byte[] readBuf, int readBufSize, IntegerHolder wasRead) throws EMCError, IOException, InterruptedException
    {
        intSend(sendBuf, 0, sendBufSize);
        wasSent.setI(sendBufSize);
        long startTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        while (timeout == 0 || ((startTime + timeout) > currentTime)) {
            if (available()) {
                wasRead.setI(intReceive(readBuf, 0, readBufSize));
                return true;
            }
            Thread.sleep(10);
            currentTime = System.currentTimeMillis();
        }
        return false;
    }

    protected boolean httpConnect(int timeout)
    throws EMCError {
        boolean res = false;
        // The real target is saved before the remote fields are pointed at the tunnel proxy. After
        // a successful return they still name the proxy.
        String rAddr = remoteAddress;
        int rPort = getRemotePort();
        final int DATA_LENGTH = 1024;
        int len = DATA_LENGTH;
        int cnt = 0, selectRes = 0;
        byte[] buf = new byte[len];
        IntegerHolder holder = new IntegerHolder();
        setRemoteAddress(webTunnelAddress);
        setRemotePort(webTunnelPort);
        syncConnect(timeout);
        try {
            if (state != issConnected)
                throw new EMCError(EMCError.WebTunnelConnectionFailed);
            StringBuffer HttpRequest = null;
            // Basic proxy credentials, user:password in Base64, are added only when authentication
            // is required and both parts are set.
            if (wtaRequiresAuthentication == webTunnelAuth && webTunnelUserId != null && webTunnelPassword != null) {
                String basicCredentials = webTunnelUserId + ":" + webTunnelPassword;
                String basicCredentialsEnc = MCBase64Codec.encode(basicCredentials.getBytes());
                HttpRequest = new StringBuffer();
                HttpRequest.append("CONNECT ");
                HttpRequest.append(rAddr);
                HttpRequest.append(":");
                HttpRequest.append(rPort);
                HttpRequest.append(" HTTP/1.1\r\nUser-agent: MsgConnect\r\nProxy-Authorization: Basic ");
                HttpRequest.append(basicCredentialsEnc);
                HttpRequest.append( "\r\n\r\n");
            } else {
                HttpRequest = new StringBuffer();
                HttpRequest.append( "CONNECT ");
                HttpRequest.append(rAddr);
                HttpRequest.append(":");
                HttpRequest.append(rPort);
                HttpRequest.append(" HTTP/1.1\r\nUser-agent: MsgConnect\r\n\r\n");
            }
            // The request is pure ASCII, so its character count equals its byte count.
            int psize = HttpRequest.length();
            int wasRead = 0;
            final int READ_BUF_SIZE = 1024;
            byte[] readBuf = new byte[READ_BUF_SIZE];
            try {
                buf = HttpRequest.toString().getBytes("ascii");
            } catch (UnsupportedEncodingException ex) {
                throw new EMCError(EMCError.WebTunnelConnectionFailed);
            }
            if (false == socksSendReceive(timeout, buf, psize, holder,
                readBuf, READ_BUF_SIZE, holder)) {
                throw new EMCError(0);
            } else {
                wasRead = holder.i;
                // 12 is the length of the shortest status prefix "HTTP/x.y nnn" that the fixed
                // offsets below read.
                if (wasRead < 12) {
                    throw new EMCError(EMCError.WebTunnelFailure);
                }
                int httpMajor = 0;
                int httpMinor = 0;
                int httpCode = 0;
                // status line: "HTTP/x.y nnn"
                try {
                    String s = new String(readBuf, 0, wasRead);
                    // Fixed offsets: major version at 5, minor at 7, status code at 9..11. For
                    // example, "HTTP/1.1 200 Connection established" gives 1, 1 and 200.
                    httpMajor = Integer.parseInt(new String(readBuf, 5, 1), 10);
                    httpMinor = Integer.parseInt(new String(readBuf, 7, 1), 10);
                    httpCode = Integer.parseInt(new String(readBuf, 9, 3), 10);
                } catch (Exception e) {
                    throw new EMCError(EMCError.WebTunnelFailure);
                }
                // Only HTTP/1.0 and HTTP/1.1 replies are accepted.
                if (1 != httpMajor || (0 != httpMinor && 1 != httpMinor)) {
                    throw new EMCError(EMCError.WebTunnelFailure);
                }
                switch (httpCode) {
                    case 200: {
                        res = true;
                        String readData = new String(readBuf, 0, holder.i);
                        // Bytes after the blank line already belong to the tunnelled stream. For
                        // example, with 50 bytes read and the header end at index 39, bytes 43..49
                        // (7 bytes) are pushed back.
                        int headerEnd = readData.indexOf("\r\n\r\n");
                        if ((headerEnd + 4) < holder.i)
                            returnData(readBuf, headerEnd + 4, holder.i - (headerEnd + 4));
                    }
                            break;
                    case 407: {
                        throw new EMCError(EMCError.WebTunnelAuthRequired);
                    }
                    default: {
                        throw new EMCError(EMCError.WebTunnelFailure);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        } finally {
            buf = null;
            // On failure, the connection to the proxy is closed.
            if (!res && state == issConnected)
                close(true);
        }
        return res;
    }
    
    protected boolean socksConnect(int timeout)
    throws EMCError {
        boolean res = false;
        // The target is saved before the remote fields are pointed at the SOCKS server. After a
        // successful return they still name the proxy.
        String rAddr = remoteAddress;
        int rPrt = getRemotePort();
        setRemoteAddress(socksServer);
        setRemotePort(socksPort);
        syncConnect(timeout);
        
        final int DATA_LENGTH = 1024;
        int len = DATA_LENGTH;
        int cnt = 0, selectRes = 0;
        byte[] buf = new byte[len];
        int psize = 0;
        InetAddress rIP = null;
        IntegerHolder holder = new IntegerHolder();
        try {
            if (getState() == issConnected) {
                if (mcSocksV5 == socksVersion) {
                    // SOCKS5 method negotiation
                    psize = 4;
                    // Without authentication the greeting is 3 bytes (5, 1, 0): one method, "no
                    // authentication". With a user code it is 4 bytes (5, 2, 0, 2), offering both
                    // "none" and "username/password".
                    switch (socksAuth) {
                        case saNoAuthentication:
                            buf[0] = 5;
                            buf[1] = 1;
                            buf[2] = 0;
                            buf[3] = 0;
                            psize = 3;
                            break;
                        case saUsercode:
                            buf[0] = 5;
                            buf[1] = 2;
                            buf[2] = 0;
                            buf[3] = 2;
                            break;
                    }
                    holder.setI(cnt);
                    if (false == socksSendReceive(timeout, buf, psize, holder,
                            buf, DATA_LENGTH, holder)) {
                        throw new EMCError(0);
                    }
                    cnt = holder.getI();
                    // Method 0xFF in the reply means the server accepted none of the offered
                    // methods.
                    if (buf[0] == 5 && (buf[1] & 0xff) == 255) {
                        throw new EMCError(EMCError.SocksNoAcceptableAuthMethods);
                    } else {
                        if (buf[0] == 5 && buf[1] == 2) {
                            // username/password sub-negotiation
                            cnt = socksUserCode.length();
                            buf[0] = 1;
                            buf[1] = (byte) cnt;
                            System.arraycopy(socksUserCode.getBytes(), 0, buf, 2, cnt);
                            psize = socksPassword.length();
                            buf[cnt + 2] = (byte) psize;
                            System.arraycopy(socksPassword.getBytes(), 0, buf, cnt + 3, psize);
                            holder.setI(cnt);
                            if (false == socksSendReceive(timeout, buf, cnt + 3 + psize, holder,
                                    buf, DATA_LENGTH, holder)) {
                                throw new EMCError(0);
                            } else if (buf[1] != 0) {
                                throw new EMCError(EMCError.SocksAuthFailure);
                            }
                        }
                        // CONNECT request with an IPv4 destination address
                        psize = 8;
                        // The CONNECT request is 10 bytes: VER 5, CMD 1, RSV 0, ATYP 1, the four
                        // IPv4 bytes at 4..7, and the port big-endian at 8..9. For example, port
                        // 8080 (0x1F90) gives 0x1F and 0x90.
                        rIP = InetAddress.getByName(rAddr);
                        System.arraycopy(rIP.getAddress(), 0, buf, 4, 4);
                        buf[2] = 0;
                        buf[3] = 1;
                        buf[0] = 5;
                        buf[1] = 1;
                        buf[psize] = (byte) ((rPrt & 0xFF00) / 0x100);
                        buf[psize + 1] = (byte) (rPrt & 0xFF);
                        psize += 2;
                        if (false == socksSendReceive(timeout, buf, psize, holder,
                            buf, DATA_LENGTH, holder)) {
                            throw new EMCError(0);
                        }
                        cnt = holder.getI();
                        // REP 0 is success. Codes 1..8 map to their own EMCError values, and any
                        // other code raises EMCError(0).
                        switch (buf[1]) {
                            case 0:
                                res = true;
                                break;
                            case 1:
                                selectRes = EMCError.SocksGenFailure;
                                break;
                            case 2:
                                selectRes = EMCError.SocksNotAllowed;
                                break;
                            case 3:
                                selectRes = EMCError.SocksNetUnreachable;
                                break;
                            case 4:
                                selectRes = EMCError.SocksHostUnreachable;
                                break;
                            case 5:
                                selectRes = EMCError.SocksConnectionRefused;
                                break;
                            case 6:
                                selectRes = EMCError.SocksTTLExpired;
                                break;
                            case 7:
                                selectRes = EMCError.SocksCmdNotSupported;
                                break;
                            case 8:
                                selectRes = EMCError.SocksAddrTypeNotSupported;
                                break;
                            default:
                                selectRes = 0;
                                res = false;
                        }
                        if (false == res) {
                            throw new EMCError(selectRes);
                        }
                        /**
                         * The reply length depends on the type of the bound address
                         */
                        int realDataLen = 0;
                        // For example, ATYP 3 with a name length byte of 11 gives 4 + 12 + 2 = 18
                        // bytes. Any other ATYP is treated as a general failure.
                        switch (buf[3]) {
                            case 1: {
                                realDataLen = 4 // VER, REP, RSV, ATYP
                                        + 4 // IP V4 length
                                        + 2; // BIND PORT length
                                break;
                            }
                            case 3: {
                                realDataLen = 4 // VER, REP, RSV, ATYP
                                        + (1 + (int) buf[4]) //NAME_ADDR length (first byte is length)
                                        + 2; // BIND PORT length
                                break;
                            }
                            case 4: {
                                realDataLen = 4 // VER, REP, RSV, ATYP
                                        + 16 // IP V6 length
                                        + 2; // BIND PORT length
                                break;
                            }
                            default:
                                realDataLen = -1;
                        }
                        if (realDataLen == -1) {
                            throw new EMCError(EMCError.SocksGenFailure);
                        }
                        // Bytes read beyond the reply belong to the tunnelled stream and are
                        // pushed back for intReceive.
                        if (realDataLen < holder.i) {
                            returnData(buf, realDataLen, holder.i - realDataLen);
                        }
                    }
                } else {
                    // SOCKS4 CONNECT request
                    buf[0] = 4;
                    buf[1] = 1;
                    buf[2] = (byte) ((rPrt & 0xFF00) / 0x100);
                    buf[3] = (byte) (rPrt % 0x100);
                    if (socksUserCode != null) {
                        cnt = socksUserCode.length();
                        System.arraycopy(socksUserCode.getBytes(), 0, buf, 8, cnt);
                    }
                    psize = 8 + cnt + 1;
                    buf[psize - 1] = 0;

                    rIP = InetAddress.getByName(rAddr);
                    System.arraycopy(rIP.getAddress(), 0, buf, 4, 4);
                    
                    if (false == socksSendReceive(timeout, buf, psize, holder,
                            buf, DATA_LENGTH, holder)) {
                        throw new EMCError(0);
                    } else {
                        switch (buf[1]) {
                            // Code 90 means the request was granted. Every other code is reported
                            // as SocksNotAllowed.
                            case 90:
                                res = true;
                                break;
                            default:
                                selectRes = EMCError.SocksNotAllowed;
                                throw new EMCError(selectRes);
                        }
                        // The SOCKS4 reply is 8 bytes, and anything after it is pushed back as
                        // stream data.
                        if (res && 8 < holder.i) {
                            returnData(buf, 8, holder.i - 8);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        } finally {
            buf = null;
            // Any failure closes the proxy connection, including the case where syncConnect did
            // not leave the socket connected.
            if (!res) {
                close(true);
            }
            rAddr = null;
        }
        return res;
    }
    
}
