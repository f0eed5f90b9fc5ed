package com.syvano.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.Size;
import androidx.fragment.app.Fragment;

import com.syvano.utils.AppUtils;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import app.prefs.FeatureStatus;
import app.prefs.ProcessSafePreferences;

import common.JsonHelper;
import common.ModuleInitializer;

import util.BoundedList;
import util.BoundedQueue;
import util.Logger;
import util.RateLimiter;
import util.ValueHolder;

/**
 * Core class for logging events. Wraps the most common functionality needed by most of the
 * library users and allows to queue and log events in an on-demand basis.
 */
public class AnalyticsTracker {
    /**
     * Log tag of the library.
     */
    private static final String TAG = "BGNAnalytics";
    /**
     * Intent extra that holds the install referrer string.
     */
    private static final String REFERRER_KEY = "referrer";
    /**
     * Intent extra that holds the referrer of a redirection from another app.
     */
    private static final String REFERRER_EXTRA = "com.example.referrer_extra";
    /**
     * Preference key of the third party SDKs state.
     */
    private static final String THIRD_PARTY_SDKS_ACTIVE = "com.example.analyticsmodule.THIRD_PARTY_SDKS_ACTIVE";
    /**
     * Preference key that marks the install referrer as processed.
     */
    private static final String REFERRER_PROCESSED_KEY = "com.example.analyticsmodule.REFERRER_PROCESSED_KEY";
    /**
     * Preference key of the stored install referrer string.
     */
    private static final String UTM_DATA_SHARED_KEY = "com.example.analyticsmodule.UTM_DATA";
    /**
     * Preference key that tells if the advertisement id has been reset once.
     */
    private static final String AD_ID_CONTROLLER_KEY = "com.example.analyticsmodule.AD_ID_CONTROLLER";
    /**
     * Preference key of the stored advertisement id.
     */
    private static final String ADVERTISEMENT_ID = "com.example.analyticsmodule.ADVERTISEMENT_ID";
    /**
     * Manifest meta data key of the Facebook app ID.
     */
    private static final String FACEBOOK_APP_ID = "com.facebook.sdk.ApplicationId";
    /**
     * The maximum amount of tasks waiting in the initialize queue.
     */
    private static final int MAX_INIT_TASKS = 100;
    /**
     * The maximum amount of tasks waiting in each of component queues.
     */
    private static final int MAX_COMP_TASKS = 10;
    /**
     * Milliseconds to wait for the init queue to be run, also the time after which a missing
     * initialize call is reported in debug builds.
     */
    private static final int MAX_WAIT_FOR_INITIALIZED = 10000;
    /**
     * Maximum length of an event key.
     */
    private static final int MAX_EVENT_KEY_LENGTH = 40;
    /**
     * Default scheduler for any purpose inside the library.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Queue of tasks waiting until consent is given and the library is initialized.
     */
    private static final Queue<Runnable> initQueue = new BoundedQueue<>(MAX_INIT_TASKS);
    /**
     * Tasks by event key, run once an event with that key is reported.
     */
    private static final Map<String, List<Runnable>> keyedTasks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Synchronized list of the last reported events.
     */
    private static final List<AnalyticsEvent> pendingEvents = Collections.synchronizedList(new BoundedList<>(MAX_INIT_TASKS));
    /**
     * Event listeners notified about each reported event.
     */
    private static final List<EventListener> initListeners = new ArrayList<>(0);
    /**
     * Optional provider of the user ID. If null, the advertisement id is used.
     */
    private static AppUtils.ValueFactory<String> userIdProvider = null;
    /**
     * Queues of the registered components, holding state changes that failed and are run again
     * on initialization.
     */
    private static final Map<AnalyticsComponentType, Queue<Runnable>> componentQueues = new HashMap<>();
    /**
     * Map that holds the initialize state of the third party sdks.
     */
    private static final Map<AnalyticsComponentType, Boolean> componentStates = Collections.synchronizedMap(new HashMap<>());
    /**
     * Flag indicating if the third party SDKs are active, part of the initialized state.
     */
    private static final AtomicBoolean initialized;
    /**
     * Flurry API key, empty if Flurry is not used.
     */
    private static String flurryKey;
    /**
     * Consent tracking variable flag. Once true, it stays true.
     */
    private static boolean consentGranted;
    /**
     * Flag that detects that the init queue is being executed.
     */
    private static boolean draining;
    /**
     * Variable that contains advertisement id of user device.
     */
    private static volatile String advertisingId;
    /**
     * A prefix that will be attached before any event, that are emitted from {@link #createPrefixedEvent(Context, String)}.
     */
    private static volatile String eventPrefix;
    /**
     * If false, the prefix is removed from event keys instead of added.
     */
    private static volatile boolean prefixEnabled;
    /**
     * Guards event sending and install referrer processing.
     */
    private static final Object loggingLock;
    /**
     * Guards the draining flag; waited on while the init queue is run.
     */
    private static final Object initLock;
    /**
     * Held while the init queue is being run.
     */
    private static final Object drainLock;
    /**
     * True once Flurry has been started.
     */
    private static boolean flurryStarted;

    static {
        initialized = new AtomicBoolean(false);
        flurryKey = "";
        consentGranted = false;
        draining = false;
        advertisingId = null;
        // An empty prefix means isPrefixSet() is false until initializeAnalytics sets it.
        eventPrefix = "";
        prefixEnabled = true;
        loggingLock = new Object();
        initLock = new Object();
        drainLock = new Object();
        flurryStarted = false;
    }

    /**
     * Truncates event keys to a maximum length of 40 (Firebase cannot process keys longer).
     *
     * @param key The event key sanitized if needed.
     * @return The event key with maximum allowed length.
     */
    private static String truncateKey(String key) {
        // For example, a 45 character key keeps only its first 40 characters.
        return key.length() > MAX_EVENT_KEY_LENGTH ? key.substring(0, MAX_EVENT_KEY_LENGTH) : key;
    }

    /**
     * Checks if a component has been registered by the client.
     *
     * @param componentType The component type to check.
     * @return True if the component is registered, false otherwise.
     */
    public static boolean isComponentRegistered(AnalyticsComponentType componentType) {
        return componentQueues.containsKey(componentType);
    }

    /**
     * Checks if the intent contains a referrer extra.
     *
     * @param intent The intent that contains the referrer string.
     * @return True if referrer string is existing.
     */
    private static boolean hasReferrer(Intent intent) {
        return intent != null && !TextUtils.isEmpty(intent.getStringExtra(REFERRER_KEY));
    }

    /**
     * Initialize the builder to make things clearer.
     *
     * @param context     The application context of the library.
     * @param eventPrefix A custom event prefix. Recommended, but can be skipped by putting an empty string.
     * @param utmSource   Required, marketing utmSource.
     * @return {@link InitializerBuilder} object.
     */
    @CheckResult
    public static InitializerBuilder createInitializer(@NonNull Application context, @NonNull String eventPrefix, @NonNull String utmSource) {
        return new InitializerBuilder(context, eventPrefix, utmSource);
    }

    /**
     * Initializes the library.
     *
     * @param application     The application context of the library.
     * @param eventName       A custom event prefix. Recommended, but can be skipped by putting an empty string.
     * @param utmSource       Required, marketing utm source.
     * @param utmMedium       Not used.
     * @param initListener    A listener that notifies you when the library is ready for event logging.
     * @param flurryKey       Flurry key to be passed. Null or empty if you don't want Flurry to start.
     * @param adBannerId      Not used.
     * @param userIdCallback  A callback that receives the advertisement id once it is retrieved.
     * @param trackInstallUtm Not used.
     */
    private static void initializeAnalytics(@NonNull Application application,
                                            @NonNull String eventName,
                                            @NonNull String utmSource,
                                            @Nullable String utmMedium,
                                            @Nullable InitializedListener initListener,
                                            @Nullable @Size(min = 3) String flurryKey,
                                            @Nullable @Size(min = 3) String adBannerId,
                                            @Nullable MessageListener userIdCallback,
                                            boolean trackInstallUtm) {
        // This check and the Crashlytics one below throw on the caller's thread, before any async
        // work starts.
        if (!(application instanceof FeatureStatus)) {
            throw new IllegalStateException("The application class must extend from \"BGNApplication\" or explicitly implement the interface \"BGNConsentInterface\"");
        }

        boolean debuggable = AppUtils.isDebuggable();
        // In release builds InitializerBuilder registers Crashlytics by default;
        // enableCrashlytics(false) makes this throw.
        if (!debuggable && !isComponentRegistered(AnalyticsComponentType.CRASHLYTICS)) {
            throw new IllegalArgumentException("Crashlytics is disabled on release build and must be activated.");
        }

        FeatureStatus statusObject = (FeatureStatus) application;
        AppUtils.initDebuggable(application);
        // Initialize the event prefix.
        AnalyticsTracker.eventPrefix = eventName + "_";

        // The prefix set just above always ends in "_" (eventName "" gives "_"), so isPrefixSet()
        // is true from here on.
        ActivityLifecycleTracker.register(application);

        AppUtils.runAsync(new Runnable() {
            private void setUserId(FirebaseAnalytics analytics, MessageListener userIdCallback, String advertisingId) {
                // A userIdProvider overrides the ad id for the user id passed on here. The empty
                // check and the following calls still use the ad id.
                String userId = userIdProvider == null ? advertisingId : userIdProvider.create();
                if (TextUtils.isEmpty(advertisingId)) {
                    FirebaseCrashlytics.getInstance().recordException(new NullPointerException("UserID is either null or empty."));
                }
                FirebaseCrashlytics.getInstance().setUserId(userId);
                analytics.setUserId(advertisingId);

                // Called only when fetchAdvertisingId actually fetched, with "" if no id could be
                // read.
                if (userIdCallback != null)
                    userIdCallback.onMessage(advertisingId);
            }

            @Override
            public void run() {
                // This check runs inside the task passed to runAsync, not before it.
                if (TextUtils.isEmpty(utmSource))
                    throw new IllegalStateException("A utm source has to be defined while initializing the library. Do NOT forget to set \"utmSource\" in the metadata as well or cross promotions will not be tracked down.");

                // Initialize Firebase SDK in order to use the Analytics.
                FirebaseApp.initializeApp(application);
                // Assign the variable to analytics.
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(application);

                // Set the advertisement id to analytics.
                fetchAdvertisingIdAsync(application, adId -> setUserId(analytics, userIdCallback, adId));

                // Keep the flurry key if one is given.
                if (!TextUtils.isEmpty(flurryKey)) {
                    // The flurryKey field holds it from here on. startFlurry builds
                    // Flurry with it, and an empty value keeps Flurry from starting.
                    AnalyticsTracker.flurryKey = flurryKey;
                }

                ModuleInitializer.initialize(application);

                // Run the component queues.
                flushAllQueues();
                // Notify the listener or restore the saved third party state.
                if (statusObject.isLoaded()) {
                    // Component queues have been flushed by now. A listener, when given, replaces
                    // restoring the saved third party state (default false).
                    if (initListener != null)
                        initListener.onInitialized();
                    else
                        setThirdPartyEnabled(application, ProcessSafePreferences.getDefaultPrefs(application).getBoolean(THIRD_PARTY_SDKS_ACTIVE, false));
                }

                // Print a log saying the initialization is completed.
                Logger.debug(TAG, "Initialize successful.");
            }
        });
    }

    static void flushAllQueues() {
        flushComponentQueues();
    }

    /**
     * Checks if the library is initialized and the third party SDKs are active.
     *
     * @return true if initialize function is called successfully and third party SDKs are active.
     */
    public static boolean isInitialized() {
        // Both parts are needed: the prefix shows initializeAnalytics ran, and the flag shows the
        // third party SDKs were enabled.
        return isPrefixSet() && initialized.get();
    }

    /**
     * Checks if a component is registered and enabled.
     *
     * @param context       Context required.
     * @param componentType Component type to check.
     * @return True if registered and enabled. False otherwise.
     */
    public static boolean isComponentActive(Context context, AnalyticsComponentType componentType) {
        // Unregistered components are treated as inactive whatever the gate says.
        return context != null && isComponentRegistered(componentType) && AnalyticsGate.isComponentEnabled(context, componentType);
    }

    /**
     * Checks if the event prefix is set.
     *
     * @return True if the "initialize" method has been called and the prefix is valid. False otherwise.
     */
    public static boolean isPrefixSet() {
        return eventPrefix != null && !eventPrefix.isEmpty();
    }

    /**
     * Checks if the install broadcast has been processed already.
     *
     * @param context The application context of the library.
     * @return True if install broadcast has been processed.
     */
    private static boolean isReferrerProcessed(Context context) {
        return ProcessSafePreferences.getDefaultPrefs(context)
                .getBoolean(REFERRER_PROCESSED_KEY, false);
    }

    /**
     * Enable or disable Facebook.
     *
     * @param enabled     If facebook needs to be enabled.
     * @param application The application class of the library.
     */
    private static void configureFacebook(boolean enabled, Application application) {
        if (enabled) {
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            if (AppUtils.isDebuggable()) FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            FacebookSdk.fullyInitialize();
            AppEventsLogger.activateApp(application);
        } else {
            FacebookSdk.setAutoInitEnabled(false);
            FacebookSdk.setAutoLogAppEventsEnabled(false);
        }
    }

    /**
     * Enable or disable facebook analytics.
     *
     * @param enabled     If needs to be enabled then true, false if needs to be disabled.
     * @param application Application context of the library.
     */
    private static void setFacebookEnabled(boolean enabled, Application application) {
        changeComponentState(AnalyticsComponentType.FACEBOOK_ANALYTICS, enabled, () -> configureFacebook(enabled, application));
    }

    /**
     * Sets the collection of firebase enabled or disabled.
     *
     * @param application App context of the library.
     * @param enable      true if collection enabled.
     */
    private static void setFirebaseCollection(Application application, boolean enable) {
        FirebaseApp.initializeApp(application);
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(application);
            if (analytics != null) analytics.setAnalyticsCollectionEnabled(enable);
        } catch (Exception ignored) {
        }

        // Kept apart from the block above so a failure in one SDK does not skip the other.
        try {
            FirebasePerformance performance = FirebasePerformance.getInstance();
            if (performance != null) performance.setPerformanceCollectionEnabled(enable);
        } catch (Exception ignored) {
        }
    }

    /**
     * Enable or disable Crashlytics collection.
     *
     * @param enable If true, crashlytics will be enabled.
     */
    private static void setCrashlyticsEnabled(boolean enable) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enable);
    }

    /**
     * Enable or disable firebase messaging.
     *
     * @param enabled If needs to be enabled in the firebase.
     */
    private static void setFirebaseMessagingEnabled(boolean enabled) {
        FirebaseMessaging.getInstance().setAutoInitEnabled(enabled);
    }

    /**
     * Closes the facebook services.
     */
    private static void resetFacebookAutoInit() {
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.setAutoLogAppEventsEnabled(false);
    }

    /**
     * Closes the firebase analytics services.
     *
     * @param application App context of the library.
     */
    private static void resetFirebaseAnalytics(Application application) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(application);
        if (analytics != null) analytics.setAnalyticsCollectionEnabled(false);
    }

    /**
     * Closes the crashlytics services.
     */
    private static void resetCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
    }

    /**
     * Closes the firebase messaging services.
     */
    private static void resetFirebaseMessaging() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }

    /**
     * Creates an empty queue.
     *
     * @return Queue with maximum size {@value #MAX_COMP_TASKS}.
     */
    private static Queue createQueue() {
        return new BoundedQueue<Runnable>(MAX_COMP_TASKS);
    }

    /**
     * Logs an event, run on the scheduler.
     *
     * @param contextRef Context, WeakReference is used to avoid locked objects.
     * @param eventKey   The key of the event.
     * @param eventList  Event pairs.
     */
    private static void logEventAsync(WeakReference contextRef, String eventKey, List eventList) {
        sendEvent(contextRef, eventKey, eventList);
    }

    /**
     * Logs an event again, run from the init queue.
     *
     * @param contextRef Context, WeakReference is used to avoid locked objects.
     * @param eventKey   The key of the event.
     * @param eventList  Event pairs.
     */
    private static void retryLogEvent(WeakReference contextRef, String eventKey, List eventList) {
        sendEvent(contextRef, eventKey, eventList);
    }

    /**
     * Checks if a keyed task list contains the task.
     *
     * @param runnable  The task to be matched.
     * @param enumTasks Task list.
     * @return True if the list contains the task object. False otherwise.
     */
    private static boolean containsTask(Runnable runnable, List enumTasks) {
        return enumTasks != null && enumTasks.contains(runnable);
    }

    /**
     * Runs a task and removes the keyed task lists that contain it.
     *
     * @param runnable The keyed task.
     */
    private static void runAndRemoveTask(Runnable runnable) {
        runnable.run();
        AppUtils.removeMatchingValuesSafely(keyedTasks, list -> containsTask(runnable, list));
    }

    /**
     * Notifies the specific {@link EventListener} with related event.
     *
     * @param event    The event to be reported to the listener.
     * @param listener The listener to execute action on.
     */
    private static void notifyListener(AnalyticsEvent event, EventListener listener) {
        listener.onEvent(event);
    }

    /**
     * Post a new event to be reported
     *
     * @param contextRef Context, WeakReference is used to avoid locked objects.
     * @param eventKey   The key of the event.
     * @param eventList  Event pairs.
     */
    private static void postLogEvent(WeakReference<Context> contextRef, String eventKey, List<EventParameter> eventList) {
        // The scheduler is single threaded, so events are sent one at a time in the order they
        // were posted.
        scheduler.execute(() -> logEventAsync(contextRef, eventKey, eventList));
    }

    /**
     * Enables or disables third party sdks.
     *
     * @param application Application context of the library.
     * @param enable      If true, all registered third party sdks will be enabled.
     */
    public static void setThirdPartyEnabled(Application application, boolean enable) {
        applyThirdPartySdks(application, enable, false);
    }

    /**
     * Initializes the Facebook SDK if needed and applies its enabled state.
     *
     * @param application Application context of the library.
     */
    private static void initFacebookSdk(Application application) {
        AnalyticsComponentType facebookAnalyticsType = AnalyticsComponentType.FACEBOOK_ANALYTICS;
        if (isComponentRegistered(facebookAnalyticsType)) {
            boolean enabled = AnalyticsGate.isComponentEnabled(application, facebookAnalyticsType);
            Runnable fbRunnable = () -> setFacebookEnabled(enabled, application);
            // When enabled and not yet initialized, the state change runs from the SDK init
            // callback instead of right away.
            if (enabled && !FacebookSdk.isInitialized())
                FacebookSdk.sdkInitialize(application, () -> {
                    fbRunnable.run();
                });
            else fbRunnable.run();
        }
    }

    /**
     * Enables or disables third party sdks.
     *
     * @param application    Application context of the library.
     * @param enable         If true, all registered third party sdks will be enabled.
     * @param skipSavedState If true, the state won't be saved in shared prefs.
     */
    private static void applyThirdPartySdks(Application application, boolean enable, boolean skipSavedState) {
        // Does nothing before initializeAnalytics has set the prefix, so neither the state nor the
        // saved preference changes.
        if (!isPrefixSet()) return;

        // Raising the flag before the async drain starts makes events logged right after enabling
        // wait for the queued ones instead of overtaking them.
        if (!skipSavedState) {
            // If there is an init queue and the third party will be enabled, the drain flag should be raised.
            if (enable && !initQueue.isEmpty()) draining = true;
            ProcessSafePreferences.getDefaultPrefs(application).edit()
                    .putBoolean(THIRD_PARTY_SDKS_ACTIVE, enable)
                    .apply();
            // This flag is set before the SDK changes below run, so checkConsent() can already
            // pass while they are still being applied.
            initialized.set(enable);
        }

        AppUtils.runAsync(new Runnable() {
            private void startFlurry(Application application) {
                // flurryStarted keeps Flurry from being built twice. An empty key unregisters
                // Flurry, so sendEvent stops sending to it.
                if (!flurryStarted && !TextUtils.isEmpty(flurryKey)) {
                    new FlurryAgent.Builder()
                            .withLogEnabled(AppUtils.isDebuggable())
                            .withLogLevel(AppUtils.isDebuggable() ? Log.VERBOSE : Log.ASSERT)
                            .withListener(new FlurryAgentListener() {
                                private void setUserId(String id) {
                                    if (TextUtils.isEmpty(id)) {
                                        FirebaseCrashlytics.getInstance().recordException(new NullPointerException("UserID is either null or empty."));
                                    }
                                    FlurryAgent.setUserId(id);
                                }

                                @Override
                                public void onSessionStarted() {
                                    // Runs on every session start, but fetchAdvertisingId only
                                    // calls the listener when it really fetches.
                                    fetchAdvertisingIdAsync(application, id -> setUserId(id));
                                }
                            })
                            .build(application, flurryKey);
                    flurryStarted = true;
                } else if (TextUtils.isEmpty(flurryKey))
                    componentQueues.remove(AnalyticsComponentType.FLURRY_ANALYTICS);
            }

            private void stopFlurry() {
                if (flurryStarted) {
                    try {
                        FlurryAgent.onEndSession(application);
                    } catch (Exception ignored) {
                    }
                    // Reset even if stopping failed, so a later enable builds Flurry again.
                    flurryStarted = false;
                }
            }

            @Override
            public void run() {
                if (enable) {
                    // Init third party services if components are enabled.
                    try {
                        // Each SDK step has its own try, so one failing SDK does not stop the
                        // others or the drain below.
                        initFacebookSdk(application);
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                    }

                    try {
                        applyFirebaseAnalytics(application);
                    } catch (Exception ignored) {
                    }

                    try {
                        applyFirebaseMessaging(application);
                    } catch (Exception ignored) {
                    }

                    try {
                        applyCrashlytics(application);
                    } catch (Exception ignored) {
                    }

                    changeComponentState(AnalyticsComponentType.FLURRY_ANALYTICS, true, () -> startFlurry(application));

                    synchronized (initLock) {
                        draining = true;
                    }

                    // Copy the init queue.
                    final Queue<Runnable> queue;
                    // The queue is copied and cleared under its own lock, so tasks added after
                    // this stay queued for the next drain.
                    synchronized (initQueue) {
                        queue = new LinkedBlockingQueue<>(initQueue);
                        initQueue.clear();
                    }

                    // Run the init queue until it is fully consumed.
                    synchronized (drainLock) {
                        // drainLock is held for the whole run; runOrQueue uses Thread.holdsLock on
                        // it to tell a task running inside the drain from one logged on another
                        // thread.
                        AppUtils.consumeQueue(queue, Runnable::run);
                    }

                    // Clearing the flag and calling notifyAll wakes every waitForInit waiter,
                    // which then runs or queues its event.
                    synchronized (initLock) {
                        draining = false;
                        initLock.notifyAll();
                    }
                } else {
                    // Disable the third party services.
                    disableFacebook(application);
                    disableFirebaseAnalytics(application);
                    disableFirebaseMessaging(application);
                    disableCrashlytics(application);
                    changeComponentState(AnalyticsComponentType.FLURRY_ANALYTICS, false, () -> stopFlurry());
                }
            }
        });
    }

    /**
     * Apply the firebase analytics enable or disable policy of third party sdks.
     *
     * @param application Application context of the library.
     */
    private static void applyFirebaseAnalytics(Application application) {
        AnalyticsComponentType componentType = AnalyticsComponentType.FIREBASE_ANALYTICS;
        boolean enabled = AnalyticsGate.isComponentEnabled(application, componentType);

        changeComponentState(componentType, enabled, () -> setFirebaseCollection(application, enabled));
    }

    /**
     * Sends the event to the active services if consent is given. If no service reported the
     * event, it is added to the init queue again.
     *
     * @param contextRef Context, WeakReference is used to avoid locked objects.
     * @param eventKey   The key of the event.
     * @param eventList  Event pairs.
     */
    private static void sendEvent(WeakReference<Context> contextRef, String eventKey, List<EventParameter> eventList) {
        boolean reported;
        synchronized (loggingLock) {
            // Without consent the event is returned from here and not queued again; only the
            // no-service case below re-queues it.
            if (!checkConsent(contextRef.get())) {
                if (AppUtils.isDebuggable()) {
                    Logger.info(TAG, "Third party SDKs are not enabled, skipping logging event: " + eventKey);
                }
                return;
            } else if (TextUtils.isEmpty(eventKey)) {
                Logger.info(TAG, "Skipping logging empty event.");
                return;
            }

            reported = false;

            Context context = contextRef.get();
            if (context != null) {
                context = contextRef.get();
                Logger.info(TAG, "Event sending to analytics with key: " + eventKey + ", events (key, value): " + serializeEvents(eventList));
                // isComponentActive checks registration and AnalyticsGate, not the state recorded
                // by changeComponentState.
                if (isComponentActive(context, AnalyticsComponentType.FIREBASE_ANALYTICS)) {
                    Logger.info(TAG, "Event sending to firebase.");
                    sendFirebaseEvent(FirebaseAnalytics.getInstance(context), eventKey, eventList);
                    reported = true;
                }

                // Flurry gets the event whenever it is registered, without the gate check, and
                // does not count as reported.
                if (isComponentRegistered(AnalyticsComponentType.FLURRY_ANALYTICS)) {
                    Logger.info(TAG, "Event sending to Flurry.");
                    sendFlurryEvent(eventKey, eventList);
                }

                if (isComponentActive(context, AnalyticsComponentType.FACEBOOK_ANALYTICS)) {
                    Logger.info(TAG, "Event sending to Facebook.");
                    sendFacebookEvent(context, eventKey, eventList);
                    reported |= FacebookSdk.isInitialized() && FacebookSdk.isFullyInitialized();
                }
            } else {
                Logger.warn(TAG, "Context became null, skipping logging.");
                CrashReporter.recordException(new NullPointerException("Context became null, skipping logging."));
            }
        }

        // An event reaches no end service when neither Firebase nor a ready Facebook is active or
        // the context was collected. It then goes back to the init queue as a retry task for the next
        // drain.
        if (!reported) {
            Logger.info(TAG, "Event sending to result: Event was not reported.");
            // The event was not reported to any end services.
            // Re-enqueue another attempt.
            enqueueTask(eventKey, () -> retryLogEvent(contextRef, eventKey, eventList));
            return;
        }

        // Create the event object and post it to all listeners.
        AnalyticsEvent event = AnalyticsEvent.create(eventKey, eventList);
        // Add the event to the reported events.
        pendingEvents.add(event);
        // Collect and execute any pending tasks related to the event key.
        List<Runnable> pendingTasks = keyedTasks.get(eventKey);
        // Execute related tasks.
        if (pendingTasks != null && pendingTasks.size() > 0) {
            // runAndRemoveTask also drops from keyedTasks every list that holds the task, so a
            // keyed task runs once, for the first matching event.
            AppUtils.forEachItem(pendingTasks, AnalyticsTracker::runAndRemoveTask);
            // Empty the list to avoid double execution.
            pendingTasks.clear();
        }

        synchronized (initListeners) {
            AppUtils.forEachItem(initListeners, listener -> notifyListener(event, listener));
        }
    }

    /**
     * Apply the crashlytics enable or disable policy of third party sdks.
     *
     * @param application Application context of the library.
     */
    private static void applyCrashlytics(Application application) {
        AnalyticsComponentType componentType = AnalyticsComponentType.CRASHLYTICS;
        boolean enabled = AnalyticsGate.isComponentEnabled(application, componentType);

        changeComponentState(componentType, enabled, () -> setCrashlyticsEnabled(enabled));
    }

    /**
     * Handle an intent that has the install referrer extra.
     *
     * @param context The application context of the library.
     * @param intent  The intent received from the "InstallReferral" receiver.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void handleInstallReferrer(Context context, Intent intent) {
        AppUtils.runAsync(new Runnable() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void run() {
                synchronized (loggingLock) {
                    // loggingLock stops two calls from both passing this check. The flag is set at
                    // the end even when the referrer is missing or lacks source or medium, so each
                    // install referrer is handled once.
                    if (isReferrerProcessed(context)) {
                        // Do an early return if the broadcast has been already processed.
                        return;
                    }

                    // See if there is referral extra in the intent, put it to defaultPrefs.
                    if (hasReferrer(intent)) {
                        String referrerString = intent.getStringExtra(REFERRER_KEY);
                        if (!TextUtils.isEmpty(referrerString)) {
                            // commit() writes synchronously while the lock is held, so the raw
                            // referrer is stored before the processed flag.
                            ProcessSafePreferences.getDefaultPrefs(context)
                                    .edit()
                                    .putString(UTM_DATA_SHARED_KEY, referrerString)
                                    .commit();
                        }
                    }

                    // Create a map from the broadcast params.
                    Map<String, String> params = parseReferrerParams(intent);
                    // Get the utm source and utm medium from the referrer extra received from the broadcast.
                    String source = valueOrDefault(params, "utm_source", "");
                    // Both values are needed. For example, "utm_source=google&utm_medium=cpc" with
                    // prefix "app_" gives the key "google_to_app_cpc_install". createReferrerEvent
                    // then prefixes it again as "app_google_to_app_cpc_install" (29 chars).
                    String medium = valueOrDefault(params, "utm_medium", "");

                    // Break away if source or medium is empty.
                    if (source.isEmpty() || medium.isEmpty()) {
                        Logger.warn(TAG, "Referrer broadcast has wrong generated key. Skipping logging.");
                    } else {
                        // Generate a simpler key.
                        String key = source + "_to_" + eventPrefix + medium + "_install";
                        Logger.info(TAG, "Found referrer, generated key: " + key);
                        // Create an event out of it.
                        createReferrerEvent(context, key).log();
                    }

                    // Mark install broadcast processed.
                    markReferrerProcessed(context);
                }
            }
        });
    }

    /**
     * Apply the firebase messaging enable or disable policy of third party sdks.
     *
     * @param application Application context of the library.
     */
    private static void applyFirebaseMessaging(Application application) {
        AnalyticsComponentType componentType = AnalyticsComponentType.FIREBASE_MESSAGING;
        boolean enabled = AnalyticsGate.isComponentEnabled(application, componentType);

        changeComponentState(componentType, enabled, () -> setFirebaseMessagingEnabled(enabled));
    }

    /**
     * Sends the event to Facebook if the SDK is fully initialized.
     *
     * @param context  The context used by the Facebook logger.
     * @param eventKey The key of the event.
     * @param eventMap Event pairs.
     */
    @SuppressLint("RestrictedApi")
    private static void sendFacebookEvent(Context context, String eventKey, List<EventParameter> eventMap) {
        // Log event if facebook sdk is ready and initialized.
        if (FacebookSdk.isInitialized() && FacebookSdk.isFullyInitialized()) {
            // When the SDK is not fully initialized the event is dropped here, and sendEvent does
            // not count it as reported to Facebook.
            AppEventsLogger.newLogger(context)
                    .logEvent(eventKey, toBundle(eventKey, eventMap));
        }
    }

    /**
     * Runs a task when tracker is initialized.
     *
     * @param context  A context object needed to check if tracker is initialized.
     * @param runnable The task to execute.
     */
    public static void runWhenInitialized(Application context, Runnable runnable) {
        // The task runs now only when checkConsent passes; otherwise it waits in the init queue
        // and may be dropped if more than 100 tasks pile up.
        if (checkConsent(context)) {
            runnable.run();
        } else {
            addToInitQueue(runnable);
            Logger.debug(TAG, "Added a custom task to initialize queue.");
        }
    }

    /**
     * Sends the event to Firebase.
     *
     * @param analytics Firebase analytics instance.
     * @param eventKey  The key of the event.
     * @param eventMap  Event pairs.
     */
    private static void sendFirebaseEvent(FirebaseAnalytics analytics, String eventKey, List<EventParameter> eventMap) {
        analytics.logEvent(eventKey, toBundle(eventKey, eventMap));
    }

    /**
     * Adds an event task to the init queue.
     *
     * @param eventKey    Event key for the event.
     * @param logRunnable The runnable that handles the event logging.
     */
    private static void enqueueTask(String eventKey, Runnable logRunnable) {
        addToInitQueue(logRunnable);
        Logger.debug(TAG, "Adding event with key to queue: " + eventKey);
    }

    /**
     * Sends the event to Flurry.
     *
     * @param eventName The key of the event.
     * @param eventList Event pairs.
     */
    private static void sendFlurryEvent(String eventName, List<EventParameter> eventList) {
        Map<String, String> eventMap = new HashMap<>();
        for (EventParameter e : eventList) {
            // Every value is sent to Flurry as its toString() text.
            eventMap.put(e.getKey(), e.getValue().toString());
        }
        FlurryAgent.logEvent(eventName, eventMap);
    }

    /**
     * Adds the task to the end of the init queue, removing earlier copies of it and the oldest
     * tasks above the limit.
     *
     * @param runnable The task to add.
     */
    private static void addToInitQueue(Runnable runnable) {
        // Copies equal to this task are removed first, so adding the same Runnable again moves it
        // to the end instead of holding it twice.
        synchronized (initQueue) {
            while (initQueue.remove(runnable)) ;
            initQueue.offer(runnable);
            // When full, the oldest tasks are dropped: with 100 tasks queued, adding one more
            // drops the head.
            while (initQueue.size() > MAX_INIT_TASKS) {
                initQueue.poll();
            }
        }
    }

    /**
     * Handles a referral intent from another app if the app is opened by another to see cross
     * promotions.
     *
     * @param context The application context of the library.
     * @param intent  The intent received from the app.
     */
    public static void handleRedirect(Context context, @Nullable Intent intent) {
        // A null intent or missing extra means no event.
        String referrer = intent != null ? intent.getStringExtra(REFERRER_EXTRA) : "";
        if (!TextUtils.isEmpty(referrer)) {
            // Generate the key for the referrer event.
            String key = eventPrefix + "to_" + referrer + "_open";
            Logger.info(TAG, "Found redirection from another app. Generated key: " + referrer);
            // Create the event.
            createReferrerEvent(context, key).log();
        }
    }

    /**
     * Disables facebook component.
     *
     * @param application Application context of the library.
     */
    private static void disableFacebook(Application application) {
        changeComponentState(AnalyticsComponentType.FACEBOOK_ANALYTICS, false, () -> resetFacebookAutoInit());
    }

    /**
     * Does nothing.
     *
     * @param activity The current activity.
     */
    public static void trackActivity(Activity activity) {
    }

    /**
     * Disables firebase analytics component.
     *
     * @param application Application context of the library.
     */
    private static void disableFirebaseAnalytics(Application application) {
        changeComponentState(AnalyticsComponentType.FIREBASE_ANALYTICS, false, () -> resetFirebaseAnalytics(application));
    }

    /**
     * Does nothing.
     *
     * @param fragment The current fragment.
     */
    public static void trackFragment(Fragment fragment) {
    }

    /**
     * Disables crashlytics component.
     *
     * @param application Application context of the library.
     */
    private static void disableCrashlytics(Application application) {
        changeComponentState(AnalyticsComponentType.CRASHLYTICS, false, () -> resetCrashlytics());
    }

    /**
     * Marks the install broadcast referrer processed.
     *
     * @param context The application context of the library.
     */
    private static void markReferrerProcessed(Context context) {
        ProcessSafePreferences.getDefaultPrefs(context)
                .edit()
                .putBoolean(REFERRER_PROCESSED_KEY, true)
                .apply();
    }

    /**
     * Disables firebase messaging component.
     *
     * @param application Application context of the library.
     */
    private static void disableFirebaseMessaging(Application application) {
        changeComponentState(AnalyticsComponentType.FIREBASE_MESSAGING, false, () -> resetFirebaseMessaging());
    }

    /**
     * Retrieves advertisement id from Google Play services (if installed on the phone).
     *
     * @param context The application context of the library.
     */
    private static void fetchAdvertisingIdAsync(Context context, @Nullable MessageListener listener) {
        AppUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                fetchAdvertisingId(context, listener);
            }
        });
    }

    /**
     * Run all the queued tasks in a specific component type.
     *
     * @param componentType The component type index in the queue management.
     */
    private static void runQueuedTasks(AnalyticsComponentType componentType) {
        if (isComponentRegistered(componentType)) {
            Queue<Runnable> queue = componentQueues.get(componentType);
            // A registered component always has a queue, because registration means a key in
            // componentQueues.
            Objects.requireNonNull(queue);
            // Each queued task runs once; a failure is only logged and the task is not queued
            // again.
            AppUtils.consumeQueue(queue, runnable -> {
                try {
                    runnable.run();
                } catch (Exception e) {
                    Logger.error(TAG, "Error while running code after init for type: " + componentType);
                }
            });
        }
    }

    /**
     * Retrieves the installation advertisement id and passes it to the listener.
     *
     * @param context The application context.
     */
    private static void fetchAdvertisingId(Context context, @Nullable MessageListener listener) {
        // Returns without calling the listener when an id is already cached in memory or the
        // context is null. Only the first fetch in a process reaches the listener.
        if (!TextUtils.isEmpty(advertisingId) || context == null)
            return;

        SharedPreferences prefs = ProcessSafePreferences.getDefaultPrefs(context);

        int controller = prefs.getInt(AD_ID_CONTROLLER_KEY, 0);
        // On the first run ever, the stored id is cleared and the controller is set to 1, forcing
        // a fresh fetch. Later runs reuse the stored id.
        if (controller == 0) {
            prefs.edit()
                    .putInt(AD_ID_CONTROLLER_KEY, 1)
                    .putString(ADVERTISEMENT_ID, "")
                    .apply();
            advertisingId = "";
        } else advertisingId = prefs.getString(ADVERTISEMENT_ID, "");

        // If every fetch fails, advertisingId stays "" and the listener below receives the empty
        // string.
        if (TextUtils.isEmpty(advertisingId))
            try {
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                if (!TextUtils.isEmpty(advertisingId)) {
                    prefs.edit()
                            .putString(ADVERTISEMENT_ID, advertisingId)
                            .apply();
                }
            } catch (IOException e) {
                Logger.warnWithThrowable(TAG, "Google Play adId client not available. IO.", AppUtils.asException(e));
            } catch (GooglePlayServicesNotAvailableException e) {
                Logger.warnWithThrowable(TAG, "Google Play adId client not available. Services.", AppUtils.asException(e));
            } catch (GooglePlayServicesRepairableException e) {
                Logger.warnWithThrowable(TAG, "Google Play adId client not available. Services repairable.", AppUtils.asException(e));
            }
        // The listener gets the id after it has been stored, or "" if fetching failed.
        if (listener != null) listener.onMessage(advertisingId);
    }

    /**
     * Runs the state change of a registered component if its state differs from the target.
     * A failing change is added to the component's queue.
     *
     * @param componentType The component to be altered.
     * @param enabled       It it needs to be enabled then true, otherwise false.
     * @param state         The method to change the component state.
     */
    private static void changeComponentState(AnalyticsComponentType componentType, boolean enabled, Runnable state) {
        // Skipped for unregistered components and when the recorded state already matches. The
        // first call for a component has no recorded state, so it always runs.
        if (!isComponentRegistered(componentType) ||
                (componentStates.get(componentType) != null
                        && enabled == (Boolean) AppUtils.getOrDefault(componentStates, componentType, Boolean.FALSE)))
            return;

        try {
            Logger.debug(TAG, "Changing state for component type: " + componentType + ", target state: " + enabled);
            state.run();
            // The state is recorded only after the change succeeds, so a failed change is tried
            // again on the next call.
            componentStates.put(componentType, enabled);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Failed to execute code for analytics type: " + componentType + ", adding to init queue.", e);
            // A failed change is kept in the component queue, which holds at most MAX_COMP_TASKS
            // (10). It is run again by flushComponentQueues on initialization.
            AppUtils.getOrCreate(componentQueues, componentType, AnalyticsTracker::createQueue).offer(state);
        }
    }

    /**
     * Checks the consent state and returns the initialization state of the consent sequence.
     *
     * @param context The application context of the library.
     * @return True if the state is valid.
     */
    public static boolean checkConsent(Context context) {
        if (context == null) return false;

        boolean verified = false;
        FeatureStatus status = (FeatureStatus) AppUtils.findContextByTypeUsingApp(context, FeatureStatus.class);
        if (status != null) verified |= status.isLoaded();

        // Consent is sticky: once a FeatureStatus reports loaded, later calls stay granted even if
        // no FeatureStatus is found.
        consentGranted |= verified;
        // Consent alone is not enough; the prefix must be set and the third party SDKs enabled
        // through setThirdPartyEnabled.
        return consentGranted && AnalyticsTracker.isInitialized();
    }

    /**
     * Flush the component queues to the state.
     */
    private static void flushComponentQueues() {
        for (AnalyticsComponentType componentType : componentQueues.keySet()) {
            runQueuedTasks(componentType);
        }
    }

    /**
     * Replaces spaces in the key with underscores.
     *
     * @param key The key to sanitize.
     * @return Corrected version of the key, empty if the key is null.
     */
    private static String sanitizeKey(String key) {
        if (key == null) return "";
        // For example, "sign up" becomes "sign_up"; a null key becomes "" and disables the
        // builder.
        return key.replace(" ", "_");
    }

    /**
     * Parse an event map and create bundle out of it.
     *
     * @param eventKey The key of the event.
     * @param eventMap Event pair.
     * @return A Firebase compatible Bundle object.
     */
    private static Bundle toBundle(String eventKey, List<EventParameter> eventMap) {
        Bundle eventBundle = new Bundle();
        for (EventParameter parameter : eventMap) {
            // A pair with a null key or value is passed to CrashReporter and left out of the
            // bundle.
            if ((parameter.getKey() == null) || (parameter.getValue() == null)) {
                CrashReporter.recordException(new NullPointerException("One of the event key-value pairs is null, eventKey: " + eventKey));
            } else if (parameter.getValue() instanceof String) {
                eventBundle.putString(parameter.getKey(), (String) parameter.getValue());
            } else if (parameter.getValue() instanceof Integer) {
                eventBundle.putInt(parameter.getKey(), (int) parameter.getValue());
            } else if (parameter.getValue() instanceof Boolean) {
                // Booleans are stored as ints: true becomes 1 and false becomes 0.
                eventBundle.putInt(parameter.getKey(), ((Boolean) parameter.getValue()) ? 1 : 0);
            } else if (parameter.getValue() instanceof Double) {
                eventBundle.putDouble(parameter.getKey(), (double) parameter.getValue());
            } else if (parameter.getValue() instanceof Float) {
                eventBundle.putFloat(parameter.getKey(), (float) parameter.getValue());
            } else {
                // Any other type, such as Long, is stored as its toString() text.
                eventBundle.putString(parameter.getKey(), parameter.getValue().toString());
            }
        }
        return eventBundle;
    }

    /**
     * Fetches the advertisement id from shared prefs.
     *
     * @param context The application context of the library.
     * @return The advertisement id of user app set in {@link #fetchAdvertisingIdAsync(Context, MessageListener)}.
     */
    public static String getAdvertisingId(Context context) {
        // Reads only the stored value, so it returns "" until a fetch has succeeded.
        return ProcessSafePreferences.getDefaultPrefs(context).getString(ADVERTISEMENT_ID, "");
    }

    /**
     * Creates a launch intent for another app that carries the referrer key.
     *
     * @param context       The application context.
     * @param referrerKey   The key appended after the event prefix.
     * @param packageToFind The package of the app to launch.
     * @return The intent to be run to redirect the app.
     */
    @Nullable
    public static Intent createReferrerIntent(@NonNull Context context, String referrerKey, @NonNull @Size(min = 3) String packageToFind) {
        if (context == null || packageToFind == null || packageToFind.isEmpty())
            return null;

        // The extra is this app's prefix plus referrerKey: prefix "app_" and key "promo" give
        // "app_promo". handleRedirect in the launched app turns that into "<its
        // prefix>to_app_promo_open".
        PackageManager packageManager = context.getPackageManager();
        // Skip if package manager is not available.
        if (packageManager == null) return null;
        // Find the intent related to the package.
        Intent intent = packageManager.getLaunchIntentForPackage(packageToFind);
        // Skip if intent creation failed.
        if (intent == null) return null;
        // Put the referrer key in the intent.
        return intent.putExtra(REFERRER_EXTRA, eventPrefix + referrerKey);
    }

    /**
     * Adds the event prefix to the key, or removes it if prefixes are disabled.
     */
    private static String applyEventPrefix(String key) {
        // With prefixes disabled, a leading prefix is removed instead: "app_open" with prefix
        // "app_" becomes "open".
        if (!prefixEnabled) return key.startsWith(eventPrefix) ? key.replaceFirst(eventPrefix, "") : key;

        // A key that already starts with the prefix is kept as is, so applying this twice gives
        // the same key.
        if (key == null) key = "";
        else if (!key.startsWith(eventPrefix)) key = eventPrefix + key;
        return key;
    }

    /**
     * Parses query parameter to value out of it.
     *
     * @param query The query string.
     * @return A map of queries.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> queryParams = new LinkedHashMap<>();
        try {
            // Pairs are split on "&" and URL-decoded as UTF-8. A later duplicate key overwrites
            // the earlier one, while keeping the first key's position.
            for (String param : query.split("&")) {
                // A pair without "=" gives -1 here, so substring throws. The catch ends parsing,
                // and only the pairs read before it are kept.
                int eqIndex = param.indexOf("=");
                queryParams.put(URLDecoder.decode(param.substring(0, eqIndex), "UTF-8"), URLDecoder.decode(param.substring(eqIndex + 1), "UTF-8"));
            }
        } catch (Exception e) {
        }

        return queryParams;
    }

    /**
     * Parses event map to a serialized readable version.
     *
     * @param eventParameters Bundle parameters of the event.
     * @return A json string from the list.
     */
    private static String serializeEvents(List<EventParameter> eventParameters) {
        return JsonHelper.gson.toJson(eventParameters);
    }

    /**
     * Initializes an analytics event and returns the event builder to send the analytics.
     *
     * @param context   The context required to perform an event creation. Commonly the app context or an activity is considered.
     * @param logSrc    The event source.
     * @param eventType Not used by the builder.
     * @param eventName The key of the event.
     * @return The event builder class that is required to append more items to the event and allowing to log the analytics.
     */
    @CheckResult(suggest = "Builder#logEvent()")
    public static EventBuilder createEvent(Context context, @Nullable Object logSrc, String eventType, @Size(max = 37) String eventName) {
        return new EventBuilder(context, logSrc, false, eventType, sanitizeKey(eventName));
    }

    /**
     * Initializes an analytics event and returns the event builder to send the analytics.
     *
     * @param context   The context required to perform an event creation. Commonly the app context or an activity is considered.
     * @param eventName The key of the event.
     * @return The event builder class that is required to append more items to the event and allowing to log the analytics.
     */
    @CheckResult(suggest = "Builder#logEvent()")
    public static EventBuilder createPrefixedEvent(Context context, @Size(max = 37) String eventName) {
        return createEvent(context, context, AnalyticsTracker.eventPrefix, eventName);
    }

    /**
     * Returns the value of the key, or the default value if the map is null or has no such key.
     *
     * @param map          The values map.
     * @param key          The key to search.
     * @param defaultValue The default value for not existing keys.
     * @param <T>          The type of elements in the map.
     * @return The value from the map or the passed default value.
     */
    private static <T> T valueOrDefault(Map<String, T> map, String key, T defaultValue) {
        if (map == null)
            return defaultValue;

        // containsKey is checked, so a key mapped to null returns null, not the default.
        if (!map.containsKey(key))
            return defaultValue;

        return map.get(key);
    }

    /**
     * Creates an event builder out of a referrer key.
     *
     * @param context The application context of the library.
     * @param key     The referrer key.
     * @return The built event object (not logged).
     */
    private static EventBuilder createReferrerEvent(Context context, String key) {
        return new EventBuilder(context, context, true, "", sanitizeKey(key));
    }

    /**
     * Reads the referrer broadcast params and parses them into a key value string map.
     *
     * @param intent The intent that contains the referrer broadcast.
     * @return Key-value pairs of the parsed referrer broadcast.
     */
    private static Map<String, String> parseReferrerParams(Intent intent) {
        if (hasReferrer(intent)) {
            // Read query string from the install broadcast extra.
            String queryString = intent.getStringExtra(REFERRER_KEY);
            // Return the parsed path query.
            return parseQuery(queryString);
        }

        // With no referrer the map is empty, so source and medium are "" and no event is logged.
        return new LinkedHashMap<>();
    }

    /**
     * Builds and logs a single analytics event.
     */
    public static class EventBuilder {
        private Context context;
        private String eventKey;
        private List<EventParameter> params = new ArrayList<>();
        private boolean enabled = true;


        /**
         * Parametric constructor of the event builder class. Initializes all event parameters.
         *
         * @param context       The context passed.
         * @param that          The caller object.
         * @param forceReferrer If true, a null context is accepted and the key is then used as is.
         * @param eventType     Not used.
         * @param eventName     Key given to the analytics event.
         */
        public EventBuilder(Context context, @Nullable Object that, boolean forceReferrer, String eventType, String eventName) {
            // Initialize the context and not proceed to send the event if context is empty.
            if (context == null) {
                // A null context disables the builder unless forceReferrer is set. Forced keys are
                // truncated but not prefixed.
                if (!forceReferrer) {
                    Logger.error(TAG, "Skipping all functions, " + TAG + " is not initialized properly.");
                    enabled = false;
                } else {
                    this.context = null;
                    eventKey = truncateKey(eventName);
                }
            } else {
                // The application context is kept so the builder does not hold an activity.
                this.context = context.getApplicationContext();
                eventKey = truncateKey(applyEventPrefix(eventName));
            }

            // Prevent logging null or empty keys.
            if (TextUtils.isEmpty(eventName)) {
                if (AppUtils.isDebuggable()) {
                    Logger.warnWithThrowable(TAG, "Empty event key received in the app, dumping stack trace.", new Throwable());
                }
                // Checked after the key is built, so an empty or null name disables the builder
                // whatever the context.
                enabled = false;
            }
        }

        /**
         * Throws in debug builds if the library has not been initialized in time.
         *
         * @param context The application context of the library.
         */
        private void checkInitialized(Context context) {
            if (context == null) return;
            if (context.getApplicationContext() != null)
                context = context.getApplicationContext();
            // Apps that implement FeatureStatus are only checked once consent is loaded. The throw
            // after this needs debug builds and more than 10000 ms of main thread time.
            if (context instanceof FeatureStatus && !((FeatureStatus) context).isLoaded()) return;
            // Since this point, all the event logging will depend on the initialize method.
            if (!isPrefixSet() && AppUtils.getMainThreadTime() > MAX_WAIT_FOR_INITIALIZED && AppUtils.isDebuggable())
                throw new IllegalStateException(TAG + " library is not initialized " + MAX_WAIT_FOR_INITIALIZED / 1000 + " seconds " +
                        "after consent is passed. It needs to be initialized in the application class.");
        }

        /**
         * Posts the event with its final key to the scheduler.
         *
         * @param contextRef Context, WeakReference is used to avoid locked objects.
         * @param eventKey   The key of the event.
         * @param eventList  Event pairs.
         */
        private static void dispatchEvent(WeakReference contextRef, String eventKey, List eventList) {
            // The prefix is applied again here; keys that already carry it are unchanged.
            postLogEvent(contextRef, truncateKey(applyEventPrefix(eventKey)), eventList);
        }

        /**
         * Dispatches the event if this builder is enabled.
         *
         * @param readyFlag  True while the task is run from within {@link #log()}.
         * @param contextRef Context, WeakReference is used to avoid locked objects.
         * @param eventKey   The key of the event.
         * @param eventList  Event pairs.
         */
        private void sendIfActive(ValueHolder<Boolean> readyFlag, WeakReference contextRef, String eventKey, List eventList) {
            if (!enabled) return;
            // enabled is checked again when the task finally runs, which may be long after log().
            AppUtils.execute(readyFlag.getValue(), () -> dispatchEvent(contextRef, eventKey, eventList));
        }

        /**
         * Waits until the init queue is processed, then runs or queues the task so the
         * analytics are not sent before the queued ones.
         *
         * @param eventKey    The semi-processed event key that is going to be sent.
         * @param logRunnable The semi-processed event runnable that is going to be sent.
         */
        private void waitForInit(String eventKey, Runnable logRunnable) {
            // When the limiter reports the limit reached, the event is dropped here without being
            // queued.
            if (RateLimiter.isExceeded("waitInitializeQueue")) return;
            // Waits at most once, for up to MAX_WAIT_FOR_INITIALIZED (10000 ms). On timeout or
            // interrupt the event still goes on to runOrQueue.
            synchronized (initLock) {
                // Wait once if the queue is being executed.
                if (draining) {
                    try {
                        initLock.wait(MAX_WAIT_FOR_INITIALIZED);
                    } catch (InterruptedException e) { }
                }
            }

            // The counter is raised only around runOrQueue and released after it, so it counts the
            // waiters that are running or queuing right now.
            RateLimiter.increment("waitInitializeQueue");
            // Run or queue the task.
            runOrQueue(eventKey, logRunnable);
            RateLimiter.release("waitInitializeQueue");
        }

        /**
         * Run or queue an analytics event.
         *
         * @param eventKey    Event key.
         * @param logRunnable The runnable that sends the event.
         */
        private void runOrQueue(String eventKey, Runnable logRunnable) {
            // If consent is not granted, just add the event sending to the init queue.
            if (!checkConsent(context)) {
                // Without consent and initialization the task goes to the init queue and is run by
                // the next drain in applyThirdPartySdks.
                enqueueTask(eventKey, logRunnable);
            }
            // If the data is not being drained on the waiter thread, and consents are valid,
            // just send the analytics directly.
            else {
                boolean isDraining;
                synchronized (initLock) {
                    isDraining = draining;
                }
                // Run directly when called while the init queue is being run on this thread.
                if (Thread.holdsLock(drainLock)) {
                    // Reached when a drain is running on this thread, or when no drain is running
                    // at all.
                    logRunnable.run();
                } else if (isDraining) {
                    // Let's wait correctly in order to avoid the event being sent
                    // before the queue processing is completed.
                    waitInitAsync(eventKey, logRunnable);
                } else {
                    logRunnable.run();
                }
            }
        }

        /**
         * Starts the wait for init sequence on a background task.
         *
         * @param eventKey    The semi-processed event key that is going to be sent.
         * @param logRunnable The semi-processed event runnable that is going to be sent.
         */
        private void waitInitAsync(String eventKey, Runnable logRunnable) {
            // The wait happens on a background task so the logging thread is never blocked by a
            // drain in progress.
            AppUtils.runAsync(() -> waitForInit(eventKey, logRunnable));
        }

        /**
         * Add a custom key to the analytics events.
         *
         * @param key Key corresponding to values.
         * @return Current created event, fit for method chaining.
         */
        @CheckResult(suggest = "#logEvent")
        public EventBuilder addParam(@Size(max = 37) String key, Object value) {
            if (!enabled) return this;
            // Keys are compared as given; a matching key only gets its value replaced and keeps
            // its position.
            for (EventParameter param : params) {
                // Detect any pair with the same key. If the key exists, change the param
                // value and return immediately.
                if (key.equals(param.getKey())) {
                    param.setValue(value);
                    return this;
                }
            }
            // Add the parameter to the list if keys do not conflict.
            params.add(new EventParameter(sanitizeKey(key), value));

            return this;
        }

        /**
         * Logs the event, or queues it until consent is given and the library is initialized.
         */
        public void log() {
            if (!enabled) return;
            checkInitialized(context);

            // The builder's own params list is passed on, not a copy, so params added after log()
            // also show up in an event that is still queued.
            final List eventList = params;
            final WeakReference contextRef = new WeakReference(context);
            final String eventKey = this.eventKey;
            // The flag is true only while runOrQueue runs inside this call; a task queued and run
            // later sees false.
            ValueHolder<Boolean> initState = new ValueHolder<>(true);

            // Push the event to the initQueue if consents are not taken.
            runOrQueue(applyEventPrefix(eventKey), () -> sendIfActive(initState, contextRef, eventKey, eventList));
            // Later runs of the task are no longer inside this call.
            initState.setValue(false);
        }
    }


    /**
     * Interface for initialized listener notification.
     */
    public interface InitializedListener {
        void onInitialized();
    }

    /**
     * Builder that sets up and starts the analytics library.
     */
    public static class InitializerBuilder {
        private final Application application;
        private final String eventPrefix;
        private final String utmSource;

        private InitializedListener initListener;
        private String flurryKey = null;
        private String trackingId = null;
        private String extraKey = null;
        private MessageListener userIdCallback = null;
        private boolean trackingEnabled = false;
        private boolean debugMode;

        /**
         * The initialize builder constructor.
         *
         * @param application The application object.
         * @param eventPrefix The event prefix parameter (the essential part).
         * @param utmSource   The utm source parameter (required for some collections).
         */
        @SuppressLint("CheckResult")
        public InitializerBuilder(@NonNull Application application, @NonNull String eventPrefix, @NonNull String utmSource) {
            this.application = application;
            this.eventPrefix = eventPrefix;
            this.utmSource = utmSource;

            AppUtils.initDebuggable(application);
            // debugMode starts as the opposite of isDebuggable(): release builds register
            // Crashlytics here, debug builds leave it out.
            debugMode = !AppUtils.isDebuggable();

            // Firebase Analytics and Messaging are always registered; Facebook and Flurry need
            // enableFacebook and enableFlurry.
            componentQueues.put(AnalyticsComponentType.FIREBASE_ANALYTICS, new BoundedQueue<>(MAX_COMP_TASKS));
            componentQueues.put(AnalyticsComponentType.FIREBASE_MESSAGING, new BoundedQueue<>(MAX_COMP_TASKS));

            enableCrashlytics(debugMode);
        }

        /**
         * Checks that the Facebook app ID is in the manifest and disables Facebook auto init.
         * Any failure is ignored.
         */
        private void checkFacebookId() {
            try {
                PackageManager manager = application.getPackageManager();
                PackageInfo info = manager.getPackageInfo(application.getPackageName(),
                        PackageManager.GET_META_DATA);
                String metaData =
                        info.applicationInfo.metaData.getString(FACEBOOK_APP_ID);

                // This exception is caught by the same block, so a missing ID only skips disabling
                // auto init; Facebook is still registered.
                if (TextUtils.isEmpty(metaData))
                    throw new IllegalStateException("If you want to enable Facebook Analytics you must have facebook app ID in your manifest.");

                // Do not start facebook at the application start up.
                FacebookSdk.setAutoInitEnabled(false);
            } catch (Exception ignored) { }
        }


        /**
         * Initializes the library with the given settings.
         */
        public void start() {
            AnalyticsTracker.initializeAnalytics(application, eventPrefix, utmSource, extraKey, initListener, flurryKey, trackingId, userIdCallback, trackingEnabled);
        }

        /**
         * Registers Facebook Analytics.
         *
         * @return The same instance.
         */
        @CheckResult
        public InitializerBuilder enableFacebook() {
            checkFacebookId();
            componentQueues.put(AnalyticsComponentType.FACEBOOK_ANALYTICS, new BoundedQueue<>(MAX_COMP_TASKS));

            return this;
        }

        /**
         * Registers or unregisters Crashlytics.
         *
         * @param debugEnabled If true, Crashlytics is registered.
         * @return The same instance.
         */
        @CheckResult
        public InitializerBuilder enableCrashlytics(boolean debugEnabled) {
            this.debugMode = debugEnabled;

            if (this.debugMode) {
                componentQueues.put(AnalyticsComponentType.CRASHLYTICS, new BoundedQueue<>(MAX_COMP_TASKS));
            } else {
                // Unregistering in a release build makes start() throw, because
                // initializeAnalytics requires Crashlytics there.
                componentQueues.remove(AnalyticsComponentType.CRASHLYTICS);
            }

            return this;
        }

        /**
         * Registers Flurry with the given key.
         *
         * @param flurryKey The flurry key to enable flurry.
         * @return The same instance.
         */
        @CheckResult
        public InitializerBuilder enableFlurry(@NonNull String flurryKey) {
            this.flurryKey = flurryKey;
            // Registration alone does not start Flurry; an empty key makes startFlurry unregister
            // it again.
            componentQueues.put(AnalyticsComponentType.FLURRY_ANALYTICS, new BoundedQueue<>(MAX_COMP_TASKS));

            return this;
        }


        /**
         * Sets a listener that is called when the library is initialized and consent is given.
         *
         * @param initializedListener The listener that will notify you.
         * @return The same instance.
         */
        @CheckResult
        public InitializerBuilder setListener(@NonNull InitializedListener initializedListener) {
            this.initListener = initializedListener;

            return this;
        }

        /**
         * Sets the tracking id passed on with the start-up.
         *
         * @param trackingId The tracking id.
         * @return The same instance.
         */
        @CheckResult
        public InitializerBuilder setTrackingId(String trackingId) {
            this.trackingId = trackingId;

            return this;
        }
    }
}
