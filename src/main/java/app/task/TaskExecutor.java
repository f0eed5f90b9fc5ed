package app.task;

import androidx.annotation.Nullable;

import com.syvano.utils.InfoItem;

/**
 * Implemented by QueuedTaskExecutor, which holds work until app state is ready, and
 * NullTaskExecutor, which discards it. Each implementation interprets the boolean flags itself.
 */
public interface TaskExecutor {
    boolean isExecuting(@Nullable InfoItem executable);

    void runInBackground(Runnable runnable);

    void runOnMainThread(Runnable runnable);

    void flushFetchSkusQueue();

    void finishRunnable(Runnable runnable);

    void executeTaskNow(boolean onMainThread, InfoItem runnable);

    void scheduleTask(boolean onMainThread, InfoItem runnable);

    boolean isBusy(@Nullable InfoItem runnable);

    boolean isActive(@Nullable Runnable runnable);

    void executeTaskLater(boolean onMainThread, InfoItem runnable);

    void executeTask(boolean onMainThread, boolean async, InfoItem runnable);

    void flushSkuDetailsQueue();

    void queueTask(boolean onMainThread, boolean useThreadPool, InfoItem runnable);

    void runDirect(boolean forceNewThread, Runnable runnable);
}
