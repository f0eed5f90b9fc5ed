/*
 * Makes sure an overlay view added to a WindowManager comes down. Once the view attaches, removal
 * is scheduled on the main thread after 10 seconds; if it detaches earlier, the pending removal is
 * cancelled and the listener unregisters itself.
 */
package com.syvano.core.crosspromotions;

import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import utils.CoreUtils;

class DetachListener implements View.OnAttachStateChangeListener {
    final WindowManager manager;
    final Runnable detachCallback;
    final View view;

    DetachListener(View view, WindowManager manager) {
        this.view = view;
        this.manager = manager;
        this.detachCallback = () -> removeViewIfAttached(view, manager);
    }

    /**
     * Skips views that are no longer attached, and ignores exceptions from removeViewImmediate.
     */
    private static void removeViewIfAttached(View toRemove, WindowManager manager) {
        if (toRemove == null || !ViewCompat.isAttachedToWindow(toRemove))
            return;

        try {
            manager.removeViewImmediate(toRemove);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        CoreUtils.removeMainCallback(detachCallback);
        v.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Remove the view after 10 seconds in any case.
        CoreUtils.runOnMainThreadDelayed(10_000L, detachCallback);
    }
}
