/*
 * Decides on launch whether to cover the screen with a splash and show an interstitial or app-open
 * ad, then drives that splash to its end. tryShowSplash checks consent, premium status, earlier
 * main-screen opens and remote config flags, picks an AdStrategy, inflates the splash into the
 * container and starts loading. Work that needs a sized container is queued until the first global
 * layout. A daemon thread waits on configLock (up to 2.3 s) and adLock (up to 4 s), then for a 1.5
 * s minimum display, and hands back to the UI thread to show the ad or remove the splash. Ad and
 * config callbacks wake that thread through markConfigFetched and markAdLoaded, and result
 * callbacks receive adShown when onResumed runs; tryShowSplash can throw unless init ran first.
 */
package app.remoteconfig;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ads.AdEventListener;
import ads.AdRequests;
import adunits.AdUnits;
import app.consent.ConsentPrefs;
import com.syvano.analytics.AnalyticsTracker;
import com.syvano.analytics.CrashReporter;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.purchases.PurchasesManager;
import com.syvano.utils.AppUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages the display of a splash ad with an optional timeout.
 * If the ad is not loaded within the given timeout, it is skipped.
 */
public class SplashAdManager implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Set by init; wasMainScreenOpened and recordMainScreenOpened throw IllegalStateException
     * until it is true.
     */
    private static boolean initialized;

    /**
     * Shared by all instances and opened lazily by initPrefs; holds the main-screen flag and open
     * count that decide eligibility and the show period.
     */
    private static SharedPreferences prefs;

    /**
     * Monitor for the thread's ad-load wait and its minimum-display wait; markAdLoaded notifies
     * it, so either wait ends early once a load result or finishAd arrives.
     */
    private final Object adLock = new Object();
    /**
     * Monitor for the remote config wait; markConfigFetched clears waitingForConfig and notifies
     * it.
     */
    private final Object configLock = new Object();

    /**
     * One implementation per ad format; load reports through the two flags whether it queued work
     * behind layout, and show acts only when canShow finds a cached ad.
     */
    private interface AdStrategy {
        void show(@NonNull BgnBaseActivity activity);
        boolean canShow(@NonNull BgnBaseActivity activity);
        void load(@NonNull BgnBaseActivity activity, AtomicBoolean layoutReady, AtomicBoolean layoutWait);
        /**
         * Returned by currentAdHandler until shouldShowInterstitial picks a format, so show does
         * nothing and canShow is false, which makes showPendingAd remove the splash.
         */
        AdStrategy NONE = new AdStrategy() {
            @Override
            public void show(@NonNull BgnBaseActivity activity) {}
            @Override
            public boolean canShow(@NonNull BgnBaseActivity activity) { return false; }
            @Override
            public void load(@NonNull BgnBaseActivity activity, AtomicBoolean layoutReady, AtomicBoolean layoutWait) {}
        };
    }

    /**
     * Chosen by createAdHandler(2) when the app-open flag is 1.
     */
    private class FullscreenAdHandler implements AdStrategy {
        @Override
        public void show(@NonNull BgnBaseActivity activity) {
            if (canShow(activity)) {
                AdRequests.showAppOpenAd(activity, AdUnits.DEFAULT.fullscreenId());
            }
        }
        @Override
        public boolean canShow(@NonNull BgnBaseActivity activity) {
            return AdRequests.hasAppOpenAd(activity, AdUnits.DEFAULT.fullscreenId());
        }
        @Override
        public void load(@NonNull BgnBaseActivity activity, AtomicBoolean layoutReady, AtomicBoolean layoutWait) {
            // Each path ends in markAdLoaded or onAdClosed, so either the waiting thread or the
            // result callbacks are released.
            final AdEventListener adListener = new AdEventListener() {
                @Override
                public void onAdLoaded(@Nullable String placement) {
                    // After finished is set a late load is ignored, so the decision already taken
                    // in showPendingAd stands.
                    if (finished.get()) return;
                    // showPendingAd reads pendingShow to decide whether to show, and waitForAd
                    // reads requestedAd to keep the minimum display time.
                    pendingShow.set(true);
                    requestedAd = true;
                    markAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(String error) {
                    pendingShow.set(false);
                    // A failure goes through onAdShown and, since requestedAd is normally still
                    // false, on to onAdClosed, which removes the splash and notifies callbacks
                    // without waiting for the thread.
                    onAdShown();
                    markAdLoaded();
                }

                @Override
                public void onAdShown() {
                    // awaitAd makes the constructor's first-resume hook call onResumed one frame
                    // after the ad returns control.
                    awaitAd = true;
                    flushDisposables();
                    // With no load reported, nothing will cover the splash, so closing is done at
                    // once.
                    if (!requestedAd) onAdClosed();
                }

                @Override
                public void onAdFailedToShow(String error) {
                    pendingShow.set(false);
                    onAdShown();
                    markAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    // Removing the container only on close keeps the splash behind the full-screen
                    // ad until it is dismissed.
                    ifPresent(container, SplashAdManager.this::removeSplashView);
                    onResumed();
                    adShown = true;
                }
            };
            if (finished.get()) return;
            // A cached ad counts as loaded once the container is laid out; the flag is true if
            // that was deferred and false if it ran now.
            if (AdRequests.hasAppOpenAd(activity, AdUnits.DEFAULT.fullscreenId())) {
                layoutReady.set(runIfContainerReady(() -> adListener.onAdLoaded(null)));
            } else {
                // With no cached ad the flag is true and the listener reports the result later; a
                // request already in flight is not repeated.
                layoutReady.set(true);
                if (!AdRequests.isAppOpenLoading(activity, AdUnits.DEFAULT.fullscreenId())) {
                    AdRequests.requestAppOpenAd(activity, AdUnits.DEFAULT.fullscreenId(), adListener);
                }
            }
            layoutWait.set(true);
        }
    }

    /**
     * Chosen by createAdHandler(1) when only the splash flag is 1.
     */
    private class InterstitialAdHandler implements AdStrategy {
        @Override
        public void show(@NonNull BgnBaseActivity activity) {
            if (canShow(activity)) {
                AdRequests.showInterstitial(activity, AdUnits.DEFAULT.interstitialId());
            }
        }
        @Override
        public boolean canShow(@NonNull BgnBaseActivity activity) {
            return AdRequests.hasInterstitial(activity, AdUnits.DEFAULT.interstitialId());
        }
        @Override
        public void load(@NonNull BgnBaseActivity activity, AtomicBoolean layoutReady, AtomicBoolean layoutWait) {
            // requestInterstitial takes no listener here, so this callback is registered by
            // placement first; it serves both a cached ad and a new load.
            final ads.AdCallback adListener = new ads.AdCallback() {
                @Override
                public void onAdLoaded(String placement) {
                    if (finished.get()) return;
                    pendingShow.set(true);
                    requestedAd = true;
                    markAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(String error) {
                    pendingShow.set(false);
                    onAdShown();
                    markAdLoaded();
                }

                @Override
                public void onAdShown() {
                        awaitAd = true;
                        flushDisposables();
                        // When an ad was loaded for this splash, the container is removed one
                        // second after the interstitial appears, on the main looper, rather than
                        // on close.
                        if (!requestedAd) onAdClosed();
                        else
                            mainHandler.postDelayed(() -> ifPresent(container, SplashAdManager.this::removeSplashView), 1000);
                }

                @Override
                public void onAdClosed() {
                    onResumed();
                    adShown = true;
                }
            };
            AdRequests.addInterstitialListener(AdUnits.DEFAULT.interstitialId(), adListener);
            if (AdRequests.hasInterstitial(activity, AdUnits.DEFAULT.interstitialId())) {
                layoutReady.set(runIfContainerReady(() -> adListener.onAdLoaded(null)));
            } else {
                layoutReady.set(true);
                if (!AdRequests.isInterstitialLoading(activity, AdUnits.DEFAULT.interstitialId())) {
                    AdRequests.requestInterstitial(activity, AdUnits.DEFAULT.interstitialId());
                }
            }
            layoutWait.set(true);
        }
    }

    /**
     * True once an ad was shown or a load failed; read only at the host's first resume.
     */
    private boolean awaitAd;
    /**
     * Work queued by runWhenLaidOut until the first global layout; as a set, one Runnable instance
     * queued twice runs once.
     */
    private final Set<Runnable> pendingRunnables = new LinkedHashSet<>();
    /**
     * Keeps this from being added as a layout listener twice; onGlobalLayoutDone removes the
     * listener but leaves this true.
     */
    private boolean isAdded = false;
    @Nullable
    private BgnBaseActivity activity;
    @Nullable
    private RemoteConfig remoteConfig;
    @Nullable
    private ViewGroup container;

    // Concurrency flags
    private boolean adShown = false;
    /**
     * Once true, loads, config callbacks and finishAd stop early; set by showPendingAd and
     * finishAd.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Keys for resultCallbacks count down from -1 (-1, -2, ...); the linked map keeps registration
     * order.
     */
    private final AtomicInteger requestIds = new AtomicInteger(-1);
    private final Map<Integer, Disposable> disposables = new LinkedHashMap<>();
    private final Map<Integer, ResultCallback> resultCallbacks = new LinkedHashMap<>();
    private final Map<Integer, Closeable> timers = new LinkedHashMap<>();
    private AdStrategy adHandler;
    /**
     * Releases both waits at once; used when there is no container, since layout-driven work and
     * the thread then never start.
     */
    private final Runnable fallbackAdRequest = () -> {
        markConfigFetched();
        markAdLoaded();
    };
    /**
     * Set by onResumed; afterwards addResultCallback answers new callbacks at once instead of
     * queueing them.
     */
    private boolean resumed = false;

    /**
     * Constructs a new SplashAdManager with the given parameters.
     *
     * @param activity    The {@link BgnBaseActivity} that shows the splash.
     * @param container   The splash ad {@link ViewGroup} managed by this manager.
     */
    public SplashAdManager(@NonNull BgnBaseActivity activity,
                           @Nullable ViewGroup container) {
        this.activity = activity;
        this.container = container;
        // Stop and destroy end the splash through clearPending; the first resume unregisters the
        // hooks, so stop and destroy are handled only until the host first resumes.
        activity.addLifecycleCallbacks(new LifecycleCallbacks<BgnBaseActivity>() {
            @Override
            public void onHostStop(@NonNull BgnBaseActivity activity) {
                clearPending();
            }

            @Override
            public void onHostDestroy(@NonNull BgnBaseActivity activity) {
                clearPending();
                activity.removeLifecycleCallbacks(this);
            }

            @Override
            public void onHostResume(@NonNull BgnBaseActivity activity) {
                if (awaitAd) {
                    // Waiting one frame lets the resumed screen draw before result callbacks are
                    // notified.
                    Choreographer.getInstance().postFrameCallback(this::onFrame);
                }
                activity.removeLifecycleCallbacks(this);
            }

            private void onFrame(long frameTimeNanos) {
                SplashAdManager.this.onResumed();
            }
        });

        // Remote config comes from the Application object; any Application that does not implement
        // RemoteConfig makes construction fail.
        if (!(activity.getApplication() instanceof RemoteConfig)) {
            throw new IllegalStateException("Application is not an instance of RemoteConfigHolder. Please implement the interface.");
        } else {
            remoteConfig = (RemoteConfig) activity.getApplication();
        }
    }

    /**
     * Initializes the SplashAdManager with the given application.
     *
     * @param app The {@link Application} instance.
     */
    public static void init(@NonNull Application app) {
        // Prefs are opened before the flag is set, so once initialized the static helpers find
        // them ready.
        SplashAdManager.initPrefs(app);
        SplashAdManager.initialized = true;
    }

    /**
     * Checks if the main screen was opened.
     *
     * @param context The {@link Context} to use for checking.
     * @return True if the main screen was opened, false otherwise.
     * @throws IllegalStateException if the mechanism is not initialized.
     */
    public static boolean wasMainScreenOpened(@NonNull Context context) {
        checkInitialized();
        initPrefs(context);
        // Either the flag or a positive count counts; on a fresh install this is false, so
        // tryShowSplash shows nothing until recordMainScreenOpened has run once.
        return prefs.getBoolean("main_screen_opened", false) || prefs.getLong("main_screen_opened_count", 0) > 0;
    }

    private static void checkInitialized() {
        if (!SplashAdManager.initialized) {
            throw new IllegalStateException("Splash ad mechanism not initialized.");
        }
    }

    private boolean remoteAdsEnabled() {
        // True only when a RemoteConfig exists and is not yet activated, which tryShowSplash reads
        // as "wait for config before deciding".
        return mapOrDefault(remoteConfig, false, config -> !config.isActivated());
    }

    private static void initPrefs(Context context) {
        // The first caller's context opens the file; later calls keep that instance.
        if (SplashAdManager.prefs == null) {
            SplashAdManager.prefs = context.getSharedPreferences("splash_ad_prefs", Context.MODE_PRIVATE);
        }
    }

    /**
     * Null-safe helpers for the nullable fields activity, container and remoteConfig.
     */
    private <T, U> U mapOrDefault(T value, U defaultValue, Mapper<T, U> mapper) {
        return value != null ? mapper.apply(value) : defaultValue;
    }

    private <T> void ifPresent(T value, Consumer<T> action) {
        if (value != null) action.accept(value);
    }

    private <T> void ifPresentOrElse(T value, Consumer<T> action, Runnable fallback) {
        if (value != null) action.accept(value);
        else fallback.run();
    }

    private interface Mapper<T, U> {
        U apply(T t);
    }

    private interface Consumer<T> {
        void accept(T t);
    }

    private static void registerCallback(ConfigCallback callback, RemoteConfig config) {
        config.addListener(callback);
    }

    /**
     * Static form of the not-activated test, used in waitForAd's log expression.
     */
    private static Boolean remoteAdsAllowed(RemoteConfig remoteConfig) {
        return !remoteConfig.isActivated();
    }

    private void notifyResult(ResultCallback callback) {
        // Each callback gets adShown as it is at notification time.
        callback.onResult(adShown);
    }

    private void notifyPendingResults() {
        // Callbacks run in insertion order, then the map is emptied so none is notified twice.
        AppUtils.forEachItem(resultCallbacks.values(), this::notifyResult);
        resultCallbacks.clear();
    }

    private static void runOnUiThread(Runnable action, BgnBaseActivity activity) {
        activity.runOnUiThread(action);
    }

    private void showSplashAd(BgnBaseActivity activity) {
        // Nothing is shown while the activity is not interactive.
        if (activity.isInteractive()) currentAdHandler().show(activity);
    }

    private void showAd() {
        ifPresent(activity, this::showSplashAd);
    }

    private static void logScreenView(BgnBaseActivity activity) {
        AnalyticsTracker.createPrefixedEvent(activity, "Splash_screen_view").log();
    }

    private static void inflateSplashLayout(ViewGroup container) {
        // Attaches the inflated layout to the container, makes it visible and on API 21+ raises it
        // 5 dp so it draws above lower siblings.
        View.inflate(container.getContext(), R.layout.splash_ad_layout, container);
        container.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            container.setElevation(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, container.getResources().getDisplayMetrics()));
        }
    }

    private void disposeOnUi(BgnBaseActivity activity) {
        // Runs on the UI thread because callers include ad callbacks and paths reached from the
        // waiting thread.
        activity.runOnUiThread(this::disposeAll);
    }

    private void closeOnUi(BgnBaseActivity activity) {
        activity.runOnUiThread(this::closeAllHandles);
    }

    private Boolean runWhenLaidOut(Runnable action, ViewGroup container) {
        // Any non-zero dimension counts as laid out: the action runs now and false is returned;
        // otherwise it is queued for onGlobalLayout and true is returned.
        if (container.getWidth() > 0 || container.getHeight() > 0) {
            action.run();
            return false;
        } else {
            ensureLayoutListener();
            pendingRunnables.add(action);
            return true;
        }
    }

    private void addLayoutListener(ViewGroup container) {
        container.getViewTreeObserver().addOnGlobalLayoutListener(this);
        isAdded = true;
    }

    /**
     * Records that the main screen was opened.
     */
    public static void recordMainScreenOpened(@NonNull Context context) {
        // Increments the count used for the show period; apply writes asynchronously but updates
        // the in-memory values at once.
        SplashAdManager.checkInitialized();
        SplashAdManager.initPrefs(context);
        prefs.edit()
                .putBoolean("main_screen_opened", true)
                .putLong("main_screen_opened_count", prefs.getLong("main_screen_opened_count", 0) + 1)
                .apply();
        // log for debugging
        new StringBuilder().append("Main screen opened recorded. Current count: ")
                .append(prefs.getLong("main_screen_opened_count", 0));
    }

    private void markConfigFetched() {
        // Set before taking the lock, so a thread reaching waitForAd later skips the wait, while
        // notifyAll wakes one already waiting.
        configFetched.set(true);
        synchronized (configLock) {
            waitingForConfig = false;
            configLock.notifyAll();
        }
    }

    private void markAdLoaded() {
        // Setting the flag under the lock pairs with waitForAd's check inside the same lock, so a
        // notify cannot fall between its check and its wait.
        synchronized (adLock) {
            adLoaded.set(true);
            adLock.notifyAll();
        }
    }

    private void showPendingAd() {
        // Set first, so late load callbacks and finishAd no longer act.
        finished.set(true);
        // Shows only when a load was reported (getAndSet consumes it, so it is acted on once), the
        // activity is interactive and the handler still has a cached ad; every other case removes
        // the splash.
        if (pendingShow.getAndSet(false)
                && mapOrDefault(activity, false, BgnBaseActivity::isInteractive)
                && AppUtils.mapIfNotNull(activity, false, a -> canShowAd(a))) {
            runOnUi(this::retryShowAd);
        } else runOnUi(this::finishSplash);
    }

    private void clearPending() {
        // Queued callbacks are dropped without being notified before finishAd runs onResumed.
        disposables.clear();
        resultCallbacks.clear();
        timers.clear();
        finishAd();
    }

    private final AtomicBoolean configFetched = new AtomicBoolean(false);
    private final AtomicBoolean adLoaded = new AtomicBoolean(false);
    private final AtomicBoolean pendingShow = new AtomicBoolean(false);
    /**
     * True while tryShowSplash waits for remote config to decide; cleared by the config callbacks
     * and markConfigFetched.
     */
    private boolean waitingForConfig = false;
    /**
     * Set at the container's first global layout; the minimum display time is measured from it.
     */
    private long startTimeMs = 0L;
    /**
     * A Thread can be started only once; a full run ends in showPendingAd, which sets finished, so
     * startSplashThread's finished check keeps a completed run from restarting.
     */
    private final Thread splashThread = new Thread(() -> waitForAd(), "splashAdThread");

    private void waitForAd() {
        // Becomes true when the ad flag was already set but no ad was requested, meaning a no-ad
        // path released the thread; the minimum display wait is then skipped.
        boolean difference = false;
        if (waitingForConfig && !configFetched.get()) {
            synchronized (configLock) {
                // Rechecked under the lock so a markConfigFetched between the first check and the
                // lock is not missed.
                if (waitingForConfig && !configFetched.get()) {
                    try {
                        // A timeout is not an error; the thread goes on to the ad wait whatever
                        // the config state.
                        configLock.wait(2300); // up to 2.3s for remote config
                        boolean skipDifference = !configFetched.get() || mapOrDefault(remoteConfig, true, SplashAdManager::remoteAdsAllowed) || !shouldShowInterstitial();
                        new StringBuilder().append("Waiting thread is waiting on firebase lock, wait finished. Should skip difference: ").append(skipDifference);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread without calling showPendingAd.
                        return;
                    }
                }
            }
        }
        if (!adLoaded.get()) {
            synchronized (adLock) {
                if (!adLoaded.get()) {
                    try {
                        adLock.wait(4000); // up to 4s for ad load
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        } else difference = !requestedAd;
        // Keep the splash visible for at least 1.5 seconds after the layout pass
        final long elapsed = SystemClock.elapsedRealtime() - startTimeMs;
        // Example: layout at 0 ms and ad loaded at 800 ms give remaining 700, so the thread waits
        // 700 ms more; if startTimeMs is still 0, elapsed is the whole uptime and nothing is
        // waited.
        final long minTotalMs = 1500L;
        final long remaining = minTotalMs - elapsed;
        new StringBuilder().append("Min wait time found: ").append(remaining).append(", should skip difference: ").append(difference);
        if (!difference && remaining > 0) {
            synchronized (adLock) {
                try {
                    // finishAd notifies adLock through markAdLoaded, so dismissing cuts this wait
                    // short.
                    adLock.wait(remaining);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        showPendingAd();
    }

    private void runOnUi(Runnable action) {
        // With no activity the action is dropped.
        ifPresent(activity, activity -> runOnUiThread(action, activity));
    }

    private boolean runIfContainerReady(Runnable action) {
        return mapOrDefault(container, false, container -> runWhenLaidOut(action, container));
    }

    private void ensureLayoutListener() {
        if (!isAdded) ifPresent(container, this::addLayoutListener);
    }

    private boolean shouldShowInterstitial() {
        // Every condition must hold, including a container already attached to a parent and a
        // connected network; otherwise no format is chosen.
        if (remoteConfig != null && !remoteConfig.isFailed()
                && container != null && container.getParent() != null
                && !ConsentPrefs.isPrivacyNotePending()
                && !PurchasesManager.isPremiumActive()
                && isNetworkConnected()) {
            try {
                // Both flags are read as longs and narrowed to int; a missing value makes
                // requireNonNull throw, and the catch turns that into false.
                int splashFlag = (int) Objects.requireNonNull(remoteConfig.getConfigValue(RemoteConfigKeys.getSplashAdsKey())).asLong();
                int flag = (int) Objects.requireNonNull(remoteConfig.getConfigValue(RemoteConfigKeys.getAppOpenAdsKey())).asLong();
                // Both flags on is recorded as a non-fatal exception, and the app-open branch
                // wins.
                if (flag == 1 && splashFlag == 1) CrashReporter.recordException(new IllegalArgumentException("Both app open and interstitial ads are active on this user."));
                if (flag == 1) {
                    // createAdHandler keeps its first choice, so the format cannot change later
                    // for this manager.
                    createAdHandler(2);
                    // A period of at least 1 avoids division by zero; count is opens minus one, so
                    // count 0 shows, then every period-th. Example: period 3, stored count 4 gives
                    // 3, and 3 % 3 == 0 shows; stored 5 gives 4, not shown.
                    long period = Math.max(1, Objects.requireNonNull(remoteConfig.getConfigValue(RemoteConfigKeys.getAppOpenAdPeriodKey())).asLong());
                    long count = prefs.getLong("main_screen_opened_count", 0) - 1;
                    return count == 0 || count % period == 0;
                } else if (splashFlag == 1) {
                    createAdHandler(1);
                    long period = Math.max(1, Objects.requireNonNull(remoteConfig.getConfigValue(RemoteConfigKeys.getSplashAdPeriodKey())).asLong());
                    long count = prefs.getLong("main_screen_opened_count", 0) - 1;
                    return count == 0 || count % period == 0;
                } else return false;
            } catch (NullPointerException e) {
                // Also covers prefs not yet opened.
                return false;
            }
        } else return false;
    }

    private void showSplashAdLater() {
        runIfContainerReady(this::showAd);
    }

    private void whenConfigReady(ConfigCallback callback) {
        // onSuccess or onFailure drives the rest; with no remoteConfig nothing is registered and
        // only the thread's timeouts end the wait.
        ifPresent(remoteConfig, remoteConfig -> registerCallback(callback, remoteConfig));
    }

    private void createAdHandler(int type) {
        if (adHandler == null) {
            if (type == 1) adHandler = new InterstitialAdHandler();
            else adHandler = new FullscreenAdHandler();
        }
    }

    private void onResumed() {
        // Notify any pending result callbacks on the UI thread
        resumed = true;
        // resumed is set before the callbacks are posted to the UI thread, so later registrations
        // get an immediate answer.
        if (resultCallbacks.size() > 0) { ifPresent(activity, this::notifyPendingOnUi); }
    }

    /**
     * Posts to the UI thread only when there is something to dispose or close.
     */
    private void flushDisposables() { if (disposables.size() > 0) ifPresent(activity, this::disposeOnUi); }
    private void flushPendingHandles() { if (timers.size() > 0) ifPresent(activity, this::closeOnUi); }

    private void runPendingRunnables() {
        // Runs in queue order, then clears the set, so each queued action runs once.
        for (Runnable action : pendingRunnables) {
            action.run();
        }
        pendingRunnables.clear();
    }

    // Track whether we actually requested an ad during this splash lifecycle
    private boolean requestedAd = false;

    private AdStrategy currentAdHandler() {
        // Until a format is chosen, NONE makes show do nothing and canShow false.
        return adHandler == null ? AdStrategy.NONE : adHandler;
    }

    private boolean canShowAd(@NonNull BgnBaseActivity activity) {
        return currentAdHandler().canShow(activity);
    }

    private boolean isNetworkConnected() {
        try {
            // Any failure, including a null active network info, yields false.
            ConnectivityManager cm = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo().isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    private void disposeAll() {
        // Each Disposable is disposed in insertion order, then the map is emptied.
        AppUtils.forEachItem(disposables.values(), Disposable::dispose);
        disposables.clear();
    }

    private void closeAllHandles() {
        AppUtils.forEachItem(timers.values(), Closeable::close);
        timers.clear();
    }

    private void retryShowAd() {
        // Both this and showSplashAdLater wait for layout, so showAd runs only after the container
        // has size.
        runIfContainerReady(this::showSplashAdLater);
    }

    private void removeSplashView(View splashView) {
        // Detaches the container from its parent; ViewGroup implements ViewManager. Pending
        // handles are closed afterwards either way.
        if (splashView.getParent() instanceof ViewManager) {
            ((ViewManager) splashView.getParent()).removeView(splashView);
        }
        flushPendingHandles();
    }

    private void finishSplash() {
        // Drops layout-queued work so nothing from this splash runs after it is gone.
        pendingRunnables.clear();
        ifPresent(container, this::removeSplashView);
        flushDisposables();
        onResumed();
    }

    public void finishAd() {
        // Returns at once if showPendingAd or an earlier call already finished the splash.
        if (finished.get()) return; // guaranteed one-time cleanup
        pendingShow.set(false);
        finished.set(true);
        // Make sure any waiting thread can continue immediately
        markConfigFetched();
        markAdLoaded();
        flushDisposables();
        // Notifying here ends the splash for callers even when no ad was shown.
        onResumed();
    }

    public void dismiss() {
        finishAd();
    }

    /**
     * Shows the splash ad if applicable.
     */
    public boolean tryShowSplash() {
        // Wait for remote config only when it is not activated yet
        this.waitingForConfig = remoteAdsEnabled();
        // Opens prefs even before init, but wasMainScreenOpened still throws if init never ran.
        SplashAdManager.initPrefs(activity);
        // While config is pending the format is decided later by the config callback; otherwise
        // shouldShowInterstitial decides now and also picks the handler.
        boolean shouldShow = !ConsentPrefs.isPrivacyNotePending() && wasMainScreenOpened(activity) && !PurchasesManager.isPremiumActive() && (waitingForConfig || shouldShowInterstitial());
        if (shouldShow) {
            // Runs on the UI thread, loads through the chosen handler, and starts the waiting
            // thread once the handler has set both flags.
            Runnable loadAd = new Runnable() {
                private void loadAd(AtomicBoolean layoutReady, AtomicBoolean layoutWait, BgnBaseActivity a) {
                    currentAdHandler().load(a, layoutReady, layoutWait);
                }

                private void onLayoutReady(AtomicBoolean layoutWait, AtomicBoolean layoutReady, ViewGroup layout) {
                    ifPresent(activity, activity -> loadAd(layoutWait, layoutReady, activity));
                    // load sets one flag true and the other to runIfContainerReady's result, so a
                    // cached ad on an already laid-out container leaves one flag false and the
                    // thread is not started from here.
                    if (layoutWait.get() && layoutReady.get()) {
                        markConfigFetched();
                        startSplashThread();
                    }
                }

                @Override
                public void run() {
                    if (finished.get()) return;
                    AtomicBoolean layoutWait = new AtomicBoolean(false);
                    AtomicBoolean layoutReady = new AtomicBoolean(false);
                    ifPresent(container, layout -> onLayoutReady(layoutWait, layoutReady, layout));
                }
            };
            // With config pending, the thread starts now and waits on configLock; the config
            // callback then loads the ad or releases the thread.
            if (waitingForConfig) {
                whenConfigReady(new ConfigCallback() {
                    @Override
                    public void onSuccess() {
                        if (finished.get()) return;
                        waitingForConfig = false;
                        // Called again now that config has arrived, so the handler is picked from
                        // fresh values.
                        if (shouldShowInterstitial()) {
                            markConfigFetched();
                            runOnUi(loadAd);
                        }
                        else {
                            // No ad for this open: with adLoaded true and requestedAd false, the
                            // thread skips the minimum display and removes the splash at once.
                            adLoaded.set(true);
                            markConfigFetched();
                            markAdLoaded();
                        }
                    }

                    @Override
                    public void onFailure() {
                        // Same release as the no-ad case, so the thread ends the splash without
                        // waiting further.
                        waitingForConfig = false;
                        markConfigFetched();
                        markAdLoaded();
                    }
                });
                startSplashThread();
            } else runOnUi(loadAd);
            // Logged once the container has size.
            runIfContainerReady(SplashAdManager.this::logSplashScreenView);
            // With no container, fallbackAdRequest releases both waits instead of inflating.
            ifPresentOrElse(container, SplashAdManager::inflateSplashLayout, fallbackAdRequest);
            return true;
        } else {
            // No splash: callbacks are told at once and the container is detached.
            flushDisposables();
            onResumed();
            ifPresent(container, this::removeSplashView);
            return false;
        }
    }

    public void addResultCallback(ResultCallback callback) {
        // After resume a late callback gets false rather than adShown; containsValue keeps one
        // entry per callback instance.
        if (resumed) callback.onResult(false);
        else if (!resultCallbacks.containsValue(callback)) resultCallbacks.put(requestIds.getAndDecrement(), callback);
    }

    private void logSplashScreenView() {
        ifPresent(activity, SplashAdManager::logScreenView);
    }

    private void startSplashThread() {
        // Starting waits until the container has size; with no container runIfContainerReady does
        // nothing and the thread never starts.
        if (!finished.get() && !splashThread.isAlive()) {
            runIfContainerReady(new KeyedRunnable(1) {
                @Override
                public void run() {
                    // As a daemon the thread does not keep the runtime from exiting.
                    splashThread.setDaemon(true);
                    splashThread.start();
                }
            });
        }
    }

    private void notifyPendingOnUi(BgnBaseActivity activity) {
        activity.runOnUiThread(this::notifyPendingResults);
    }

    @Override
    protected void finalize() throws Throwable {
        // Drops the references to config, activity and container when the manager is collected.
        pendingRunnables.clear();
        remoteConfig = null;
        activity = null;
        container = null;
        super.finalize();
    }

    @Override
    public void onGlobalLayout() {
        // With the container gone, fallbackAdRequest releases the waits instead.
        ifPresentOrElse(container, this::onGlobalLayoutDone, fallbackAdRequest);
    }

    private void onGlobalLayoutDone(ViewGroup container) {
        // Start of the minimum display window read by waitForAd.
        startTimeMs = SystemClock.elapsedRealtime();
        // Removing the listener after the first pass means only the first layout runs queued work.
        if (container.getViewTreeObserver().isAlive()) {
            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        runPendingRunnables();
    }
}
