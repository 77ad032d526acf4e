package org.quarolio.MsgConnect.MCSock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketException;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCReturnedDataBuffer;

/**
 *  Provides a unified interface for stream ans datagram sockets.
 *
 */

public abstract class MCSocket
{


     //
     // Constants
     //
     //
     static final public int DATAGRAM_PACKET_SIZE = 512;

     //
     //
     // values of MCSocket.Direction
     //
     //
     static final public byte isdOutgoing = 0;
     static final public byte isdIncoming = 1;

     //
     //
     // values of MCSocket.State
     //
     //
     static final public byte issNotASocket   = 0;
     static final public byte issInitializing = 1;
     static final public byte issInitialized  = 2;
     static final public byte issBound        = 3;
     static final public byte issConnected    = 4;
     static final public byte issListening    = 5;

     //
     //
     // values of MCSocket.SocketType
     //
     //
     static final public byte istStream   = 1;
     static final public byte istDatagram = 2;

     //
     //
     // values of MCSocket.SocketSide
     //
     //
     static final public byte issClient = 0;
     static final public byte issServer = 1;

     //
     //
     // Values of event notification condition
     //
     //
     static final public int OP_READ = 1;
     /**
      * Flags are separate bits so select can OR several ready events into one result, e.g.
      * readable and writable gives 1 | 4 = 5.
      */
     static final public int OP_WRITE = 1 << 2;
     static final public int OP_ACCEPT = 1 << 4;

     //
     //
     // values of MCSocket.BlockingPolicy
     //
     //
     static final public byte bpFlexible = 0;
     static final public byte bpStrict   = 1;

     static final public byte mcSocksV5 = 5;
     static final public byte mcSocksV4 = 4;

     //
     //
     // values of MCSocket.SocksAuthentication
     //
     //
     static final public byte saNoAuthentication = 0;
     static final public byte saUsercode = 1;

     //
     //
     // values of MCSocket.WebTunnelAuthentication
     //
     //
     static final public byte wtaNoAuthentication = 0;
     static final public byte wtaRequiresAuthentication  = 1;

     // Direction
     protected byte direction = 0;

     // Local address and port
     protected String localAddress = null;
     protected int localPort = 0;

     // Remote address and port
     protected String remoteAddress = null;
     protected int remotePort = 0;

     // Internal sockets
     protected MulticastSocket datagramSocket = null; // datagram socket
     protected DatagramPacket packet = null;          // packet received while calling MCSocket.available()

     // Internal state
     protected byte state = 0;
     protected byte socketType = 0;
     // Socket Channel Management
     protected java.nio.channels.Selector selector; // the selector containing this socket's SocketChannel
     protected java.nio.channels.SocketChannel socketChannel; // the stream socket channel for this socket
     protected java.nio.channels.ServerSocketChannel serverSocketChannel; // the server socket channel for this socket

     //
     // SOCKS specific proporties
     //
     protected boolean useSocks = false;     // If true use socks
     protected String socksServer = null;
     /**
      * 1080 is the standard SOCKS port.
      */
     protected int socksPort = 1080;
     protected byte socksVersion = mcSocksV5;
     protected byte socksAuth = saNoAuthentication;        // Type of the authentication
     protected String socksUserCode = null;  // Socks user code
     protected String socksPassword = null;  // Socks user password

     //
     // Web tunneling specific properties
     //
     protected boolean useWebTunneling = false;
     protected String webTunnelAddress  = null;
     protected int webTunnelPort = 3128;
     protected byte webTunnelAuth = wtaNoAuthentication;
     protected String webTunnelUserId = null;
     protected String webTunnelPassword = null;

     // Returned data buffer
     protected MCReturnedDataBuffer returnedDatabuffer = new MCReturnedDataBuffer();

     //
     // Creation routines

     // Returns a new socket used for server sockets (accepted from the server socket)
     public abstract MCSocket createAcceptingSocket();


     //
     // Public interface
     //

     // Allocates internal socket
     public abstract void init(byte aSocketType, boolean aUseProxy) throws EMCError;
     // Binds the socket
     public abstract void bind() throws EMCError;
     // Accepts an incoming connection
     public abstract MCSocket accept() throws EMCError;

     //
     // Multicast support
     //
     public abstract int addToMulticastCli(String multicastGroup, byte ttl, boolean loopback)
         throws EMCError;
     public abstract int addToMulticastSrv(String multicastGroup, String localAddress)
         throws EMCError;


     /** receive
     *
     * Receives a datagram packet from this socket.
     *
     * This method is used for datagram socket.
     *
     * Parameters:
     * p - the DatagramPacket into which to place the incoming data.
     *
     * Throws:
     * EMCError - if the operation fails
     */
     public abstract void receive(DatagramPacket p) throws EMCError;

     /** send
     *
     * Sends a datagram packet from this socket.
     *
     * This method is used for datagram socket.
     *
     * Parameters:
     * p - the DatagramPacket from which to send the data.
     *
     * Throws:
     * EMCError - if the operation fails
     */
     public abstract void send(DatagramPacket p) throws EMCError;

     //
     // Stream communication routines

     /** send
     *
     * Sends a sequence of bytes from this socket.
     */
     public abstract int send(byte[] b, int off, int len) throws EMCError;

     /** flush
     *
     * Ensures that any outgoing data is actually transmitted.
     */
     public abstract void flush() throws EMCError;

     /** receive
     *
     * Receives a sequence of bytes from this socket.
     */
     public abstract int receive(byte[] b, int off, int len) throws EMCError;

     /** available
     *
     * Checks if data is available from this socket.
     */
     public synchronized boolean available() throws java.net.SocketException, java.io.IOException, EMCError {
          // A listening socket has no data stream to check.
          if (serverSocketChannel != null) {
               throw new IllegalStateException();
          } else if (socketChannel != null) {
               // Returned data is served before anything new from the channel.
               if (returnedDatabuffer.length() > 0) return true;
               // Use select to check for available data
               int ret = selectNow(OP_READ);
               if ((ret & OP_READ) != 0) return true; // There is data to read
               else return false;
          } else if (datagramSocket != null) {
               // A packet fetched by an earlier call stays in packet, so repeated calls return
               // true without reading again.
               if (packet != null) return true; // There is data to read
               // Make a short-timeout read
               int time = datagramSocket.getSoTimeout();
               datagramSocket.setSoTimeout(10);
               // Datagrams longer than 512 bytes are truncated to fit this buffer.
               packet = new DatagramPacket(new byte[DATAGRAM_PACKET_SIZE], DATAGRAM_PACKET_SIZE);
               try {
                    datagramSocket.receive(packet);
                    datagramSocket.setSoTimeout(time);
                    return true;
               } catch (java.io.InterruptedIOException ex) {
                    packet = null;
                    datagramSocket.setSoTimeout(time);
                    return false;
               } catch (java.io.IOException ex) {
                    packet = null;
                    datagramSocket.setSoTimeout(time);
                    throw ex;
               }
          } else {
               throw new IllegalStateException();
          }
     }

     /** returnData
     *
     * Puts data back into the returned data buffer so that it is read again.
     */
     public void returnData(byte[] aBuffer, int aBufferOffset, int aDataLength) {
          returnedDatabuffer.returnData(aBuffer, aBufferOffset, aDataLength);
     }

     /** hasBufferedIncomingData
     *
     * Checks if there is any buffered incoming data that can be returned by a receive call.
     */
     public boolean hasBufferedIncomingData() {
         // Socket errors are reported as no data. IllegalStateException from available() is not
         // caught and still propagates.
         try {
             return returnedDatabuffer.length() > 0 || available();
         } catch (EMCError ex) {
             return false;
         } catch (SocketException ex) {
             return false;
         } catch (IOException ex) {
             return false;
         }
     }

     /** hasBufferedOutgoingData
     *
     * Checks if there is any buffered outgoing data waiting to be sent.
     */
     public boolean hasBufferedOutgoingData() {
          return false;
     }

     /** preprocessIncomingData
     *
     * Preprocesses incoming data.
     * Returns false if the data is not ready for reading.
     */
     public boolean preprocessIncomingData() {
          return true;
     }

     /** postprocessOutgoingData
     *
     * Postprocesses outgoing data.
     * Returns false if the data is not prepared for sending.
     */
     public boolean postprocessOutgoingData() {
          return true;
     }

     /** reusePort
     *
     * Sets the socket channel to reuse the same port
     */
     public void reusePort() throws java.net.SocketException {
          // Either channel that exists is affected. SO_REUSEADDR only affects a bind made after it
          // is set.
          if (socketChannel != null) socketChannel.socket().setReuseAddress(true);
          if (serverSocketChannel != null) serverSocketChannel.socket().setReuseAddress(true);
     }

     //
     // Socket management routines
     //

     /** init(byte aSocketType)
     *
     * Allocates internal socket
     */
     public void init(byte aSocketType) throws EMCError {
          // The one-argument form always passes aUseProxy as true.
          init(aSocketType, true);
     }

     /** listen
     *
     * Starts listening incoming connections. Can be used as server side method.
     */
     public void listen(int backlog) throws EMCError {
          // This only records the direction.
          setDirection(isdIncoming);
     }

     /** connect(int timeout)
     *
     * Connects a socket. Can be used as client side method.
     */
     public void connect(int timeout) throws EMCError {
          // This only records the direction.
          setDirection(isdOutgoing);
     }


     /** afterConnection
     *
     * Provided for internal component needs.
     */
     public int afterConnection(int aOption) {
          return 0;
     }

     /** close
     *
     * Closes the socket; graceful selects a graceful close.
     */
     public abstract void close(boolean graceful);

     /** finalize
     *
     * Used as destructor
     */
     public void finalize() {
          // Closes without the graceful handshake, since the socket is being discarded anyway.
          close(false);
     }

     /**
      *  Select available events on the socket channel to socket channel bound sockets
      */
      public int selectNow(int anOps)throws EMCError, java.io.IOException {
         // A timeout of -1 makes select poll instead of wait.
         return select(anOps, -1);
    }

     /**
      *  Select available events on the socket channel to socket channel bound sockets
     * @throws EMCError
     * @throws IOException
     */
      public int select(int anOps, long aTimeout)throws EMCError, java.io.IOException {
          // Data pushed back by returnData counts as readable without touching the selector. In
          // that case only OP_READ is reported, even if other operations were requested.
          if ((anOps & OP_READ) != 0 && returnedDatabuffer.length() > 0) return OP_READ;
          // Only stream sockets have a selector, so datagram sockets fail here with error 208.
          if (getSocketType() != istStream) throw new EMCError(EMCError.WrongSocketType);
          java.util.Iterator iterator = selector.keys().iterator();
          //Adjust interest operations
          while (iterator.hasNext()) {
               java.nio.channels.SelectionKey sk = (java.nio.channels.SelectionKey)iterator.next();
               // The OP_ flags equal the SelectionKey OP_READ, OP_WRITE and OP_ACCEPT bits (1, 4,
               // 16), so anOps can be passed to interestOps as is. Every registered key gets the
               // same interest set.
               sk.interestOps(anOps);
          }
          // A negative timeout polls without blocking. A timeout of 0 makes Selector.select wait
          // until some channel is ready.
          if (aTimeout < 0) selector.selectNow();
          else selector.select(aTimeout);
          int ret = 0;
          iterator = selector.selectedKeys().iterator();
          while (iterator.hasNext()) {
               java.nio.channels.SelectionKey selKey ;
               selKey = (java.nio.channels.SelectionKey)iterator.next();
               // The selector never clears its selected-key set itself. Without this remove, a key
               // would be reported again on the next call even if it is no longer ready.
               iterator.remove();
               // Keys cancelled since the select are skipped, because querying their ready set
               // would throw.
               if (selKey.isValid()) {
                    if (selKey.isAcceptable()) ret |= OP_ACCEPT;
                    if (selKey.isReadable())   ret |= OP_READ;
                    if (selKey.isWritable())   ret |= OP_WRITE;
               }
          }
          return ret;
     }

        /**
         * Unknown values throw error 202 and leave state unchanged. No order of transitions is
         * enforced.
         */
        protected void setState(byte aState) throws EMCError {
          switch (aState){
               case issNotASocket:
               case issInitializing:
               case issInitialized:
               case issBound:
               case issListening:
               case issConnected:
                   state = aState;
                   break;
               default:
                    throw new EMCError(EMCError.WrongSocketState);
          }
        }

        public byte getState() {
          return state;
        }

        /**
           *  Sets the direction of this socket
          * @throws IllegalStateException
        */
        protected void setDirection(byte aDirection) {
             if (
                  aDirection == isdOutgoing ||
                  aDirection == isdIncoming
                 )
                  direction = aDirection;
             else
                  throw new IllegalStateException();
        }

        public byte getDirection() {
             return direction;
        }

        /**
         * The address can only change before the socket is bound; later states throw 202.
         */
        public void setLocalAddress(String anAddress) throws EMCError{
          if (getState() == issNotASocket ||
              getState() == issInitializing ||
              getState() == issInitialized) {
               if (anAddress == null)
                  localAddress = null;
               else
                    localAddress = anAddress;
          } else
               throw new EMCError(EMCError.WrongSocketState);
        }

        public String getLocalAddress() {
             // A live socket reports the address actually in use. Otherwise the configured value
             // is returned.
             if (state == issConnected || state == issListening) {
                  if (socketChannel != null) return socketChannel.socket().getLocalAddress().getHostAddress();
                  if (serverSocketChannel != null) return serverSocketChannel.socket().getInetAddress().getHostAddress();
                  if (datagramSocket != null) return datagramSocket.getLocalAddress().getHostAddress();
                  // Connected or listening with no underlying socket is an inconsistent state.
                  throw new IllegalStateException();
             }
             return localAddress;
        }

        /**
         * The port can only change before the socket is bound; later states throw 202.
         */
        public void setLocalPort(int aPort) throws EMCError {
          if (getState() == issNotASocket ||
              getState() == issInitializing ||
              getState() == issInitialized)
               localPort = aPort;
          else
               throw new EMCError(EMCError.WrongSocketState);
        }

        /**
         * Unlike getLocalAddress, this falls back to the configured port when no socket exists.
         */
        public int getLocalPort() {
             if (state == issConnected || state == issListening) {
                  if (socketChannel != null) return socketChannel.socket().getLocalPort();
                  if (serverSocketChannel != null) return serverSocketChannel.socket().getLocalPort();
                  if (datagramSocket != null) return datagramSocket.getLocalPort();
             }
             return  localPort;
        }

        /**
         * The remote address can only change before the socket is bound; later states throw 202.
         */
        public void setRemoteAddress(String anAddress) throws EMCError {
          if (getState() == issNotASocket ||
              getState() == issInitializing ||
              getState() == issInitialized) {
               if (anAddress == null)
                  remoteAddress = null;
               else
                    remoteAddress = anAddress;
          } else
               throw new EMCError(EMCError.WrongSocketState);
        }

        public String getRemoteAddress() {
             // Only connected sockets report the peer; a listening socket, or a datagram socket
             // with no peer, returns the configured value.
             if (state == issConnected) {
                  if (socketChannel != null) return socketChannel.socket().getInetAddress().getHostAddress();
                  if (datagramSocket != null && datagramSocket.isConnected()) return datagramSocket.getInetAddress().getHostAddress();
             }
             return remoteAddress;
        }

        /**
         * The remote port can only change before the socket is bound; later states throw 202.
         */
        public void setRemotePort(int aPort) throws EMCError {
          if (getState() == issNotASocket ||
              getState() == issInitializing ||
              getState() == issInitialized)
               remotePort = aPort;
          else
               throw new EMCError(EMCError.WrongSocketState);
        }

        /**
         * Only a stream channel is consulted; datagram sockets always return the configured port.
         */
        public int getRemotePort() {
             if (state == issConnected) {
                  if (socketChannel != null)
                    return socketChannel.socket().getPort();
             }
             return remotePort;
        }


        public boolean getUseSocks() {
          return useSocks;
        }

        public void setUseSocks(boolean aUseSocks) {
             useSocks = aUseSocks;
        }

        public String getSocksServer() {
          return socksServer;
        }

        public void setSocksServer(String aSocksServer) {
             socksServer = aSocksServer;
        }

        public int getSocksPort() {
          return socksPort;
        }

        public void setSocksPort(int aSocksPort) {
             socksPort = aSocksPort;
        }

        public byte getSocksVersion() {
          return socksVersion;
        }

        public void setSocksVersion(byte socksVersion) {
          this.socksVersion = socksVersion;
        }

        public byte getSocksAuthentication() {
             return socksAuth;
        }

        public void setSocksAuthentication(byte aAuthentication) {
             socksAuth = aAuthentication;
        }

        public String getSocksUserCode() {
          return socksUserCode;
        }

        public void setSocksUserCode(String aSocksUserCode) {
             socksUserCode = aSocksUserCode;
        }

        public String getSocksPassword() {
          return socksPassword;
        }

        public void setSocksPassword(String aSocksPassword) {
             socksPassword = aSocksPassword;
        }

        // Sets the socketType property
        protected void setSocketType(byte aSocketType){
          // Unknown types throw IllegalStateException rather than EMCError.
          if (
               aSocketType == istStream ||
               aSocketType == istDatagram
              )
               socketType = aSocketType;
          else
               throw new IllegalStateException();
        }

        public byte getSocketType(){
          return socketType;
        }

        // Returns use timeout
        public int getSoTimeout() throws java.net.SocketException, java.io.IOException {
             // A stream channel takes precedence over a server channel, and that over a datagram
             // socket.
             if (socketChannel != null) {
                  return socketChannel.socket().getSoTimeout();
             } else if (serverSocketChannel != null) {
                  return serverSocketChannel.socket().getSoTimeout();
             } else if (datagramSocket != null) {
                  return datagramSocket.getSoTimeout();
             } else {
                  throw new IllegalStateException();
             }
        }

        public boolean getUseWebTunneling() {
             return useWebTunneling;
        }

        /**
         * Enabling web tunneling turns SOCKS off, but enabling SOCKS later does not turn tunneling
         * off.
         */
        public void setUseWebTunneling(boolean aUseHttpTunneling) {
             useWebTunneling = aUseHttpTunneling;
             if (aUseHttpTunneling) setUseSocks(false);
        }

        public String getWebTunnelAddress() {
             return webTunnelAddress;
        }

        public void setWebTunnelAddress(String aHttpTunnelAddress) {
             webTunnelAddress = aHttpTunnelAddress;
        }

        public int getWebTunnelPort() {
             return webTunnelPort;
        }

        public void setWebTunnelPort(int aHttpTunnelPort) {
             webTunnelPort = aHttpTunnelPort;
        }

        public byte getWebTunnelAuthentication() {
             return webTunnelAuth;
        }

        public void setWebTunnelAuthentication(byte aAuthentication) {
             webTunnelAuth = aAuthentication;
        }

        public String getWebTunnelUserId() {
             return webTunnelUserId;
        }

        public void setWebTunnelUserId(String aHttpTunnelUserId) {
             webTunnelUserId = aHttpTunnelUserId;
        }

        public String getWebTunnelPassword() {
             return webTunnelPassword;
        }

        public void setWebTunnelPassword(String aHttpTunnelPassword) {
             webTunnelPassword = aHttpTunnelPassword;
        }

}
