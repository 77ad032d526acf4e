/*
 * Delivers messages locally by placing them straight onto the messenger's incoming queue.
 * deliverMessage stamps the message with this transport and its target queue, then queues it under
 * the incoming mutex; messageProcessed later moves it to the complete queue.
 */
package org.quarolio.MsgConnect.MCBase;

public class MCDirectTransport
extends MCBaseTransport {

  public MCDirectTransport() {
    defaultTransportName = "LOCAL";
  }

  @Override
  protected void cancelMessage(MCMessageInfo aMessage) {
  }

  @Override
  protected void cleanupMessages() {
  }

  @Override
  protected boolean deliverMessage(String anAddress, MCMessageInfo aMessage) {
    // Empty or invalid addresses return false and leave the message and queues untouched.
    if (anAddress.length() > 0 && addressValid(anAddress)) {
      aMessage.setState((byte) 2);
      aMessage.setSMessenger("LOCAL:");
      aMessage.setDQueue(anAddress);
      aMessage.setTransport(this);
      messenger.incomingMCMutex.enter();
      if (aMessage.isSendMsg()) {
        // Insert before the first queued message that is not a send message
        for (int j=0; j<=messenger.incomingQueue.size(); j++) {
          // The loop runs to j equal to size, so if every queued message is a send message the new
          // one goes at the end.
          if (j==messenger.incomingQueue.size()
              || !((MCMessageInfo)(messenger.incomingQueue.elementAt(j))).isSendMsg()) {
            messenger.incomingQueue.insertElementAt(aMessage, j);
            break;
          }
        }
      } else {
        messenger.incomingQueue.add(aMessage);
      }
      messenger.incomingEvent.signal();
      messenger.incomingMCMutex.leave();
      return true;
    }
    return false;
  }

  @Override
  protected void messageProcessed(MCMessageInfo aMessage) {
    messenger.incomingMCMutex.enter();
    messenger.completeQueue.add(aMessage);
    messenger.completeEvent.signal();
    // A reply waiter is woken only after the message is already in the complete queue.
    if (aMessage.getReplyFlag() != null) {
      aMessage.getReplyFlag().signal();
    }
    messenger.incomingMCMutex.leave();
  }

}
