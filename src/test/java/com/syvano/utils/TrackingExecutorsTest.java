/*
 * Checks that both tracking executors list the thread running a task while it runs and drop it
 * once the task ends. The shared helper blocks one task on a latch and compares the snapshot's
 * keys with that worker thread. It then releases the task, shuts the executor down, and expects an
 * empty snapshot.
 */
package com.syvano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class TrackingExecutorsTest {

    /** Runs one blocking task and checks that the executor tracks its worker while it runs. */
    private static void assertTracksWhileRunning(ExecutorService executor,
                                                 Supplier<Map<Thread, Throwable>> snapshot) throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // A one-element array lets the lambda hand its thread out to the test.
        Thread[] worker = new Thread[1];
        executor.execute(() -> {
            worker[0] = Thread.currentThread();
            started.countDown();
            try {
                // The wait is bounded so a failing assertion cannot leave the worker blocked
                // forever.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        // The snapshot is taken only after the task has signalled that it started.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singleton(worker[0]), snapshot.get().keySet());

        release.countDown();
        executor.shutdown();
        // Termination is awaited before the final snapshot so no task is still finishing.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(snapshot.get().isEmpty());
    }

    @Test
    public void poolTracksRunningTasksUntilTheyFinish() throws Exception {
        // One core and one maximum thread with an unbounded queue; afterwards the pool's list of
        // active runnables must also be empty.
        TrackingThreadPoolExecutor pool = new TrackingThreadPoolExecutor(1, 1, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        assertTracksWhileRunning(pool, pool::snapshotActiveThreads);
        assertTrue(pool.getActiveRunnables().isEmpty());
    }

    @Test
    public void scheduledExecutorTracksRunningTasksUntilTheyFinish() throws Exception {
        // Thread::new serves as the thread factory.
        TrackingScheduledExecutor scheduler = new TrackingScheduledExecutor(1, Thread::new);
        assertTracksWhileRunning(scheduler, scheduler::snapshotActiveThreads);
    }
}
