/*
 * Adds to an AndroidX Fragment the same lifecycle relay as the dialog base. Each lifecycle event,
 * activity result, permission result and state save is forwarded to a list of registered
 * LifecycleCallbacks. A three-state view flag and a resumed flag back isAlive and isInteractive.
 * Window focus changes reach onWindowFocusChanged, whose overrides must call super. Activity
 * launches are offered to the interceptor list first and dropped when an interceptor claims them.
 */
package com.syvano.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syvano.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import util.SdkVersions;

/**
 * The base fragment helper class. This class provides some improvements to
 * the current Fragment API of Android.
 */
public abstract class BaseFragment2 extends Fragment implements BackPressHost<BaseFragment2> {
    /**
     * Null until the first onViewCreated, false while a view exists, and true after onDestroyView.
     */
    private @Nullable Boolean viewDestroyed;

    // Lifecycle callbacks
    private final @NonNull List<LifecycleCallbacks<BaseFragment2>> lifecycleCallbacks = new ArrayList<>();
    /**
     * Consulted on every startActivity variant and cleared on detach together with the callbacks.
     */
    private final @NonNull List<IntentInterceptor> interceptors = new ArrayList<>();
    /**
     * True only between onResume and onPause.
     */
    private boolean resumed = false;
    /**
     * handleWindowFocus clears this before calling onWindowFocusChanged and expects it set
     * afterwards, which detects overrides that skip super.
     */
    private boolean focusReceived = false;

    /**
     * The default constructor of {@link BaseFragment2}.
     */
    public BaseFragment2() {
        // The handler is built with this fragment and is not kept in any field of this class.
        new LifecycleAwareHandler(this);
    }

    /**
     * Checks if the fragment's view has been destroyed already.
     * @return True for destroyed, false otherwise.
     */
    public final boolean isViewDestroyed() {
        // Boolean.TRUE.equals reads the null state as false without unboxing it.
        return Boolean.TRUE.equals(viewDestroyed);
    }

    /**
     * Gets the host activity of {@link BaseFragment2}.
     * @return The host activity of this fragment, or null if it is not a {@link BgnBaseActivity}.
     */
    @Nullable
    protected final BgnBaseActivity getHostActivity() {
        return AppUtils.castIfInstance(getActivity(), BgnBaseActivity.class);
    }

    @Override
    public void removeLifecycleCallbacks(LifecycleCallbacks<BaseFragment2> cb) {
        lifecycleCallbacks.remove(cb);
    }

    @Override
    public void addLifecycleCallbacks(LifecycleCallbacks<BaseFragment2> cb) {
        // Removing before adding keeps each callback at most once, by equals, and moves a re-added
        // callback to the end of the list.
        lifecycleCallbacks.remove(cb);
        lifecycleCallbacks.add(cb);
    }

    @Override
    public boolean isAlive() {
        // False once the view is destroyed, but true before the first view is created, because the
        // flag is still null then.
        return isAdded() && !isViewDestroyed();
    }

    /**
     * Checks if this fragment is currently between onResume and onPause.
     * @return True if resumed, false otherwise.
     */
    @Override
    public final boolean isInteractive() {
        return resumed;
    }

    /**
     * Notifies the fragment that a back event occurred.
     * @return Whether the event was consumed.
     */
    @Override
    public boolean onBackPressed() {
        // The default leaves the back event unconsumed. Subclasses return true to handle it.
        return false;
    }

    @Override
    public Context asContext() {
        // requireContext throws IllegalStateException when the fragment is not attached.
        return requireContext();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callbacks get onHostCreate only after the superclass has run its own create step.
        AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchCreate(savedInstanceState, cb));
    }

    private void dispatchCreate(@Nullable Bundle savedInstanceState, LifecycleCallbacks<BaseFragment2> cb) {
        cb.onHostCreate(this, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // addOnWindowFocusChangeListener exists only from API 18, so older versions get no focus
        // callbacks.
        if (SdkVersions.JELLY_BEAN_MR2) {
            // Forward window focus changes to onWindowFocusChanged.
            final View hostView = view;
            final ViewTreeObserver.OnWindowFocusChangeListener focusListener = this::handleWindowFocus;

            // Registered once per onViewCreated and removed when the view leaves its window. The
            // attach callback does not add it back.
            view.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Calling an observer that is no longer alive throws IllegalStateException,
                    // hence the isAlive check.
                    if (hostView.getViewTreeObserver().isAlive()) hostView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                }
            });
        }
        // Set before the callbacks run, so isAlive is already true inside onHostViewCreated.
        viewDestroyed = false;
        AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchViewCreated(savedInstanceState, cb));
    }

    private void handleWindowFocus(boolean focus) {
        // Clears the flag, runs the overridable handler and then requires the flag to be true. An
        // override that skips super throws here on the first focus change.
        focusReceived = false;
        onWindowFocusChanged(focus);
        if (!focusReceived) throw new IllegalStateException("You must call onWindowFocusChanged on " +
                "BaseFragment.");
    }

    private void dispatchViewCreated(@Nullable Bundle savedInstanceState, LifecycleCallbacks<BaseFragment2> cb) {
        cb.onHostViewCreated(this, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restore callbacks fire only when a saved bundle exists, so a first creation dispatches
        // nothing.
        if (savedInstanceState != null) {
            AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchViewStateRestored(savedInstanceState, cb));
        }
    }

    private void dispatchViewStateRestored(@Nullable Bundle savedInstanceState, LifecycleCallbacks<BaseFragment2> cb) {
        cb.onHostRestoreState(this, savedInstanceState);
    }

    @Override
    @CallSuper
    public void onWindowFocusChanged(boolean hasFocus) {
        // handleWindowFocus checks this flag, and @CallSuper states the same rule to overriders.
        focusReceived = true;
        AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchWindowFocus(hasFocus, cb));
    }

    private void dispatchWindowFocus(boolean hasFocus, LifecycleCallbacks<BaseFragment2> cb) {
        cb.onPostFocus(this, hasFocus);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchActivityCreated);
    }

    private void dispatchActivityCreated(LifecycleCallbacks<BaseFragment2> cb) {
        cb.onHostActivityCreated(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Flipped before the callbacks run, so they already see isAlive as false.
        viewDestroyed = true;
        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchDestroyView);
    }

    private void dispatchDestroyView(LifecycleCallbacks<BaseFragment2> cb) {
        cb.onHostDestroyView(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchDestroy);
    }

    private void dispatchDestroy(LifecycleCallbacks<BaseFragment2> cb) {
        cb.onHostDestroy(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchDetach);
        // Both lists are emptied after the detach dispatch, so registrations must be made again
        // after a later attach.
        lifecycleCallbacks.clear();
        interceptors.clear();
    }

    private void dispatchDetach(LifecycleCallbacks<BaseFragment2> cb) {
        cb.onHostDetach(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchStart);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchStop);
    }

    private void dispatchStart(LifecycleCallbacks<BaseFragment2> cb) {
        cb.onHostStart(this);
    }

    private void dispatchStop(LifecycleCallbacks<BaseFragment2> cb) {
        cb.onHostStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchResume);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;

        AppUtils.forEachItem(lifecycleCallbacks, this::dispatchPause);
    }

    private void dispatchPause(LifecycleCallbacks<BaseFragment2> cb) {
        cb.onHostPause(this);
    }

    private void dispatchResume(LifecycleCallbacks<BaseFragment2> cb) {
        cb.onHostResume(this);
    }

    @Override
    public void startActivity(Intent intent) {
        // If any interceptor claims the intent, the launch is dropped silently.
        if (shouldInterceptIntent(intent)) return;
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        if (shouldInterceptIntent(intent)) return;
        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (shouldInterceptIntentForResult(intent, requestCode)) return;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (shouldInterceptIntentForResult(intent, requestCode)) return;
        super.startActivityForResult(intent, requestCode, options);
    }

    private boolean shouldInterceptIntent(Intent intent) {
        // AppUtils.anyMatchReversed decides over the interceptor list. A true result means an
        // interceptor took the intent.
        return AppUtils.anyMatchReversed(interceptors,
                i -> intercept(intent, i));
    }

    private boolean shouldInterceptIntentForResult(Intent intent, int requestCode) {
        return AppUtils.anyMatchReversed(interceptors, i ->
                interceptForResult(intent, requestCode, i));
    }

    private static boolean intercept(Intent args, IntentInterceptor interceptor) {
        return interceptor.onStartActivity(args);
    }

    private static boolean interceptForResult(Intent args, int requestCode, IntentInterceptor interceptor) {
        return interceptor.onStartActivityForResult(args, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchActivityResult(requestCode, resultCode, data, cb));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchPermissionsResult(requestCode, permissions, grantResults, cb));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Callbacks write into outState before super.onSaveInstanceState runs.
        AppUtils.forEachItem(lifecycleCallbacks, cb -> dispatchSaveInstanceState(outState, cb));
        super.onSaveInstanceState(outState);
    }

    private void dispatchSaveInstanceState(Bundle savedState, LifecycleCallbacks<BaseFragment2> cb) {
        cb.onHostSaveState(this, savedState);
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data, LifecycleCallbacks<BaseFragment2> cb) {
        cb.onPostActivityResult(this, requestCode, resultCode, data);
    }

    private void dispatchPermissionsResult(int requestCode, String[] permissions, int[] results, LifecycleCallbacks<BaseFragment2> cb) {
        cb.onRequestPermissionsResult(this, requestCode, permissions, results);
    }
}
