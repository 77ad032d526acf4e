/*
 * Carries the state of one connection in the socket transport: the socket and its remote address,
 * the incoming and outgoing streams, and the job that processes it. It also holds the negotiated
 * compress, encrypt and seal ids, the message size and the attempt count. The getters and setters
 * take no lock themselves. The entry's mutex is exposed through getCS so callers can guard
 * compound updates, as reset does and as the listener does when it adds the entry to the owner's
 * connection list.
 */
package org.quarolio.MsgConnect.MCSocket;

import java.io.Serializable;

import org.quarolio.MsgConnect.MCBase.MCMessageInfo;
import org.quarolio.MsgConnect.MCMutex;
import org.quarolio.MsgConnect.MCSock.MCSocket;
import org.quarolio.MsgConnect.MCStream;

public class MCInetConnectionEntry implements Serializable
{
  protected int attempt;
  protected long cancelID;
  protected int compressID;
  /**
   * Created once per entry and never replaced, so every caller of getCS locks the same object.
   */
  protected MCMutex CS;
  protected int encryptID;
  protected MCStream incomingStream;
  protected MCMessageInfo info;
  protected byte infoState;
  /**
   * The listener sets this to the accept time in milliseconds from System.currentTimeMillis, and
   * reset does not touch it.
   */
  protected long lastActionTime;
  protected int msgSize;
  protected MCStream outgoingStream;
  protected MCInetTransportJob processingJob;
  protected String remoteAddress;
  protected int sealID;
  protected MCSocket socket;
  protected int clientID;
  protected boolean rejectedTransformer;

  public MCInetConnectionEntry()
  {
    this.attempt = 0;
    this.cancelID = 0L;
    this.compressID = 0;
    this.CS = new MCMutex();
    this.encryptID = 0;
    this.incomingStream = null;
    this.info = null;
    // A new entry starts with info state 5 and transform ids of 0. reset later sets the ids to -1
    // instead and leaves the info state as it is.
    this.infoState = 5;
    this.lastActionTime = 0L;
    this.msgSize = 0;
    this.outgoingStream = null;
    this.processingJob = null;
    this.remoteAddress = null;
    this.sealID = 0;
    this.socket = null;
    this.clientID = 0;
    this.rejectedTransformer = false;
  }

  public void destroy()
  {
  }

  public void setAttempt(int attempt)
  {
    this.attempt = attempt;
  }

  public int getAttempt()
  {
    return this.attempt;
  }

  public void setCancelID(long cancelID)
  {
    this.cancelID = cancelID;
  }

  public long getCancelID()
  {
    return this.cancelID;
  }

  public void setCompressID(int compressID)
  {
    this.compressID = compressID;
  }

  public int getCompressID()
  {
    return this.compressID;
  }

  public void setInfoState(byte infoState)
  {
    this.infoState = infoState;
  }

  public byte getInfoState()
  {
    return this.infoState;
  }

  public MCMutex getCS()
  {
    return this.CS;
  }

  public void setEncryptID(int encryptID)
  {
    this.encryptID = encryptID;
  }

  public int getEncryptID()
  {
    return this.encryptID;
  }

  public void setInfo(MCMessageInfo info)
  {
    this.info = info;
  }

  public MCMessageInfo getInfo()
  {
    return this.info;
  }

  public void setLastActionTime(long lastActionTime)
  {
    this.lastActionTime = lastActionTime;
  }

  public long getLastActionTime()
  {
    return this.lastActionTime;
  }

  public void setMsgSize(int msgSize)
  {
    this.msgSize = msgSize;
  }

  public int getMsgSize()
  {
    return this.msgSize;
  }

  public void setProcessingJob(MCInetTransportJob processingJob)
  {
    this.processingJob = processingJob;
  }

  public MCInetTransportJob getProcessingJob()
  {
    return this.processingJob;
  }

  public void setRemoteAddress(String remoteAddress)
  {
    this.remoteAddress = remoteAddress;
  }

  public String getRemoteAddress()
  {
    return this.remoteAddress;
  }

  public void setSealID(int sealID)
  {
    this.sealID = sealID;
  }

  public int getSealID()
  {
    return this.sealID;
  }

  public void setOutgoingStream(MCStream outgoingStream)
  {
    this.outgoingStream = outgoingStream;
  }

  public MCStream getOutgoingStream()
  {
    return this.outgoingStream;
  }

  public void setIncomingStream(MCStream incomingStream)
  {
    this.incomingStream = incomingStream;
  }

  public MCStream getIncomingStream()
  {
    return this.incomingStream;
  }

  public void setSocket(MCSocket socket)
  {
    this.socket = socket;
  }

  public MCSocket getSocket()
  {
    return this.socket;
  }

  public int getClientID()
  {
    return this.clientID;
  }

  public void setClientID(int clientID)
  {
    this.clientID = clientID;
  }

  public boolean getRejectedTransformer()
  {
    return this.rejectedTransformer;
  }

  public void setRejectedTransformer(boolean rejectedTransformer)
  {
    this.rejectedTransformer = rejectedTransformer;
  }

  /**
   * Clears the per-message state while holding CS, so another thread that takes the lock never
   * sees it half cleared. The socket, streams, remote address, processing job, last action time
   * and info state are kept, so the entry can be reused for the next message on the same
   * connection.
   */
  public void reset()
  {
    this.CS.enter();

    setAttempt(0);
    setCancelID(0L);
    setEncryptID(-1);
    setCompressID(-1);
    setSealID(-1);
    setMsgSize(0);
    setInfo(null);

    this.clientID = 0;
    this.rejectedTransformer = false;
    this.CS.leave();
  }
}
