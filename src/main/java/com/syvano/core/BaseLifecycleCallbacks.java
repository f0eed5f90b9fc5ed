/*
 * Calls the abstract onWindowFocus at most once between pauses for a BgnBaseActivity, when the
 * activity holds window focus and was not created from saved state. The constructor registers the
 * instance with the activity, and onDetach unregisters it. The LifecycleHost overrides cast the
 * host and forward to the activity-typed overloads, while the others defer to the interface
 * defaults. onPause clears the once-only flag and the saved-state flag, so the next resume or
 * focus gain can report focus again.
 */
package com.syvano.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base implementation of {@link LifecycleCallbacks} targeted for {@link BgnBaseActivity}.
 */
public abstract class BaseLifecycleCallbacks implements LifecycleCallbacks {

    private final BgnBaseActivity activity;
    /**
     * Set once onWindowFocus has run and cleared only in onPause, which limits the callback to one
     * call per pause-to-pause cycle.
     */
    private boolean focusHandled = false;
    /**
     * Last known focus, so onWindowFocusChanged acts only on a change from unfocused to focused.
     */
    private boolean hasFocus = false;
    /**
     * True when onCreate received a non-null Bundle; it suppresses onWindowFocus until the next
     * onPause clears it.
     */
    private boolean hasSavedState = false;

    public BaseLifecycleCallbacks(BgnBaseActivity activity) {
        this.activity = activity;
        activity.addLifecycleCallbacks(this);
    }

    public void onCreate(@NonNull BgnBaseActivity activity, @Nullable Bundle savedInstanceState) {
        hasSavedState = savedInstanceState != null;
    }

    public void onPause(@NonNull BgnBaseActivity activity) {
        focusHandled = false;
        hasSavedState = false;
        // Records focus at pause time, so a later focus event that arrives while already focused
        // does not count as a gain.
        hasFocus = activity.hasWindowFocus();
    }

    public void onResume(@NonNull BgnBaseActivity activity) {
        // Example: a restored activity that resumes focused gets no call, but after a pause and a
        // second resume with focus the callback fires.
        if (!hasSavedState && activity.hasWindowFocus() && !focusHandled) {
            onWindowFocus();
            focusHandled = true;
        }
        hasFocus = activity.hasWindowFocus();
    }

    public void onResumeFocus(@NonNull BgnBaseActivity activity) {
        hasFocus = activity.hasWindowFocus();
    }

    public void onWindowFocusChanged(@NonNull BgnBaseActivity activity, boolean hasFocus) {
        // Besides the transition check, the activity must be interactive; a focus gain after a
        // resume without focus fires here, and the flag blocks a second call from onResume.
        if (hasFocus && !this.hasFocus && !hasSavedState && activity.isInteractive() && !focusHandled) {
            onWindowFocus();
            focusHandled = true;
        }

        this.hasFocus = hasFocus;
    }

    public void onDetach(@NonNull BgnBaseActivity activity) {
        activity.removeLifecycleCallbacks(this);
    }

    @Override
    public void onAttach(LifecycleHost activity) {
        LifecycleCallbacks.super.onAttach(activity);
    }

    @Override
    public void onDestroy(LifecycleHost activity) {
        LifecycleCallbacks.super.onDestroy(activity);
    }

    @Override
    public void onPermissionResult(LifecycleHost activity, int requestCode, String[] permissions, int[] grantResults) {
        LifecycleCallbacks.super.onPermissionResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void onPostCreate(LifecycleHost activity, Bundle savedInstanceState) {
        LifecycleCallbacks.super.onPostCreate(activity, savedInstanceState);
    }

    @Override
    public void onDetach(@NonNull LifecycleHost activity) {
        // The host must be a BgnBaseActivity, or this cast throws ClassCastException; the other
        // forwarding overrides share this rule.
        onDetach((BgnBaseActivity) activity);
    }

    protected final Context getActivityContext() {
        // Returns null once the activity is finishing or destroyed, so callers must check for null
        // before use.
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        return activity;
    }


    @Override
    public boolean onKeyEvent(LifecycleHost activity, KeyEvent event) {
        return LifecycleCallbacks.super.onKeyEvent(activity, event);
    }

    @Override
    public void onSaveInstanceState(LifecycleHost activity, Bundle outState) {
        LifecycleCallbacks.super.onSaveInstanceState(activity, outState);
    }

    @Override
    public void onResume(@NonNull LifecycleHost activity) {
        onResume((BgnBaseActivity) activity);
    }

    @Override
    public void onRestoreInstanceState(LifecycleHost activity, Bundle savedInstanceState) {
        LifecycleCallbacks.super.onRestoreInstanceState(activity, savedInstanceState);
    }

    @Override
    public void onRecycle(LifecycleHost activity) {
        LifecycleCallbacks.super.onRecycle(activity);
    }

    @Override
    public void onPause(@NonNull LifecycleHost activity) {
        onPause((BgnBaseActivity) activity);
    }

    @Override
    public void onStart(LifecycleHost activity) {
        LifecycleCallbacks.super.onStart(activity);
    }

    @Override
    public void onWindowFocusChanged(@NonNull LifecycleHost activity, boolean hasFocus) {
        onWindowFocusChanged((BgnBaseActivity) activity, hasFocus);
    }

    @Override
    public void onResumeFocus(@NonNull LifecycleHost activity) {
        onResumeFocus((BgnBaseActivity) activity);
    }

    @Override
    public void onStop(LifecycleHost activity) {
        LifecycleCallbacks.super.onStop(activity);
    }

    @Override
    public void onActivityResult(LifecycleHost activity, int requestCode, int resultCode, Intent data) {
        LifecycleCallbacks.super.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@NonNull LifecycleHost activity, @Nullable Bundle savedInstanceState) {
        onCreate((BgnBaseActivity) activity, savedInstanceState);
    }

    @Override
    public void onDestroyed(LifecycleHost activity) {
        LifecycleCallbacks.super.onDestroyed(activity);
    }

    @Override
    public void onHostBackPressed(LifecycleHost activity) {
        LifecycleCallbacks.super.onHostBackPressed(activity);
    }

    /**
     * Subclasses put the work to run when focus is first gained here.
     */
    public abstract void onWindowFocus();
}
