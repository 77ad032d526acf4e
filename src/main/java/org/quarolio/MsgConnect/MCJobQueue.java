/*
 * Contract between a worker thread and the pool that feeds it jobs and removes it.
 */
package org.quarolio.MsgConnect;

public interface MCJobQueue {
  public MCAbstractJob getJob();
  public int getThreadSize();
  public int getActualThreadSize();
  public void removeThread(MCWorkerThread t);
}
