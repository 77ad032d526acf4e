/*
 * Listener interface whose single callback takes a SocketDisconnectedEvent and returns a boolean
 * to its caller.
 */
package org.quarolio.MsgConnect.MCSocket;

import java.util.EventListener;

public interface SocketDisconnectedListener extends EventListener {
  public boolean socketDisconnected(SocketDisconnectedEvent se);
  }
