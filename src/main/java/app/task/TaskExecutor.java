/*
 * Contract for running BillingTask and Runnable work on the main or a background thread, parking
 * it until readiness, and querying whether it is active, busy or executing. In QueuedTaskExecutor,
 * the boolean arguments choose main-thread versus background dispatch and whether to force a new
 * thread.
 */
package app.task;

import androidx.annotation.Nullable;

import com.syvano.utils.BillingTask;

public interface TaskExecutor {
    boolean isExecuting(@Nullable BillingTask executable);

    void runInBackground(Runnable runnable);

    void runOnMainThread(Runnable runnable);

    void flushFetchSkusQueue();

    void finishRunnable(Runnable runnable);

    void executeTaskNow(boolean onMainThread, BillingTask runnable);

    void scheduleTask(boolean onMainThread, BillingTask runnable);

    boolean isBusy(@Nullable BillingTask runnable);

    boolean isActive(@Nullable Runnable runnable);

    void executeTaskLater(boolean onMainThread, BillingTask runnable);

    void executeTask(boolean onMainThread, boolean async, BillingTask runnable);

    void flushSkuDetailsQueue();

    void queueTask(boolean onMainThread, boolean useThreadPool, BillingTask runnable);

    void runDirect(boolean forceNewThread, Runnable runnable);
}
