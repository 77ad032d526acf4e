package org.quarolio.MsgConnect.MCSock;

import java.util.Vector;

/**
 *  Creates sockets
 *
 */
public abstract class MCSocketFactory {

 private Vector MCSocketCreationListeners = null;

 // Creates a client socket
 protected abstract MCSocket doCreateClientSocket();
 // Creates a server socket
 protected abstract MCSocket doCreateServerSocket();

 // Creates a client socket
 public MCSocket createClientSocket(){
  MCSocket result = doCreateClientSocket();
  // Listeners run before the socket is returned, so they can configure it. An exception from a
  // listener propagates to the caller.
  fireSocketCreation(new MCSocketCreationEvent(this, result, MCSocket.issClient));
  return result;
 }

 // Creates a server socket
 public MCSocket createServerSocket(){
  MCSocket result = doCreateServerSocket();
  fireSocketCreation(new MCSocketCreationEvent(this, result, MCSocket.issServer));
  return result;
 }

 /**
  *  Removes a MCSocketCreationListener from the list of listeners
  *
  * @param  listener  the listener to remove from the list
  */
 synchronized public void removeSocketCreationListener(MCSocketCreationListener listener) {
  if (MCSocketCreationListeners!=null &&
      MCSocketCreationListeners.contains(listener)) {
   // Copy-on-write: a new vector replaces the old one, so a dispatch already iterating the old one
   // is not disturbed.
   Vector v = (Vector) MCSocketCreationListeners.clone();
   v.removeElement(listener);
   MCSocketCreationListeners = v;
  }
 }

 /**
  *  Adds a MCSocketCreationListener to the list of listeners
  *
  * @param  listener  the listener to add to the list
  */
 synchronized public void addSocketCreationListener(MCSocketCreationListener listener) {
  // Copy-on-write as in removal. Adding a listener already present is ignored.
  Vector v = MCSocketCreationListeners == null? new Vector(2): (Vector) MCSocketCreationListeners.clone();
  if (!v.contains(listener)) {
   v.addElement(listener);
   MCSocketCreationListeners = v;
  }
 }

 /**
  *  Dispatches an event to relevant methods of listeners
  *
  * @param  e  an event to be dispatched
  * @return    always false
  */
 protected boolean fireSocketCreation(MCSocketCreationEvent e) {
  boolean res = false;
  if (MCSocketCreationListeners == null) return res;
  // Dispatch is unsynchronized and reads the current vector once, so listeners added or removed
  // during it take effect from the next event.
  Vector listeners = MCSocketCreationListeners;
  int count = listeners.size();
  for (int i = 0; i < count; i++)
   ((MCSocketCreationListener) listeners.elementAt(i)).socketCreation(e);
  return res;
 }

}
