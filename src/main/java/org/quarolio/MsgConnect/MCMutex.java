package org.quarolio.MsgConnect;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Critical section: enter and leave in pairs. The thread that holds it may enter again.
 */
public class MCMutex implements Serializable {

  private final ReentrantLock lock = new ReentrantLock();

  public void enter() {
    lock.lock();
  }

  public void leave() {
    lock.unlock();
  }
}
