/*
 * Provides a UDP message transport whose settings (messenger address, port, transport mode,
 * multicast groups) stop and restart it when changed while it is active. deliverMessage parses a
 * destination address into messenger, URL part, route and queue, then putMessageToOutgoing files
 * the message into the inherited outgoingQueue under criticalSection. doSetActive starts a
 * receiver thread, a sender thread or both according to the mode, and on stop terminates them and
 * cancels everything still queued. deliveryFailed hands failed send messages to the messenger's
 * completion queue under linkCriticalSection and the messenger's own lock.
 */
package org.quarolio.MsgConnect.MCUDPSocket;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCMessageInfo;
import org.quarolio.MsgConnect.MCBase.MCSimpleTransport;
import org.quarolio.MsgConnect.MCGlobals;
import org.quarolio.MsgConnect.MCMutex;
import org.quarolio.MsgConnect.MCSock.EMCSockError;

public class MCUDPTransport extends MCSimpleTransport
{
  public static final byte stmP2P = 0;
  public static final byte stmServer = 1;
  public static final byte stmClient = 2;

  protected boolean failOnInactive = true;
  protected String messengerAddress = "0.0.0.0";
  protected int messengerPort = 1459;
  protected byte transportMode = stmP2P;
  protected boolean routingAllowed = true;
  protected Vector multicastList;
  protected boolean reuseServerPort = true;

  protected MCUDPReceiverThread receiverThread;
  protected MCUDPSenderThread senderThread;

  public boolean getRoutingAllowed() { 
    return routingAllowed; 
  }
  
  public void setRoutingAllowed(boolean value) { 
    routingAllowed = value; 
  }
  
  public void setFailOnInactive(boolean value) { 
    failOnInactive = value; 
  }
  
  public boolean getFailOnInactive() { 
    return failOnInactive; 
  }
  
  /**
   * Any change passes through an inactive state. A value that does not resolve, other than the
   * broadcast address, throws before the old state is restored, so the transport is left inactive
   * and the address unchanged.
   */
  public void setMessengerAddress(String value) throws EMCError {
    if (!messengerAddress.equals(value)) 
    {
      boolean wasActive = getActive();
      setActive(false);
      if (!value.equals("255.255.255.255"))
      {
        try { InetAddress.getByName(value); }
        catch( UnknownHostException e ) {
          throw new EMCSockError(EMCSockError.MCError_InvalidAddress);
        }
      }
      messengerAddress = value;
      setActive(wasActive);
    }
  }
  
  public String getMessengerAddress() { 
    return messengerAddress; 
  }
  
  /**
   * Values outside 1..65535, including 0, are ignored without error, and so is setting the current
   * port.
   */
  public void setMessengerPort(int value) {
    if ((messengerPort != value) && 
        (value > 0) && (value <= 65535))
    {
      boolean wasActive = getActive();
      setActive(false);
      messengerPort = value;
      setActive(wasActive);
    }
  }
  
  public int getMessengerPort() { 
    return messengerPort; 
  }
  
  /**
   * Returns the port the receiver socket actually bound, which can differ from messengerPort; it
   * is 0 when inactive or when client mode started no receiver.
   */
  public int getMessengerPortBound() {
    if (getActive() && receiverThread!=null)
      return receiverThread.recvSocket.getLocalPort();
    else
      return 0;
  }
  
  /**
   * An active transport is restarted so the new mode decides which threads run.
   */
  public void setTransportMode(byte mode) {
    if (getActive())
    {
      setActive(false);
      transportMode = mode;
      setActive(true);
    }
    else
      transportMode = mode;
  }
  
  public byte getTransportMode() { 
    return transportMode; 
  }
  
  public boolean getReuseServerPort() { 
    return reuseServerPort; 
  }
  
  public void setReuseServerPort(boolean value) { 
    reuseServerPort = value; 
  }

  protected MCMutex getCriticalSection() { 
    return criticalSection; 
  }
  
  protected Vector getOutgoingQueue() { 
    return outgoingQueue; 
  }
  
  protected boolean deliverMessage(String destAddress, MCMessageInfo info)
  {
    // For example "UDP:host:1459/path|relay|Q" yields messenger "host:1459", URL part "path",
    // route "relay" and queue "Q"; the messenger part starts after the first ':', so a port colon
    // stays in it.
    if ((destAddress.length() > 0) && addressValid(destAddress))
    {
      int bar = destAddress.indexOf('|');
      // An address without '|' has no queue part and is refused.
      if (bar == -1)
        return false;
      String socketName = destAddress.substring(destAddress.indexOf(':')+1, bar);
      bar = socketName.indexOf('/');
      if (bar != -1) {
        info.setUrlPart(socketName.substring(bar+1));
        socketName = socketName.substring(0, bar);
      } else
        info.setUrlPart(null);
      String queueName = destAddress.substring(destAddress.indexOf('|') + 1);
      if (queueName.length() == 0)
        return false;
      // Everything before the last '|' is the route and only the final segment is the queue name.
      int lastBar = queueName.lastIndexOf('|');
      if (lastBar >= 0) {
        info.setRouteTo(queueName.substring(0, lastBar));
        queueName = queueName.substring(lastBar + 1);
      }
      info.setDQueue(queueName);
      info.setDMessenger(socketName);
      info.setState(MCMessageInfo.imsDispatching);
      putMessageToOutgoing(socketName, info);
      return true;
    } else
      return false;
  }
  
  protected void putMessageToOutgoing(String socketName, MCMessageInfo info)
  {
    boolean foundEntry = false;
    criticalSection.enter();
    try
    {
      // With queue [P1, S1, P2] a new send message S2 gives [P1, S2, S1, P2], so later send
      // messages go ahead of earlier ones; posted messages are always appended. The returns inside
      // the try still run the finally block that releases the lock.
      if (info.isSendMsg())
      {
        // sent messages go in front of the first queued sent message
        for(int i = 0; i <= outgoingQueue.size(); i++)
        if ((i == outgoingQueue.size()) || (((MCMessageInfo)outgoingQueue.elementAt(i)).isSendMsg()))
        {
          outgoingQueue.insertElementAt(info, i);
          return;
        }
        
      } else {
          outgoingQueue.add(info);
          return;
      }
    } finally
    {
      criticalSection.leave();
    }
  }
  
  protected void deliveryFailed(MCMessageInfo info)
  {
    linkCriticalSection.enter();
    // Only send messages still dispatching or waiting and not intermediate are reported; anything
    // else is dropped without notice here.
    if ((messenger != null) && ((info.getState() == MCMessageInfo.imsDispatching) || (info.getState() == MCMessageInfo.imsWaiting)) && info.isSendMsg() && !info.getIntermed())
    {
      messenger.completeCriticalSection.enter();
      try
      {
        info.setState(MCMessageInfo.imsFailed);
        messenger.completeQueue.add(info);
        // Both the completion event and any reply flag are signalled so a caller blocked on either
        // wakes up.
        messenger.completeEvent.signal();
        if (info.getReplyFlag() != null)
          info.getReplyFlag().signal();
      } finally
      {
        messenger.completeCriticalSection.leave();
      }
    }
    linkCriticalSection.leave();
  }
  
  protected void doSetActive()
  {
    // Activating without a messenger starts no threads.
    if (getActive() && (null == messenger))
      return;
    if (getActive())
    {
      senderThread = null;
      // P2P and server modes receive; P2P and client modes send, so P2P runs both threads.
      if (getTransportMode() == stmP2P || getTransportMode() == stmServer) {
        receiverThread = new MCUDPReceiverThread(true);
        try
        {
          receiverThread.initialize(this);
          receiverThread.start();
        } catch (Exception e)
        {
          // On receiver failure its socket is released and the transport deactivated, and the
          // early return keeps the sender from starting.
          receiverThread.recvSocket.finalize();
          receiverThread = null;
          MCGlobals.DEBUG_STACKTRACE( e );
          setActive(false);
          return;
        }
      }
      if ((getTransportMode() == stmP2P) || (getTransportMode() == stmClient))
      {
        senderThread = new MCUDPSenderThread(true);
        try
        {
          senderThread.initialize(this);
          senderThread.start();
        }
        catch(Exception e)
        {
          senderThread = null;
          MCGlobals.DEBUG_STACKTRACE( e );
          setActive(false);
        }
      }
    } else
    {
      if (senderThread != null)
      {
        senderThread.setTerminated();
        senderThread = null;
      }
      if (receiverThread != null)
      {
        receiverThread.setTerminated();
        receiverThread = null;
      }
      criticalSection.enter();
      try
      {
        // The loop ends only when the queue is empty, so each cancel call must take the head entry
        // out of outgoingQueue; each is cancelled with the Shutdown error.
        while(outgoingQueue.size() > 0)
          cancelMessageByID(((MCMessageInfo)outgoingQueue.elementAt(0)).getMessage().getMsgID(), EMCError.Shutdown);
      } finally
      {
        criticalSection.leave();
      }
    }
  }
  
  protected void setInfoSMessenger(MCMessageInfo info)
  {
    // The address reported is the sender socket's local address joined with the configured port,
    // not the bound receiver port; without a sender it is empty.
    if (senderThread != null)
      info.setSMessenger(senderThread.sendSocket.getLocalAddress() + ":" + Integer.toString(getMessengerPort()));
    else
      info.setSMessenger("");
  }
  
  public MCUDPTransport()
  {
    super();

    defaultTransportName = "UDP";
    multicastList = new Vector();
    // Starts inactive, so nothing runs until setActive(true) is called.
    setActive(false);
  }
  
  public void destroy()
  {
    setActive(false);
  }
  
  protected void cancelMessageInSender(MCMessageInfo info)
  {
    // Only records the ID for the sender thread to act on; with no sender thread the request is
    // ignored.
    if (senderThread != null)
      senderThread.cancelID = info.getMessage().getMsgID();
  }
  
  protected void messageReceived(MCMessageInfo info)
  {
    super.messageReceived(info);
  }
  
  protected void replyReceived(MCMessageInfo info)
  {
    super.replyReceived(info);
  }
  
  protected int findMulticastAddress(String value)
  {
    String val = null;
    int result = -1;
    for(int i=0; i<multicastList.size(); i++) {
      // Entries have the form "group|bind|ttl|loop", so the group is matched against the part of
      // each entry before its first '|'.
      val = ((String)multicastList.get(i)).split("\\|")[0];
      // An exact string match is needed; returns -1 if no entry matches.
      if (value.compareTo(val) == 0) {
        result = i;
        break;
      }
    }
    return result;
  }
  
  public void joinMulticastGroup(String groupAddress, String bindAddress, int ttl, boolean loop)
  {
    if (groupAddress==null) return;
    // Joining a group already in the list replaces its entry, so each group appears at most once.
    int index = findMulticastAddress(groupAddress);
    if (index != -1)
      multicastList.remove(index);
    boolean wasActive = getActive();
    if (wasActive) setActive(false);
    String bindAddr = "0.0.0.0";
    if ((bindAddress!=null) && (bindAddress.length()>0))
      bindAddr = bindAddress;
    StringBuffer sb = new StringBuffer();
    try {
      sb.append(groupAddress); sb.append('|');
      sb.append(bindAddr); sb.append('|');
      sb.append(ttl); sb.append('|');
      sb.append(loop?1:0);
    } catch( Exception e ) {
    }
    String entry = sb.toString();
    multicastList.add(entry);
    // The transport is stopped while the list changes and restarted only if it was active before.
    if (wasActive) setActive(true);
  }
  
  public void leaveMulticastGroup(String groupAddress)
  {
    // Leaving a group that was never joined does nothing and causes no restart.
    int index = findMulticastAddress(groupAddress);
    if (index != -1) {
      boolean wasActive = getActive();
      if (wasActive) setActive(false);
      multicastList.remove(index);
      if (wasActive) setActive(true);
    }
  }

}
