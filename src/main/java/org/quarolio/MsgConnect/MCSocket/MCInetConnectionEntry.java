package org.quarolio.MsgConnect.MCSocket;

import java.io.Serializable;

import org.quarolio.MsgConnect.MCBase.MCMessage;
import org.quarolio.MsgConnect.MCBase.MCMessageInfo;
import org.quarolio.MsgConnect.MCMutex;
import org.quarolio.MsgConnect.MCStream;

/**
 * A special class that is used by the MsgConnect engine to work with
   internal message representation. Usually can not be accessed or
   set explicitly. It is maintained and managed by the engine itself.
   If using this component as a base class for some Internet-based
   transport (like TCP or HTTP), this class usually needs some
   derivation to fit the needs of implementing specificity.<br>
   This class could be used as a base entity in transport implementations
   if necessary.<br>
 */
public class MCInetConnectionEntry implements Serializable {
	/** The number of the delivery/receiving attempts in progress. */
  protected int attempt   = 0;
/** The transparent value usually used by a transport transformers
      (mainly used by encryption transformers) to handle
      delivery cancel procedure. */
  protected long cancelID  = 0;
/** Used to store the index of an active compression transformer
      used by the transport transformers. */
  protected int compressID = 0;

/**
A critical section corresponding to the current object which is
      usually used by a concrete transport to protect operations
      inside the current object's context.
   */
  protected MCMutex CS   = new MCMutex();
/** Used to store the index of an active encryption transformer
      used by the transport transformers. */
  protected int encryptID = 0;
/** Reserved. */
  protected MCStream incomingStream = null;
/** Used to store the actual message information which is processed. */
  protected MCMessageInfo info = null;
/** The internal timestamp of the last action performed with
      the corresponding connection. Can be used by the transport
      object to detect inactive connections and stale connection
      destructions. */
  protected long lastActionTime = 0;
/** Used to hold the computed length of a message. Used by the familiar
      transport transformers to proceed and compute the size of the
      message before message's complete unpacking is started. */
  protected int msgSize = 0;
/** Reserved. */
  protected MCStream outgoingStream = null;
/** The job instance which is used to process the connection. */
  protected MCInetTransportJob processingJob = null;
/** Used to hold a full IP-based address of the peer nearby. */
  protected String remoteAddress = null;
/** Used to hold a shorten IP-based address of the peer nearby. */
  protected String remoteSAddress = null;
/** Used to store the index of an active seal transformer
      used by the transport transformers. */
  protected int sealID = 0;
/** Used to hold the last transport client ID value. */
  protected int clientID = 0;
  /**
     true for those incoming cases when MsgConnect can not discover
     the name of the right transport transformer.
   */
  protected boolean rejectedTransformer = false;

  /**
   * Every entry takes a fresh id from MCMessage.getUniqueID() when it is built. setConnID can
   * overwrite it, and reset() leaves it unchanged.
   */
  protected int connID = MCMessage.getUniqueID();


  /** Child destructor hook; does nothing in this class. */
  public void destroy() {
  }

////////////////////////////////////////////////////////////////
/**
Use this method to change the delivery/receiving attempt value.
   Only for the transport usage.
 @param attempt int: a new value of the attempt index.
 */
  public void setAttempt( int attempt ) {
    // Like the other setters, this is a plain field write with no locking. reset() is the only
    // method here that takes CS, so callers that share the entry enter getCS() themselves where
    // they need it.
    this.attempt = attempt;
  }
/**
Returns the current delivery/receiving attempt index/number.
   Only for the transport usage.
 @return int: the current index of the delivery/receiving attempt.
 */
  public int getAttempt(){return attempt;}

  /**
Use this method to set the value of the cancelID for the
   entity. Only transport transformers can use this
   feature which needs the cancelation procedure internal support.
 @param cancelID long: a value of the cancel ID to store in the current entity.
   */
  public void setCancelID( long cancelID ) {
    // Stored as given; this class never reads or interprets the value, and reset() puts it back to
    // 0.
    this.cancelID = cancelID;
  }

  /**
This method returns the value of the cancelID for the entity.
   Only transport transformers can use this
   feature which needs the cancelation procedure internal support.
 @return long: the value of the cancelID for the entity.
   */
  public long getCancelID(){return cancelID;}

////////////////////////////////////////////////////////////////
/**
Use this method to set the value of the compressID for the
   entity. Only transport transformers can use this
   feature which needs the compression procedure internal support.
 @param compressID int: a value of the compress ID to store in the current entity.
 */
  public void setCompressID( int compressID ) {
    // reset() sets this to -1, while a newly built entry starts at 0.
    this.compressID = compressID;
  }
  /**
This method returns the value of the compressID for the entity.
   Only transport transformers can use this
   feature which needs the compression procedure internal support.
 @return int: the value of the compressID for the entity.
 */
  public int getCompressID(){return compressID;}

////////////////////////////////////////////////////////////////
/**
Use this method to access the critical section of the current entity.
   Only the transport implementation or transport transformers can use
   this feature.
 @return MCMutex: the entity's immanent critical section.
 */
  public MCMutex getCS(){return CS;}

////////////////////////////////////////////////////////////////
/**
Use this method to set the value of the encryptID for the
   entity. Only transport transformers can use this
   feature which needs the encryption procedure internal support.
 @param encryptID int: a value of the encrypt ID to store in the current entity.
 */
  public void setEncryptID( int encryptID ) {
    this.encryptID = encryptID;
  }
/**
This method returns the value of the encryptID for the entity.
   Only transport transformers can use this
   feature which needs the encryption procedure internal support.
 @return int: the value of the encryptID for the entity.
 */
  public int getEncryptID(){return encryptID;}

////////////////////////////////////////////////////////////////
/**
Use this method to set the value of the current mesage information
   associated with the currently processed message.
 @param i MCMessageInfo: the message info to set inside the entity.
 */
  public void setInfo( MCMessageInfo i ) {
    // reset() passes null here, so getInfo() may return null after a reset.
    info = i;
  }
/**
Use this method to get the message info associated with the
   currently processed message.
 @return MCMessageInfo: the associated with the entity message info.
 */
  public MCMessageInfo getInfo(){return info;}

////////////////////////////////////////////////////////////////
/**
Use this method to set the value of the last action time
   to the passed value.
 @param t long: last action time to set for the connection.
 */
  public void setLastActionTime( long t ) {lastActionTime = t;}
/**
Use this method to get the value of the last action time.
 @return long: the value of the last action time.
 */
  public long getLastActionTime(){return lastActionTime;}

////////////////////////////////////////////////////////////////
/**
Use this method to set the value of the size of the processed message.
 @param s int: a value of the processed message size to be set.
 */
  public void setMsgSize( int s ) {
    // The size is only stored. Nothing here checks it against the streams, and reset() sets it
    // back to 0.
    msgSize = s;
  }
/**
Returns the length of the currently processed message.
 @return int: the length of the currently processed message.
 */
  public int getMsgSize(){return msgSize;}

////////////////////////////////////////////////////////////////
  /**
Use this method to associate the currently used transport job with this
   connection entry.
 @param  paramProcessingJob MCInetTransportJob: the transport job to be associated with the entry.   */
  public void setProcessingJob(MCInetTransportJob paramProcessingJob)
  {
    // The entry and the job refer to each other. The listener sets this right after the job is
    // initialized with the entry.
    processingJob = paramProcessingJob;
  }
  /**
Use this method to obtain a transport job currently used to
   process this connection entry.
 @return MCInetTransportJob: the transport job currently associated with this entry.
   */
  public MCInetTransportJob getProcessingJob(){return processingJob;}

////////////////////////////////////////////////////////////////
/**
Use this method to set a full IP-based address of the peer nearby the entity.
 @param remoteAddress String: the full IP-based address of the peer nearby to set.
 */
  public void setRemoteAddress( String remoteAddress ) {
    // The listener fills this from createSMessenger with the accepted peer's IP and port. reset()
    // does not clear it.
    this.remoteAddress = remoteAddress;
  }

/**
Use this method to get a full IP-based address of the peer nearby the entity.
 @return String: the full IP-based address of the peer nearby.
 */
  public String getRemoteAddress(){return remoteAddress;}

////////////////////////////////////////////////////////////////
/**
Use this method to set a short IP-based address of the peer nearby the entity.
 @param remoteSAddress String: the short IP-based address of the peer nearby to set.
 */
  public void setRemoteSAddress( String remoteSAddress ) {
    this.remoteSAddress = remoteSAddress;
  }

/**
Use this method to get a short IP-based address of the peer nearby the entity.
 @return String: the short IP-based address of the peer nearby.
 */
  public String getRemoteSAddress(){return remoteSAddress;}

////////////////////////////////////////////////////////////////
/**
Use this method to set the value of the sealID for the
   entity. Only transport transformers can use this
   feature which needs the seal procedure internal support.
 @param sealID int: a value of the seal ID to store in the current entity.
 */
  public void setSealID( int sealID ) {
    this.sealID = sealID;
  }
/**
This method returns the value of the sealID for the entity.
   Only transport transformers can use this
   feature which needs the seal procedure internal support.
 @return int: the value of the sealID for the entity.
 */
  public int getSealID(){return sealID;}
////////////////////////////////////////////////////////////////
/**
Use this method to set the wrapper intended to process the outgoing
   stream associated with the pending message.
   Only a transport implementation or a transport transformer
   can associate the wrapper with the entity.
   If a wrapper already associated,
   it will be closed then replaced with a new one.
 @param w MCStream: the wrapper to be associated with the pending message stream.
 */
  public void setOutgoingStream( MCStream w ) {
    // The old stream is closed before it is replaced. Passing the same stream again closes it and
    // keeps the closed stream. Passing null closes the current one and leaves none.
    if ( null != outgoingStream ) {
        outgoingStream.close();
    }
    outgoingStream = w;
  }

  /**
This method returns the stream intended to process the outgoing
   stream associated with the pending message.
 @return MCStream: the wrapper that is used to process the outgoing stream
 associated with the pending message.
 */
  public MCStream getOutgoingStream(){return outgoingStream;}

////////////////////////////////////////////////////////////////
/**
Use this method to set the wrapper intended to process the incoming
   stream associated with the pending message.
   Only a transport implementation or a transport transformer
   can associate the wrapper with the entity.
   If a wrapper already associated,
   it will be closed then replaced with a new one.
 @param w MCStream: the wrapper to be associated with the pending message stream.
 */
  public void setIncomingStream( MCStream w ) {
    // Same rule as setOutgoingStream: the old stream is closed first, passing the same stream
    // keeps a closed one, and null just closes and clears.
    if ( null != incomingStream ) {
        incomingStream.close();
    }
    incomingStream = w;
  }

  /**
This method returns the stream intended to process the incoming
   stream associated with the pending message.
 @return MCStream: the wrapper that is used to process the incoming stream
 associated with the pending message.
 */
  public MCStream getIncomingStream(){return incomingStream;}

////////////////////////////////////////////////////////////////
  /**
   This method returns the last value of the client ID registered
     by the transport with the client.
   @return int: the last value of the client ID regitered for the connection.
    */
  public int getClientID(){return clientID;}
  /**
  Use this method to set the value of the client ID registered
     with the client for this connection. The transport engine is responsible
     for assigning the client ID for a client and for a connection, so
     it is better to use this method to fix a client ID assigned with a
     transport job.
   @param id int: the new value of a client ID registered with a current engine.  */
  public void setClientID( int id ) {clientID = id;}

  /**
Use this method to find out if there was a problem with the transformers
   used between this and the remote machine.
 @return boolean: true if there was a problem with the transformer, or false otherwise.   */
  public boolean getRejectedTransformer(){return rejectedTransformer;}

  /**
   Use this method to set the transformer rejected status.
 @param rt boolean: true if there was a problem with the transformer, or false otherwise. */
  public void setRejectedTransformer( boolean rt ) {
    // reset() puts this back to false so that a reused entry does not carry over an earlier
    // rejection.
    rejectedTransformer = rt;
  }

  public int getConnID() {
    return connID;
  }

  public void setConnID( int id ) {
    // The id is replaced without any check, so two entries may end up with the same id.
    connID = id;
  }
////////////////////////////////////////////////////////////////
/**
Use this method to reset all values of itself that represent
   various transport transformers state. This method is useful,
   for example, to completely reuse already packed message info
   objects, i.e. the back route for a peer-to-peer transports.
 */
  public void reset() {
    // CS is held so that any code which also enters this entry's CS never sees a half-reset state.
    // Remote addresses, streams, the processing job, lastActionTime and connID are not touched
    // here.
    CS.enter();

    setAttempt(0);
    setCancelID(0);
    // The transformer indices become -1 here, not 0. Code that tests for "no transformer" sees -1
    // after a reset.
    setEncryptID(-1);
    setCompressID(-1);
    setSealID(-1);
    setMsgSize(0);
    setInfo( null );

    // These two fields are written directly, not through their setters; the effect is the same.
    clientID = 0;
    rejectedTransformer = false;
    CS.leave();
  }

} // class

// end of file
