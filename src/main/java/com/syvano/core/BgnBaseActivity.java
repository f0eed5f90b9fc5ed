/*
 * Base activity that relays its lifecycle, key, focus, result, permission and back events to two
 * registered lists: platform ActivityLifecycleCallbacks, then LifecycleCallbacks, in that order
 * for each event. Most relays are handed to the application's runWhenReady, so callbacks can run
 * later than the platform method that caused them, while flags such as resumed, started and
 * destroyed are set at once. Every startActivity variant first asks the interceptors, and a match
 * drops the start. Layouts can be set edge to edge: the first inset pass records the status bar
 * height, pads chosen views and then drains a deferred queue. onCreate requires the application to
 * be a BaseApplication.
 */
package com.syvano.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvano.analytics.AnalyticsTracker;
import com.syvano.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import callback.WindowFocusCallback;
import session.SessionManager;
import util.BoundedQueue;
import util.SdkVersions;

import static com.syvano.utils.AppUtils.anyMatchOfTypeReversed;
import static com.syvano.utils.AppUtils.anyMatchReversed;
import static com.syvano.utils.AppUtils.consumeQueue;
import static com.syvano.utils.AppUtils.forEachItem;
import static com.syvano.utils.AppUtils.forEachOfType;
import static com.syvano.utils.AppUtils.identityString;

@SuppressWarnings("unused")
public abstract class BgnBaseActivity extends AppCompatActivity
        implements OnValueChangedListener, LifecycleHost<BgnBaseActivity>, WindowFocusCallback {
    /**
     * Each dispatch notifies these before lifecycleCallbacks; the list is emptied in
     * dispatchDestroy.
     */
    private final List<Application.ActivityLifecycleCallbacks> platformCallbacks = new ArrayList<>();
    private final List<WindowFocusListener> windowFocusListeners = new ArrayList<>();
    /**
     * Order is significant: addLifecycleCallbacks appends at the end, and dispatchKeyEvent stops
     * at the first callback that consumes the event.
     */
    private final List<LifecycleCallbacks<BgnBaseActivity>> lifecycleCallbacks = new ArrayList<>();
    /**
     * A start is dropped as soon as any interceptor reports a match; each one is also removed from
     * the application when the activity is destroyed.
     */
    private final List<IntentInterceptor> interceptors = new ArrayList<>();
    /**
     * Holds the identityString of each view that received the status bar top padding; emptied in
     * onDestroy.
     */
    private final Set<String> fittedViewKeys = new HashSet<>();
    private final Set<String> registeredKeys = new HashSet<>();
    /**
     * Holds at most 10 entries and is drained only after the first inset pass of an edge-to-edge
     * layout.
     */
    private final Queue<Runnable> deferredQueue = new BoundedQueue<>(10);
    /**
     * Filled by runWhenResumed while the activity is not resumed, and drained after each
     * dispatchResume through scheduleInitialize.
     */
    private final Queue<Runnable> resumeQueue = new BoundedQueue<>(10);
    private boolean destroyed = false, created = false;
    private boolean started = false, resumed = false;
    /**
     * recreating is carried across recreate() in the saved bundle, so that the next instance can
     * skip its first start and resume notifications.
     */
    private boolean recreating = false, newIntentReceived = false;
    private boolean startingActivity = false, finishRequested = false;
    /**
     * Lets onResume tell the first resume apart from a return to this activity.
     */
    private boolean firstResume = true;
    /**
     * Stays 0 until the first inset pass, and on the path without insets it is never set.
     */
    private int statusBarHeight = 0;
    /**
     * Posts made through this handler are removed in bulk by cancelPendingMessages, both when
     * finishing and in onDestroy.
     */
    private final Handler mainHandler = new LifecycleAwareHandler(this);

    public BgnBaseActivity() {
    }

    private void prepareStartIntent(Intent intent) {
    }

    private static boolean interceptIntent(Intent intent, IntentInterceptor interceptor) {
        return interceptor.intercept(intent);
    }

    public interface WindowFocusListener {
        void onWindowFocusChanged(boolean hasFocus);
    }

    @Override
    public boolean isAlive() {
        // created is set only inside handleCreate, which runs through runWhenReady, so this can be
        // false right after onCreate; finishRequested makes it false as soon as any finish method
        // is called.
        return isCreated() && !isFinishing() && !finishRequested && !isDestroyed();
    }

    private void onUpdateResult(int requestCode, int resultCode) {
        // Must match the request code 125 passed to BGNUpdateTracker.checkForUpdateDeferred in handleLaunch, or
        // update results are never tracked.
        if (requestCode == 125) {
            BGNUpdateTracker.onUpdateChecked(this, resultCode == RESULT_OK);
        }
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data,
                                        LifecycleCallbacks callback) {
        callback.onPostActivityResult(this, requestCode, resultCode, data);
    }

    private void dispatchAfterBack(LifecycleCallbacks callback) {
        callback.onHostBackPressed(this);
    }

    /**
     * Reached only when no fragment consumed the back press, after the platform has already
     * handled it.
     */
    private void dispatchBackPressed() {
        forEachItem(lifecycleCallbacks, this::dispatchAfterBack);
    }

    private void notifyPlatformCreated(Bundle savedInstanceState,
                                       Application.ActivityLifecycleCallbacks platformCallback) {
        platformCallback.onActivityCreated(this, savedInstanceState);
    }

    private void notifyExtensionCreated(Bundle savedInstanceState,
                                        LifecycleCallbacks callback) {
        callback.onHostCreate(this, savedInstanceState);
    }

    /**
     * Receives a copy of the start intent and runs through AppUtils.runAsync. The deep link fetch
     * happens on every launcher start, including a re-creation. Resetting the update tracker,
     * redirect analytics and the session launch happen only on a fresh start that
     * shouldHandleLaunch accepts. The update check uses request code 125, which onUpdateResult
     * matches.
     */
    private void handleLaunch(Intent intentCopy, Bundle savedInstanceState) {
        if (isLauncherIntent())
            DynamicLinkHandler.fetchDeepLink(this, intentCopy);

        // Only on a fresh creation, not when the activity is re-created from a saved state.
        if (savedInstanceState == null && shouldHandleLaunch()) {
            BGNUpdateTracker.reset();
            AnalyticsTracker.handleRedirect(this, intentCopy);
            SessionManager.getInstance().onLaunch();

            if (shouldCheckUpdates())
                BGNUpdateTracker.checkForUpdateDeferred(this, 125, this);
        }
    }

    /**
     * Reads back the recreating flag written in onSaveInstanceState, marks the activity created,
     * and notifies both lists. The intent is copied before the async launch work, so a later
     * setIntent cannot change what handleLaunch sees.
     */
    private void handleCreate(Bundle bundle) {
        if (bundle != null)
            recreating = bundle.getBoolean("mRecreating");

        created = true;
        forEachItem(platformCallbacks, platformCb -> notifyPlatformCreated(bundle, platformCb));
        forEachItem(lifecycleCallbacks, lifecycleCb -> notifyExtensionCreated(bundle, lifecycleCb));

        final Intent intentCopy = new Intent(getIntent());

        AppUtils.runAsync(() -> handleLaunch(intentCopy, bundle));
    }

    private void notifyPlatformDestroyed(Application.ActivityLifecycleCallbacks platformCallback) {
        platformCallback.onActivityDestroyed(this);
    }

    private void notifyExtensionDestroyed(LifecycleCallbacks callback) {
        callback.onHostDestroy(this);
    }

    /**
     * The callbacks are notified before the lists are emptied, so each one gets its destroy event
     * and nothing afterwards.
     */
    private void dispatchDestroy() {
        forEachItem(platformCallbacks, this::notifyPlatformDestroyed);
        forEachItem(lifecycleCallbacks, this::notifyExtensionDestroyed);
        clearCallbacks();
    }

    private void notifyPlatformPaused(Application.ActivityLifecycleCallbacks platformCallback) {
        platformCallback.onActivityPaused(this);
    }

    private void notifyExtensionPaused(LifecycleCallbacks callback) {
        callback.onHostPause(this);
    }

    private void dispatchPause() {
        // Cleared only when the deferred pause dispatch runs, so isInteractive and runWhenResumed
        // can still see a resumed state until the application is ready.
        resumed = false;
        forEachItem(platformCallbacks, this::notifyPlatformPaused);
        forEachItem(lifecycleCallbacks, this::notifyExtensionPaused);
    }

    private void notifyExtensionPermissionResult(int requestCode, String[] permissions, int[] grantResults, LifecycleCallbacks callback) {
        callback.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void notifyExtensionRestored(Bundle savedInstanceState, LifecycleCallbacks callback) {
        callback.onHostRestoreState(this, savedInstanceState);
    }

    private void dispatchRestoreState(Bundle savedInstanceState) {
        forEachItem(lifecycleCallbacks, ltCb -> notifyExtensionRestored(savedInstanceState, ltCb));
    }

    private void notifyPlatformResumed(Application.ActivityLifecycleCallbacks platformCallback) {
        platformCallback.onActivityResumed(this);
    }

    private void notifyExtensionResumed(LifecycleCallbacks callback) {
        callback.onHostResume(this);
    }

    /**
     * The resume queue is scheduled on every resume. Notifications are skipped once after a
     * recreate: recreate() sets the flag, onSaveInstanceState stores it, the new instance's
     * handleCreate reads it back, and this method then clears it. dispatchStart checks the same
     * flag but leaves the clearing to this method.
     */
    private void dispatchResume() {
        scheduleInitialize();

        if (!recreating) {
            forEachItem(platformCallbacks, this::notifyPlatformResumed);
            // A copy: a callback that removes itself on resume (the splash ad's) must not make the
            // loop skip the one after it.
            forEachItem(new ArrayList<>(lifecycleCallbacks), this::notifyExtensionResumed);
        }
        recreating = false;
    }

    private void notifyPlatformSaveState(Bundle outBundle,
                                         Application.ActivityLifecycleCallbacks callback) {
        callback.onActivitySaveInstanceState(this, outBundle);
    }

    private void notifyExtensionSaveState(Bundle outBundle, LifecycleCallbacks callback) {
        callback.onHostSaveState(this, outBundle);
    }

    private void dispatchSaveState(Bundle outState) {
        forEachItem(platformCallbacks, cb -> notifyPlatformSaveState(outState, cb));
        forEachItem(lifecycleCallbacks, cb -> notifyExtensionSaveState(outState, cb));
    }

    private void notifyPlatformStarted(Application.ActivityLifecycleCallbacks platformCallback) {
        platformCallback.onActivityStarted(this);
    }

    private void notifyExtensionStarted(LifecycleCallbacks callback) {
        callback.onHostStart(this);
    }

    /**
     * Relies on the resume dispatch to reset recreating, so the start notification that follows a
     * recreate is suppressed as well.
     */
    private void dispatchStart() {
        if (!recreating) {
            forEachItem(platformCallbacks, this::notifyPlatformStarted);
            forEachItem(lifecycleCallbacks, this::notifyExtensionStarted);
        }
    }

    private void notifyPlatformStopped(Application.ActivityLifecycleCallbacks platformCallback) {
        platformCallback.onActivityStopped(this);
    }

    private void notifyExtensionStopped(LifecycleCallbacks callback) {
        callback.onHostStop(this);
    }

    private void dispatchStop() {
        forEachItem(platformCallbacks, this::notifyPlatformStopped);
        forEachItem(lifecycleCallbacks, this::notifyExtensionStopped);
    }

    private static void notifyWindowFocusListener(boolean hasFocus, WindowFocusListener listener) {
        listener.onWindowFocusChanged(hasFocus);
    }

    private void notifyExtensionWindowFocus(boolean hasFocus, LifecycleCallbacks callback) {
        callback.onPostFocus(this, hasFocus);
    }

    private static void notifyFragmentWindowFocus(boolean hasFocus, BackPressHost fragment) {
        fragment.onWindowFocusChanged(hasFocus);
    }

    /**
     * Interceptors are removed from the application before the local list is emptied, so none
     * stays registered after destroy.
     */
    private void clearCallbacks() {
        platformCallbacks.clear();
        lifecycleCallbacks.clear();
        forEachItem(interceptors, this::unregisterInterceptor);
        interceptors.clear();
    }

    /**
     * Window focus listeners come first, then lifecycle callbacks; BackPressHost fragments are
     * added only under the BEFORE_JELLY_BEAN_MR2 flag.
     */
    private void dispatchWindowFocus(boolean hasFocus) {
        forEachItem(windowFocusListeners, listener -> notifyWindowFocusListener(hasFocus, listener));
        forEachItem(lifecycleCallbacks, lfCb -> notifyExtensionWindowFocus(hasFocus, lfCb));

        // Fragments are notified directly only on older versions.
        if (SdkVersions.BEFORE_JELLY_BEAN_MR2) {
            forEachOfType(getSupportFragmentManager().getFragments(), BackPressHost.class,
                    fragment -> notifyFragmentWindowFocus(hasFocus, fragment));
        }

    }

    private void notifyExtensionFinishing(LifecycleCallbacks callback) {
        callback.onHostFinishing(this);
    }

    /**
     * Runs the onPrepareFinish hook, then the callbacks, then removes every message still pending
     * on mainHandler, so delayed posts do not run after finishing starts.
     */
    private void dispatchFinishing() {
        onPrepareFinish();
        forEachItem(lifecycleCallbacks, this::notifyExtensionFinishing);
        cancelPendingMessages(null);
    }

    // Extend via override.
    protected void onPrepareFinish() {
    }

    private void scheduleResumeQueue() {
        getBgnApplication().runWhenReady(this::runResumeQueue);
    }

    /**
     * The cast is unchecked: if the caller's T does not match the real application class, the
     * ClassCastException appears where the result is used.
     */
    public <T extends BaseApplication> T getBgnApplication() {
        return (T) getApplication();
    }

    // Initialize with insets
    private void setContentViewWithInsets(@LayoutRes int layoutRes, boolean fitLayout) {
        if (SdkVersions.M) {
            View rootView = getLayoutInflater().inflate(layoutRes, null, false);

            // Make sure the view fits system windows.
            rootView.setFitsSystemWindows(true);

            com.syvano.utils.ViewUtils.addSystemUiFlags(rootView,
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // Set the content view
            setContentView(rootView);

            // Insets can be delivered many times, so the applied flag keeps the padding from
            // piling up; with a 63 px top inset the root gets 63 px of padding once, not 63 px on
            // each pass.
            rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                // Applies the insets only once.
                private boolean applied = false;

                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if (!applied) {
                        statusBarHeight = insets.getSystemWindowInsetTop();
                        onInsetsApplied();

                        if (fitLayout) {
                            fittedViewKeys.add(identityString(rootView));
                            com.syvano.utils.ViewUtils.addPaddingTop(rootView, statusBarHeight);
                        }

                        // The padding now covers the status bar area, so making the bar
                        // transparent lets the layout show behind it.
                        getWindow().setStatusBarColor(Color.TRANSPARENT);

                        // Run all scheduled tasks.
                        scheduleDeferredQueue();
                        applied = true;
                    }

                    // Consume the top inset.
                    return insets.replaceSystemWindowInsets(
                            insets.getSystemWindowInsetLeft(),
                            0,
                            insets.getSystemWindowInsetRight(),
                            insets.getSystemWindowInsetBottom());
                }
            });

            // Triggers an inset pass now that the listener is attached, so the height is known
            // without waiting for a layout change.
            rootView.requestApplyInsets();
        } else {
            setContentView(layoutRes);
        }
    }

    // Called once the status bar height is known.
    protected void onInsetsApplied() {
    }

    /**
     * Takes two runWhenReady steps: the first schedules scheduleResumeQueue, and that then
     * schedules the drain itself.
     */
    private void scheduleInitialize() {
        getBgnApplication().runWhenReady(new Runnable() {
            @Override
            public void run() {
                scheduleResumeQueue();
            }
        });
    }

    /**
     * Accepts an ACTION_MAIN intent with a launcher or leanback launcher category. Otherwise it
     * accepts an intent whose component is this activity, provided the package has a launch
     * intent; failing that, it accepts an intent with the home category. Any exception during the
     * package lookup counts as not a launcher start.
     */
    private boolean isLauncherIntent() {
        final Intent startIntent = getIntent();
        if (startIntent != null) {
            // Checks whether it's a launch from a LAUNCHER category.
            if (Intent.ACTION_MAIN.equals(startIntent.getAction()) &&
                    (startIntent.hasCategory(Intent.CATEGORY_LAUNCHER) ||
                            startIntent.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)))
                return true;

            try {
                final String packageName = getPackageName();
                final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null && getComponentName().equals(startIntent.getComponent()))
                    return true;
                else
                    return startIntent.hasCategory(Intent.CATEGORY_HOME);
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    private void scheduleFinish() {
        // finish, finishAffinity, finishAndRemoveTask, onPause and onStop while finishing all land
        // here. Only the first call dispatches finishing. finishRequested is never reset.
        if (!finishRequested) {
            finishRequested = true;
            getBgnApplication().runWhenReady(this::dispatchFinishing);
        }
    }

    // True if any interceptor handles the intent.
    private boolean isInterceptedIntent(Intent startIntent) {
        return anyMatchReversed(interceptors, interceptor -> interceptIntent(startIntent, interceptor));
    }

    /**
     * Same as isInterceptedIntent but calls interceptResult, so interceptors can also see the
     * request code.
     */
    private boolean isInterceptedResult(Intent startIntent, int requestCode) {
        return anyMatchReversed(interceptors,
                interceptor -> isInterceptedResultBy(startIntent, requestCode, interceptor));
    }

    private void unregisterInterceptor(IntentInterceptor interceptor) {
        getBgnApplication().removeActivityInterceptor(interceptor);
    }

    /**
     * Called only from the inset listeners, after statusBarHeight and the padding are in place, so
     * queued actions can rely on them.
     */
    private void runDeferredQueue() {
        consumeQueue(deferredQueue, Runnable::run);
    }

    private void runResumeQueue() {
        consumeQueue(resumeQueue, Runnable::run);
    }

    private static boolean isInterceptedResultBy(Intent startIntent, int requestCode,
                                                 IntentInterceptor interceptor) {
        return interceptor.interceptResult(startIntent, requestCode);
    }

    @Override
    public final void addLifecycleCallbacks(LifecycleCallbacks<BgnBaseActivity> lifecycleCb) {
        // If the callback is already added, move it to the end.
        lifecycleCallbacks.remove(lifecycleCb);
        lifecycleCallbacks.add(lifecycleCb);
    }

    @Override
    public Context asContext() {
        return this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before the platform attaches it, so resources resolved
        // through this activity use that wrapper.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Iterates the live list, so a callback that adds or removes callbacks here triggers
        // ArrayList's ConcurrentModificationException; a true result also skips the platform
        // handling.
        for (LifecycleCallbacks<BgnBaseActivity> lifecycleCb : lifecycleCallbacks)
            if (lifecycleCb.onKeyEvent(this, event)) {
                return true;
            }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // finishRequested is set before super.finish(), so the later onPause and onStop, which see
        // isFinishing, do not dispatch finishing a second time.
        scheduleFinish();
        super.finish();
    }

    @Override
    public void finishAffinity() {
        scheduleFinish();
        super.finishAffinity();
    }

    @Override
    public void finishAndRemoveTask() {
        scheduleFinish();
        super.finishAndRemoveTask();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Preferences are always resolved through the application context, so the activity and the
        // application share the same named files.
        return getApplication().getSharedPreferences(name, mode);
    }

    @Override
    public boolean isDestroyed() {
        // From API 17 the platform answer is used; below it, the flag that onDestroy sets.
        return Build.VERSION.SDK_INT >= 17 ? super.isDestroyed() : destroyed;
    }

    /**
     * Runs the action at once when resumed; otherwise it is queued until the next resume. Queuing
     * the same runnable three times while paused leaves one entry, placed last.
     */
    public final void runWhenResumed(Runnable action) {
        if (resumed) {
            action.run();
        } else {
            synchronized (resumeQueue) {
                // Remove the same runnable if it was already added before adding it to the back.
                //noinspection StatementWithEmptyBody
                while (resumeQueue.remove(action))
                    ;
                resumeQueue.offer(action);
            }
        }
    }

    @Override
    public void onValueChanged(boolean value) {
    }

    /**
     * Returns null instead of throwing when the application is not an instance of cls.
     */
    public final <T extends Application> T getApplicationAs(Class<T> cls) {
        if (cls.isInstance(getApplication()))
            return cls.cast(getApplication());

        return null;
    }

    @Override
    @CallSuper
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The update result waits for the application to be ready, while the callbacks below are
        // notified at once.
        getBgnApplication().runWhenReady(() -> onUpdateResult(requestCode, resultCode));
        forEachItem(lifecycleCallbacks,
                lifecycleCb -> dispatchActivityResult(requestCode, resultCode, data, lifecycleCb));
    }

    @Override
    public void onBackPressed() {
        // The first BackPressHost fragment that returns true consumes the press; other fragment
        // types are ignored.
        boolean backPressProcessed = anyMatchOfTypeReversed(getSupportFragmentManager().getFragments(),
                BackPressHost.class, BackPressHost::onBackPressed);

        if (!backPressProcessed) {
            super.onBackPressed();
            getBgnApplication().runWhenReady(this::dispatchBackPressed);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Only a null application passes without being a BaseApplication; every later
        // getBgnApplication call depends on this check.
        if (getApplication() != null && !(getApplication() instanceof BaseApplication))
            throw new IllegalStateException("You MUST use BGNApplication class if you want to use base activity." +
                    " Implementing BGNConsentInterface is not enough from now on.");

        super.onCreate(savedInstanceState);
        getBgnApplication().runWhenReady(() -> handleCreate(savedInstanceState));
    }

    /**
     * The local state and queues are cleared at once, while the callback destroy notice waits for
     * runWhenReady. Any runWhenResumed action still queued is dropped.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        created = false;
        startingActivity = false;

        registeredKeys.clear();
        fittedViewKeys.clear();
        windowFocusListeners.clear();
        resumeQueue.clear();
        deferredQueue.clear();
        cancelPendingMessages(null);

        getBgnApplication().runWhenReady(this::dispatchDestroy);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Cleared on the next resume; until then it lets isInteractive report true for a started
        // activity.
        newIntentReceived = true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Base handling for back button in the Action Bar.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The pause dispatch is queued before the finish check, so callbacks get onHostPause ahead
        // of onHostFinishing when both wait on the same readiness.
        getBgnApplication().runWhenReady(this::dispatchPause);

        // Schedule finish during activity close.
        if (isFinishing())
            scheduleFinish();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final @NonNull String permissions[],
                                           final @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Delivered at once, without waiting for runWhenReady.
        forEachItem(lifecycleCallbacks,
                lifecycleCb -> notifyExtensionPermissionResult(requestCode, permissions, grantResults, lifecycleCb));
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        getBgnApplication().runWhenReady(() -> dispatchRestoreState(savedInstanceState));
    }

    @Override
    protected void onResume() {
        // super.onResume() runs first, so fragments are resumed before the flags change and the
        // callbacks are notified.
        super.onResume();

        resumed = true;

        // The starting flag is reset on every resume except the first one.
        if (!firstResume) {
            startingActivity = false;
        }
        firstResume = false;

        // Reset new intent received flag.
        newIntentReceived = false;

        getBgnApplication().runWhenReady(this::dispatchResume);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        getBgnApplication().runWhenReady(() -> dispatchSaveState(outState));
        // Stored for the next instance's handleCreate; without it, a recreate would repeat that
        // instance's start and resume notifications.
        outState.putBoolean("mRecreating", recreating);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        getBgnApplication().runWhenReady(this::dispatchStart);
    }

    @Override
    protected void onStop() {
        // Cleared at once, ahead of the deferred stop dispatch, so isInteractive turns false right
        // away.
        started = false;
        getBgnApplication().runWhenReady(this::dispatchStop);

        // Schedule finish during activity close.
        if (isFinishing())
            scheduleFinish();

        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        getBgnApplication().runWhenReady(() -> dispatchWindowFocus(hasFocus));
    }

    public final boolean isCreated() {
        return created;
    }

    public final void postOnMainThread(Runnable action) {
        mainHandler.post(action);
    }

    public final boolean isInteractive() {
        // For example, an activity that is started but paused gets a new intent: it counts as
        // interactive until the next onResume clears newIntentReceived.
        return resumed || (newIntentReceived && started);
    }

    public final void postDelayedOnMainThread(Runnable action, long delayMillis) {
        mainHandler.postDelayed(action, delayMillis);
    }

    public final boolean isStarted() {
        return started;
    }

    public final void removeFromMainThread(Runnable action) {
        mainHandler.removeCallbacks(action);
    }

    @Override
    public void recreate() {
        // Set before super.recreate() so the onSaveInstanceState it triggers writes true into the
        // bundle.
        recreating = true;
        super.recreate();
    }

    @Override
    public final void removeLifecycleCallbacks(LifecycleCallbacks<BgnBaseActivity> lifecycleCb) {
        lifecycleCallbacks.remove(lifecycleCb);
    }

    protected boolean shouldHandleLaunch() {
        return isLauncherIntent();
    }

    public final void cancelPendingMessages(Object token) {
        // A null token removes every pending callback and message on mainHandler.
        mainHandler.removeCallbacksAndMessages(token);
    }

    @Override
    public boolean shouldInitializeBillingClient() {
        return true;
    }

    protected boolean shouldCheckUpdates() {
        return true;
    }

    @Override
    public void startActivity(Intent intent) {
        // A matching interceptor drops the start silently. startingActivity then stays true until
        // a later resume or onDestroy.
        if (isInterceptedIntent(intent)) return;
        startingActivity = true;
        prepareStartIntent(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        if (isInterceptedIntent(intent)) return;
        startingActivity = true;
        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The result variants ask interceptResult, which also receives the request code; a match
        // returns without starting anything.
        if (isInterceptedResult(intent, requestCode)) return;
        startingActivity = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (isInterceptedResult(intent, requestCode)) return;
        startingActivity = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivityFromChild(@NonNull Activity child, Intent intent, int requestCode) {
        if (isInterceptedResult(intent, requestCode)) return;
        startingActivity = true;
        super.startActivityFromChild(child, intent, requestCode);
    }

    @Override
    public void startActivityFromChild(@NonNull Activity child, Intent intent, int requestCode,
                                       @Nullable Bundle options) {
        if (isInterceptedResult(intent, requestCode)) return;
        startingActivity = true;
        super.startActivityFromChild(child, intent, requestCode, options);
    }

    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent,
                                          int requestCode) {
        if (isInterceptedResult(intent, requestCode)) return;
        startingActivity = true;
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent, int requestCode,
                                          @Nullable Bundle options) {
        if (isInterceptedResult(intent, requestCode)) return;
        startingActivity = true;
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public boolean startActivityIfNeeded(@NonNull Intent intent, int requestCode) {
        // An intercepted start reports false, as if no activity was started.
        if (isInterceptedResult(intent, requestCode)) return false;
        startingActivity = true;
        return super.startActivityIfNeeded(intent, requestCode);
    }

    @Override
    public boolean startActivityIfNeeded(@NonNull Intent intent, int requestCode,
                                         @Nullable Bundle options) {
        if (isInterceptedResult(intent, requestCode)) return false;
        startingActivity = true;
        return super.startActivityIfNeeded(intent, requestCode, options);
    }

    protected final void setContentViewAsync(@LayoutRes int resId, boolean fitView) {
        // The layout is set only once the application is ready, so views can be missing right
        // after this returns.
        getBgnApplication().runWhenReady(() -> setContentViewWithInsets(resId, fitView));
    }

    /**
     * Works like setContentViewWithInsets, and also pads each listed view id, looked up after
     * setContentView, by the status bar height on the first inset pass.
     */
    private void setContentViewWithInsetViews(@LayoutRes int layoutResId, boolean fitRootView,
                                              @IdRes int... fitViewIds) {
        if (SdkVersions.M) {
            View rootView = getLayoutInflater().inflate(layoutResId, null, false);

            // Make sure the view fits system windows.
            rootView.setFitsSystemWindows(true);
            com.syvano.utils.ViewUtils.addSystemUiFlags(rootView,
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // Set the content view
            setContentView(rootView);

            rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                // Applies the insets only once.
                private boolean applied = false;

                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if (!applied) {
                        statusBarHeight = insets.getSystemWindowInsetTop();
                        onInsetsApplied();

                        if (fitRootView) {
                            fittedViewKeys.add(identityString(rootView));
                            com.syvano.utils.ViewUtils.addPaddingTop(rootView, statusBarHeight);
                        }
                        for (int viewId : fitViewIds) {
                            View viewToFit = findViewById(viewId);
                            fittedViewKeys.add(identityString(viewToFit));
                            com.syvano.utils.ViewUtils.addPaddingTop(viewToFit, statusBarHeight);
                        }

                        getWindow().setStatusBarColor(Color.TRANSPARENT);
                        scheduleDeferredQueue();
                        applied = true;
                    }

                    // Consume the top inset.
                    return insets.replaceSystemWindowInsets(
                            insets.getSystemWindowInsetLeft(),
                            0,
                            insets.getSystemWindowInsetRight(),
                            insets.getSystemWindowInsetBottom());
                }
            });

            rootView.requestApplyInsets();
        } else {
            setContentView(layoutResId);
        }
    }

    private void scheduleDeferredQueue() {
        getBgnApplication().runWhenReady(this::runDeferredQueue);
    }

    public final void setContentViewWithViews(@LayoutRes int layoutResId, boolean fitRootView,
                                              @IdRes int... fitViewIds) {
        // Deferred like setContentViewAsync; the listed views get their padding only after the
        // first inset pass.
        getBgnApplication().runWhenReady(() ->
                setContentViewWithInsetViews(layoutResId, fitRootView, fitViewIds));
    }

    public final int getStatusBarHeight() {
        // Returns 0 until the first inset pass of an edge-to-edge layout has run.
        return statusBarHeight;
    }
}
