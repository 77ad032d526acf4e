package org.quarolio.MsgConnect;

public class MCWorkerThread extends Thread {
	protected MCJobQueue jobQueue = null;
	protected volatile boolean terminated = false;
	protected MCAbstractJob job = null;

	public MCWorkerThread(MCJobQueue jobQueue) {
		super();
		this.jobQueue = jobQueue;
	}

	public MCWorkerThread(MCAbstractJob job) {
		super();
		this.job = job;
	}

	public void setTerminated() {
		terminated = true;
	}

	public boolean getTerminated() {
		return terminated;
	}

	/**
	 * Takes jobs until terminated. An exception from a job is logged and the loop goes on. A worker
	 * built for one job runs it once and ends.
	 */
	public void run() {
		while (false == terminated) {
			if (null != jobQueue)
				job = jobQueue.getJob();
			if (null != job) {
				try {
					job.setThread(this);
					job.run();

					job = null;
				} catch (Exception e) {
					MCGlobals.DEBUG_STACKTRACE(e);
					job = null;
				}
			} else {
				// With no job, the thread leaves when terminated, when it has no queue, when
				// getThreadSize() exceeds getActualThreadSize(), or when getThreadSize() is zero.
				if (true == terminated || // thread terminated from outside
					null == jobQueue || // the single job has run
					jobQueue.getThreadSize() > jobQueue.getActualThreadSize() ||
					jobQueue.getThreadSize() == 0) {
					//queue shrinked
					break; //while(...)
				}
			}
		}
		// Reached on every normal exit from the loop.
		if (null != jobQueue)
			jobQueue.removeThread(this);
	}
}
