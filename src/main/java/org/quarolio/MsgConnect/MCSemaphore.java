package org.quarolio.MsgConnect;

public class MCSemaphore {

  /**
   * Count of available permits, guarded by this object's monitor.
   */
  protected  long permits;

  /**
* Create a Semaphore with the given initial number of permits.
* Using a seed of one makes the semaphore act as a mutual exclusion lock.
* Using a seed greater than one makes the semaphore act
* as a bounded buffer with the indicated number of slots.
* Using a seed of zero can be used to
* force synchronization.
**/

  public MCSemaphore(long initial)
  { permits = initial; }

  /**
*  Return a permit and wake up one waiting thread.
*/

  public synchronized void release()
  {
    ++permits;
    // A single notify suffices because exactly one permit was added.
    notify();
  }

/**
  Wait until a permit is available, and take one.
  @exception InterruptedException if the thread is interrupted
       while waiting. (In which case the semaphone is unaffected.)
**/


  public void acquire() throws InterruptedException {
    // An interrupt that is already pending is reported before any permit is taken.
    if (Thread.interrupted()) throw new InterruptedException();

    synchronized(this)
    {
      try
      {
        while (permits <= 0) wait();
        --permits;
      }
      catch(InterruptedException ex)
      {
        // Passes on a notification this thread may have absorbed, so a released permit does not
        // sit unused while another waiter sleeps.
        notify();
        throw ex;
      }
    }
  }

/**
   Wait until a permit is available, or the timeout occurs;
   If a permit is available, take one and return true.
   @exception InterruptedException if the thread is interrupted
       while waiting. (In which case the semaphore is unaffected.)
**/

  public boolean attempt(long msecs) throws InterruptedException {
    if (Thread.interrupted()) throw new InterruptedException();

    synchronized(this)
    {
      // A free permit is taken without waiting, even when msecs is 0 or negative.
      if (permits > 0)
      {
        --permits;
        return true;
      }
      else if (msecs <= 0)
       return false;
      else
      {
        long startTime = System.currentTimeMillis();
        long waitTime = msecs;

        try
        {
          for (;;)
          {

            wait(waitTime);
            if (permits > 0)
            {
              --permits;
              return true;
            }
            else
            {
              // The remaining time is measured from the first wait, so early wakeups do not extend
              // the total. Example: msecs 1000 with 300 elapsed waits 700 more.
              waitTime = msecs - (System.currentTimeMillis() - startTime);
              if (waitTime <= 0)
                return false;
            }
          }
        }
        catch(InterruptedException ex)
        {
          notify(); throw ex;
        }
      }
    }
  }
}
