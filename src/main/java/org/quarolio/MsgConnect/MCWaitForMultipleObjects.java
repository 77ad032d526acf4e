/*
 * Waits on an array of events by polling. waitAny checks each event with a zero wait every 10 ms
 * until one is set or the timeout passes.
 */
package org.quarolio.MsgConnect;

public class MCWaitForMultipleObjects {
	protected MCThreadPool pool = null;
	protected MCEvent[] events = null;
	protected boolean[] fired = null;
	protected MCSemaphore signal = new MCSemaphore(0);

	public MCWaitForMultipleObjects(MCThreadPool pool, MCEvent[] events) {
		this.pool = pool;
		this.events = events;
		fired = new boolean[events.length];
		for (int i = 0; i < fired.length; i++) {
			fired[i] = false;
		}
	}

	public MCEvent waitAll(int timeout) {
		return null;
	}

	public MCEvent waitAll() {
		return null;
	}

	/**
	 * Checks events in array order, so the lowest index wins when several are set. Returns null on
	 * timeout, and returns at once when timeout is zero or less.
	 */
	public synchronized MCEvent waitAny(int timeout) throws InterruptedException {
		long startTime = System.currentTimeMillis();
		while ((System.currentTimeMillis() - startTime) < timeout) {
			int i = 0;
			for (i = 0; i < events.length; i++) {
				if (events[i].waitFor(0)) {
					return events[i];
				}
			}
			Thread.sleep(10);
		}
		return null;
	}

	public MCEvent waitAny() throws InterruptedException {
		// Integer.MAX_VALUE milliseconds is about 24.8 days.
		return waitAny(Integer.MAX_VALUE);
	}

	public void close() {
	}

}
