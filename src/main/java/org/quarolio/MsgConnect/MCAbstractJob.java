package org.quarolio.MsgConnect;

/**
 * In order to use thread pooling, user must implement his
 * own worker thread, derived from MCAbstractJob, like this,
 * for example:
 * 
 * class ProcessInput extends MCAbstractJob {
 *   public void run() {
 *     while (false == getTerminated()) {
 *       <your code here>
 *     }		
 *   }	
 * }
 * 
 */
public abstract class MCAbstractJob {

  //Parent thread
  protected MCWorkerThread thread = null;
  
  /**
   * run - this virtual method should be overrided
   * 		in every derived class, to implemenet job
   * 		logic.
   *
   */
  public abstract void run();
  
  /**
   * getTerminated - implementer class
   * 		can obtain an information
   * 		whether the thread (this job) should be
   * 		terminated, by calling this method.
   * 
   * @return true, if thread should be terminated, false otherwise
   */
  public boolean getTerminated() {
    // Delegates to the worker thread stored by setThread. Until that call the field is null, so
    // this must only be called from within run while a worker executes the job.
    return thread.getTerminated();
  }
  
  /**
   * getThread - the worker thread that runs this job, or null before it runs.
   */
  public MCWorkerThread getThread() {
    return thread;
  }

  /**
   * setThread - Set parent thread that invoked a job
   *
   */
  public void setThread(MCWorkerThread thread) {
    // MCWorkerThread calls this right before run for each job, so getTerminated always reflects
    // the thread currently running it.
    this.thread = thread;
  }
}
