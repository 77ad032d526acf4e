package org.quarolio.MsgConnect.MCSocket;

import java.io.IOException;
import java.net.Socket;

import org.quarolio.MsgConnect.MCAbstractJob;
import org.quarolio.MsgConnect.MCGlobals;

/**
 * This class implements the logic of a simple thread which
   can be used to establish an outgoing TCP connection. This
   is usually used to signal the listener thread that it has
   to either quit working or reexamine a specific condition.
 */
public class MCFakeConnectionJob extends MCAbstractJob
{
  /**
Used to hold the destination port of the fake outgoing connection.
   */
  protected int port    = 0;
/**
Used to hold the destination IP address of the fake outgoing connection.
   */
  protected String ip    = null;

/**
Use this constructor to create and initialize a fake TCP connection
   thread entity. TCP port and TCP address will specify where to connect.
 @param ip String: a string that holds an IP address of the peer.
 @param port int: a TCP port to connect.
 */
  public MCFakeConnectionJob ( String ip, int port ) {
    super();
    // Only stored here; the address and port are not checked until run() connects.
    this.port = port;
    this.ip = ip;
  }

////////////////////////////////////////////////////////////////
  public void run() {
      try {
          // The socket is opened only to wake a listener that is waiting on this address, then
          // closed at once with no data sent. A failed connect is only logged, so the job always
          // ends quietly.
          new Socket( ip, port ).close();
      } catch ( IOException e ) {MCGlobals.DEBUG_STACKTRACE(e);}
  }
}
