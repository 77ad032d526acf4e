/*
 * Runs the accept loop of the socket transport. initialize binds a listening socket to the owner's
 * messenger address and port, and run keeps accepting connections until the job is terminated or
 * an accept fails. Each accepted socket gets a new transport job and connection entry from the
 * owner. The entry is added to the owner's connection list and the job is posted to the owner's
 * thread pool, all under the owner's critical section.
 */
package org.quarolio.MsgConnect.MCSocket;

import org.quarolio.MsgConnect.MCSemaphore;
import org.quarolio.MsgConnect.MCSock.EMCSockError;
import org.quarolio.MsgConnect.MCSock.MCSocket;
import org.quarolio.MsgConnect.MCSock.MCSocketJob;
import org.quarolio.MsgConnect.MCSock.MCStdSocket;

public class MCInetListenerJob extends MCSocketJob
{
  protected boolean initialized;
  protected MCInetTransport owner;
  protected MCSocket listener;
  protected MCSemaphore startSignal;

  public MCInetListenerJob()
  {
    this.initialized = false;
    this.owner = null;
    this.listener = null;
    this.startSignal = new MCSemaphore(0L);
  }

  /**
   * setOwner must be called first, since the address and port come from the owner. Any failure
   * while creating the socket is rethrown as EMCSockError with the original message.
   */
  public void initialize()
    throws EMCSockError
  {
    try
    {
      this.listener = new MCStdSocket();
    }
    catch (Exception e)
    {
      throw new EMCSockError(e.getMessage());
    }

    this.listener.setLocalAddress(this.owner.getMessengerAddress());
    this.listener.setLocalPort(this.owner.getMessengerPort());
    this.listener.init(MCSocket.istStream);
    this.listener.bind();
    this.listener.listen(-1);

    this.initialized = true;
  }

  public void setOwner(MCInetTransport owner)
  {
    this.owner = owner;
  }

  public MCInetTransport getOwner()
  {
    return this.owner;
  }

  public void finalize()
  {
    this.listener.close(false);
  }

  public boolean isInitialized()
  {
    return this.initialized;
  }

  protected boolean acceptConnection()
    throws EMCSockError
  {
    MCSocket socket;
    MCInetTransportJob job = null;
    MCInetConnectionEntry entry = null;

    // Any false result ends the run loop.
    if (this.listener.getState() != MCSocket.issListening)
      return false;
    try
    {
      socket = this.listener.accept();

      // If termination was requested while accept was blocked, the new socket is closed at once
      // instead of being handed to a job.
      if (getTerminated())
      {
        socket.close(true);

        return false;
      }
    }
    catch (Exception e)
    {
      return false;
    }

    this.owner.criticalSection.enter();
    try
    {
    job = this.owner.createTransportJob();
    job.setOwner(this.owner);
    job.initialize(socket, this.owner.createConnectionEntry());

    entry = job.getEntry();
    entry.setRemoteAddress(this.owner.createSMessenger(0, socket.getRemoteAddress(), socket.getRemotePort()));
    entry.setSocket(socket);
    entry.setProcessingJob(job);
    entry.setLastActionTime(System.currentTimeMillis());

    entry.getCS().enter();
    this.owner.getConnections().add(entry);
    entry.getCS().leave();

    this.owner.threadPool.postJob(job);
    }
    catch (Exception e)
    {
      // A connection that could not be handed to a job is closed.
      socket.close(true);
      throw e;
    }
    finally
    {
    this.owner.criticalSection.leave();
    }

    return true;
  }

  public void run()
  {
    // Released before the first accept, so a thread waiting on getStartSignal knows the loop has
    // started.
    this.startSignal.release();

    while (!this.terminated)
      try
      {
        if (acceptConnection())
          continue;
        return;
      }
      catch (Exception e)
      {
        return;
      }
  }

  public MCSemaphore getStartSignal()
  {
    return this.startSignal;
  }
}
