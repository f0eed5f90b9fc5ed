/*
 * Provides a base Runnable for billing work that subclasses fill in through execute(), adding
 * id-based registration, a retry cap and a 120-second execution window. Callers register() a task
 * so isIdRunning can see its id, then run it. run() counts attempts, marks the task executing,
 * calls execute() and, in its finally step, wakes threads blocked in waitWhileExecuting. The
 * executing flag is cleared by finish(): reusable tasks reach it through signalWaiters, while
 * single-use tasks reach it only through an explicit finish() call or the timeout in isExecuting.
 * isExecuting and isRegistered expire their own state once the window passes, and isExecuting also
 * unregisters the id.
 */
package com.syvano.utils;

import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import util.Logger;

@SuppressWarnings("UnusedReturnValue")
public abstract class BillingTask implements Runnable {
    public static final int TASK_FETCH_SKU_DETAILS = 0;
    public static final int TASK_QUERY_PURCHASES = 1;
    public static final int TASK_FETCH_SUBS_DETAILS = 2;
    public static final int TASK_BUY = 3;
    public static final int TASK_QUERY_HISTORY = 4;
    public static final int TASK_FETCH_PURCHASES = 5;
    public static final int TASK_INITIALIZE = 6;
    public static final int TASK_REINITIALIZE = 7;
    public static final int TASK_ENSURE_VALID_SUB_STATE = 8;
    public static final int TASK_ENSURE_ENDED_FREE_TRIALS = 9;
    public static final int TASK_ENSURE_NOT_NULL_BILLING_CLIENT = 10;

    /**
     * Execution duration (in milliseconds).
     */
    private static final long executionDurationMs = 120000L; // 120 seconds.

    private final int taskId;
    private final boolean singleUse;
    /**
     * Counts down from -1, so each task built without an explicit id gets a distinct negative id
     * (-1, -2, ...). These ids are never added to runningIds and fall to the default name in
     * getName.
     */
    private final static AtomicInteger idCounter = new AtomicInteger(-1);
    /**
     * Holds ids rather than instances and is shared by every task, so two tasks with the same id
     * share one entry and either one can remove it.
     */
    private static final Set<Integer> runningIds = Collections.synchronizedSet(new HashSet<>());

    private final Throwable creationStack;

    /**
     * Incremented once per run() that passes the executing check and never reset, so the retry cap
     * spans the task's lifetime.
     */
    private int runCount = 0;

    private final AtomicReference<Thread> runningThread = new AtomicReference<>(null);
    private final AtomicBoolean executing = new AtomicBoolean(false);
    /**
     * Reset at each run, so onStart fires once per run, from the first finish() call.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicLong executionStartTime = new AtomicLong(0L);
    private final AtomicLong registeredTime = new AtomicLong(0L);

    public BillingTask() {
        this(idCounter.getAndDecrement(),
                false,
                AppUtils.isDebuggable() ? new Throwable() : null);
    }

    public BillingTask(@IntRange(from = 0) int taskId) {
        this(taskId, false, AppUtils.isDebuggable() ? new Throwable() : null);

        // The chained constructor runs first, then this rejects negative explicit ids so that
        // every explicit id can be registered.
        if (taskId < 0)
            throw new IllegalStateException("Id must be equal or greater than 0.");
    }

    public BillingTask(@IntRange(from = 0) int taskId, boolean singleUse) {
        this(taskId, singleUse, AppUtils.isDebuggable() ? new Throwable() : null);

        if (taskId < 0)
            throw new IllegalStateException("Id must be equal or greater than 0.");
    }

    public BillingTask(int taskId, boolean singleUse, @Nullable Throwable creationStack) {
        // Only store creation stack if debuggable app instance.
        if (AppUtils.isDebuggable()) {
            // Wraps the passed trace as the cause, so in debug builds toString shows where the
            // task was created; release builds keep null.
            this.creationStack = new Throwable(creationStack);
        } else this.creationStack = null;
        this.taskId = taskId;
        this.singleUse = singleUse;
    }

    private void signalWaiters() {
        // Reusable tasks end their execution window here. Single-use tasks stay executing until
        // finish() is called or isExecuting times them out, and finish() then also unregisters
        // them.
        if (!singleUse) finish();
        synchronized (this) {
            notifyAll();
        }
    }

    private int getRunCount() {
        return runCount;
    }

    private String getThreadStackTrace() {
        if (!AppUtils.isDebuggable()) return null;
        Thread handleThread = runningThread.get();

        if (handleThread != null) {
            Throwable th = new Throwable();
            th.setStackTrace(handleThread.getStackTrace());
            return android.util.Log.getStackTraceString(th);
        }

        return null;
    }

    public static boolean isIdRunning(int id) {
        return runningIds.contains(id);
    }

    private void ensureStarted() {
        // compareAndSet lets onStart fire only for the first finish() after run() resets the flag.
        if (started.compareAndSet(false, true))
            onStart();
    }

    public abstract void execute();

    /**
     * @return The stack trace on creation.
     */
    public Throwable getCreationStack() {
        return creationStack;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing use only taskId, so auto-id tasks stay distinct while two tasks
        // sharing an explicit id count as equal in sets.
        if (this == o) return true;
        if (!(o instanceof BillingTask)) return false;
        BillingTask task = (BillingTask) o;
        return taskId == task.taskId;
    }

    public final String getName() {
        // Unknown ids, including every negative auto id, map to normal_task.
        switch (taskId) {
            case TASK_ENSURE_ENDED_FREE_TRIALS:
                return "ensure_free_premium_ended";
            case TASK_ENSURE_VALID_SUB_STATE:
                return "ensure_subscription_state";
            case TASK_ENSURE_NOT_NULL_BILLING_CLIENT:
                return "ensure_billing_client";
            case TASK_INITIALIZE:
                return "initialize";
            case TASK_REINITIALIZE:
                return "reinitialize";
            case TASK_FETCH_PURCHASES:
                return "track_subscriptions";
            case TASK_FETCH_SKU_DETAILS:
                return "sku_details";
            case TASK_FETCH_SUBS_DETAILS:
                return "fetch_skus";
            case TASK_BUY:
                return "buy";
            case TASK_QUERY_HISTORY:
                return "query_purchase_history";
            case TASK_QUERY_PURCHASES:
                return "query_purchases";
            default:
                return "normal_task";
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes the id when the task is collected, so a dropped task does not leave its id
        // marked as running.
        unregister();
        super.finalize();
    }

    public final int getTaskId() {
        return taskId;
    }

    @Override
    public int hashCode() {
        return taskId;
    }

    public final boolean isOverRetryLimit() {
        // runCount is incremented before this check, so runs 1 to 3 execute and the fourth and
        // later runs are refused.
        return getRunCount() > 3;
    }

    public final boolean isExecuting() {
        if (executing.get()) {
            // Example: a task started at elapsed 10,000 ms and checked at 130,001 ms is past
            // 130,000, so it is finished, unregistered and reported as idle.
            if (SystemClock.elapsedRealtime() > (executionStartTime.get() + executionDurationMs)) {
                // Handle execution timeout.
                finish();
                unregister();
                return false;
            } else return true;
        } else return false;
    }

    public final boolean isRegistered() {
        if (isIdRunning(taskId)) {
            // Same 120 s window, measured from register() instead of from the start of execution.
            if (SystemClock.elapsedRealtime() > (registeredTime.get() + executionDurationMs)) {
                // Handle execution timeout.
                unregister();
                return false;
            } else return true;
        } else return false;
    }

    public final void finish() {
        // Fires onStart first if it has not yet fired this run, then clears the window and wakes
        // any thread in waitWhileExecuting.
        ensureStarted();
        executing.set(false);
        executionStartTime.set(0);
        if (singleUse) unregister();
        synchronized (this) {
            notifyAll();
        }
    }

    protected void onStart() {
    }

    public void onError(@Nullable Exception ex) {
    }

    /**
     * Get execution time overrun in milliseconds (how much milliseconds the code is out of its limit).
     *
     * @return A {@link long} representing the overrun interval of time in milliseconds.
     */
    public final long getExecutionOverrun() {
        // Example: a start at 5,000 ms and a current time of 130,000 ms give 130,000 - 5,000 -
        // 120,000 = 5,000 ms. Inside the window the result is clamped to 0. With no execution
        // running the start time is 0, so the value is measured from boot.
        return Math.max(0, SystemClock.elapsedRealtime() - executionStartTime.get() - executionDurationMs);
    }

    /**
     * Get registration time overrun in milliseconds (how much milliseconds the code is out of its limit).
     *
     * @return A {@link long} representing the overrun interval of time in milliseconds.
     */
    public final long getRegistrationOverrun() {
        return Math.max(0, SystemClock.elapsedRealtime() - registeredTime.get() - executionDurationMs);
    }

    @Override
    public void run() {
        // Records the thread so toString can print its live stack trace; the outer finally clears
        // it only if it still holds this thread.
        runningThread.set(Thread.currentThread());

        try {
            // If is currently executing, we should not run it again as it might
            // break the execution interval limitation imposed.
            if (executing.get()) {
                // A second run while the window is open does not execute; it calls finish(), which
                // clears the executing flag and wakes waiters.
                finish();
                return;
            }

            runCount++; // Increment run count.

            // Mark it as not started.
            this.started.set(false);

            // If over limit, don't execute it.
            if (!isOverRetryLimit()) {
                executing.set(true);
                executionStartTime.set(SystemClock.elapsedRealtime());

                try {
                    try {
                        execute();
                    } catch (Exception ex) {
                        if (AppUtils.isDebuggable())
                            Logger.d("BGNPurchasesManager", "Error while executing code.", AppUtils.asException(ex));

                        // An exception from execute() goes to onError and the method returns, but
                        // the finally block below still signals waiters and unregisters reusable
                        // tasks.
                        onError(ex);
                        return;
                    }
                } finally {
                    signalWaiters();
                    if (!singleUse) unregister();
                }
            } else {
                // Over the retry limit, waiters are woken and the id is removed without calling
                // execute().
                signalWaiters();
                unregister();
                finish();
            }
        } finally {
            if (runningThread.get() == Thread.currentThread())
                runningThread.set(null);
        }
    }

    public final void unregister() {
        // Negative auto ids are never stored, so for them only registeredTime changes.
        if (taskId >= 0)
            runningIds.remove(taskId);
        registeredTime.set(0L);
    }

    public final void register() {
        if (taskId >= 0)
            runningIds.add(taskId);
        registeredTime.set(SystemClock.elapsedRealtime());
    }

    @NonNull
    @Override
    public String toString() {
        // threadStack is null unless the build is debuggable and a thread is currently inside
        // run().
        return "Executable{" +
                "name=" + getName() +
                ",threadStack=" + getThreadStackTrace() +
                ",creationStack=" + android.util.Log.getStackTraceString(creationStack) +
                "}";
    }

    /**
     * Currently does nothing.
     *
     * @param progress The progress of an operation.
     */
    public final void notifyProgress(int progress) {
    }

    /**
     * Wait while executing.
     */
    public final void waitWhileExecuting() {
        // Checked once outside and again inside the lock so that a finish() between the two checks
        // is not missed. The wait is capped at 30 s, and an interrupt simply ends it without
        // re-checking.
        if (isExecuting()) {
            synchronized (this) {
                if (isExecuting()) {
                    try {
                        wait(30000L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }
}
