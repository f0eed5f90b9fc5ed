package com.syvano.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * An {@link android.os.Handler} on the main looper that's tied to a {@link LifecycleHost}.
 *
 * Messages are only sent and dispatched while the host is alive. Once the host reaches its
 * pre-resume callback, all pending messages are removed and new messages are ignored.
 */
public class LifecycleAwareHandler extends Handler {
    private final LifecycleHost<?> lifecycle;
    private boolean active = true;

    /**
     * Creates a new instance of the handler with the specified host.
     * @param lifecycle The lifecycle host.
     */
    public LifecycleAwareHandler(LifecycleHost<?> lifecycle) {
        // Bound to the main looper, so every dispatched message runs on the main thread whichever
        // thread created the handler.
        super(Looper.getMainLooper());
        this.lifecycle = lifecycle;
        registerLifecycleCallbacks();
    }

    /**
     * Gets whether the handler is in an "active" state which means that the messages can receive
     * callbacks (be called inside {@link #dispatchMessage(Message)}).
     * @return Whether the handler is active.
     */
    private boolean isActive() {
        // Both must hold. The flag turns off at the host's pre-resume callback, and the alive
        // check covers a host that dies before reaching it.
        return active && lifecycle.isAlive();
    }

    private void registerLifecycleCallbacks() {
        // Nothing sets active back to true, so once deactivated the handler stays inactive.
        lifecycle.addLifecycleCallbacks(new OnceLifecycleCallbacks() {
            @Override
            public void onHostDestroy(@NonNull LifecycleHost host) {
                active = false;
                // A null token removes every pending callback and message, not just those with a
                // matching token.
                removeCallbacksAndMessages(null);
            }
        });
    }

    @Override
    public void dispatchMessage(@NonNull Message msg) {
        if (isActive()) super.dispatchMessage(msg);
    }

    @Override
    public boolean sendMessageAtTime(@NonNull Message msg, long uptimeMillis) {
        // Handler's post and sendMessage variants route through this method, so rejecting here
        // drops them too. False is the same result as a failed enqueue.
        if (!isActive()) return false;
        return super.sendMessageAtTime(msg, uptimeMillis);
    }
}
