/*
 * Checks BillingTask's run bookkeeping: the cap on executions, error delivery, and how a
 * single-use task stays executing until finish or a timeout. Each task is an anonymous subclass
 * with its own execute, register and run are called directly, and the timeout is reached by
 * advancing Robolectric's system clock.
 */
package com.syvano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BillingTaskTest {

    /**
     * A single-use task with the given id whose execute does nothing, so only the task's own
     * bookkeeping is under test.
     */
    private static BillingTask singleUse(int id) {
        return new BillingTask(id, true) {
            @Override
            public void execute() {
            }
        };
    }

    @Test
    public void executesOnAtMostThreeRuns() {
        AtomicInteger executions = new AtomicInteger();
        BillingTask task = new BillingTask() {
            @Override
            public void execute() {
                executions.incrementAndGet();
            }
        };
        // Five runs of a task built with the no-argument constructor execute it only three times,
        // after which it reports being over its retry limit.
        for (int i = 0; i < 5; i++) task.run();

        assertEquals(3, executions.get());
        assertTrue(task.isOverRetryLimit());
    }

    @Test
    public void failedExecutionReachesOnErrorAndReleasesTheTask() {
        AtomicReference<Exception> error = new AtomicReference<>();
        // The exception thrown from execute is passed to onError, and the task ends neither
        // executing nor registered.
        BillingTask task = new BillingTask(BillingTask.TASK_BUY) {
            @Override
            public void execute() {
                throw new IllegalStateException("billing unavailable");
            }

            @Override
            public void onError(Exception ex) {
                error.set(ex);
            }
        };
        task.register();
        task.run();

        assertEquals("billing unavailable", error.get().getMessage());
        assertFalse(task.isExecuting());
        assertFalse(task.isRegistered());
    }

    @Test
    public void singleUseTaskStaysBusyUntilFinishedOrTimedOut() {
        BillingTask finished = singleUse(501);
        finished.register();
        finished.run();
        // Unlike the earlier tasks, a single-use task is still executing after run returns and is
        // released only by finish.
        assertTrue(finished.isExecuting());
        finished.finish();
        assertFalse(finished.isExecuting());
        assertFalse(finished.isRegistered());

        BillingTask stuck = singleUse(502);
        stuck.register();
        stuck.run();
        assertTrue(stuck.isRegistered());
        // Without finish, advancing the clock by 121 seconds ends both the executing state and the
        // registration.
        ShadowSystemClock.advanceBy(121, TimeUnit.SECONDS);
        assertFalse(stuck.isExecuting());
        assertFalse(stuck.isRegistered());
    }
}
