/*
 * Binds a ForegroundListener to a LifecycleHost's events. On construction it registers itself with
 * the host. It then turns the host's pause and resume events into listener calls and ends the
 * binding on destroy, destroy-view, detach or finishing. The remaining events go to
 * LifecycleCallbackDefaults along with this binder and the host. Ending the binding notifies
 * onRelease, runs the subclass's onDetach, drops the listener and unregisters from the host.
 */
package com.syvano.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.syvano.utils.AppUtils;

import foreground.ForegroundListener;

public abstract class LifecycleBinder implements LifecycleCallbacks {
    private final LifecycleHost lifecycle;
    private ForegroundListener callback;
    /**
     * Starts true, and only pauseCallback changes it, to false; isActive reports it.
     */
    private boolean active = true;

    public LifecycleBinder(LifecycleHost hostLifecycle) {
        this.lifecycle = hostLifecycle;
        // Registration happens inside the constructor, so events can reach the binder before a
        // subclass constructor finishes; detach is the only path here that unregisters.
        lifecycle.addLifecycleCallbacks(this);
    }

    protected void pauseCallback() {
        // Sets active to false after the notification, whether or not a listener is set.
        AppUtils.consumeIfNonNull(callback, ForegroundListener::onPause);
        active = false;
    }

    protected void releaseCallback() {
        // Notifies onRelease first because detach then sets callback to null; a later release
        // passes null to consumeIfNonNull.
        AppUtils.consumeIfNonNull(callback, ForegroundListener::onRelease);
        detach();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public LifecycleBinder setCallback(ForegroundListener callback) {
        // Replaces any earlier listener without notifying it, and returns this for chaining.
        this.callback = callback;
        return this;
    }

    @Override
    public void onHostDismiss(LifecycleHost host) {
        LifecycleCallbackDefaults.onHostDismiss(this, host);
    }

    @Override
    public void onHostDestroyView(@NonNull LifecycleHost activity) {
        releaseCallback();
    }

    @Override
    public void onRequestPermissionsResult(LifecycleHost host, int requestCode, String[] permissions, int[] grantResults) {
        LifecycleCallbackDefaults.onPermissionsResult(this, host, requestCode, permissions, grantResults);
    }

    @Override
    public void onPostStart(LifecycleHost host, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onNewArguments(this, host, savedInstanceState);
    }

    @Override
    public void onHostDestroy(@NonNull LifecycleHost activity) {
        releaseCallback();
    }

    @Override
    public boolean onKeyEvent(LifecycleHost host, KeyEvent event) {
        // Returns whatever the defaults helper returns, so the binder adds no key handling of its
        // own.
        return LifecycleCallbackDefaults.handleKeyEvent(this, host, event);
    }

    @Override
    public void onHostRestoreState(LifecycleHost host, Bundle outState) {
        LifecycleCallbackDefaults.onPostCreate(this, host, outState);
    }

    @Override
    public void onHostResume(@NonNull LifecycleHost activity) {
        pauseCallback();
    }

    @Override
    public void onHostSaveState(LifecycleHost host, Bundle outState) {
        LifecycleCallbackDefaults.onViewCreated(this, host, outState);
    }

    @Override
    public void onHostDetach(@NonNull LifecycleHost activity) {
        releaseCallback();
    }

    @Override
    public void onHostPause(@NonNull LifecycleHost activity) {
        dispatchCallback();
    }

    @Override
    public void onHostActivityCreated(LifecycleHost host) {
        LifecycleCallbackDefaults.onStart(this, host);
    }

    @Override
    public void onPostFocus(LifecycleHost host, boolean focused) {
        LifecycleCallbackDefaults.onFocusChanged(this, host, focused);
    }

    @Override
    public void onHostStart(LifecycleHost host) {
        LifecycleCallbackDefaults.onDetach(this, host);
    }

    @Override
    public void onHostStop(LifecycleHost host) {
        LifecycleCallbackDefaults.onPreDestroy(this, host);
    }

    @Override
    public void onPostActivityResult(LifecycleHost host, int requestCode, int resultCode, Intent data) {
        LifecycleCallbackDefaults.onActivityResult(this, host, requestCode, resultCode, data);
    }

    @Override
    public void onHostCreate(LifecycleHost host, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onCreate(this, host, savedInstanceState);
    }

    @Override
    public void onHostFinishing(@NonNull LifecycleHost activity) {
        releaseCallback();
    }

    @Override
    public void onHostBackPressed(LifecycleHost host) {
        LifecycleCallbackDefaults.onPause(this, host);
    }

    protected void dispatchCallback() {
        AppUtils.consumeIfNonNull(callback, ForegroundListener::onResume);
    }

    /**
     * Separate from the host given to the constructor; each subclass decides what it returns.
     */
    public abstract LifecycleHost<?> getLifecycle();
    public abstract boolean canRestore();
    public abstract boolean isRestoring();
    public abstract void onDetach();

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void detach() {
        // The subclass hook runs while the listener is still set; unregistering comes last.
        onDetach();
        callback = null;
        lifecycle.removeLifecycleCallbacks(this);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public boolean isActive() {
        return active;
    }
}
