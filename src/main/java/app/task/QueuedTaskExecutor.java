/*
 * Callers submit BillingTasks through scheduleTask, executeTask and queueTask. Each method checks
 * one AppState readiness condition. If it holds, the task is dispatched at once; if not, it is
 * registered and parked in a named queue. The flush methods later drain the fetch-skus and
 * sku-details queues through the run* helpers into dispatchBackground or dispatchMain. Those two
 * decide between running inline and handing off to the pool or main handler. Registration is how
 * isActive and isBusy detect work already in flight. It is set by prepareExecutable and cleared by
 * finishRunnable.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.syvano.utils.AppUtils;
import com.syvano.utils.BillingTask;
import com.syvano.utils.TrackingThreadPoolExecutor;

import state.AppState;

import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import util.BoundedQueue;
import util.Logger;
import util.NamedThreadFactory;

/**
 * Holds BillingTask work in per-stage queues until AppState reports the matching readiness, then
 * dispatches it to the main looper or a three-thread pool. After shutdown, every entry point
 * returns without effect.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class QueuedTaskExecutor implements TaskExecutor {
    /**
     * Bound to the main looper, so posted runnables run on the main thread whichever thread built
     * this executor.
     */
    private final Handler mainHandler;
    /**
     * Not used by any dispatch path here; it is only exposed through getScheduledExecutor and
     * stopped in shutdown.
     */
    private final ScheduledExecutorService scheduledExecutor;
    /**
     * Each queue parks registered tasks until its readiness condition is met. enqueueReplacing
     * removes equal entries before adding a new one.
     */
    private final Queue<Runnable> managerBackgroundQueue = new BoundedQueue<>(10);
    private final Queue<Runnable> managerForegroundQueue = new BoundedQueue<>(10);
    private final Queue<Runnable> managerBackgroundFailQueue = new BoundedQueue<>(10);
    private final Queue<Runnable> skuDetailsForegroundQueue = new BoundedQueue<>(10);
    private final Queue<Runnable> skuDetailsBackgroundQueue = new BoundedQueue<>(10);
    private final Queue<Runnable> fetchSkusForegroundQueue = new BoundedQueue<>(10);
    private final Queue<Runnable> fetchSkusBackgroundQueue = new BoundedQueue<>(10);
    /**
     * The order here is the search order of describeLocation, so a task found in two queues is
     * reported under the earlier one.
     */
    private final Queue<Runnable>[] allQueues = new Queue[]{
            fetchSkusForegroundQueue,
            fetchSkusBackgroundQueue,
            managerBackgroundFailQueue,
            managerBackgroundQueue,
            managerForegroundQueue,
            skuDetailsForegroundQueue,
            skuDetailsBackgroundQueue
    };
    private final TrackingThreadPoolExecutor backgroundExecutor;
    private final AppState appState;
    /**
     * Only scheduleTaskFull takes this lock, around its readiness check and dispatch or enqueue.
     */
    private final Object lock = new Object();

    /**
     * Set once by shutdown and never reset. Every public entry point except getScheduledExecutor
     * returns silently once it is true.
     */
    private boolean destroyed = false;

    public QueuedTaskExecutor(AppState appState) {
        // Three core threads and an unbounded LinkedBlockingQueue keep the pool at exactly three
        // threads; extra work waits in the queue.
        backgroundExecutor = new TrackingThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        this.appState = appState;
        mainHandler = new Handler(Looper.getMainLooper());
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("BGNTaskExecutor"));
    }

    /**
     * Drain callback: forceNewThread is true, so the task is posted even when the flush runs on
     * the main thread. ignoreActive is true because enqueueReplacing already registered the task,
     * and isActive would otherwise reject it.
     */
    private void runFetchSkusForeground(Runnable runnable) {
        if (runnable instanceof BillingTask) {
            ((BillingTask) runnable).notifyProgress(6);
        }

        dispatchMain(true, true, runnable);
    }

    private void runFetchSkusBackground(Runnable runnable) {
        if (runnable instanceof BillingTask) {
            ((BillingTask) runnable).notifyProgress(7);
        }

        dispatchBackground(true, true, runnable);
    }

    private void runSkuDetailsForeground(Runnable runnable) {
        if (runnable instanceof BillingTask) {
            ((BillingTask) runnable).notifyProgress(4);
        }

        dispatchMain(true, true, runnable);
    }

    /**
     * Unlike the other three drain callbacks, this one passes forceNewThread false. When the flush
     * runs off the main thread, each task therefore runs inline on the flushing thread, one after
     * another.
     */
    private void runSkuDetailsBackground(Runnable runnable) {
        if (runnable instanceof BillingTask) {
            ((BillingTask) runnable).notifyProgress(5);
        }

        dispatchBackground(false, true, runnable);
    }

    /**
     * Debug lookup used by isBusy. It checks the parked queues first, then the pool's pending
     * queue and its active set. Runnables posted to mainHandler are not searched, so they report
     * "".
     */
    private String describeLocation(Runnable runnable) {
        if (isDestroyed()) return "";

        for (Queue<Runnable> runnables : allQueues) {
            if (runnables.contains(runnable)) return queueName(runnables);
        }

        if (backgroundExecutor.getQueue().contains(runnable) || backgroundExecutor.getActiveRunnables().contains(runnable)) {
            return "taskExecutor";
        } else {
            return "";
        }
    }

    private String queueName(Queue<Runnable> queue) {
        if (queue == fetchSkusForegroundQueue) {
            return "fetchSkusForegroundQueue";
        } else if (queue == fetchSkusBackgroundQueue) {
            return "fetchSkusBackgroundQueue";
        } else if (queue == managerBackgroundFailQueue) {
            return "managerBackgroundFailQueue";
        } else if (queue == managerBackgroundQueue) {
            return "managerBackgroundQueue";
        } else if (queue == managerForegroundQueue) {
            return "managerForegroundQueue";
        } else if (queue == skuDetailsForegroundQueue) {
            return "skuDetailsForegroundQueue";
        } else if (queue == skuDetailsBackgroundQueue) {
            return "skuDetailsBackgroundQueue";
        } else {
            return "unknown";
        }
    }

    /**
     * Removal uses equals, so every equal entry is dropped and unregistered before the new one is
     * added and registered. Unregistering first means the task ends up registered even when it
     * replaces itself.
     */
    public void enqueueReplacing(Queue<Runnable> queue, BillingTask runnable) {
        if (isDestroyed()) return;
        if (runnable == null) return;

        while (queue.remove(runnable)) {
            Logger.log("BGNTaskExecutor", "Replacing previous executable with ID " +
                    runnable.getTaskId() + " on queue " + queueName(queue) + ".");
            finishRunnable(runnable);
        }

        queue.offer(runnable);

        prepareExecutable(runnable);
    }

    public void scheduleWithDefaults(boolean foreground, BillingTask runnable) {
        scheduleTaskFull(foreground, false, runnable);
    }

    /**
     * Dispatch needs sku names, no failed offerings fetch, and at least one sku id of either kind.
     * For example, 0 subscription ids and 2 in-app ids dispatches, while 0 and 0 parks the task in
     * a fetch-skus queue. delay is passed through as forceNewThread.
     */
    public void scheduleTaskFull(boolean foreground, boolean delay, BillingTask runnable) {
        if (isDestroyed()) return;
        if (!appState.isInitialized()) return;
        if (runnable == null) {
            Logger.logWithThrowable("BGNTaskExecutor", "Passed runnable is null, returning.", AppUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        if (runnable.isOverRetryLimit()) {
            Logger.logWithThrowable("BGNTaskExecutor", "Found an executable that has been executed enough, returning.", AppUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        synchronized (lock) {
            if (appState.hasSkuNames() && !appState.isOfferingsFetchFailed() &&
                    (appState.getSubscriptionSkuIds().size() > 0 || appState.getInAppSkuIds().size() > 0)) {
                if (foreground) {
                    runnable.notifyProgress(6);
                    dispatchMain(delay, false, runnable);
                } else {
                    runnable.notifyProgress(7);
                    dispatchBackground(delay, false, runnable);
                }
            } else if (foreground) {
                enqueueReplacing(fetchSkusForegroundQueue, runnable);
            } else {
                enqueueReplacing(fetchSkusBackgroundQueue, runnable);
            }
        }
    }

    public void scheduleSkuTask(boolean foreground, boolean delay, BillingTask runnable) {
        if (isDestroyed()) return;
        if (!appState.isInitialized()) return;
        if (runnable == null) {
            Logger.logWithThrowable("BGNTaskExecutor", "Passed runnable is null, returning.", AppUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        if (runnable.isOverRetryLimit()) {
            Logger.logWithThrowable("BGNTaskExecutor", "Found an executable that has been executed enough, returning.", AppUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        // Needs loaded sku details; foreground tasks report 4 and background tasks 5, matching the
        // values used when the queues are later drained.
        if (appState.hasSkuDetails() && !runnable.isOverRetryLimit()) {
            if (foreground) {
                runnable.notifyProgress(4);
                dispatchMain(delay, false, runnable);
            } else {
                runnable.notifyProgress(5);
                dispatchBackground(delay, false, runnable);
            }
        } else {
            // After parking, a background fetch task goes through scheduleWithDefaults. The fetch
            // is therefore itself gated by scheduleTaskFull's sku-name check and may wait in
            // fetchSkusBackgroundQueue. A fresh fetch task is created on every call that parks.
            if (foreground) {
                enqueueReplacing(skuDetailsForegroundQueue, runnable);
            } else {
                enqueueReplacing(skuDetailsBackgroundQueue, runnable);
            }

            // Queued sku details tasks are flushed once the sku details have been loaded
            scheduleWithDefaults(false, new BillingTask() {
                @Override
                public void execute() {
                    // The task passes itself to fetchSkuDetails, so AppState receives the task
                    // object that was scheduled.
                    appState.fetchSkuDetails(this);
                }

                @Override
                public void onError(@Nullable Exception error) {
                }
            });
        }
    }

    /**
     * Plain Runnables pass through untouched; only BillingTasks are registered, which is the flag
     * isActive and isBusy read.
     */
    public void prepareExecutable(Runnable runnable) {
        if (runnable instanceof BillingTask) {
            ((BillingTask) runnable).register();
        }
    }

    @Override
    public boolean isExecuting(@Nullable BillingTask executable) {
        return !isDestroyed() && executable != null && executable.isExecuting();
    }

    @Override
    public void runInBackground(Runnable runnable) {
        if (isDestroyed()) return;

        // Always forced onto the pool. A registered BillingTask is skipped rather than run twice.
        dispatchBackground(true, false, runnable);
    }

    @Override
    public void runOnMainThread(Runnable runnable) {
        if (isDestroyed()) return;

        dispatchMain(false, false, runnable);
    }

    @Override
    public void flushFetchSkusQueue() {
        if (isDestroyed()) return;
        if (!appState.isInitialized()) return;

        Logger.log("BGNTaskExecutor", "Executing fetch skus queue.");

        // Foreground entries are drained before background entries.
        AppUtils.drainQueue(fetchSkusForegroundQueue, this::runFetchSkusForeground);
        AppUtils.drainQueue(fetchSkusBackgroundQueue, this::runFetchSkusBackground);
    }

    @Override
    public void finishRunnable(Runnable runnable) {
        // Reverses prepareExecutable; plain Runnables are ignored.
        if (runnable instanceof BillingTask) {
            ((BillingTask) runnable).unregister();
        }
    }

    @Override
    public void executeTaskNow(boolean foreground, BillingTask runnable) {
        if (isDestroyed()) return;

        // delay is true here, so a background task goes to the pool even when the caller is
        // already on a worker thread.
        executeTask(foreground, true, runnable);
    }

    @Override
    protected void finalize() throws Throwable {
        // shutdown returns early on a second call, so running it here after an explicit shutdown
        // has no further effect.
        shutdown();
        super.finalize();
    }

    @Override
    public void scheduleTask(boolean foreground, BillingTask runnable) {
        scheduleSkuTask(foreground, false, runnable);
    }

    @Override
    public boolean isBusy(@Nullable BillingTask runnable) {
        // An executing task counts as busy before registration is even checked.
        if (isDestroyed()) return false;

        if (runnable != null && runnable.isExecuting()) {
            if (AppUtils.isDebuggable())
                Logger.log("BGNTaskExecutor", "Executable " + runnable + " is already executing.");

            return true;
        } else if (runnable != null && runnable.isRegistered()) {
            if (AppUtils.isDebuggable()) {
                Logger.log("BGNTaskExecutor", "Executable " + runnable + " is active.");
                // Only debuggable builds verify a registered task's location. If it cannot be
                // found, the registration is treated as stale, cleared, and false is returned.
                String location = describeLocation(runnable);

                if (TextUtils.isEmpty(location)) {
                    Logger.log("BGNTaskExecutor", "Did not find the executable " + runnable +
                            " in any of the queues." +
                            " Remaining schedule time: " + runnable.getRegistrationOverrun() +
                            " ms, remaining execution time: " + runnable.getExecutionOverrun() + " ms.");

                    runnable.unregister();

                    return false;
                } else {
                    Logger.log("BGNTaskExecutor", "Found the executable " + runnable + " in " + location + ".");
                }
            }

            // In non-debuggable builds any registered task counts as busy, with no location check
            // and no cleanup.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isActive(Runnable runnable) {
        return !isDestroyed() && runnable instanceof BillingTask && ((BillingTask) runnable).isRegistered();
    }

    @Override
    public void executeTaskLater(boolean foreground, BillingTask runnable) {
        if (isDestroyed()) return;

        // queueTask ignores its foreground and delay arguments, so this behaves the same as
        // calling queueTask directly.
        queueTask(foreground, true, runnable);
    }

    @Override
    public void executeTask(boolean foreground, boolean delay, BillingTask runnable) {
        if (isDestroyed()) return;
        if (!appState.isInitialized()) return;
        if (runnable == null) {
            Logger.logWithThrowable("BGNTaskExecutor", "Passed runnable is null, returning.", AppUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        if (runnable.isOverRetryLimit()) {
            Logger.logWithThrowable("BGNTaskExecutor", "Found an executable that has been executed enough, returning.", AppUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        // When the manager is available, foreground tasks report 2 and go through runOnMainThread,
        // which runs them inline if already on the main thread. Background tasks report 1 and go
        // through runDirect with delay as forceNewThread. Otherwise they are parked in a manager
        // queue.
        if (appState.isAvailable()) {
            if (foreground) {
                runnable.notifyProgress(2);
                runOnMainThread(runnable);
            } else {
                runnable.notifyProgress(1);
                runDirect(delay, runnable);
            }
        } else {
            if (foreground) {
                enqueueReplacing(managerForegroundQueue, runnable);
            } else {
                enqueueReplacing(managerBackgroundQueue, runnable);
            }
        }
    }

    @Override
    public void flushSkuDetailsQueue() {
        if (isDestroyed()) return;
        if (!appState.isInitialized()) return;

        Logger.log("BGNTaskExecutor", "Executing sku details queue.");

        AppUtils.drainQueue(skuDetailsForegroundQueue, this::runSkuDetailsForeground);
        AppUtils.drainQueue(skuDetailsBackgroundQueue, this::runSkuDetailsBackground);
    }

    @Override
    public void queueTask(boolean foreground, boolean delay, BillingTask runnable) {
        if (isDestroyed()) return;
        if (!appState.isInitialized()) return;
        if (runnable == null) {
            Logger.logWithThrowable("BGNTaskExecutor", "Passed runnable is null, returning.", AppUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        if (runnable.isOverRetryLimit()) {
            Logger.logWithThrowable("BGNTaskExecutor", "Found an executable that has been executed enough, returning.", AppUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        // Every accepted task that is not parked is sent to the pool with forceNewThread true,
        // whatever foreground and delay say. Tasks report 3 when ready for purchase and 1
        // otherwise.
        if (appState.isReadyForPurchase()) {
            runnable.notifyProgress(3);

            runDirect(true, runnable);
            return;
        }

        // Checked only when not ready for purchase; unsupported state parks the task instead of
        // running it.
        if (!appState.isSupported()) {
            enqueueReplacing(managerBackgroundFailQueue, runnable);
            return;
        }

        runnable.notifyProgress(1);

        runDirect(true, runnable);
    }

    @Override
    public void runDirect(boolean forceNewThread, Runnable runnable) {
        if (isDestroyed()) return;

        dispatchBackground(forceNewThread, false, runnable);
    }

    public void shutdown() {
        // The flag is set before cleanup, so later calls and every other entry point see the
        // executor as destroyed.
        if (destroyed) return;

        destroyed = true;

        for (Queue<Runnable> runnables : allQueues) {
            // Cleared tasks are dropped without finishRunnable, so they stay registered.
            runnables.clear();
        }

        backgroundExecutor.shutdown();
        // A null token removes every pending callback and message posted to this handler.
        mainHandler.removeCallbacksAndMessages(null);
        scheduledExecutor.shutdown();
    }

    // Runs inline when already off the main thread, otherwise hands the runnable to the thread pool
    public void dispatchBackground(boolean forceNewThread, boolean ignoreActive, Runnable runnable) {
        if (isDestroyed()) return;
        if (runnable == null) return;

        // The pool path registers before execute, so a second dispatch of the same BillingTask is
        // rejected while it stays registered. The inline path neither checks nor registers.
        if (isMainThread() || forceNewThread) {
            // With ignoreActive false, a registered BillingTask is skipped; plain Runnables are
            // never registered and always pass.
            if (!ignoreActive && isActive(runnable)) return;

            prepareExecutable(runnable);

            backgroundExecutor.execute(runnable);
        } else {
            // Runs synchronously on the calling thread, so the caller blocks until the task
            // returns.
            runnable.run();
        }
    }

    // Runs inline when already on the main thread, otherwise posts the runnable to the main handler
    public void dispatchMain(boolean forceNewThread, boolean ignoreActive, Runnable runnable) {
        if (isDestroyed()) return;
        if (runnable == null) return;

        if (isMainThread() && !forceNewThread) {
            runnable.run();
        } else {
            // Same duplicate check as the pool path. The inline branch above skips it, along with
            // registration.
            if (!ignoreActive && isActive(runnable)) return;
            prepareExecutable(runnable);
            mainHandler.post(runnable);
        }
    }

    public ScheduledExecutorService getScheduledExecutor() {
        // Unlike the other entry points, this one throws instead of returning quietly after
        // shutdown.
        if (destroyed)
            throw new IllegalStateException("The executor is already destroyed.");

        return scheduledExecutor;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isMainThread() {
        // A thread without a looper gets null from myLooper, which counts as not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
