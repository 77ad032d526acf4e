package org.quarolio.MsgConnect;

/**
 * Pool job that watches one event of its parent and reports it through the parent's fired flag and
 * semaphore.
 */
public class MCEventTracker extends MCAbstractJob {
  
  //our parent dispatching queue
  protected MCWaitForMultipleObjects parent = null;
  //Index, which parent thread uses
  protected int trackIndex = -1;
  //Timeout in miliseconds, after which
  //	we break the execution
  protected int timeout = 0;
  //If set, we break the execution
  //	since someone of the trackers
  //	fired before this one
  protected boolean breakExecution = false;
  
  public MCEventTracker(MCWaitForMultipleObjects parent, int trackIndex, int timeout) {
    this.parent = parent;
    this.trackIndex = trackIndex;
    this.timeout = timeout;
  }
  
  public void setBreakExecution() {
    breakExecution = true;
  }
  
  public void run() {
    long startTime = System.currentTimeMillis();
    // Computed as a long, so the Integer.MAX_VALUE timeout from waitAny() cannot overflow.
    long endTime = startTime + timeout;
    boolean breakOut = false;
    
    while(false == getTerminated() && false == breakExecution && false == breakOut) {
      boolean signaled = true;
      try {
        // Polls in 100 ms slices, so termination, setBreakExecution and the deadline are noticed
        // within about that time.
        signaled = parent.events[trackIndex].waitFor(100);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
        return;
      }
      long crTime = System.currentTimeMillis();
      if (signaled) {
        // The flag is set before release, so the waiter woken by the semaphore finds it when
        // scanning fired.
        parent.fired[trackIndex] = true;
        parent.signal.release();
        return;
      } else
        breakOut = crTime >= endTime;
    }
  }

}
