package org.quarolio.MsgConnect.MCSocket;

/**
 * Implements relatively simple
 * TCP-based transport. It is believed that using this transport is quite
   straightforward, just - set destination IP/TCP addresses and
   attach to the engine.
   If using this component as a base class for some Internet-based
   transport (like TCP or HTTP) is necessary, it usually needs
   lots of derivations to fit the needs of implementing
   specificity. The generic base transport object for TCP connections
   is MCInetTransport which is intended to implement all generic
   TCP features.<br>
 */
public class MCSocketTransport extends MCInetTransport {
	
public MCSocketTransport() {
    super();
    // Set after super() so this name replaces whatever the base constructor assigned.
    defaultTransportName = "SOCKET";
}

  /** Destructor hook; does nothing in this class. */
  public void destroy() {
  }

/** Should this transport establish the outgoing connection in order
      to deliver a message? This transport does need passive delivery for
      a message. */
  protected boolean needLiveConnectionForDelivery() {return false;}

/**
This method is used to generate an appropriate transport job
   that will be used to process each generated connection
   by the current transport. This method must be overriden
   in a derived transport class if it is implemented.
   MsgConnect engine will use it internally.
 @return MCInetTransportJob: a new instance of the derived transport job
   class that will be used to process current transport connection.
 */
  protected MCInetTransportJob createTransportJob() {
	  MCInetTransportJob job = new MCSocketTransportJob();
	  // Buffer sizes and speed limits are read from the transport when each job is created, one
	  // job per connection.
	  job.adjustBufferSize(incomingBufferSize, outgoingBufferSize);
	  job.adjustSpeedLimits(incomingSpeedLimit, outgoingSpeedLimit);
	  return job;
  }

/**
A simple callback that is used to generate the connection entry objects.
 @return MCInetConnectionEntry: a generated connection entry.
 */
  protected MCInetConnectionEntry createConnectionEntry() {
    // A plain entry is enough here; this transport adds no per-connection state of its own.
    return new MCInetConnectionEntry();
  }

/** Use this method to get the regulated delivery interval obtained
      from transport settings. It is usually here for internal engine's
      stuff, don't use it directly. */
  protected long getDeliveryInterval() {return getAttemptsInterval();}

} // class end

// end of file
