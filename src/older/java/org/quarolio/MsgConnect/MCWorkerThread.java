/*
 * Pool worker that loops taking jobs from its queue and running them until its terminated flag is
 * set, then removes itself from the queue.
 */
package org.quarolio.MsgConnect;

public class MCWorkerThread extends Thread {
  //Pointer to job queue we belong to
  protected MCJobQueue jobQueue = null;
  //True if termination flag was set
  protected volatile boolean terminated =  false;
  
  public MCWorkerThread(MCJobQueue queue) {
    jobQueue = queue;
  }
  
  public void setTerminated() {
    terminated = true;
  }
  
  public boolean getTerminated() {
    return terminated;
  }
  
  public void run() {
    while(false == terminated) {
      MCAbstractJob iJob = jobQueue.getJob();
      if (null == iJob) {
        if (true == terminated) {
          jobQueue.removeThread(this);
          return;
        }
        // An empty take also ends the thread when the queue's limit is above its current thread
        // count.
        if (jobQueue.getThreadSize() > jobQueue.getActualThreadSize()) {
          jobQueue.removeThread(this);
          return;
        }
      }
      else {
        try {
          // The job reads termination through its thread, so this must come before run.
          iJob.setThread(this);
          iJob.run();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    jobQueue.removeThread(this);
  }
}
