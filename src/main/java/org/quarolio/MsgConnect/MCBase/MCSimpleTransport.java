/*
 * Queues outgoing message records for a transport and hands finished, expired, cancelled or
 * received records over to the linked messenger. Outgoing records live in outgoingQueue under
 * criticalSection. The messenger link is read under linkCriticalSection. Each hand-off to the
 * messenger's complete or incoming queue happens under that queue's own critical section and
 * signals its event. messageProcessed queues a record and calls kickSender, while cleanupMessages
 * and cancelMessageByID take records out again and report them as expired or failed.
 */
package org.quarolio.MsgConnect.MCBase;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class MCSimpleTransport extends MCBaseTransport implements Serializable {
  /**
   * Pending outgoing records, ordered by insertInfoIntoQueueWithPriorities in messageProcessed;
   * read and changed under criticalSection.
   */
  protected Vector outgoingQueue;

  public MCSimpleTransport() {
    super();

    outgoingQueue = new Vector();
  }

  /**
   * Equality is identity: two transports compare equal only when they are the same object.
   */
  public boolean equals(Object o) {
    return (this == o);
  }

  protected Vector getOutgoingQueue() {
    return (outgoingQueue);
  }

  protected boolean deliverMessage(String destAddress, MCMessageInfo Info) {
    return (false);
  }

  protected void cancelMessageInSender(MCMessageInfo Info) {
  }

  /**
   * The Queue argument is not used; the record is removed from outgoingQueue, after
   * cancelMessageInSender has seen it under the same lock.
   */
  protected void cancelMessage(List Queue, MCMessageInfo Info) {
    criticalSection.enter();
    cancelMessageInSender(Info);
    outgoingQueue.remove(Info);
    criticalSection.leave();
  }

  protected synchronized void cleanOutgoingQueue() {
    criticalSection.enter();
    try {
      // The head record is taken every time, so the loop ends only once each cancel call has
      // removed that record from the queue.
      while (outgoingQueue.size() > 0)
        cancelMessageByID(((MCMessageInfo)outgoingQueue.elementAt(0)).getMessage().getMsgID(), EMCError.Shutdown);
    } finally {
      criticalSection.leave();
    }
  }

  protected synchronized void cleanupMessages() {
    long TC = System.currentTimeMillis();
    int i = 0;
    criticalSection.enter();
    while (i < outgoingQueue.size()) {
      MCMessageInfo Info = (MCMessageInfo)outgoingQueue.get(i);

      // messages without a timeout never expire
      if (Info.getTimeout() == 0) {
        i++;
        continue;
      }

      // A record started at 1000 ms with a 500 ms timeout counts as expired once the clock reads
      // 1500 ms or more.
      boolean me = (TC-Info.getStartTime()) >= Info.getTimeout() ? true : false;
      if (me) {
        // cancelMessage removes the record, which shifts the next one into slot i, so i is not
        // advanced on this path.
        cancelMessage(null, Info);

        Info.setState(MCMessageInfo.imsExpired);

        if (getMessenger() != null) {
          linkCriticalSection.enter();
          try {
            // messenger is checked again under linkCriticalSection because getMessenger was called
            // before the lock was taken.
            if (messenger != null) {
              messenger.completeCriticalSection.enter();
              messenger.completeQueue.add(Info);
              // The reply flag is signalled as well, so a caller waiting on this particular
              // message wakes up.
              messenger.completeEvent.signal();
              if (Info.getReplyFlag() != null)
                Info.getReplyFlag().signal();
              messenger.completeCriticalSection.leave();
            }
          } finally {
            linkCriticalSection.leave();
          }
        }

      } else
        i++;
    }
    criticalSection.leave();
  }

  /**
   * Stops at the first record with a matching ID and returns whether one was found; with Discard
   * set, the record is marked failed but is not handed to the messenger.
   */
  protected boolean cancelMessageByID(long MsgID, int ErrorCode, boolean Discard) {
    int i = 0;
    boolean res = false;

    criticalSection.enter();
    while (i < outgoingQueue.size()) {
      MCMessageInfo Info = (MCMessageInfo)outgoingQueue.get(i);

      if (Info.getMessage().getMsgID() == MsgID) {

        cancelMessage(null, Info);

        Info.setState(MCMessageInfo.imsFailed);
        Info.setMCError(ErrorCode);
        res = true;

        if (!Discard && getMessenger() != null)
        {
          linkCriticalSection.enter();
          try {
            if (messenger != null) {
              messenger.completeCriticalSection.enter();
              try {
                messenger.completeQueue.add(Info);
                messenger.completeEvent.signal();
                if (Info.getReplyFlag() != null)
                  Info.getReplyFlag().signal();
              } finally {
                messenger.completeCriticalSection.leave();
              }
            }
          } finally {
            linkCriticalSection.leave();
          }
        }
        break;
      }

      i++;
    }
    criticalSection.leave();

    return(res);
  }

  protected void setInfoSMessenger(MCMessageInfo Info) {
  }

  protected void messageProcessed(MCMessageInfo Info) {
    // The record's source messenger becomes its destination before it is queued by priority; the
    // sender is woken while criticalSection is still held.
    Info.setDMessenger(Info.getSMessenger());
    setInfoSMessenger(Info);
    criticalSection.enter();
    try {
      insertInfoIntoQueueWithPriorities(outgoingQueue, Info, ignoreIncomingPriorities);

      kickSender();
    } finally {
      criticalSection.leave();
    }
  }

  protected void kickSender() {
  }

  protected void messageReceived(MCMessageInfo Info) {
    linkCriticalSection.enter();
    if (messenger != null) {
      if (!messenger.fireValidateCredentials(new ValidateCredentialsEvent(this, Info.getMessage(), Info.getCredentials())))
      {
        Info.setMCError(EMCError.WrongCredentials);

        Info.setState(MCMessageInfo.imsFailed);

        // rejected send messages are returned to the sender
        if (Info.isSendMsg()) {
          // linkCriticalSection is released around messageProcessed, so it is not held while that
          // call takes criticalSection.
          linkCriticalSection.leave();
          messageProcessed(Info);
          linkCriticalSection.enter();
        } else
          Info = null;
      } else {
        // Accepted records have any error cleared, are bound to this transport and are queued for
        // the messenger as waiting.
        Info.setMCError(0);

        Info.setTransport(this);

        Info.setState(MCMessageInfo.imsWaiting);

        messenger.incomingCriticalSection.enter();
        messenger.incomingQueue.add(Info);
        messenger.incomingEvent.signal();
        messenger.incomingCriticalSection.leave();
      }
    } else
      Info = null;
    linkCriticalSection.leave();
  }

  protected void replyReceived(MCMessageInfo Info) {
    linkCriticalSection.enter();
    // With no messenger linked, the reply is dropped.
    if (messenger != null) {
      messenger.completeCriticalSection.enter();
      messenger.completeQueue.add(Info);
      messenger.completeEvent.signal();
      if (Info.getReplyFlag() != null)
        Info.getReplyFlag().signal();
      messenger.completeCriticalSection.leave();
    } else
      Info = null;
    linkCriticalSection.leave();
  }

  public int getOutgoingMessagesCount() {
    return (outgoingQueue.size());
  }
}
