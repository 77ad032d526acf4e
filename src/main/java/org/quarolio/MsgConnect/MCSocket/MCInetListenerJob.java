package org.quarolio.MsgConnect.MCSocket;

import java.net.SocketException;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCSemaphore;
import org.quarolio.MsgConnect.MCSock.MCSocket;
import org.quarolio.MsgConnect.MCSock.MCSocketJob;

/**
 * This class is intended to implement internal job of the transport's
   listener subsystem. An instance of this class
   is used by the corresponding GOS transport. If using this component
   as a base class for some Inet-based transport (like TCP or HTTP),
   this class usually needs some derivation to fit the needs of
   implementing specificity.<br>
 */
public class MCInetListenerJob extends MCSocketJob {
	
  /**
  This flag indicates if the job was successfully initialized
     and it can perform the role intended for it. If TRUE, the
     job is initialized and can perform it's job, otherwise the
     job is unable to accept incoming connections. No derived classes
     may change this variable (or override the corresponding
     method that operates with it) to avoid unexpected behaviour.<br>
   */
  protected boolean initialized = false;
/**
Used to hold a pointer to a parent transport object that created this job.
   */
  protected MCInetTransport owner = null;
/**
Used by this implementation to hold the raw listening socket.
   */
  protected MCSocket listener = null;
  /**
     An internal MsgConnect synchronization primitive that is used
     to signal to the engine that the listening thread has already
     been started successfully.
   */
  protected MCSemaphore startSignal  = new MCSemaphore( 0 );
/**
An internal MsgConnect synchronization primitive that is used
      to signal to the engine that the listening thread has already
      finished. This signal must be set in terminating process of the thread.
   */
  protected MCSemaphore finishSignal = new MCSemaphore( 0 );
/**
A constructor. Only the default constructor is supported by default.
   */
  public MCInetListenerJob() {
    super();
   }

  ///////
  public void initialize( MCSocket l ) throws EMCError {
    // Order matters: address and port are set before init, port reuse before bind, and bind before
    // listen. A SocketException from reusePort is turned into EMCError(8), and the other steps
    // throw EMCError on their own.
    listener = l;
    listener.setLocalAddress( owner.getMessengerAddress() );
    listener.setLocalPort( owner.getMessengerPort() );
    listener.init( MCSocket.istStream );
    try {
        if ( owner.getReuseServerPort() ){
            listener.reusePort();
        }
    } catch ( SocketException ee ) {throw new EMCError(EMCError.GenTransportFailure);}
    listener.bind();
    listener.listen(-1);
    // This is reached only if every step above succeeded, so isInitialized() stays false after any
    // failure.
    initialized = true;
  } // initialize

  /**
Use this method to set the owner's transport for this job to work.
   Only the framework can use this method.
 @param o MCInetTransport: the owner transport object to set for the job.
 */
  public void setOwner( MCInetTransport o ) {
    owner = o;
  }

/**
Use this method to obtain the transport that owns current job.
 @return MCInetTransport: the owner transport object for the job.
 */
  public MCInetTransport getOwner(){return owner;}

  /**
Closes the listening socket when the job is collected.
   It should not be called directly by anyone.
   */
  public void finalize() {
    listener.close( false );
  }

/**
Use this method to get the status of the job's current state.
 @return boolean: TRUE indicates that the job was successfully
   initialized and can be launched to perform the role of listener.
 */
  public boolean isInitialized(){return initialized;}

////////////////////////////////////////////////////////////////
  protected boolean acceptConnection() throws EMCError {
    MCSocket newClient = null;
    MCInetTransportJob clientThread = null;

    // accepts a new connection only while the socket is listening
    if ( listener.getState() != MCSocket.issListening ) return false;
    try {
      int n;
      for ( ;; ) {
        if ( getTerminated() ) return false;
        // A 100 ms wait bounds how long a terminate request goes unnoticed while no client
        // connects.
        n = listener.select(MCSocket.OP_ACCEPT, 100); // 100 msecs
        if ( 0 == (n & MCSocket.OP_ACCEPT) ) continue;
        // When select reports the event but accept returns null, the loop keeps waiting.
        if ( null != (newClient = listener.accept()) ) break;
      }
      // A client accepted just as termination began is closed and never handed to a job.
      if ( getTerminated() ) {
          newClient.close(true);
          return false;
      }
    } catch ( Exception ex ) {
      // Any failure in select or accept returns false, which ends the run() loop and stops
      // listening.
      return false;
    }

    // create a new working thread and post to the threadpool
    owner.enterCriticalSection();
    try {
      clientThread = owner.createTransportJob();

      clientThread.setOwner(owner);
      clientThread.initialize(newClient, owner.createConnectionEntry());

      MCInetConnectionEntry en = clientThread.getEntry();

      // The remote address is stored in the transport's messenger form, built from the peer's IP
      // and port.
      en.setRemoteAddress( owner.createSMessenger(0,0,newClient.getRemoteAddress(), newClient.getRemotePort()) );
      en.setProcessingJob(clientThread);
      // Inactivity timing for the new connection starts from the moment of accept.
      en.setLastActionTime( System.currentTimeMillis() );

      // and finally register a connection
      en.getCS().enter();
      try {
          // The entry's own CS is held while it is added to the list, in addition to the owner's
          // lock.
          owner.getConnections().add(en);
      } finally {
          en.getCS().leave();
      }
      // finally post the job to the threadpool
      owner.threadPool.postJob(clientThread);
    } finally {
      owner.leaveCriticalSection();
    }
    return true;
  } // acceptConnection


  /**
Main loop of the listener job: signals the start, accepts incoming
   connections until terminated or an accept fails, then closes the
   listener and signals the finish.
   */
  public void run() {

    // signal the world that we are started
    startSignal.release();

    // do the main loop -- accept connections
    try {
    // The loop ends when the job is terminated or an accept fails. Exceptions are swallowed so
    // that the listener is always closed and finishSignal always released.
    while ( true ) {
      if ( terminated ) break;
      if ( ! acceptConnection() ) break;
    }
    } catch ( Exception e ) {}

    // close the listener
    listener.finalize();
    // signal the world that we have finished
    finishSignal.release();
  }

  /**
   * startSignal is released as run() begins, and finishSignal only after the listener is closed.
   */
  public MCSemaphore getStartSignal(){return startSignal;}
  public MCSemaphore getFinishSignal(){return finishSignal;}
}
// end of file
