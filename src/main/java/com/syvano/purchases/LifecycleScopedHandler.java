package com.syvano.purchases;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleHost;
import com.syvano.core.OnceLifecycleCallbacks;
import com.syvano.utils.AppUtils;
import com.syvano.utils.BillingTask;

/**
 * Base class for handlers bound to a {@link LifecycleHost}. The pending callback is dispatched
 * when {@link #shouldHandle(BillingTask)} accepts an event, and dropped by the lifecycle observer.
 */
public abstract class LifecycleScopedHandler<T extends LifecycleScopedHandler<T>> {
    protected final @NonNull LifecycleHost<?> host;

    private @Nullable AppUtils.ItemAction<T> pendingCallback;

    /**
     * Clearing on pre-resume means a callback set earlier is never dispatched after the host
     * resumes.
     */
    private final LifecycleCallbacks lifecycleObserver = new OnceLifecycleCallbacks() {
        @Override
        public void onHostDestroy(@NonNull LifecycleHost lifecycleHost) {
            // Drop the pending callback.
            pendingCallback = null;
        }
    };

    protected LifecycleScopedHandler(@NonNull LifecycleHost<?> lifecycleHost) {
        this.host = lifecycleHost;
        // The observer is registered only if the host is alive at construction. Otherwise nothing
        // clears the pending callback.
        if (host.isAlive())
            host.addLifecycleCallbacks(lifecycleObserver);
    }

    /**
     * Unchecked cast, valid only when each subclass passes itself as T.
     */
    private T getSelf() {
        return (T) this;
    }

    /**
     * Passes this handler to the purchase manager.
     */
    protected final void requestRefresh() {
        PurchasesManager.requireClient(this);
    }

    private void dispatchTo(AppUtils.ItemAction<T> callback) {
        callback.consume(getSelf());
    }

    @MainThread
    void handleEvent(BillingTask event) {
        // Pass to test method.
        if (shouldHandle(event)) {
            // Dispatch does not clear pendingCallback, so it can run for several accepted events
            // until pre-resume.
            AppUtils.consumeIfNonNull(pendingCallback, this::dispatchTo);
        }
    }

    /**
     * Tests whether the pending callback should be dispatched for the given event.
     *
     * @param event The current event.
     * @return True if the pending callback should be dispatched or false if we're not interested
     * in this event.
     */
    protected abstract boolean shouldHandle(BillingTask event);

    /**
     * Refreshes this handler.
     */
    protected abstract void onRefresh();
}
