/*
 * Listener interface whose single callback takes a SocketConnectedEvent and returns a boolean to
 * its caller.
 */
package org.quarolio.MsgConnect.MCSocket;

import java.util.EventListener;

public interface SocketConnectedListener extends EventListener {
  public boolean socketConnected(SocketConnectedEvent se);
  }
