package app.task;

import android.app.Application;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.syvano.utils.BillingTask;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class NullTaskExecutor implements TaskExecutor {
    private final Application application;
    private static NullTaskExecutor instance;

    public NullTaskExecutor(Application application) {
        this.application = application;
    }

    /**
     * Builds a new instance when none is cached, or when the cached one was created with a null
     * Application. Otherwise it returns the cached one and ignores the argument. The constructor
     * is public, so separate instances can still be created directly.
     */
    public static NullTaskExecutor getInstance(Application application) {
        if (instance == null || instance.application == null) {
            instance = new NullTaskExecutor(application);
        }

        return instance;
    }

    @Override
    public boolean isExecuting(@Nullable BillingTask executable) {
        return false;
    }

    @Override
    public void runInBackground(Runnable runnable) {
    }

    @Override
    public void runOnMainThread(Runnable runnable) {
    }

    @Override
    public void flushFetchSkusQueue() {
    }

    @Override
    public void finishRunnable(Runnable runnable) {
    }

    @Override
    public void executeTaskNow(boolean onMainThread, BillingTask runnable) {
    }

    @Override
    public void scheduleTask(boolean onMainThread, BillingTask runnable) {
    }

    @Override
    public boolean isBusy(@Nullable BillingTask runnable) {
        return false;
    }

    @Override
    public boolean isActive(Runnable runnable) {
        return false;
    }

    @Override
    public void executeTaskLater(boolean onMainThread, BillingTask runnable) {
    }

    @Override
    public void executeTask(boolean onMainThread, boolean async, BillingTask runnable) {
    }

    @Override
    public void flushSkuDetailsQueue() {
    }

    @Override
    public void queueTask(boolean onMainThread, boolean useThreadPool, BillingTask runnable) {
    }

    @Override
    public void runDirect(boolean forceNewThread, Runnable runnable) {
    }
}
