/*
 * Lifecycle callback base for one-shot cleanup on a host of type T. Subclasses write only
 * onHostDestroy, and the class turns the host's ending events into a single call to it through a
 * per-instance flag. The flag never resets, so one instance serves a single host ending; later
 * events on it are ignored, even from a different host.
 */
package com.syvano.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

/**
 * Runs onHostDestroy at most once, on the first of dismiss, destroy-view or finishing. Those three
 * are final so the guard cannot be bypassed. The other events forward to
 * LifecycleCallbackDefaults.
 */
public abstract class OnceLifecycleCallbacks<T extends LifecycleHost<?>> implements LifecycleCallbacks<T> {
    private boolean guarded = false;

    /**
     * Redeclared abstract so every concrete subclass must implement it; the host passed in is
     * whichever one the first guarded event carried.
     */
    @Override
    public abstract void onHostDestroy(@NonNull T activity);

    private void guardOnce(@NonNull T architecture) {
        if (guarded) return;
        // The flag is set before the call, so a lifecycle event raised during onHostDestroy cannot
        // run it a second time.
        guarded = true;
        onHostDestroy(architecture);
    }

    /**
     * Typed to T, unlike the forwarded events below, so the cleanup receives the host with its
     * concrete type.
     */
    @Override
    public final void onHostDismiss(@NonNull T activity) {
        guardOnce(activity);
    }

    @Override
    public final void onHostDestroyView(@NonNull T activity) {
        guardOnce(activity);
    }

    /**
     * These overrides are not final, so a subclass may replace any of them; by default each passes
     * this and the host to a LifecycleCallbackDefaults helper and adds nothing.
     */
    @Override
    public void onRequestPermissionsResult(@NonNull LifecycleHost activity, int requestCode, String[] permissions, int[] grantResults) {
        LifecycleCallbackDefaults.onPermissionsResult(this, activity, requestCode, permissions, grantResults);
    }

    @Override
    public void onPostStart(@NonNull LifecycleHost host, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onNewArguments(this, host, savedInstanceState);
    }

    @Override
    public boolean onKeyEvent(@NonNull LifecycleHost activity, KeyEvent event) {
        // The key result is whatever the helper returns.
        return LifecycleCallbackDefaults.handleKeyEvent(this, activity, event);
    }

    @Override
    public void onHostRestoreState(@NonNull LifecycleHost activity, Bundle outState) {
        LifecycleCallbackDefaults.onPostCreate(this, activity, outState);
    }

    @Override
    public void onHostResume(@NonNull LifecycleHost architecture) {
        LifecycleCallbackDefaults.onStop(this, architecture);
    }

    @Override
    public void onHostSaveState(@NonNull LifecycleHost activity, Bundle outState) {
        LifecycleCallbackDefaults.onViewCreated(this, activity, outState);
    }

    @Override
    public void onHostDetach(@NonNull LifecycleHost activity) {
        LifecycleCallbackDefaults.onResume(this, activity);
    }

    @Override
    public void onHostPause(@NonNull LifecycleHost activity) {
        LifecycleCallbackDefaults.onRestart(this, activity);
    }

    @Override
    public void onHostActivityCreated(@NonNull LifecycleHost activity) {
        LifecycleCallbackDefaults.onStart(this, activity);
    }

    @Override
    public void onPostFocus(@NonNull LifecycleHost architecture, boolean hasFocus) {
        LifecycleCallbackDefaults.onFocusChanged(this, architecture, hasFocus);
    }

    @Override
    public void onHostStart(@NonNull LifecycleHost activity) {
        LifecycleCallbackDefaults.onDetach(this, activity);
    }

    @Override
    public void onHostStop(@NonNull LifecycleHost activity) {
        LifecycleCallbackDefaults.onPreDestroy(this, activity);
    }

    @Override
    public void onPostActivityResult(@NonNull LifecycleHost host, int requestCode, int resultCode, Intent data) {
        LifecycleCallbackDefaults.onActivityResult(this, host, requestCode, resultCode, data);
    }

    @Override
    public void onHostCreate(@NonNull LifecycleHost host, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onCreate(this, host, savedInstanceState);
    }

    /**
     * Shares the same flag, so if finishing arrives before destroy-view, cleanup runs at finishing
     * and destroy-view is ignored.
     */
    @Override
    public final void onHostFinishing(@NonNull T activity) {
        guardOnce(activity);
    }

    /**
     * A back press does not pass through guardOnce and does not count as an ending event.
     */
    @Override
    public void onHostBackPressed(@NonNull LifecycleHost activity) {
        LifecycleCallbackDefaults.onPause(this, activity);
    }
}
