/*
 * Abstract socket wrapper that holds a stream Socket, a ServerSocket or a DatagramSocket, along
 * with the configured addresses, ports, socket type, direction and a state byte. Address and port
 * setters work only before binding. Once the socket is connected or listening, the getters report
 * the live socket's values; otherwise they return the configured ones. available() and isAlive()
 * read ahead, keeping one stream byte in receivedByte or one datagram in packet, and MCStdSocket's
 * receive hands that data out first. Subclasses supply init, bind, accept, send, receive and
 * close, while connect and listen here only record the direction.
 */
package org.quarolio.MsgConnect.MCSock;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

import org.quarolio.MsgConnect.MCBase.UnknownDataTypeException;

public abstract class MCSocket {
	
	
	/**
	 * Buffer size for the datagram poll in available(), and the largest chunk MCStdSocket.send
	 * puts in one datagram.
	 */
	protected static final int	DATAGRAM_PACKET_SIZE	= 1024;

	public static final byte isdOutgoing			= 0;
	public static final byte isdIncoming			= 1;
	private byte fDirection							= isdOutgoing;
	public static final byte issNotASocket			= 0;
	public static final byte issInitializing		= 1;
	public static final byte issInitialized			= 2;
	public static final byte issBound				= 3;
	public static final byte issConnected			= 4;
	public static final byte issListening			= 5;
	private String fLocalAddress					= null;
	private int fLocalPort							= 0;
	private String fRemoteAddress					= null;
	private int fRemotePort							= 0;
	protected Socket socket							= null;
	protected ServerSocket serverSocket				= null;
	protected DatagramSocket datagramSocket			= null;
	protected DatagramPacket packet					= null;
	/**
	 * Byte read ahead by isAlive(), or -1 when none is pending; values 0 to 255 are data.
	 */
	protected int receivedByte						= -1;
	/**
	 * Changed only through setState, which rejects any value outside the six iss constants.
	 */
	private byte fState								= issNotASocket;
	public static final byte istStream				= 1;
	public static final byte istDatagram			= 2;
	/**
	 * Starts at issNotASocket (0), which is neither istStream (1) nor istDatagram (2), so 0 means
	 * no type has been chosen yet.
	 */
	private byte fSocketType						= issNotASocket;

	protected void setSocketType(byte type) {
		if(type != istStream && type != istDatagram)
			throw new UnknownDataTypeException("Wrong type of socket.");
		fSocketType = type;
	}

	public byte getSocketType() {
		return fSocketType;
	}

	/**
	 * Applies the timeout to every underlying socket that is present, since all three fields can
	 * be set independently.
	 */
	public void setSoTimeout(int timeout) throws java.net.SocketException {
		if(socket != null)
			socket.setSoTimeout(timeout);
		if(serverSocket != null)
			serverSocket.setSoTimeout(timeout);
		if(datagramSocket != null)
			datagramSocket.setSoTimeout(timeout);
	}

	/**
	 * Reads the timeout from the first open socket in the order stream, server, datagram, and
	 * returns 0 when none is open.
	 */
	public int getSoTimeout() throws java.net.SocketException, java.io.IOException {
	    if(socket != null)
			return socket.getSoTimeout();
		if(serverSocket != null)
			return serverSocket.getSoTimeout();
		if(datagramSocket != null)
			return datagramSocket.getSoTimeout();
		return 0;
	}

	/**
	 * Checks whether data can be read without blocking. For datagram sockets a packet
	 * is received with a short timeout and kept until the next receive.
	 */
	public synchronized boolean available() throws java.net.SocketException, java.io.IOException {

		// A listening server socket never has readable data of its own.
		if(serverSocket != null)
			return false;
		if(socket != null) {
			// A byte held back by isAlive() counts as readable even when the stream's buffer is
			// empty.
			if(socket.getInputStream().available() == 0 && receivedByte < 0)
				return false;
			else
				return true;
		}
		if(datagramSocket != null)	{
			// A datagram already received by an earlier poll is still waiting for receive.
			if(packet != null)
				return true;
			// Polls with a 10 ms timeout and restores the caller's timeout on every path, so later
			// blocking receives keep their setting.
			int timeout = datagramSocket.getSoTimeout();
			datagramSocket.setSoTimeout(10);
			// The poll buffer holds 1024 bytes, and DatagramSocket.receive discards anything past
			// that in a longer datagram.
			packet = new DatagramPacket(new byte[DATAGRAM_PACKET_SIZE], DATAGRAM_PACKET_SIZE);
			try	{
				datagramSocket.receive(packet);
				datagramSocket.setSoTimeout(timeout);
				return true;
			} catch(InterruptedIOException e) {
				packet = null;
				datagramSocket.setSoTimeout(timeout);
				return false;
			} catch(java.io.IOException e) {
				packet = null;
				datagramSocket.setSoTimeout(timeout);
				throw e;
			}
		}
		return false;
	}

	/**
	 * @param newState Обновляемое состояние сокета (issNotASocket, issInitializing, issInitialized,
	 * issBound, issConnected, issListening)
	 */
	protected void setState(byte newState) {
		switch(newState)  {
			case issNotASocket:
			case issInitializing:
			case issInitialized:
			case issBound:
			case issConnected:
			case issListening:	fState = newState;
			break;
			default:	throw new UnknownDataTypeException("Wrong state of socket.");
		}
	}

	/**
	 * @return Текущее состояние сокета (issNotASocket, issInitializing, issInitialized, issBound,
	 * issConnected, issListening)
	 */
	public byte getState() {
		return fState;
	}

	protected void setDirection(byte direction) {
		if(direction != isdOutgoing && direction != isdIncoming)
			throw new UnknownDataTypeException("Wrong socket direction type.");
		fDirection = direction;
	}

	public byte getDirection() {
		return fDirection;
	}

	/**
	 * @param newAddress Новый локальный адрес.
	 */
	public void setLocalAddress(String newAddress) throws EMCSockError {
		// Changes are allowed only in issNotASocket, issInitializing or issInitialized; after bind
		// the configured address is fixed.
		if(getState() != issNotASocket && getState() != issInitializing &&
			getState() != issInitialized)
			throw new EMCSockError(EMCSockError.MCError_WrongSocketState);

		 if(newAddress == null)
			fLocalAddress = null;
		else
			fLocalAddress = newAddress;
	}

	/**
	 * @return Текущий локальный адрес.
	 */
	public String getLocalAddress() {
		// While connected or listening, the live socket's address wins over the configured one,
		// checked in the order stream, server, datagram.
		if(fState == issConnected || fState == issListening) {
			if(socket != null)
				return socket.getLocalAddress().getHostAddress();
			if(serverSocket != null)
				return serverSocket.getInetAddress().getHostAddress();
			if(datagramSocket != null)
				return datagramSocket.getLocalAddress().getHostAddress();
		}
		return fLocalAddress;
	}

	/**
	 * @param newPort Новое значение локального порта.
	 */
	public void setLocalPort(int newPort) throws EMCSockError {
		if(getState() != issNotASocket && getState() != issInitializing &&
			getState() != issInitialized)
			throw new EMCSockError(EMCSockError.MCError_WrongSocketState);
		fLocalPort = newPort;
	}

	/**
	 * @return Текущее значение локального порта.
	 */
	public int getLocalPort() {
		if(fState == issConnected || fState == issListening) {
			if(socket != null)
				return socket.getLocalPort();
			if(serverSocket != null)
				return serverSocket.getLocalPort();
			if(datagramSocket != null)
				return datagramSocket.getLocalPort();
		}
		return fLocalPort;
	}

	/**
	 * @param newAddress Новое значение удаленного адреса.
	 */
	public void setRemoteAddress(String newAddress) throws EMCSockError {
		if(getState() != issNotASocket && getState() != issInitializing &&
			getState() != issInitialized)
			throw new EMCSockError(EMCSockError.MCError_WrongSocketState);

		if(newAddress == null)
			fRemoteAddress = null;
		else
			fRemoteAddress = newAddress;
	}

	/**
	 * @return Текущее значение удаленного адреса.
	 */
	public String getRemoteAddress() {
		// A remote address is live only for a connected stream socket or a datagram socket
		// connected at the java.net level; otherwise the configured value is returned.
		if(fState == issConnected && socket != null)
			return socket.getInetAddress().getHostAddress();
		if(fState == issConnected && datagramSocket != null && datagramSocket.isConnected())
			return datagramSocket.getInetAddress().getHostAddress();
		return fRemoteAddress;
	}

	/**
	 * @param newPort Новое значение удаленного порта.
	 */
	public void setRemotePort(int newPort) throws EMCSockError {
		if(getState() != issNotASocket && getState() != issInitializing &&
			getState() != issInitialized)
			throw new EMCSockError(EMCSockError.MCError_WrongSocketState);
		fRemotePort = newPort;
	}

	/**
	 * @return Текущее значение удаленного порта.
	 */
	public int getRemotePort() {
		// Only a stream socket reports its live peer port, so a datagram socket returns the
		// configured remote port.
		if(fState == issConnected && socket != null)	return socket.getPort();
		return fRemotePort;
	}

	public abstract void init(byte sType) throws EMCSockError;

	public abstract void bind() throws EMCSockError;

	/**
	 * Only records the outgoing direction; subclasses do the real work and call this after the
	 * socket exists.
	 */
	public void connect() throws EMCSockError {
		setDirection(isdOutgoing);
	};

	public void listen(int listenQueue) throws EMCSockError {
		setDirection(isdIncoming);
	};

	public abstract MCSocket accept() throws EMCSockError;

	public abstract void send(byte[] data, int from, int iLen) throws EMCSockError;

	public abstract int receive(byte[] buf, int from, int iLen) throws EMCSockError;

	public abstract void close(boolean sendClose);

	/**
	 * Releases the sockets when the object is garbage-collected, without a close handshake.
	 */
	public void finalize() {
		close(false);
	};

	public int afterConnection() {
		return 0;
	};

	/**
	 * Probes a connected stream socket by reading one byte with a short timeout;
	 * the byte read is kept in receivedByte for the next receive.
	 */
	public boolean isAlive() {
		if(getSocketType() == istStream && fState == issConnected && socket != null) {
			int save_timeout = 0;
			// A byte already held back proves the peer sent data, so there is no need to read
			// again.
			if(receivedByte != -1)
				return true;
			try {
				save_timeout = getSoTimeout();
				// With a 1 ms timeout, an idle but open connection throws InterruptedIOException
				// (SocketTimeoutException is one) instead of blocking.
				setSoTimeout(1);
				receivedByte = socket.getInputStream().read();
				setSoTimeout(save_timeout);
				// read() returns -1 at end of stream, meaning the peer has closed.
				if(receivedByte != -1)
					return true;
				return false;
			}	catch(java.io.InterruptedIOException e) {
				try	{
					setSoTimeout(save_timeout);
				}	catch(Exception e1)	{
				}
				// A timeout means the connection is open but quiet, so it counts as alive.
				return true;
			}	catch(Exception e) {
				try	{
					setSoTimeout(save_timeout);
				}	catch(Exception e1)	{
				}
				// Any other I/O failure, such as a reset, counts as dead.
				return false;
			}
		}
		return false;
	}


}
