/*
 * Carries the factory that made a socket, the new socket and its side (MCSocket.issClient or
 * issServer) to socket creation listeners.
 */
package org.quarolio.MsgConnect.MCSock;

import java.util.EventObject;

/**
 *  Event fired when a socket factory creates a socket.
 *
 */
public class MCSocketCreationEvent extends EventObject {
private MCSocketFactory sender;
private MCSocket socket;
private byte socketSide;

 public MCSocketCreationEvent(MCSocketFactory aSender, MCSocket aSocket, byte aSocketSide) {
  // The factory is also the EventObject source, so getSource() and getSender() return the same
  // object.
  super(aSender);
       sender = aSender;
       socket = aSocket;
  socketSide = aSocketSide;
 }

 public MCSocketFactory getSender(){
  return sender;
 }

 public MCSocket getSocket() {
  return socket;
 }

 public byte getSocketSide() {
  return socketSide;
 }

}
