/*
 * Concrete MCSocket built on java.net sockets. Calls go in this order: init to choose stream or
 * datagram, then the optional address and port setters, then connect for outgoing use or listen
 * for incoming use. A stream listener passes each incoming connection to accept, which wraps it in
 * a new, already connected MCStdSocket. bind only resolves the local InetAddress and marks the
 * state bound; the java.net socket itself is created in connect or listen. send and receive
 * require issConnected, and close releases the held sockets and returns to issInitialized, so the
 * object can be set up again.
 */
package org.quarolio.MsgConnect.MCSock;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * <b>Все функции могут возвращать ошибку, поэтому объект находится в неконсистентном состоянии.
 * Необходимо вызывать close.</b>
 */
public class MCStdSocket extends MCSocket {

	/**
	 * Resolved by bind and used only when a socket is created with an explicit local port.
	 */
	private InetAddress localAddr;
	/**
	 * Resolved by connect and reused by send as the destination of each datagram.
	 */
	private InetAddress remoteAddr;
	/**
	 * Method for initialization socket.
	 *
	 * @param sType тип - istDatagram или istStream
	 */
	public void init(byte sType) throws EMCSockError {

		// issInitialized is accepted so a closed socket can be set up again, possibly with another
		// type.
		if(getState() == issNotASocket || getState() == issInitialized) {
			setSocketType(sType);
			setState(issInitialized);
		}	else
			throw new EMCSockError(EMCSockError.MCError_WrongSocketState);
	}

	/**
	 * Method for binding socket with local port and address.
	 *
	 */
	public void bind() throws EMCSockError {
		if(getState() == issInitialized || getState() == issBound) {
			// Only ports 1 to 65534 pass the check. Any other port is reset to 0 without changing
			// the state, and 0 makes connect let the system choose a port and makes listen fail.
			if(getLocalPort() > 0 && getLocalPort() < 65535) {
				if(getLocalAddress() != null) {
					try	{
						// An unresolvable local address falls back to the local host;
						// MCError_InvalidAddress is thrown only if that lookup fails too.
						localAddr = InetAddress.getByName(getLocalAddress());
					}	catch(UnknownHostException e) {
					    try {
					        localAddr = InetAddress.getLocalHost();
                        }   catch(UnknownHostException exc) {
                            throw new EMCSockError(EMCSockError.MCError_InvalidAddress);
                        }
					}
                } else {
                    try {
                        localAddr = InetAddress.getLocalHost();
                    }   catch(UnknownHostException e) {
                        throw new EMCSockError(EMCSockError.MCError_InvalidAddress);
                    }
                }
				setState(issBound);
			}	else
				setLocalPort(0);
		}	else
			throw new EMCSockError(EMCSockError.MCError_WrongSocketState);
	}

	/**
	 * Connects to the remote address and port set beforehand.
	 */
	public void connect() throws EMCSockError {
		if(getState() == issInitialized || getState() == issBound) {
			if(getRemoteAddress() != null) {
				try	{
					// The remote host is resolved before the port is checked, so a bad host is
					// reported first.
					remoteAddr = InetAddress.getByName(getRemoteAddress());
    			}	catch(UnknownHostException e) {
					throw new EMCSockError(EMCSockError.MCError_InvalidAddress);
				}
				if(getRemotePort() > 0 && getRemotePort() < 65535) {
					// bind either marks the socket bound or leaves the local port at 0, which
					// selects the constructors below that take no local endpoint.
					bind();
					try	{
    					if(getSocketType() == MCSocket.istStream) {
	    					if (getLocalPort() == 0)
								socket = new Socket(remoteAddr, getRemotePort());
		    				else
								socket = new Socket(remoteAddr, getRemotePort(), localAddr, getLocalPort());
		    			}	else	{
		    				// The datagram socket is not connected at the java.net level, so send
		    				// addresses each packet to remoteAddr itself.
		    				if (getLocalPort() == 0)
								datagramSocket = new DatagramSocket();
							else
								datagramSocket = new DatagramSocket(getLocalPort(), localAddr);
                        }
                    }   catch(IOException e)   {
                        // Only the I/O exception's text is kept; errorCode is not set to a socket
                        // code.
                        throw new EMCSockError(e.getMessage());
                    }
                    super.connect();
					setState(issConnected);
				}	else
					throw new EMCSockError(EMCSockError.MCError_InvalidRemotePort);
			}	else
				throw new EMCSockError(EMCSockError.MCError_InvalidAddress);
		}	else
			throw new EMCSockError(EMCSockError.MCError_WrongSocketState);
	}

	/**
	 * Setting serverSockets to listen mode. <br>
	 * Remote host can try to connect to this sockets.
	 *
	 */
	public void listen(int listenQueue) throws EMCSockError {
		if(getState() == issInitialized || getState() == issBound) {
			bind();
			// listen needs a real local port: a port of 70000 is reset to 0 by bind and ends up
			// here as MCError_InvalidLocalPort.
			if(getLocalPort() == 0)
				throw new EMCSockError(EMCSockError.MCError_InvalidLocalPort);
			try {
				if(getSocketType() == MCSocket.istDatagram)	{
					// A datagram listener can receive right away, so it goes straight to
					// issConnected rather than issListening, and accept refuses it with
					// MCError_WrongSocketState.
					datagramSocket = new DatagramSocket(getLocalPort(), localAddr);
					setDirection(isdIncoming);
					setState(issConnected);
				}	else	{
					// This ServerSocket constructor binds every local interface, so localAddr is
					// not used for stream listeners.
					serverSocket = new ServerSocket(getLocalPort(), listenQueue);
					super.listen(listenQueue);
					setState(issListening);
				}
            }   catch(IOException e) {
				throw new EMCSockError(EMCSockError.MCError_ConnectionFailed);
			}
		}	else
			throw new EMCSockError(EMCSockError.MCError_WrongSocketState);
	}

	/**
	 * Method for accepting remote connection to this socket.
	 *
	 * @return MCStdSocket обеспечивающий связь с удаленной машиной.
	 */
	public MCSocket accept() throws EMCSockError {
		MCSocket mcSocket;
		if(getState() == issListening) {
			if(getSocketType() == istDatagram)
				throw(new EMCSockError(EMCSockError.MCError_WrongSocketType));
			mcSocket = null;
			try	{
				// Blocks until a peer connects or the timeout from setSoTimeout expires; a timeout
				// comes back as EMCSockError carrying the exception's text.
				Socket incomingConn = serverSocket.accept();
				mcSocket = new MCStdSocket();
				mcSocket.setSocketType(istStream);
				mcSocket.socket = incomingConn;
				mcSocket.setDirection(isdIncoming);
				// The state-guarded setters succeed because the new socket is still issNotASocket;
				// its state is set to connected only after them.
				mcSocket.setLocalPort(incomingConn.getLocalPort());
				mcSocket.setRemotePort(incomingConn.getPort());
				mcSocket.setLocalAddress(incomingConn.getLocalAddress().getHostAddress());
				mcSocket.setRemoteAddress(incomingConn.getInetAddress().getHostAddress());
				mcSocket.setState(issConnected);
			}	catch(IOException e) {
				throw(new EMCSockError(e.getMessage()));
			}
			return mcSocket;
		}	else
			throw(new EMCSockError(EMCSockError.MCError_WrongSocketState));
	}

	/**
	 * Each open socket is closed and nulled, and finally resets the state to issInitialized
	 * whether or not a close throws.
	 */
	public void close(boolean sendDisconnect) {
		try	{
			if(socket != null) {
				socket.close();
				socket = null;
			}
			if(serverSocket != null) {
				serverSocket.close();
				serverSocket = null;
			}
			if(datagramSocket != null) {
				datagramSocket.close();
				datagramSocket = null;
			}
		} catch(IOException e) {
        } finally  {
			setState(issInitialized);
		}
	}

	public void finalize() {
		close(false);
	}

	public synchronized int receive(byte[] buf, int from, int iLen) throws EMCSockError {
		if(getState() == issConnected) {
			int len;
			int available;
			// iLen is capped at the buffer's length before any read.
			if(iLen > buf.length)
				iLen = buf.length;
			try {
				if(getSocketType() == istStream)	{
					InputStream in = socket.getInputStream();
					// The stream read is limited to the bytes already buffered, so it does not
					// block when data is waiting; with none buffered, the read asks for 0 bytes.
					available = in.available();
					// a byte read ahead by isAlive() goes first
					if(receivedByte >= 0 && iLen != 0) {
						buf[from] = (byte)receivedByte;
						receivedByte = -1;
						// After the held-back byte is placed, available() checks for more; if none
						// is waiting, only that one byte is returned.
						if(!available())
							return(1);
						from++;
						// Worked example: with iLen 10 and 4 bytes buffered, the stored byte fills
						// buf[from], iLen drops to 9 and is capped at 4, and the method returns 4
						// + 1 = 5.
						if(available < --iLen)
							iLen = available;
						return (in.read(buf, from, iLen) + 1);
					}	else	{
						if (available < iLen)
							iLen = available;
						return (in.read(buf, from, iLen));
					}
				}	else	{
					// a packet received by available() goes first
					if(packet != null) {
						// The datagram kept by available() gives up min(iLen, its length) bytes
						// from offset 0; with iLen 100 and a 300-byte datagram, the other 200
						// bytes are dropped with it.
						len = (iLen < packet.getLength()) ? iLen : packet.getLength();
						byte[] data = packet.getData();
						for(int i = 0; i < len; i++)
						    buf[i + from] = data[i];
						packet = null;
                        return len;
                    }   else   {
                    	// Receives straight into the caller's buffer at from, blocking according
                    	// to the socket's timeout.
                    	DatagramPacket packet = new DatagramPacket(buf, from, iLen);
						datagramSocket.receive(packet);
						return packet.getLength();
                	}
                }
            }   catch(IOException e) {
				throw(new EMCSockError(e.getMessage()));
			}
		}	else
			throw(new EMCSockError(EMCSockError.MCError_WrongSocketState));
    }

	public synchronized void send(byte[] buf, int from, int iLen) throws EMCSockError {
		if(getState() == issConnected) {
			if(iLen > buf.length)
				iLen = buf.length;
			try {
				// Stream data goes to the socket's output stream in one write, while datagram data
				// is split into packets.
				if(getSocketType() != istStream) {
					DatagramPacket packet = null;
					int sendLen = 0;
					while(iLen > 0) {
						// Each chunk is at most DATAGRAM_PACKET_SIZE bytes: 2500 bytes go out as
						// 1024, 1024 and 452, and an iLen of 0 sends nothing.
						sendLen = (iLen < DATAGRAM_PACKET_SIZE) ? iLen : DATAGRAM_PACKET_SIZE;
						iLen -= sendLen;
						packet = new DatagramPacket(buf, from, sendLen, remoteAddr, getRemotePort());
						from += sendLen;
						try	{
						    datagramSocket.send(packet);
						}	catch(IOException e) {
							throw(new EMCSockError(e.getMessage()));
                        }
                    }
				}	else
					socket.getOutputStream().write(buf, from, iLen);
			}	catch(IOException e) {
				throw(new EMCSockError(e.getMessage()));
			}
		}	else
			throw(new EMCSockError(EMCSockError.MCError_WrongSocketState));
	}

}
