/*
 * Waits until any one of a set of events is signaled, by running one polling job per event on a
 * thread pool. Each tracker waits on its event in 100 ms steps. On a signal, the tracker marks its
 * slot in fired and releases the shared semaphore, which waitAny waits on with the same timeout.
 */
package org.quarolio.MsgConnect;

public class MCWaitForMultipleObjects {
  
  protected MCThreadPool pool = null;
  protected MCEvent[] events = null;
  //Associated flags for each event
  protected boolean[] fired = null;
  protected MCSemaphore signal = new MCSemaphore(0);
  
  public MCWaitForMultipleObjects(MCThreadPool pool, MCEvent[] events) {
    
    this.pool = pool;
    this.events = events;
    fired = new boolean[events.length];
    for (int index = 0; index < fired.length; index++) {
      fired[index] = false;
    }
  }
  
  public MCEvent waitAll(int maxWaitTime) {
    return null;
  }
  
  public MCEvent waitAll() {
    return null;
  }
  
  public synchronized MCEvent waitAny(int maxWaitTime) throws InterruptedException {
    // Flags and permits left by an earlier call are dropped, so only this call's firings count.
    fired = new boolean[events.length];
    signal = new MCSemaphore(0);
    MCEventTracker[] tracker = new MCEventTracker[events.length];
    for (int index = 0; index < tracker.length; index++) {
      tracker[index] = new MCEventTracker(this, index, maxWaitTime);
      pool.postJob(tracker[index]);
    }
    MCEvent returnEvent = null;
    // When several events fired, the lowest index wins; on timeout null is returned.
    if (signal.attempt(maxWaitTime)) {
      for (int index = 0; index < fired.length && null == returnEvent; index++) {
        if (fired[index])
          returnEvent = events[index];
      }
    }
    
    // Trackers still polling stop at their next 100 ms check.
    for (int index = 0; index < tracker.length; index++) {
      tracker[index].setBreakExecution();
    }
    return returnEvent;
  }
  
  public MCEvent waitAny() throws InterruptedException {
    return waitAny(Integer.MAX_VALUE);
  }
}
