package org.quarolio.MsgConnect;

import java.util.Vector;

public class MCThreadPool implements MCJobQueue {

  //Number of inactive seconds allowed to threads
  protected int inactivityIdle = 5;
  //Vector of job to be running
  protected Vector jobQueue = new Vector();
  /**
   * One release per posted job, plus one per thread in clear. It starts at 0, so workers block
   * until work arrives.
   */
  protected MCSemaphore signal = new MCSemaphore(0);
  //List of thread objects
  protected Vector threadList = new Vector();
  //Maximum size of pool
  //If not set, or set to zero, size
  //	is unlimited (subject to system resources)
  protected int threadSize = 0;
  
  /**
   * Threads not waiting inside getJob, guarded by threadList. A new thread counts as busy from the
   * moment it is created.
   */
  protected int busyCount = 0;
  
    protected int jobsRan = 0;
  
    /**
     * setInactivityIdle - sets the maximum number
     * 		of seconds inactivity for worker threads.
     * @param seconds
     */
  public void setInactivityIdle(int seconds) {
    inactivityIdle = seconds;
  }
  
  /**
   * getInactivityIdle - returns the maximum number of
   * 	seconds of inactivity
   * @return
   */
  public int getInactivityIdle() {
    return inactivityIdle;
  }
  
  /**
   * getThreadSize - retrieves the maximum number of
   * 		threads that this thread pool can handle.
   * @return
   */
  public int getThreadSize() {
    return threadSize;
  }
  
  /**
   * setThreadSize - changes the amount of threads
   * 		this pool can handle.
   * @param sz
   */
  public void setThreadSize(int sz) {
    threadSize = sz;
  }
  
  public int getActualThreadSize() {
    return threadList.size();
  }
  
  public void setJobsRan(int jobsRan) {
    this.jobsRan = 0;
  }
  
  public int getJobsRan() {
    return jobsRan;
  }
  
  
  /**
   * postJob - adds a job into the job queue
   * 	and spawns a thread if necessary (and possible).
   * @param job	New job to be ran
   */
  public void postJob(MCAbstractJob job) {
    // The job is queued before a thread is spawned: a new worker may take a permit left by clear
    // at once, and it must find the job then instead of leaving with an empty queue.
    synchronized(jobQueue) {
      jobQueue.add(job);
    }
    // Spawns when at most one thread is idle and the limit allows it. Example: 3 threads with 2
    // busy gives 3 >= 3, so a thread is added if threadSize is 0 or above 3.
    synchronized(threadList) {
      if ( ((busyCount + 1) >= threadList.size()) &&
          ((threadSize > threadList.size()) || 
              (0 == threadSize))) 
      {
        MCWorkerThread thrdObj = new MCWorkerThread(this);
        threadList.add(thrdObj);
        busyCount++;
        thrdObj.start();
      }
    }
    // The release comes after the add, so a woken worker finds the job in the queue.
    signal.release();
  }
  
  /**
   * getJob - used by worker thread's to obtain
   * 	job logic associated with it.
   * @return	Job to be executed, or null, if timeout has elapsed and there
   * 		are no jobs to run for this thread.
   */
  public synchronized MCAbstractJob getJob() {
    // Synchronized on the pool, so only one worker waits inside attempt at a time. The others
    // queue on the monitor. busyCount is lowered for the duration of the wait.
    MCAbstractJob job = null;
    synchronized(threadList) {
      busyCount--;        
    }
    try {
      // The result is ignored. The queue is checked either way, and an empty queue after the
      // timeout returns null.
      signal.attempt(inactivityIdle * 1000);
    }
    catch (InterruptedException ex) {
      synchronized(threadList) {
        busyCount++;       	
      }
      return null;
    }
    synchronized(threadList) {
      busyCount++;
    }
    // Under the queue's lock, so clear cannot empty it between the size check and the take.
    synchronized(jobQueue) {
      if (jobQueue.size() > 0) {
        job = (MCAbstractJob) jobQueue.elementAt(0);
        jobQueue.removeElementAt(0);
        jobsRan++;
      }
    }
    return job;
  }
  
  /**
   * clear - clears this thread pool
   * 		ending all threads, and removing all jobs.
   *
   */
  public void clear() {
    
    // Locks are taken threadList then jobQueue. Other code holding both must keep this order to
    // avoid deadlock.
    synchronized(threadList) {
      synchronized(jobQueue) {
        jobQueue.removeAllElements();
      }
      for (int index = 0; index < threadList.size(); index++) {
        MCWorkerThread wt = (MCWorkerThread) threadList.elementAt(index);
        wt.setTerminated();
        // One permit per thread wakes a waiting worker so it returns and sees its terminated flag.
        signal.release();
      }
    }
    // Waits until every worker has called removeThread. A job that ignores getTerminated keeps
    // this loop spinning. Calling clear from a worker thread never returns, because that thread
    // cannot remove itself.
    while(0 != threadList.size()) {
      Thread.yield();
      try{
        Thread.sleep(1);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * removeThread - called by a worker thread
   * 		to identify that is being terminated self.
   * @param thrd
   */
  public void removeThread(MCWorkerThread thrd) {
    // A leaving thread counts as busy, so its count goes with it.
    synchronized(threadList) {
      if (threadList.removeElement(thrd))
        busyCount--;
    }
  }
}
