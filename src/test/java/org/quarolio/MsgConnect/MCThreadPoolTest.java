/*
 * Checks MCThreadPool and MCWorkerThread with latches. With a one-thread limit, a single worker is
 * reused, and a job posted after clear still runs. A worker built around one job runs that job and
 * then ends. The class timeout runs each test on a separate thread for at most 20 s, and tearDown
 * clears the pool.
 */
package org.quarolio.MsgConnect;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class MCThreadPoolTest {

    final MCThreadPool pool = new MCThreadPool();

    @AfterEach
    void tearDown() {
        pool.clear();
    }

    /**
     * A job whose only effect is to count the latch down, so a test can await it with a timeout.
     */
    static MCAbstractJob countDown(CountDownLatch done) {
        return new MCAbstractJob() {
            public void run() {
                done.countDown();
            }
        };
    }

    @Test
    public void aLimitOfOneKeepsOneThreadAndJobsStillRunAfterClear() throws Exception {
        pool.setThreadSize(1);
        CountDownLatch first = new CountDownLatch(1);
        MCAbstractJob job = countDown(first);
        pool.postJob(job);
        assertTrue(first.await(5, TimeUnit.SECONDS));
        // The worker goes back to wait for the next job in getJob.
        while (job.getThread().getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
        // The second job must reuse the idle worker; the next line checks that the pool still has
        // exactly one thread.
        CountDownLatch second = new CountDownLatch(1);
        pool.postJob(countDown(second));
        assertTrue(second.await(5, TimeUnit.SECONDS));
        assertEquals(1, pool.getActualThreadSize());
        // Jobs must still run after clear, so the pool has to start a worker again when needed.
        pool.clear();
        CountDownLatch third = new CountDownLatch(1);
        pool.postJob(countDown(third));
        assertTrue(third.await(5, TimeUnit.SECONDS), "a job posted after clear never ran");
    }

    @Test
    public void aWorkerBuiltForOneJobRunsIt() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        MCWorkerThread worker = new MCWorkerThread(countDown(done));
        worker.start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Once its single job is done, the worker thread must end within 5 s.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
