package org.quarolio.MsgConnect;

/**
 * Manual-reset event: once signalled it stays signalled until reset, and every waiter returns
 * true.
 */
public class MCEvent {
    
    protected int waiters = 0;
    protected boolean wasSignal = false;
    
        /**
         * signal - signals the event
         *
         */
    public void signal() {
      synchronized (this) {
            wasSignal = true;
            notifyAll();
        }
    }
    
    /**
     * waitFor - waits for the event for a timeout milliseconds
     * @param timeout timeout in milliseconds
     * @return true if event was signaled, false if timeout
     * @throws InterruptedException
     */
    public boolean waitFor(long timeout) throws InterruptedException {
      synchronized (this) {
        // A signal given before the wait is remembered, so a late waiter returns at once.
        if (wasSignal)
          return true;
        try {
          // A timeout of 0 only checks the state, so callers can poll with a zero wait.
          if (timeout > 0)
            wait(timeout);
        }
        catch(InterruptedException ex) {
          // An interrupt clears the signalled state for all waiters before the exception is
          // rethrown.
          wasSignal = false;
          waiters = 0;
          throw ex;
        }
        boolean signaled = wasSignal;
        if (--waiters == 0)
        { }
        return signaled;
      }
      
    }
    /**
     * reset - resets the event, e.g. re-initializes
     * 		event to unsignaled state.
     *
     */
    public void reset() {
      // Wakes no one. Later waitFor calls block until the next signal.
      wasSignal = false;  
    }
}
