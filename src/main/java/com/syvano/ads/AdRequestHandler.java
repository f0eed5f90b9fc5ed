/*
 * Gates and drives the Mobile Ads SDK initialization and keeps the user's consent and
 * personalization flags in a private preference file. The constructor makes this object the
 * AdManagerHolder instance, registers it for activity lifecycle callbacks, migrates an older
 * consent key and starts a daemon HandlerThread for init work. onActivityResumed, loadAds,
 * refreshAdsForActivity and setPersonalizedAds request initialization once canShowAds passes. The
 * initializing flag lets one run proceed on the init thread at a time, and requests that lose the
 * race are queued as deferred retries. Tasks given to runWhenAllowed wait in pendingTasks until
 * initialized is set, then go to the main thread.
 */
package com.syvano.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.preference.PreferenceManager;

import com.syvano.core.LifecycleCallbackDefaults;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleHost;
import com.syvano.purchases.PurchasesManager;
import com.syvano.utils.AppUtils;
import com.syvano.utils.ViewUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import ads.AdManager;
import ads.AdManagerHolder;
import ads.AdVisibilityListener;

import app.prefs.ActivityLifecycleDispatcher;
import app.prefs.ActivityLifecycleListener;

import util.BoundedQueue;
import util.PerformanceUtils;

public class AdRequestHandler extends AdManager implements ActivityLifecycleListener, LifecycleCallbacks {

    private final Application application;
    private final SharedPreferences prefs;

    /**
     * Tasks waiting for a successful initialization; they are drained to the main thread.
     * BoundedQueue limits them to 10 entries.
     */
    private final Queue<Runnable> pendingTasks = new BoundedQueue<>(10);
    /**
     * Init requests that arrived while another run was in progress; they are replayed on
     * background threads once that run ends. BoundedQueue limits them to 3 entries.
     */
    private final Queue<Runnable> deferredTasks = new BoundedQueue<>(3);

    /**
     * Set only after MobileAds.initialize returns without throwing, and never cleared afterwards.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * True while a run is posted or executing; the finally block of initializeAds clears it in
     * every outcome.
     */
    private final AtomicBoolean initializing = new AtomicBoolean(false);

    /**
     * May be null. isShown feeds the consent migration, and setShown receives the personalization
     * flag at the start of each init run.
     */
    private AdVisibilityListener consentCallback;

    private HandlerThread initThread;
    private Handler initHandler;

    public AdRequestHandler(@NonNull Application app, @Nullable AdVisibilityListener visibilityListener) {
        super();
        application = app;
        consentCallback = visibilityListener;
        prefs = app.getSharedPreferences("ad_preferences", Context.MODE_PRIVATE);

        // Warn if another instance already exists
        final AdManager instance = AdManagerHolder.instance;
        // Warns only in debuggable builds; the new instance still replaces the old one in
        // AdManagerHolder.
        if (instance != null && instance != this && AppUtils.isDebuggable()) {
            Log.w("AdRequestHandler",
                    "It is not advised to create multiple instances of this object. " +
                            "Use AdRequestHandler.getInstance() to get the existing instance if necessary.",
                    new Throwable());
        }

        AdManagerHolder.instance = this;

        application.registerActivityLifecycleCallbacks(this);
        migrateConsentPrefs();

        // Creates the init thread eagerly, so postInit and finalize always find initHandler
        // already set.
        getInitHandler();
    }

    private void runPendingTasks() {
        // Hands every queued task to the main thread; it is called only once initialized is true.
        AppUtils.drainQueue(pendingTasks, AppUtils::postToMainThread);
    }

    private void runDeferredTasks() {
        // Replays queued init requests through runAsync; it is called when a run ends and when a
        // deferral races with that end.
        AppUtils.drainQueue(deferredTasks, AppUtils::runAsync);
    }

    /**
     * Creates the thread and its Handler on the first call and returns the same Handler on later
     * calls; the constructor makes the first call.
     */
    private Handler getInitHandler() {
        if (initHandler == null) {
            // Daemon thread used for ad SDK initialization
            initThread = new HandlerThread("SampleAds_InitializeHandlerThread");
            // As a daemon, the thread does not keep the JVM from exiting.
            initThread.setDaemon(true);
            initThread.start();

            initHandler = new Handler(initThread.getLooper());
        }

        return initHandler;
    }

    /**
     * Moves a consent flag from the default preferences, keyed by package name plus a suffix, into
     * this handler's own file. The old key is removed, so the move runs at most once. Example: an
     * old stored false becomes personalized_ads=false, and permission_accepted becomes true when
     * there is no consentCallback or when it reports isShown.
     */
    private void migrateConsentPrefs() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(application);
        final String consentKey = application.getPackageName() + "_PERSONALIZED_ADS";
        if (sharedPrefs.contains(consentKey)) {
            boolean doNeedConsent = consentCallback == null || consentCallback.isShown();
            boolean isPersonalizedAdsEnabled = sharedPrefs.getBoolean(consentKey, true);
            sharedPrefs.edit()
                    .remove(consentKey)
                    .apply();

            prefs.edit().putBoolean("personalized_ads", isPersonalizedAdsEnabled)
                    .putBoolean("permission_accepted", doNeedConsent)
                    .apply();
        }
    }

    /**
     * Used as the deferred retry. defer=false means that if another run is again in progress, this
     * retry returns without queuing itself a second time.
     */
    private void initDeferred(Activity activity, boolean ccpaConsent) {
        requestInit(activity, ccpaConsent, false);
    }

    /**
     * Only failures are logged; READY adapters are passed over.
     */
    private static void logAdapterStatus(String adapter, AdapterStatus status) {
        if (status.getInitializationState() == AdapterStatus.State.READY) {
            // Adapter initialization succeeded.
        } else {
            Log.w("AdRequestHandler", "Ad network " + adapter + " NOT initialized. Desc: " + status.getDescription());
            // The adapter initialization failed.
        }
    }

    private static void logInitStatus(InitializationStatus status) {
        // Per-adapter status is logged only in debuggable builds.
        if (AppUtils.isDebuggable()) {
            AppUtils.forEachEntry(status.getAdapterStatusMap(), AdRequestHandler::logAdapterStatus);
        }
    }

    /**
     * Runs on the init thread. initialized is set as soon as the initialize call returns, not in
     * its completion listener. Only then do pending tasks run; if the call throws, they stay
     * queued for a later run. The finally block clears initializing before replaying deferred
     * requests, so those requests can win the compareAndSet.
     */
    private void initializeAds(boolean ccpaConsent, Activity addActivity) {
        // Initialize ads
        try {
            PerformanceUtils.start("adInitialize");

            if (consentCallback != null) {
                consentCallback.setShown(ccpaConsent);
            }

            MobileAds.initialize(addActivity.getApplication(), AdRequestHandler::logInitStatus);
            initialized.set(true);

            runPendingTasks();
        } catch (Exception ex) {
            if (AppUtils.isDebuggable()) {
                Log.e("AdRequestHandler", "Error happened while initializing ad networks.", ex);
            }
        } finally {
            PerformanceUtils.stop("adInitialize");
            initializing.set(false);
            runDeferredTasks();
        }
    }

    /**
     * Only the caller that flips initializing from false to true posts a run. A losing caller with
     * defer=true queues a retry, and one with defer=false returns with nothing queued. Example:
     * two resumes arrive together; the first posts initializeAds, and the second lands in
     * deferredTasks and is replayed after the first run's finally block.
     */
    private void requestInit(Activity activity, boolean ccpaConsent, boolean defer) {
        if (!initializing.compareAndSet(false, true)) {
            if (defer) {
                deferredTasks.offer(() -> initDeferred(activity, ccpaConsent));
                // The running init may have ended and replayed the queue before the offer above.
                if (!initializing.get()) runDeferredTasks();
            }
            return;
        }

        postInit(activity, ccpaConsent);
    }

    private void postInit(Activity addActivity, boolean ccpaConsent) {
        // Posting to the init thread lets callers such as onActivityResumed return at once instead
        // of waiting for the SDK.
        getInitHandler().post(() -> initializeAds(ccpaConsent, addActivity));
    }

    private void savePersonalizedAds(boolean value) {
        prefs.edit().putBoolean("personalized_ads", value).apply();
    }

    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public boolean isPersonalizedAdsEnabled() {
        // Defaults to true, so ads are personalized until a false value is saved.
        return prefs.getBoolean("personalized_ads", true);
    }

    /**
     * Writes the current flag back unchanged, which turns the default true into a stored entry. It
     * then requests init with that flag as ccpaConsent when ads are allowed.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void refreshAdsForActivity(Activity activity) {
        // Persist the current personalization choice.
        savePersonalizedAds(isPersonalizedAdsEnabled());

        if (canShowAds()) {
            requestInit(activity, isPersonalizedAdsEnabled(), true);
        }
    }

    /**
     * This and the other LifecycleCallbacks overrides below forward this object, the host and any
     * arguments to the LifecycleCallbackDefaults method each one calls, and keep no state of their
     * own.
     */
    @Override
    public void onHostDismiss(LifecycleHost host) {
        LifecycleCallbackDefaults.onStop(this, host);
    }

    @Override
    public void onHostDestroyView(LifecycleHost host) {
        LifecycleCallbackDefaults.onHostBackPressed(this, host);
    }

    @Override
    public void onRequestPermissionsResult(LifecycleHost host, int requestCode, String[] permissions, int[] grantResults) {
        LifecycleCallbackDefaults.onPermissionsResult(this, host, requestCode, permissions, grantResults);
    }

    @Override
    public void onPostStart(LifecycleHost host, Bundle data) {
        LifecycleCallbackDefaults.onNewArguments(this, host, data);
    }

    @Override
    public void onHostDestroy(LifecycleHost host) {
        LifecycleCallbackDefaults.onDestroy(this, host);
    }

    /**
     * Drops any queued init work and quits the init thread's looper when this object is collected;
     * the constructor has always set both fields by then.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Clean up the initialize handler.
        initHandler.removeCallbacksAndMessages(null);
        initThread.quit();
    }

    @Override
    public boolean onKeyEvent(LifecycleHost host, KeyEvent event) {
        return LifecycleCallbackDefaults.handleKeyEvent(this, host, event);
    }

    @Override
    public void onHostRestoreState(LifecycleHost host, Bundle args) {
        LifecycleCallbackDefaults.onPostCreate(this, host, args);
    }

    @Override
    public void onHostResume(LifecycleHost host) {
        LifecycleCallbackDefaults.onAttach(this, host);
    }

    @Override
    public void onHostSaveState(LifecycleHost host, Bundle args) {
        LifecycleCallbackDefaults.onViewCreated(this, host, args);
    }

    @Override
    public void onHostDetach(LifecycleHost host) {
        LifecycleCallbackDefaults.onResume(this, host);
    }

    @Override
    public void onHostPause(LifecycleHost host) {
        LifecycleCallbackDefaults.onRestart(this, host);
    }

    @Override
    public void onHostActivityCreated(LifecycleHost host) {
        LifecycleCallbackDefaults.onStart(this, host);
    }

    @Override
    public void onPostFocus(LifecycleHost host, boolean primaryFragment) {
        LifecycleCallbackDefaults.onFocusChanged(this, host, primaryFragment);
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
    public void onHostCreate(LifecycleHost host, Bundle args) {
        LifecycleCallbackDefaults.onCreate(this, host, args);
    }

    @Override
    public void onHostFinishing(LifecycleHost host) {
        LifecycleCallbackDefaults.onSaveState(this, host);
    }

    @Override
    public void onHostBackPressed(LifecycleHost host) {
        LifecycleCallbackDefaults.onPause(this, host);
    }

    /**
     * The Application activity callbacks other than onActivityResumed forward unchanged to
     * ActivityLifecycleDispatcher.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ActivityLifecycleDispatcher.onActivityCreated(this, activity, savedInstanceState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityLifecycleDispatcher.onActivityDestroyed(this, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityLifecycleDispatcher.onActivityPaused(this, activity);
    }

    /**
     * A resume during an in-flight run passes the isInitialized check, because initialized is
     * still false, and reaches requestInit, which queues a retry.
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // If the initialization was done before, do not reinitialize.
        if (isInitialized()) return;

        // If the current activity should not be initialized, do not do anything.
        if (activity.isFinishing() ||
                ViewUtils.hasAttribute(activity, android.R.attr.windowDisablePreview) ||
                ViewUtils.hasAttribute(activity, android.R.attr.windowNoDisplay)) return;

        // Check if we can show ads.
        if (!canShowAds()) {
            // There is no reason for ad initialization.
            return;
        }

        // Request the initialization of ads.
        requestInit(activity, isPersonalizedAdsEnabled(), true);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ActivityLifecycleDispatcher.onActivitySaveInstanceState(this, activity, outState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityLifecycleDispatcher.onActivityStarted(this, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityLifecycleDispatcher.onActivityStopped(this, activity);
    }

    @Override
    public boolean isInitialized() {
        return initialized.get();
    }

    /**
     * Acceptance is written first because canShowAds, inside refreshAdsForActivity, requires
     * permission_accepted. apply updates the in-memory preferences at once, so that read already
     * sees true.
     */
    @Override
    public void loadAds(Activity activity) {
        prefs.edit()
                .putBoolean("permission_accepted", true)
                .apply();
        refreshAdsForActivity(activity);
    }

    /**
     * The choice is stored even when ads are not allowed, so it applies later. During init the
     * same value reaches consentCallback.setShown as ccpaConsent.
     */
    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setPersonalizedAds(Activity activity, boolean ccpaConsent) {
        // Save the personalization choice.
        savePersonalizedAds(ccpaConsent);

        if (canShowAds()) {
            // Init ads
            requestInit(activity, ccpaConsent, true);
        }
    }

    /**
     * A task refused by canShowAds is discarded rather than queued, so it does not run even if
     * permission is accepted later.
     */
    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void runWhenAllowed(Runnable task) {
        if (!canShowAds()) {
            return;
        }

        if (initialized.get()) {
            // Run the operation on the main thread
            AppUtils.postToMainThread(task);
        } else {
            // Defer the operation
            pendingTasks.offer(task);
            // Init may have finished and drained between the check and the offer above.
            if (initialized.get()) {
                runPendingTasks();
            }
        }
    }

    /**
     * Premium status is checked before consent. permission_accepted defaults to false, so ads stay
     * off until loadAds or the consent migration stores true.
     */
    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public boolean canShowAds() {
        if (PurchasesManager.isPremiumActive()) {
            Log.i("SampleAdLoader", "The user is premium, not loading ads.");
            return false;
        }

        if (!prefs.getBoolean("permission_accepted", false)) {
            Log.i("SampleAdLoader", "Ad permissions are not accepted, not loading ads.");
            return false;
        }

        return true;
    }
}
