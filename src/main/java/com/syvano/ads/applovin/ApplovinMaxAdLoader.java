/*
 * Loads and shows AppLovin MAX interstitial, rewarded and native ads by human-readable placement
 * name. All placements of one fullscreen type go through that type's single configured ad unit ID.
 * For the fullscreen types, one shared SDK ad is created lazily under adLock and each placement
 * gets an AdHolder wrapper around it. One "preload" listener per fullscreen type receives the
 * SDK's events and forwards them to a per-placement listener for every placement in the matching
 * pending or show set. Those listeners update holders, load stamps, PlacementState flags and
 * analytics, then notify the callbacks registered for the placement. Callers preload first, check
 * isXLoaded, then call showX; a show reserves the placement and schedules timeouts that finish the
 * callbacks if the SDK never reports the ad as shown.
 */
package com.syvano.ads.applovin;

import adcore.AdExecutor;
import adcore.AdLoader;
import adcore.AdSource;
import adcore.AdViewBinder;
import adcore.AdViewContext;
import adcore.ApplovinAdSource;
import adcore.AppOpenCallback;
import adcore.InterstitialCallback;
import adcore.NativeAdCallback;
import adcore.NativeViewFactory;
import adcore.PlacementState;
import adcore.RewardedCallback;
import adcore.RewardedInterstitialCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl;
import com.applovin.impl.sdk.m_2;
import com.applovin.impl.sdk.s_2;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.ads.MaxRewardedInterstitialAd;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.sdk.AppLovinSdk;
import com.syvano.analytics.AnalyticsEvent;
import com.syvano.core.debugpanel.DebugPanel;
import com.syvano.core.debugpanel.items.BGNButtonDebugItem;
import com.syvano.core.ResumableActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.Optional;
import utils.Pair;
import utils.Threads;

/**
 * Implements MaxAdRevenueListener so this loader can be registered as the revenue listener on
 * every SDK ad and native loader it creates; revenue is passed on unchanged to revenueListener.
 */
@SuppressLint("RestrictedApi")
public class ApplovinMaxAdLoader implements AdLoader, MaxAdRevenueListener {
    private final Application application;
    private final AdViewBinder defaultViewBinder;
    /**
     * Maps each ad type to its one SDK ad unit ID. Every placement of that type loads through this
     * ID, and the preload methods reject a placement string equal to any value in this map.
     */
    private final Map<AdUnitType, String> adUnitIds;
    /**
     * Placement-keyed view binders for native ads; a placement without an entry falls back to
     * defaultViewBinder.
     */
    private final Map<String, AdViewBinder> viewFactories;
    /**
     * Keyed by the SDK ad unit ID, not by placement. A non-empty value makes interstitial loads
     * request an Amazon bid for that slot before the MAX load.
     */
    private final Map<String, String> amazonSizes;
    /**
     * Notified after each successful showAd call for interstitial and rewarded ads.
     */
    private final AdShowTracker adShowTracker;
    private final RevenueCallback revenueListener;
    /**
     * Decides whether configuration problems are reported as errors or only logged.
     */
    private final boolean debugBuild;
    /**
     * Gates every entry point. isEnabled decides whether a request runs now or is queued with
     * whenReady, and isReady at request time decides how a load is logged.
     */
    private final SdkWrapper initializer;

    /**
     * Minimum spacing between interstitials, measured on elapsedRealtime from
     * lastInterstitialShownTime. Example: after a show at 100000 ms, an attempt at 104000 ms finds
     * 106000 > 104000, and the show is abandoned.
     */
    private static final long INTERSTITIAL_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(6);
    /**
     * Lazily built single listener attached to the shared SDK interstitial; see
     * getInterstitialPreloadListener.
     */
    private FullscreenListener interstitialListener;
    /**
     * Age after which a loaded ad counts as neither loaded nor loading. Example: an ad loaded at
     * 1000000 ms elapsed is expired from 4600000 ms on.
     */
    private static final long AD_EXPIRY_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * Runs the first step of every show off the caller's thread, so a show request returns before
     * the ad is prepared.
     */
    private final ExecutorService executor = new AdExecutor();

    /**
     * Per-placement listeners. Each listener finds its own placement by reverse lookup in its map,
     * so an instance must be stored under exactly one key; an unregistered instance resolves to
     * the empty placement.
     */
    private final Map<String, NativeAdListener> nativeListeners = new HashMap<>(0);
    /**
     * Package-private because InterstitialListener resolves its placement through this map.
     */
    final Map<String, FullscreenListener> interstitialListenersByPlacement = new HashMap<>(0);
    private final Map<String, RewardedListener> rewardedListeners = new HashMap<>(0);

    /**
     * Single listener on the shared SDK rewarded ad; it forwards events to the per-placement
     * listeners in rewardedListeners.
     */
    private RewardedListener rewardedListener;
    private final Map<String, RewardedInterstitialListenerFactory> rewardedInterstitialListeners = new HashMap<>(0);

    private RewardedInterstitialListenerFactory rewardedInterstitialListener;
    private final Map<String, Object> placementData = new HashMap<>(0);

    /**
     * Per-placement holders. For the three fullscreen types every wrapper is built around the one
     * shared holder kept in the fields below, so placements share one SDK ad and one load. Native
     * holders each own their own ad.
     */
    final Map<String, AdHolder<MaxInterstitialAd>> interstitialAds = new HashMap<>(0);
    private final Map<String, AdHolder<MaxRewardedAd>> rewardedAds = new HashMap<>(0);
    private final Map<String, AdHolder<MaxRewardedInterstitialAd>> rewardedInterstitialAds = new HashMap<>(0);
    private final Map<String, AdHolder<MaxAd>> nativeAds = new HashMap<>(0);
    private final Map<String, AdHolder<ApplovinBannerView>> bannerAds = new HashMap<>(0);

    /**
     * Placements waiting for the result of the shared load. The preload listener snapshots and
     * clears a set on loaded or load-failed, then forwards the event to each snapshotted
     * placement.
     */
    private final Set<String> interstitialPlacements = new HashSet<>(0);
    private final Set<String> rewardedPlacements = new HashSet<>(0);
    private final Set<String> rewardedInterstitialPlacements = new HashSet<>(0);

    /**
     * Placements that asked to show. The preload listener routes shown, reward, hidden and
     * display-failed events only to these.
     */
    private final Set<String> interstitialShowPlacements = new HashSet<>(0);
    private final Set<String> rewardedShowPlacements = new HashSet<>(0);
    private final Set<String> rewardedInterstitialShowPlacements = new HashSet<>(0);

    /**
     * Registered callbacks per placement. LinkedHashSet keeps registration order, and adding the
     * same callback twice keeps only one entry.
     */
    private final Map<String, Set<NativeAdCallback>> nativeAdCallbacks = new HashMap<>(0);
    final Map<String, Set<InterstitialCallback>> interstitialCallbacks = new HashMap<>(0);
    private final Map<String, Set<RewardedCallback>> rewardedCallbacks = new HashMap<>(0);
    private final Map<String, Set<RewardedInterstitialCallback>> rewardedInterstitialCallbacks = new HashMap<>(0);
    private final Map<String, Set<Object>> genericCallbacks = new HashMap<>(0);

    /**
     * Elapsed-time stamp of the latest interstitial request per placement. InterstitialListener
     * turns it into a load duration and then removes it.
     */
    final Map<String, Long> interstitialRequestTimes = new HashMap<>(0);
    /**
     * elapsedRealtime at load, per placement. A missing entry reads as 0, which the expiry checks
     * treat as never expired.
     */
    final Map<String, Long> interstitialLoadedTimes = new HashMap<>(0);
    private final Map<String, Long> nativeLoadedTimes = new HashMap<>(0);
    private final Map<String, Long> rewardedLoadedTimes = new HashMap<>(0);
    private final Map<String, Long> rewardedInterstitialLoadedTimes = new HashMap<>(0);
    private final Map<String, Long> bannerLoadedTimes = new HashMap<>(0);

    /**
     * Static WeakReference field for each fullscreen SDK ad class, filled on a background thread
     * by validateSdkKeyAndFields. A value is null when the class has no such field.
     */
    private final Map<Class<?>, Field> weakReferenceFields = new HashMap<>(5);

    /**
     * Placements whose loaded event is being replayed from an ad that is already loaded.
     * logAdLoaded removes the entry and then skips markLoaded and the ad_loaded event, so a replay
     * is not counted as a new load.
     */
    private final Set<String> cachedAdUnits = Collections.synchronizedSet(new HashSet<>(0));

    /**
     * One expiry task per placement. It drops the cache entry if the replay never reaches
     * logAdLoaded.
     */
    private final Map<String, Runnable> cacheExpiryTasks = Collections.synchronizedMap(new HashMap<>(0));

    /**
     * Fifteen seconds; addToCache restarts this window on every replay.
     */
    private static final long CACHE_TIMEOUT_MILLIS;

    static {
        CACHE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(15);
    }

    /**
     * Created on first lookup by getPlacementState. Holds the loading, reserved, suspended,
     * blocked and requeued flags that the checks below read.
     */
    private final Map<String, PlacementState> placementStates = new HashMap<>(0);

    /**
     * Ids, from Threads.idOf, of SDK ads that reached onAdShown; each id is removed again when
     * that ad is released.
     */
    private final Set<String> interstitialAdIds = new HashSet<>(0);
    private final Set<String> rewardedAdIds = new HashSet<>(0);
    private final Set<String> rewardedInterstitialAdIds = new HashSet<>(0);
    private final Map<String, Boolean> placementFlags = new HashMap<>(0);

    /**
     * Shared SDK interstitial for all placements, created under adLock on the first load. While it
     * is null, getAdWrapper returns AdHolder.EMPTY, so no placement counts as loaded or loading.
     */
    private AdHolder<MaxInterstitialAd> interstitialAd = null;

    /**
     * Guards creation of the three shared holders and the wrapper lookups that read them.
     */
    private final Object adLock = new Object();

    private AdHolder<MaxRewardedAd> rewardedAd = null;

    private AdHolder<MaxRewardedInterstitialAd> rewardedInterstitialAd = null;

    private final Map<String, View.OnAttachStateChangeListener> bannerAttachListeners = new HashMap<>(0);

    /**
     * Package-private so ResumeObserver can restart the spacing window when the user returns from
     * an interstitial.
     */
    long lastInterstitialShownTime = 0;

    /**
     * One-shot flag set by markIgnoreNextResume. ResumeObserver clears it instead of restarting
     * the spacing window on the next counted resume.
     */
    boolean ignoreNextResume = false;

    /**
     * Only stores its arguments and builds SdkWrapper around an ApplovinAdSource. The manifest
     * check and the reflective field lookup run on a background thread, so weakReferenceFields is
     * filled asynchronously after construction.
     */
    @SuppressLint("RestrictedApi")
    public ApplovinMaxAdLoader(Application application, String sdkKey, AdSource adSource,
                               AdViewBinder defaultViewBinder, Map<String,
            AdViewBinder> viewFactories, Map<AdUnitType, String> adUnitIds,
                               Map<String, String> amazonSizes, RevenueCallback revenueCallback) {
        this.application = application;
        this.initializer = new SdkWrapper(new ApplovinAdSource(application, sdkKey, adSource));
        this.defaultViewBinder = defaultViewBinder;
        this.adUnitIds = adUnitIds;
        this.viewFactories = viewFactories;
        this.amazonSizes = amazonSizes;
        this.revenueListener = revenueCallback;
        this.debugBuild = Threads.isDebugBuild(application);
        this.adShowTracker = AdShowTracker.create(this, application);

        // Adds a debug panel button that opens the MAX mediation debugger for this application.
        DebugPanel.addItem(new BGNButtonDebugItem(v -> showMediationDebugger(application)).setTitle("Open mediation debugger"));

        Threads.runInBackground(() -> validateSdkKeyAndFields(application));
    }

    /**
     * Reads the application meta-data for applovin.sdk.key. A missing or empty key is reported as
     * an error in debug builds and only logged otherwise; an unknown package name is ignored. It
     * then caches the static WeakReference field of each fullscreen SDK class for
     * setWeakReferenceField.
     */
    private void validateSdkKeyAndFields(Application application) {
        PackageManager packageManager = application.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(application.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = packageInfo.applicationInfo.metaData;
            // metaData is null when the manifest declares none, and that case is treated like an
            // empty key.
            String key = metaData != null ? metaData.getString("applovin.sdk.key", "") : "";

            if (TextUtils.isEmpty(key)) {
                if(debugBuild) {
                    Threads.reportError(new IllegalStateException("Applovin SDK key is not defined " +
                                                                  "in manifest. Use \"applovin.sdk." +
                                                                  "key\" to do so."));
                } else {
                    Log.e("BGNAdLoader", "Applovin SDK key is not defined in manifest. " +
                                         "Use \"applovin.sdk.key\" to do so.");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }

        // Stored even when null. findWeakReferenceField then falls through to its instance-of
        // search, which returns the same null.
        weakReferenceFields.put(MaxInterstitialAd.class, findStaticWeakField(MaxInterstitialAd.class));
        weakReferenceFields.put(MaxRewardedInterstitialAd.class, findStaticWeakField(MaxRewardedInterstitialAd.class));
        weakReferenceFields.put(MaxRewardedAd.class, findStaticWeakField(MaxRewardedAd.class));
    }

    /**
     * Consumed by ResumeObserver: the next counted resume leaves lastInterstitialShownTime
     * unchanged.
     */
    void markIgnoreNextResume() {
        this.ignoreNextResume = true;
    }

    /**
     * Receives whole seconds, already truncated by the caller.
     */
    public void logAdLoadTime(long loadTimeSeconds) {
        AnalyticsEvent.create(application, "ad_load_time").param("duration", loadTimeSeconds).send();
    }

    /**
     * A null callback is a clear request. With a placement it empties that placement's set; with a
     * null placement too, it drops the sets of every placement.
     */
    @Override
    public void addInterstitialCallback(String placement, InterstitialCallback callback) {
        if (callback != null) {
            getInterstitialCallbacks(placement).add(callback);
        } else if (placement != null) {
            getInterstitialCallbacks(placement).clear();
        } else {
            interstitialCallbacks.clear();
        }
    }

    @Override
    public void clearInterstitialCallbacks(String placement) {
        getInterstitialCallbacks(placement).clear();
    }

    /**
     * Same null-means-clear rules as addInterstitialCallback.
     */
    @Override
    public void addRewardedCallback(String placement, RewardedCallback callback) {
        if (callback != null) {
            getRewardedCallbacks(placement).add(callback);
        } else if (placement != null) {
            getRewardedCallbacks(placement).clear();
        } else {
            rewardedCallbacks.clear();
        }
    }

    /**
     * Before the SDK is enabled the call is queued and replayed unchanged. Otherwise the shared
     * holder is rebuilt when a reinitialization is pending or the ad expired, and waited on when
     * it is deferred. After that the placement starts a load, joins an in-flight one, or has the
     * loaded event replayed. Throws if no interstitial ad unit is configured or if the placement
     * equals any configured ad unit ID.
     */
    @Override
    public void preloadInterstitial(Activity activity, String placement) {
        if (!initializer.isEnabled()) {
            initializer.whenReady(() -> preloadInterstitialWhenIdle(activity, placement));
            return;
        }

        String adUnitId = adUnitIds.get(AdUnitType.INTERSTITIAL);
        if (adUnitId == null || adUnitId.isEmpty()) {
            throw new IllegalStateException("Ad unit ID for interstitial ads was not defined.");
        }

        // The placement is checked against every configured ad unit ID, not only the interstitial
        // one.
        if (this.adUnitIds.containsValue(placement)) {
            throw new IllegalArgumentException("Placement is used for one of the ad unit IDs." +
                                               " They should be human readable for this module.");
        }

        if (interstitialAd != null) {
            // reinitializePending is one flag shared with the rewarded path; whichever preload
            // sees it first clears it.
            if (reinitializePending || interstitialAd.isExpired()) {
                reinitializePending = false;
                getPlacementState(placement).begin();
                // Destroys the SDK ad and drops the shared holder, so the next load creates a
                // fresh instance after the source reinitializes.
                if (interstitialAd.getAd() != null) {
                    interstitialAd.getAd().destroy();
                }
                interstitialAd = null;
                AdSource source = this.initializer.source;
                // The configured source is wrapped, and only the unwrapped source can be
                // reinitialized.
                if (source instanceof ApplovinAdSource) {
                    source = ((ApplovinAdSource) source).unwrap();
                }
                if (source instanceof ReinitializableSource) {
                    ((ReinitializableSource) source).reinitialize(activity);
                } else {
                    Log.w("BGNAdLoader", "loadInterstitial: Instance did not match. Failed to reinitialize.");
                }
                // Retries after the SDK is ready, one second later and only if the activity is
                // still usable.
                initializer.whenReady(() -> preloadInterstitialDelayed(activity, placement));
                return;
            } else if (interstitialAd.isDeferred()) {
                // A deferred holder retries this whole method on the main thread once it reports
                // loaded.
                interstitialAd.whenLoaded(() -> deferInterstitialPreload(activity, placement));
                return;
            }
        }

        boolean loading = isInterstitialLoading(activity, placement);
        boolean loaded = isInterstitialLoaded(activity, placement);
        if (!loaded && !loading) {
            // The request time is stamped before queueing, so the logged load duration includes
            // any wait for SDK readiness.
            interstitialRequestTimes.put(placement, SystemClock.elapsedRealtime());
            // Captured now. When the SDK is not ready yet, logAdLoading below logs a queued load,
            // and loadInterstitialCore logs the real start later.
            boolean fast = initializer.isReady();
            initializer.whenReady(() -> loadInterstitialDeferred(activity, placement, fast, adUnitId));
            logAdLoading("interstitial", placement);
            // Marks the placement as loading immediately, before the queued load actually runs.
            getPlacementState(placement).begin().setLoading(true);
        } else if (loaded) {
            Log.i("BGNAdLoader", "Interstitial with ID " + placement + " already loaded, dispatching...");
            // Replays the existing ad: after one second this placement's own listener receives
            // onAdLoaded, and the cache entry makes logAdLoaded skip the ad_loaded event.
            MaxAd ad = getAdWrapper(interstitialAds, placement).getLoadedAd();
            if (ad != null) {
                interstitialPlacements.add(placement);
                scheduleDispatch(placement, () -> dispatchInterstitialLoaded(placement, ad));
            }
        } else {
            Log.i("BGNAdLoader", "Interstitial with ID " + placement + " is already loading...");
            // Joining interstitialPlacements is enough here, because the shared listener forwards
            // the coming load result to every placement in that set.
            interstitialPlacements.add(placement);
        }
    }

    private boolean reinitializePending = false;

    public void logAdRequest(String adType, String placement) {
        AnalyticsEvent.create(application, "ad_request")
                .param("ad_type", adType)
                .param("ad_id", placement)
                .send();
    }

    @Override
    public void logAdViewRequest(String adType, String placement) {
        // Clearing requeued lets the next hidden event notify onAdClosed again; see the listeners'
        // onAdHidden.
        getPlacementState(placement).setRequeued(false);
        AnalyticsEvent.create(application, "ad_view_request")
                .param("ad_type", adType)
                .param("ad_id", placement)
                .send();
    }

    /**
     * Does nothing unless the placement is loaded, so callbacks of a placement that is not loaded
     * are left untouched. Before the SDK is enabled, the placement's callbacks are dropped
     * instead.
     */
    @Override
    public void showInterstitial(ComponentActivity activity, String adUnitId, boolean bypassReady) {
        if (!initializer.isEnabled()) {
            getInterstitialCallbacks(adUnitId).clear();
            return;
        }

        if (isInterstitialLoaded(activity, adUnitId)) {
            // Takes the ad through the placement's wrapper, which is built around the shared
            // holder.
            MaxInterstitialAd interstitialAd = getAdWrapper(interstitialAds, adUnitId).getAvailableAd();

            Set<InterstitialCallback> callbacks = getInterstitialCallbacks(adUnitId);
            // Strict comparison: exactly INTERSTITIAL_TIMEOUT_MILLIS after the last show, an ad
            // may appear again.
            boolean timeout = lastInterstitialShownTime + INTERSTITIAL_TIMEOUT_MILLIS > SystemClock.elapsedRealtime();

            // Only logs; the timeout itself is applied below in every build.
            if (debugBuild && timeout) {
                Log.w("BGNAdLoader", "Interstitial timeout is active, will not show the ad.");
            }

            // For premium users, or when no SDK ad is available, the callbacks receive shown and
            // then closed (closed posted to the main thread), as if an ad had run.
            if (interstitialAd == null || com.syvano.purchases.PremiumStatus.isPremium()) {
                Threads.forEachSafe(callbacks, ApplovinMaxAdLoader::abandonInterstitialCallbackSafe);
                releaseInterstitial(adUnitId, null);
                return;
            }

            // An abandoned show keeps the loaded ad: callbacks get shown and closed, but nothing
            // is released. An activity below RESUMED passes only when bypassReady is set.
            if (timeout || activity == null ||
                    (!bypassReady && !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))) {
                Threads.forEachSafe(callbacks, ApplovinMaxAdLoader::abandonInterstitialCallback);
                return;
            }

            getAdWrapper(interstitialAds, adUnitId).setState(AdState.FETCHED);

            executor.execute(() -> scheduleInterstitialShow(activity, interstitialAd, adUnitId));

            // Reserving makes isInterstitialLoaded false for this placement, so a second show call
            // cannot start another show while this one runs.
            getPlacementState(adUnitId).setReserved(true);

            final Handler reloadHandler = new Handler(Looper.getMainLooper());
            // If the SDK has not reported onAdShown within two seconds, the timeout finishes the
            // callbacks and releases the ad. A reported show sets suspended, which turns the
            // timeout into a no-op.
            Threads.runDelayed(2000L, () -> onInterstitialTimeout(adUnitId, reloadHandler, interstitialAd));

            // Unreserves the placement after five seconds, unless the timeout has already removed
            // this handler's pending reset.
            reloadHandler.postDelayed(() -> resetInterstitialState(adUnitId), 5000L);
        }
    }

    /**
     * Mirrors preloadInterstitial for the shared rewarded ad. The optional callback is registered
     * on whichever path starts, joins or replays a load. Throws under the same configuration
     * rules, here for REWARDED_VIDEO. Unlike interstitials, no request time is recorded, so no
     * load duration is logged for rewarded ads.
     */
    @Override
    public void preloadRewarded(Activity activity, String adUnitId, @Nullable RewardedCallback rewardedCallback, boolean bypassReady) {
        if (!initializer.isEnabled()) {
            initializer.whenReady(() -> preloadRewardedDeferred(activity, adUnitId, rewardedCallback, bypassReady));
            return;
        }

        String adUnitId2 = adUnitIds.get(AdUnitType.REWARDED_VIDEO);
        if (adUnitId2 == null || adUnitId2.isEmpty()) {
            throw new IllegalStateException("Ad unit ID for rewarded video ads was not defined.");
        }

        if (this.adUnitIds.containsValue(adUnitId)) {
            throw new IllegalArgumentException("Placement is used for one of the ad unit IDs." +
                                               " They should be human readable for this module.");
        }

        if (rewardedAd != null) {
            if (reinitializePending || rewardedAd.isExpired()) {
                reinitializePending = false;
                getPlacementState(adUnitId).begin();
                if (rewardedAd.getAd() != null) {
                    rewardedAd.getAd().destroy();
                }
                rewardedAd = null;
                AdSource source = this.initializer.source;
                if (source instanceof ApplovinAdSource) {
                    source = ((ApplovinAdSource) source).unwrap();
                }
                if (source instanceof ReinitializableSource) {
                    ((ReinitializableSource) source).reinitialize(activity);
                } else {
                    Log.w("BGNAdLoader", "loadRewarded: Instance did not match. Failed to reinitialize.");
                }
                // Retries one second later, using the activity's own delayed post when it is a
                // ResumableActivity.
                initializer.whenReady(() -> preloadRewardedWhenVisible(activity, adUnitId, rewardedCallback, bypassReady));
                return;
            } else if (rewardedAd.isDeferred()) {
                // With a deferred holder, retries half a second after it reports loaded.
                rewardedAd.whenLoaded(() -> preloadRewardedDelayed(activity, adUnitId, rewardedCallback, bypassReady));
                return;
            }
        }

        boolean loading = isRewardedLoading(activity, adUnitId);
        boolean loaded = isRewardedLoaded(activity, adUnitId);
        if (!loaded && !loading) {
            boolean fast = initializer.isReady();
            initializer.whenReady(() -> loadRewardedCore(activity, adUnitId, fast, adUnitId2));
            logAdLoading("rewarded", adUnitId);
            getPlacementState(adUnitId).begin().setLoading(true);

            // The callback is added after the load is queued; it still arrives in time because the
            // queued load reports back asynchronously through the listeners.
            if (rewardedCallback != null) {
                getRewardedCallbacks(adUnitId).add(rewardedCallback);
            }
        } else if (loaded) {
            if (rewardedCallback != null) {
                getRewardedCallbacks(adUnitId).add(rewardedCallback);
            }

            Log.i("BGNAdLoader", "Rewarded with ID " + adUnitId + " already loaded, dispatching...");
            MaxAd ad = getAdWrapper(rewardedAds, adUnitId).getLoadedAd();
            if (ad != null) {
                rewardedPlacements.add(adUnitId);
                scheduleDispatch(adUnitId, () -> dispatchRewardedLoaded(adUnitId, ad));
            }
        } else {
            if (rewardedCallback != null) {
                getRewardedCallbacks(adUnitId).add(rewardedCallback);
            }

            Log.i("BGNAdLoader", "Rewarded with ID " + adUnitId + " is already loading...");
            rewardedPlacements.add(adUnitId);
        }
    }

    /**
     * Writes false to one flag in the SDK's own shared preferences file. The fullscreen listeners
     * call this when a display failure carries error code -23.
     */
    final void clearFullscreenBlockPref() {
        application.getSharedPreferences("com.applovin.sdk.1", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("com.applovin.sdk.D4RB.fullscreen_ads_block_publisher_load_if_another_showing", false)
                .apply();
    }

    /**
     * Same gate as showInterstitial, but with no spacing window. Premium users, or a missing SDK
     * ad, get shown, a reward carrying a ResumeObserverNull, and closed, so the reward is granted
     * without an ad.
     */
    @Override
    public void showRewarded(ComponentActivity activity, String adUnitId, boolean bypassReady) {
        if (!initializer.isEnabled()) {
            getRewardedCallbacks(adUnitId).clear();
            return;
        }

        if (isRewardedLoaded(activity, adUnitId)) {
            MaxRewardedAd rewardedAd = getAdWrapper(rewardedAds, adUnitId).getAvailableAd();

            Set<RewardedCallback> callbacks = getRewardedCallbacks(adUnitId);

            if (rewardedAd == null || com.syvano.purchases.PremiumStatus.isPremium()) {
                Threads.forEachSafe(callbacks, ApplovinMaxAdLoader::rejectRewardedCallback);
                releaseRewarded(adUnitId, null);
                return;
            }

            // With no activity, or an activity not yet resumed, callbacks get shown and closed
            // with no reward, and the loaded ad is kept.
            if (activity == null ||
                    (!bypassReady && !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))) {
                Threads.forEachSafe(callbacks, ApplovinMaxAdLoader::closeRewardedCallback);
                return;
            }

            executor.execute(() -> scheduleRewardedShow(activity, adUnitId, rewardedAd));

            PlacementState state = getPlacementState(adUnitId);
            // Reserving hides the placement from isRewardedLoaded until a reset, the timeout, or
            // the five-second handler clears it.
            state.setReserved(true);

            final Handler reloadHandler = new Handler(Looper.getMainLooper());
            // The SDK has three seconds to report onAdShown; otherwise the timeout grants the
            // reward, closes the callbacks and releases the ad.
            Threads.runDelayed(3000L, () -> onRewardedTimeout(adUnitId, reloadHandler, rewardedAd));

            reloadHandler.postDelayed(() -> resetRewardedState(adUnitId), 5000L);
        }
    }

    /**
     * Acts only on a deferred shared holder. It arms reinitializePending and replays a hidden
     * event through the preload listener, which marks the holder hidden and forwards onAdHidden to
     * the placements that asked to show; the next preload then rebuilds the shared ad.
     */
    void showRewardedIfReady() {
        AdHolder<MaxRewardedAd> holder = rewardedAd;
        if (holder != null && holder.isDeferred()) {
            reinitializePending = true;
            getRewardedPreloadListener().onAdHidden();
        }
    }

    /**
     * Interstitial counterpart of showRewardedIfReady.
     */
    void showInterstitialIfReady() {
        AdHolder<MaxInterstitialAd> holder = interstitialAd;
        if (holder != null && holder.isDeferred()) {
            reinitializePending = true;
            getInterstitialPreloadListener().onAdHidden();
        }
    }

    /**
     * App-open ads are unsupported. Debug builds report an error, other builds ignore the call,
     * and the callback is never invoked.
     */
    @Override
    public void requestAppOpen(Activity activity, String placement, AppOpenCallback cb) {
        if (debugBuild) {
            Threads.reportError(new IllegalStateException("Applovin-Max does not support app-open ads."));
        }
    }

    void showRewardedInterstitialIfReady() {
        AdHolder<MaxRewardedInterstitialAd> holder = rewardedInterstitialAd;
        if (holder != null && holder.isDeferred()) {
            reinitializePending = true;
            getRewardedInterstitialPreloadListener().onAdHidden();
        }
    }

    /**
     * Expired means loaded at least AD_EXPIRY_MILLIS ago; a placement with no stamp is never
     * expired. Example: an ad loaded at 2000000 ms is expired from 5600000 ms on. The three
     * methods below apply the same rule to their own stamps.
     */
    public boolean isInterstitialExpired(String adUnitId) {
        long loaded = Threads.getOrDefault(interstitialLoadedTimes, adUnitId, 0L);

        return loaded > 0L && SystemClock.elapsedRealtime() >= loaded + AD_EXPIRY_MILLIS;
    }

    public boolean isNativeExpired(String placement) {
        long loaded = Threads.getOrDefault(nativeLoadedTimes, placement, 0L);

        return loaded > 0L && SystemClock.elapsedRealtime() >= loaded + AD_EXPIRY_MILLIS;
    }

    public boolean isRewardedExpired(String adUnitId) {
        long loaded = Threads.getOrDefault(rewardedLoadedTimes, adUnitId, 0L);

        return loaded > 0L && SystemClock.elapsedRealtime() >= loaded + AD_EXPIRY_MILLIS;
    }

    public boolean isRewardedInterstitialExpired(String adUnitId) {
        long loaded = Threads.getOrDefault(rewardedInterstitialLoadedTimes, adUnitId, 0L);

        return loaded > 0L && SystemClock.elapsedRealtime() >= loaded + AD_EXPIRY_MILLIS;
    }

    /**
     * Loading means the wrapper is pending, the placement is not blocked and the stamp has not
     * expired. Before the first load, AdHolder.EMPTY makes this false.
     */
    @Override
    public boolean isInterstitialLoading(Activity activity, String adUnitId) {
        if (!initializer.isEnabled()) {
            return false;
        }

        AdHolder<MaxInterstitialAd> ad = getAdWrapper(interstitialAds, adUnitId);
        boolean pending = ad.isPending();
        boolean blocked = getPlacementState(adUnitId).isBlocked();
        return pending && !blocked && !isInterstitialExpired(adUnitId);
    }

    /**
     * Loaded requires the SDK ad to report ready, a placement that is neither blocked nor reserved
     * by an ongoing show, and an unexpired stamp.
     */
    @Override
    public boolean isInterstitialLoaded(Activity activity, String adUnitId) {
        if (!initializer.isEnabled()) {
            return false;
        }

        AdHolder<MaxInterstitialAd> ad = getAdWrapper(interstitialAds, adUnitId);
        boolean hasAd = ad.hasAd();
        boolean ready = hasAd && ad.getAd().isReady();
        boolean blocked = getPlacementState(adUnitId).isBlocked();
        boolean reserved = getPlacementState(adUnitId).isReserved();
        return ready && !blocked && !reserved && !isInterstitialExpired(adUnitId);
    }

    /**
     * Rewarded counterpart of isInterstitialLoading.
     */
    public boolean isRewardedLoading(Activity activity, String adUnitId) {
        if (!initializer.isEnabled()) {
            return false;
        }

        AdHolder<MaxRewardedAd> ad = getAdWrapper(rewardedAds, adUnitId);
        boolean pending = ad.isPending();
        boolean blocked = getPlacementState(adUnitId).isBlocked();
        return pending && !blocked && !isRewardedExpired(adUnitId);
    }

    /**
     * Rewarded counterpart of isInterstitialLoaded; a reserved placement reads as not loaded while
     * a show is in progress.
     */
    @Override
    public boolean isRewardedLoaded(Activity activity, String adUnitId) {
        if (!initializer.isEnabled()) {
            return false;
        }

        AdHolder<MaxRewardedAd> ad = getAdWrapper(rewardedAds, adUnitId);
        boolean hasAd = ad.hasAd();
        boolean ready = hasAd && ad.getAd().isReady();
        boolean blocked = getPlacementState(adUnitId).isBlocked();
        boolean reserved = getPlacementState(adUnitId).isReserved();
        return ready && !blocked && !reserved && !isRewardedExpired(adUnitId);
    }

    /**
     * The ready check here, together with the fast flag that callers capture, means a queued load
     * is logged once when queued and once when it really starts.
     */
    private void logAdLoading(String adType, String placement) {
        if (initializer.isReady()) {
            Log.i("BGNAdLoader", "Loading " + adType + " with ID: " + placement);
        } else {
            Log.i("BGNAdLoader", "Added " + adType + " load to initialize queue with ID: " + placement);
        }
    }

    /**
     * Returns early for replays marked by addToCache, so markLoaded and ad_loaded happen once per
     * real load.
     */
    public void logAdLoaded(String adType, String placement) {
        boolean removed = removeFromCache(placement);
        if (!removed) {
            getPlacementState(placement).markLoaded();
            AnalyticsEvent.create(application, "ad_loaded")
                    .param("ad_type", adType)
                    .param("ad_id", placement)
                    .send();
        }
    }

    @Override
    public void logAdView(String adType, String placement) {
        AnalyticsEvent.create(application, "ad_view")
                .param("ad_type", adType)
                .param("ad_id", placement)
                .send();
    }

    /**
     * Adds the enabled check that isNativeLoaded does not make.
     */
    public boolean isNativeAvailable(String adUnitId) {
        if (!initializer.isEnabled()) {
            return false;
        }

        return isNativeLoaded(adUnitId);
    }

    /**
     * Has a side effect: an expired native ad is dropped from nativeAds and its stamp cleared
     * before false is returned.
     */
    @Override
    public boolean isNativeLoaded(String placement) {
        if (isNativeExpired(placement)) {
            nativeAds.remove(placement);
            nativeLoadedTimes.remove(placement);
            return false;
        }
        AdHolder<MaxAd> ad = getAdWrapper(nativeAds, placement);
        return ad.getAvailableAd() != null;
    }

    @Override
    public boolean isNativeLoading(String adUnitId) {
        if (!initializer.isEnabled()) {
            return false;
        }

        AdHolder<MaxAd> ad = getAdWrapper(nativeAds, adUnitId);
        boolean pending = ad.isPending();
        boolean blocked = getPlacementState(adUnitId).isBlocked();
        return pending && !blocked && !isNativeExpired(adUnitId);
    }

    /**
     * An in-flight load is left alone so its result can still be delivered to waiting callbacks.
     */
    @Override
    public void discardNativeAd(String adUnitId) {
        if (isNativeLoading(adUnitId)) {
            return;
        }

        nativeAds.remove(adUnitId);
        nativeLoadedTimes.remove(adUnitId);
    }

    @Override
    public void showRewardedInterstitial(ComponentActivity activity, String placement, boolean bypassChecks) {
    }

    /**
     * True between the SDK's onAdShown, which sets suspended, and the reset or timeout that clears
     * it.
     */
    @Override
    public boolean isAdShowing(String adUnitId) {
        return getPlacementState(adUnitId).isSuspended();
    }

    @Override
    public Application getApplication() {
        return application;
    }

    /**
     * Runs CACHE_TIMEOUT_MILLIS after the last replay, unless logAdLoaded has already removed the
     * entry.
     */
    private Runnable createCacheExpiryTask(String placement) {
        return () -> removeCacheEntry(placement);
    }

    private void removeCacheEntry(String placement) {
        cachedAdUnits.remove(placement);
        cacheExpiryTasks.remove(placement);
    }

    @Override
    public boolean isAppOpenLoaded(Activity activity, String adUnitId) {
        return false;
    }

    @Override
    public boolean isAppOpenLoading(Activity activity, String adUnitId) {
        return false;
    }

    /**
     * Queues itself before the SDK is enabled. Otherwise an already loaded ad is replayed
     * immediately to the new callback, and an in-flight load only gains the callback. A null
     * context with no loaded or loading ad returns without loading or registering anything.
     */
    @Override
    public void loadNativeAd(Context context, String adUnitId, NativeAdCallback nativeAdCallback) {
        if (!initializer.isEnabled()) {
            initializer.whenReady(() -> loadNativeDeferred(context, adUnitId, nativeAdCallback));
            return;
        }

        String id = adUnitIds.get(AdUnitType.NATIVE);
        if (id == null || id.isEmpty()) {
            throw new IllegalStateException("Ad unit ID for native ads was not defined.");
        } else if (adUnitIds.containsValue(adUnitId)) {
            throw new IllegalArgumentException("Placement is used for one of the ad unit IDs. They should be human readable for this module.");
        }
        boolean loaded = isNativeLoaded(adUnitId);
        boolean loading = isNativeLoading(adUnitId);

        if (context == null || loaded || loading) {
            if (loaded) {
                if (nativeAdCallback != null) {
                    getNativeCallbacks(adUnitId).add(nativeAdCallback);
                }

                Log.i("BGNAdLoader", "Native ad is already loaded with given ID: " + adUnitId + ", scheduling dispatch...");
                MaxAd maxAd = getAdWrapper(nativeAds, adUnitId).getAvailableAd();
                if (maxAd != null) {
                    // No delay here, unlike the one-second replay for fullscreen ads; the cache
                    // entry still suppresses a second ad_loaded event.
                    scheduleSuccessDispatch(adUnitId, false, () -> dispatchNativeLoaded(adUnitId, maxAd));
                }
                return;
            }

            if (loading) {
                Log.i("BGNAdLoader", "Native ad is loading with given ID: " + adUnitId);
                if (nativeAdCallback != null) {
                    getNativeCallbacks(adUnitId).add(nativeAdCallback);
                }
            }

            return;
        }

        // Captured before queueing, so loadNativeCore logs the start only when the SDK was not
        // ready at request time.
        boolean useFastQueue = initializer.isReady();
        initializer.whenReady(() -> loadNativeCore(adUnitId, useFastQueue, id, context));

        Log.i("BGNAdLoader", "Loading native ad with ID: " + adUnitId);
        getPlacementState(adUnitId).begin().setLoading(true);

        logAdLoading("native", adUnitId);

        if (nativeAdCallback != null) {
            getNativeCallbacks(adUnitId).add(nativeAdCallback);
        }
    }

    /**
     * Consumes the loaded ad: it is removed from nativeAds and its stamp cleared before the view
     * is built, so the same ad cannot be bound twice. The placement's binder from viewFactories is
     * used, or the default binder when there is none.
     */
    @Override
    @Nullable
    public Optional<Pair<AdViewContext, ViewGroup>> createNativeAdView(Context context, String adUnitId) {
        if (!initializer.isEnabled()) {
            return Optional.empty();
        }

        AdHolder<MaxAd> ad = getAdWrapper(nativeAds, adUnitId);

        if (ad == null || ad.getAvailableAd() == null) {
            Log.i("BGNAdLoader", "No ads found with the ID queried. Returning a null optional. ID: " + adUnitId);
            return Optional.empty();
        }

        nativeAds.remove(adUnitId);
        nativeLoadedTimes.remove(adUnitId);

        AdViewBinder adViewFactory = viewFactories.get(adUnitId);

        AdViewContext adViewContext = (adViewFactory != null ? adViewFactory : defaultViewBinder).create(context);

        ViewGroup container = getViewFactory().createView(this, adViewContext, adUnitId, ad.getAvailableAd());

        // The holder is cleared only after createView has read the ad from it.
        ad.clear();

        return Optional.of(Pair.of(adViewContext, container));
    }

    @Override
    public Optional<Pair<AdViewContext, ViewGroup>> bindNativeAdView(Context context, Object nativeAd, String placement) {
        if (!initializer.isEnabled()) {
            return Optional.empty();
        }

        if (com.syvano.purchases.PremiumStatus.isPremium()) {
            Log.i("BGNAdLoader", "Ads were asked while user is premium, clearing ads and returning null.");
            nativeAds.clear();
            nativeLoadedTimes.clear();
            return Optional.empty();
        }

        if (nativeAd != null) {
            AdViewBinder adViewFactory = viewFactories.get(placement);
            AdViewContext adViewContext = (adViewFactory == null ? defaultViewBinder : adViewFactory).create(context);
            return Optional.of(Pair.of(adViewContext, getViewFactory().createView(this, adViewContext, placement, nativeAd)));
        }

        Log.w("BGNAdLoader", "Native ad was not loaded with ID: " + placement);
        return Optional.empty();
    }

    /**
     * Uses an inclusive bound, one millisecond wider than the check in showInterstitial.
     */
    @Override
    public boolean isInterstitialTimeoutActive() {
        return lastInterstitialShownTime + INTERSTITIAL_TIMEOUT_MILLIS >= SystemClock.elapsedRealtime();
    }

    @Override
    public void onAdRevenuePaid(MaxAd maxAd) {
        revenueListener.onAdRevenuePaid(maxAd);
    }

    /**
     * Creates a placement's state on first use, so every lookup returns a non-null state.
     */
    final PlacementState getPlacementState(String placement) {
        return Threads.getOrCreate(placementStates, placement, PlacementState::create);
    }

    /**
     * Delays failure callbacks by MIN_DISPATCH_DELAY minus the placement state's elapsedMillis.
     * Example: 300 ms elapsed gives a 700 ms delay; after more than one second the computed delay
     * is negative.
     */
    final void scheduleFailDispatch(String placement, Runnable action) {
        PlacementState state = getPlacementState(placement);
        long delay = MIN_DISPATCH_DELAY - state.elapsedMillis();

        Threads.runDelayed(delay, action);
    }

    /**
     * Picks the shared holder by comparing the map's identity with the three fullscreen maps.
     * Before the shared ad exists it returns AdHolder.EMPTY without storing it. Afterwards it
     * creates and stores a per-placement wrapper around the shared holder, with the shared holder
     * itself as fallback. Other maps get a stored empty wrapper.
     */
    final <T> AdHolder<T> getAdWrapper(Map<String, AdHolder<T>> map, String placement) {
        if (System.identityHashCode(map) == System.identityHashCode(interstitialAds)) {
            synchronized (adLock) {
                if (interstitialAd == null) {
                    return (AdHolder<T>) AdHolder.EMPTY;
                }
                return Threads.getOrCreate(map, placement, this::newInterstitialWrapper).orElse((AdHolder<T>) interstitialAd);
            }
        } else if (System.identityHashCode(map) == System.identityHashCode(rewardedAds)) {
            synchronized (adLock) {
                if (rewardedAd == null) {
                    return (AdHolder<T>) AdHolder.EMPTY;
                }
                return Threads.getOrCreate(map, placement, this::newRewardedWrapper).orElse((AdHolder<T>) rewardedAd);
            }
        } else if (System.identityHashCode(map) == System.identityHashCode(rewardedInterstitialAds)) {
            synchronized (adLock) {
                if (rewardedInterstitialAd == null) {
                    return (AdHolder<T>) AdHolder.EMPTY;
                }
                return Threads.getOrCreate(map, placement, this::newRewardedInterstitialWrapper).orElse(
                        (AdHolder<T>) rewardedInterstitialAd);
            }
        } else {
            return Threads.getOrCreate(map, placement, ApplovinMaxAdLoader::newEmptyWrapper);
        }
    }

    /**
     * Every placement wrapper is built around the same shared holder, so all placements share one
     * SDK ad.
     */
    private AdHolder newInterstitialWrapper() {
        return new AdHolder<>(interstitialAd);
    }

    private AdHolder newRewardedWrapper() {
        return new AdHolder<>(rewardedAd);
    }

    private AdHolder newRewardedInterstitialWrapper() {
        return new AdHolder<>(rewardedInterstitialAd);
    }

    private static AdHolder newEmptyWrapper() {
        return new AdHolder<>(null);
    }

    /**
     * Removes and clears the wrapper. A null or unknown placement is ignored, so repeated releases
     * do nothing further.
     */
    final <T> void releaseAdWrapper(Map<String, AdHolder<T>> adMap, String placement) {
        if (placement != null) {
            AdHolder<T> removed = adMap.remove(placement);
            if (removed != null) {
                removed.clear();
            }
        }
    }

    /**
     * Runs five seconds after a rewarded show to unreserve the placement, so it can count as
     * loaded again.
     */
    private void resetRewardedState(String placement) {
        getPlacementState(placement).setReserved(false);
    }

    /**
     * Interstitial counterpart, posted on the handler that the timeout can cancel.
     */
    private void resetInterstitialState(String placement) {
        getPlacementState(placement).setReserved(false);
    }

    /**
     * Looks the set up without creating it, unlike the getXCallbacks helpers below.
     */
    private <T> void notifyCallbacks(Map<String, Set<T>> map, String placement, Threads.Action<T> action) {
        Threads.forEachSafe(map.get(placement), action);
    }

    private Set<NativeAdCallback> getNativeCallbacks(String placement) {
        return Threads.getOrCreate(nativeAdCallbacks, placement, LinkedHashSet::new);
    }

    final Set<InterstitialCallback> getInterstitialCallbacks(String placement) {
        return Threads.getOrCreate(interstitialCallbacks, placement, LinkedHashSet::new);
    }

    private Set<RewardedCallback> getRewardedCallbacks(String placement) {
        return Threads.getOrCreate(rewardedCallbacks, placement, LinkedHashSet::new);
    }

    private Set<RewardedInterstitialCallback> getRewardedInterstitialCallbacks(String placement) {
        return Threads.getOrCreate(rewardedInterstitialCallbacks, placement, LinkedHashSet::new);
    }

    /**
     * Returns the first static field whose declared type is exactly WeakReference, or null when
     * there is none or reflection throws.
     */
    @Nullable
    private Field findStaticWeakField(Class<?> clazz) {
        try {
            Field[] field = clazz.getDeclaredFields();
            for (Field f : field) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == WeakReference.class) {
                    return f;
                }
            }
        } catch (Exception e) {
            // Ignore it
        }
        return null;
    }

    /**
     * Runs once the SDK is ready. It returns if the placement became loaded in the meantime. On
     * first use it creates the shared MaxRewardedAd under adLock, with the preload listener
     * attached. It then resets the placement's wrapper, starts the SDK load after the wrapper's
     * delay and registers the placement as loading.
     */
    private void loadRewardedCore(Activity activity, String placement, boolean fastLoad, String internalId) {
        if (isRewardedLoaded(activity, placement)) {
            return;
        }

        if (!fastLoad) {
            logAdLoading("rewarded", placement);
        }

        synchronized (adLock) {
            if (rewardedAd == null) {
                MaxRewardedAd instance = MaxRewardedAd.getInstance(internalId, activity);
                RewardedListener rl = getRewardedPreloadListener();
                instance.setListener(rl.maxListener);
                rewardedAd = new AdHolder<>(instance, false);
            }
        }

        AdHolder<MaxRewardedAd> ad = getAdWrapper(rewardedAds, placement);
        // releaseRewarded removes the wrapper from rewardedAds when it holds an SDK ad; the put
        // below stores it again.
        releaseRewarded(placement, ad.getAd());
        ad.clear();
        MaxRewardedAd rad = ad.getAd();
        if (rad != null) {
            rad.setRevenueListener(this);

            MaxRewardedAd finalRAd = rad;
            // The actual SDK load waits for the wrapper's own delay.
            Threads.runDelayed(ad.getDelay(), () -> {
                loadRewardedAd(finalRAd);
            });
        }

        ad.setState(AdState.LOADING);
        rewardedAds.put(placement, ad);
        logAdRequest("rewarded", placement);
        // Joins the pending set, so the preload listener forwards the load result to this
        // placement.
        rewardedPlacements.add(placement);
    }

    /**
     * Marks the placement as a replay so logAdLoaded skips analytics, then runs the action after
     * 1000 ms when deferred, or at once otherwise.
     */
    private void scheduleSuccessDispatch(String placement, boolean defer, Runnable action) {
        addToCache(placement);

        long delay = defer ? 1000 : 0;

        Threads.runDelayed(delay, action);
    }

    /**
     * Reuses the placement's single expiry task; cancelling and rescheduling restarts the
     * 15-second window. Example: replays at t=0 and t=10 s keep the entry until t=25 s.
     */
    private void addToCache(String placement) {
        cachedAdUnits.add(placement);

        Runnable expiryTask = Threads.getOrCreate(cacheExpiryTasks, placement,
                () -> createCacheExpiryTask(placement));
        Threads.cancel(expiryTask);
        Threads.scheduleDelayed(CACHE_TIMEOUT_MILLIS, expiryTask);
    }

    /**
     * Returns whether the placement was marked, and cancels its pending expiry.
     */
    private boolean removeFromCache(String placement) {
        boolean result = cachedAdUnits.remove(placement);

        Runnable expiryTask = cacheExpiryTasks.remove(placement);
        if (expiryTask != null) {
            Threads.cancel(expiryTask);
        }
        return result;
    }

    /**
     * Interstitial counterpart of loadRewardedCore. The shared MaxInterstitialAd is created
     * without a listener; loadInterstitialAd attaches the listener and the revenue listener on
     * every load.
     */
    private void loadInterstitialCore(Activity activity, String placement, boolean fastLoad, String internalId) {
        if (isInterstitialLoaded(activity, placement)) {
            return;
        }

        if (!fastLoad) {
            logAdLoading("interstitial", placement);
        }

        synchronized (adLock) {
            if (interstitialAd == null) {
                MaxInterstitialAd ad2 = new MaxInterstitialAd(internalId, activity);
                interstitialAd = new AdHolder<>(ad2, false);
            }
        }

        AdHolder<MaxInterstitialAd> ad = getAdWrapper(interstitialAds, placement);
        releaseInterstitial(placement, ad.getAd());
        ad.clear();

        MaxInterstitialAd mAd = ad.getAd();
        if (mAd != null) {
            MaxInterstitialAd finalMAd1 = mAd;
            long delay = ad.getDelay();

            // Waits for the wrapper's delay, then loads with or without an Amazon bid depending on
            // amazonSizes.
            Threads.runDelayed(delay, () -> loadInterstitialWithOptionalBid(internalId, finalMAd1));
        }

        ad.setState(AdState.LOADING);
        interstitialAds.put(placement, ad);
        logAdRequest("interstitial", placement);
        interstitialPlacements.add(placement);
    }

    /**
     * adUnitId here is the SDK ad unit ID, so amazonSizes is looked up by it; a null or empty slot
     * means no bid.
     */
    private void loadInterstitialWithOptionalBid(String adUnitId, MaxInterstitialAd ad) {
        String amazonSlot = amazonSizes.get(adUnitId);
        if (amazonSlot != null && !amazonSlot.isEmpty()) {
            loadInterstitialWithBid(ad, amazonSlot);
        } else {
            loadInterstitialAd(ad);
        }
    }

    // Requests an Amazon bid first and passes its result to the MAX ad before loading it.
    private void loadInterstitialWithBid(MaxInterstitialAd ad, String amazonSlot) {
        // Bid success and bid failure both end in a normal load, with the response or the error
        // attached as a local extra parameter under different keys. An exception while building or
        // sending the request loads without either.
        try {
            DTBAdRequest request = new DTBAdRequest();
            request.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlot));
            request.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(@NonNull AdError adError) {
                    ad.setLocalExtraParameter("amazon_ad_error", adError);
                    ApplovinMaxAdLoader.this.loadInterstitialAd(ad);
                }

                @Override
                public void onSuccess(@NonNull DTBAdResponse response) {
                    ad.setLocalExtraParameter("amazon_ad_response", response);
                    ApplovinMaxAdLoader.this.loadInterstitialAd(ad);
                }
            });
        } catch (Exception e) {
            loadInterstitialAd(ad);
        }
    }

    /**
     * Does nothing for a null ad, so the placement's wrapper stays in place.
     */
    final void releaseInterstitial(String placement, MaxInterstitialAd ad) {
        if (ad != null) {
            interstitialAdIds.remove(Threads.idOf(ad));
            releaseAdWrapper(interstitialAds, placement);
        }
    }

    private void releaseRewardedInterstitial(String placement, MaxRewardedInterstitialAd ad) {
        if (ad != null) {
            rewardedInterstitialAdIds.remove(Threads.idOf(ad));
            releaseAdWrapper(rewardedInterstitialAds, placement);
        }
    }

    private void releaseRewarded(String placement, MaxRewardedAd ad) {
        if (ad != null) {
            rewardedAdIds.remove(Threads.idOf(ad));
            releaseAdWrapper(rewardedAds, placement);
        }
    }

    private RewardedListener getRewardedListener(String placement) {
        return Threads.getOrCreate(rewardedListeners, placement, this::createRewardedListener);
    }

    /**
     * Each placement gets its own instance, and every method resolves the placement by reverse
     * lookup in rewardedListeners. Events reach it only through the preload listener's fan-out or
     * a replay.
     */
    private RewardedListener createRewardedListener() {
        return new RewardedListener() {
            private MaxRewardedAd getRewardedAd() {
                return getAdWrapper(rewardedAds, getPlacementId()).getAd();
            }

            private String getPlacementId() {
                String id = Threads.keyOf(rewardedListeners, this);
                return id != null ? id : "";
            }

            @Override
            public void onAdLoadFailed(String error) {
                // The wrapper is released at once, while callbacks and state updates wait for
                // scheduleFailDispatch.
                releaseAdWrapper(rewardedAds, getPlacementId());

                scheduleFailDispatch(getPlacementId(), () -> handleLoadError(error));
            }

            private void handleLoadError(String details) {
                Log.i("BGNAdLoader", "Rewarded load onAdError: " + details);

                notifyCallbacks(s -> notifyLoadFailed(details, s));
                rewardedLoadedTimes.remove(getPlacementId());
                getPlacementState(getPlacementId()).setLoading(false);
                // Callbacks are dropped after a failed load, so callers must register again with
                // the next preload.
                getRewardedCallbacks(getPlacementId()).clear();
                releaseAdWrapper(rewardedAds, getPlacementId());
            }

            @Override
            void onAdLoaded(@NonNull MaxAd maxAd) {
                String adUnitId = getPlacementId();
                AdHolder h = getAdWrapper(rewardedAds, adUnitId);
                logAdLoaded("rewarded", adUnitId);
                String network = maxAd.getNetworkName();
                Log.i("BGNAdLoader", "Rewarded onAdLoaded with ID: " + getPlacementId() + ", network name: " + network);
                rewardedLoadedTimes.put(adUnitId, SystemClock.elapsedRealtime());
                h.setState(AdState.LOADED);
                h.setAd(maxAd);
                getPlacementState(getPlacementId()).setLoading(false);
                notifyCallbacks(s -> notifyAdLoaded(adUnitId, s));
            }

            private void notifyCallbacks(Threads.Action<RewardedCallback> action) {
                Threads.forEachSafe(getRewardedCallbacks(getPlacementId()), action);
            }

            @Override
            public void onAdDisplayFailed(String error) {
                // Only error code -23 clears the SDK preference before the failure is handled.
                if (getErrorCode() == -23) {
                    clearFullscreenBlockPref();
                }
                releaseAdWrapper(rewardedAds, getPlacementId());

                scheduleFailDispatch(getPlacementId(), () -> handleShowError(error));
            }

            private void handleShowError(String details) {
                Log.i("BGNAdLoader", "Rewarded show onAdError: " + details);
                notifyCallbacks(s -> notifyShowFailed(details, s));
                rewardedLoadedTimes.remove(getPlacementId());
                getPlacementState(getPlacementId()).reset();
                getRewardedCallbacks(getPlacementId()).clear();
            }

            @Override
            public void onAdShown() {
                // Records the shown ad's id so the release in onAdHidden can remove it again.
                trackRewardedAd(getRewardedAd());
                Log.i("BGNAdLoader", "Rewarded onAdShown, id: " + getPlacementId());
                notifyCallbacks(RewardedCallback::onAdShown);
                logAdView("rewarded", getPlacementId());
                // Reserved keeps the placement out of isRewardedLoaded, and suspended makes the
                // show timeout a no-op.
                getPlacementState(getPlacementId()).setReserved(true).setSuspended(true);
            }

            @Override
            public void onUserRewarded(@Nullable Object reward) {
                Log.i("BGNAdLoader", "Rewarded onAdCompleted");
                notifyCallbacks(s -> notifyRewarded(reward, s));
            }

            @Override
            public void onAdHidden() {
                // Both releases run before the requeued check, so the wrapper is gone in either
                // branch.
                releaseRewarded(getPlacementId(), getRewardedAd());
                releaseAdWrapper(rewardedAds, getPlacementId());

                // requeued is set by the first hidden event and cleared by logAdViewRequest. A
                // repeated hidden event for the same show therefore only resets state and does not
                // close the callbacks twice.
                if (getPlacementState(getPlacementId()).isRequeued()) {
                    getPlacementState(getPlacementId()).reset();
                    return;
                }
                Log.i("BGNAdLoader", "Rewarded onAdHidden, id: " + getPlacementId());

                PlacementState state = getPlacementState(getPlacementId()).reset();
                state.setRequeued(true);
                notifyCallbacks(RewardedCallback::onAdClosed);
                getRewardedCallbacks(getPlacementId()).clear();
            }

            private static void notifyAdLoaded(String placement, RewardedCallback s) {
                s.onAdLoaded(placement);
            }

            private static void notifyLoadFailed(String details, RewardedCallback s) {
                s.onAdFailedToLoad(details);
            }

            private static void notifyShowFailed(String details, RewardedCallback s) {
                s.onAdFailedToShow(details);
            }

            private static void notifyRewarded(Object reward, RewardedCallback s) {
                s.onUserEarnedReward(reward);
            }
        };
    }

    private void trackRewardedAd(MaxRewardedAd ad) {
        if (ad != null) {
            rewardedAdIds.add(Threads.idOf(ad));
        }
    }

    final void trackInterstitialAd(MaxInterstitialAd ad) {
        if (ad != null) {
            interstitialAdIds.add(Threads.idOf(ad));
        }
    }

    private FullscreenListener getInterstitialListener(String adUnitId) {
        return Threads.getOrCreate(interstitialListenersByPlacement, adUnitId, this::createInterstitialListener);
    }

    private FullscreenListener createInterstitialListener() {
        return new InterstitialListener(this);
    }

    public NativeViewFactory getViewFactory() {
        return new DefaultNativeViewFactory();
    }

    public void onBeforeInterstitial(Context activity) {
    }

    public void onBeforeRewarded(Context activity) {
    }

    private RewardedInterstitialListenerFactory getRewardedInterstitialListener(String adUnitId) {
        return Threads.getOrCreate(rewardedInterstitialListeners, adUnitId,
                this::createRewardedInterstitialListener);
    }

    /**
     * Same flow as createRewardedListener for rewarded-interstitial ads, with its own maps, load
     * stamps and analytics type.
     */
    private RewardedInterstitialListenerFactory createRewardedInterstitialListener() {
        return new RewardedInterstitialListenerFactory() {
            private MaxRewardedInterstitialAd getRewardedInterstitialAd() {
                return getAdWrapper(rewardedInterstitialAds, getPlacementId()).getAd();
            }

            private String getPlacementId() {
                String k = Threads.keyOf(rewardedInterstitialListeners, this);
                return k != null ? k : "";
            }

            @Override
            public void onAdLoadFailed(String error) {
                releaseAdWrapper(rewardedInterstitialAds, getPlacementId());

                scheduleFailDispatch(getPlacementId(), () -> handleLoadError(error));
            }

            private void handleLoadError(String details) {
                Log.i("BGNAdLoader", "Rewarded load onAdError: " + details);

                notifyCallbacks(s -> notifyLoadFailed(details, s));
                rewardedInterstitialLoadedTimes.remove(getPlacementId());
                getPlacementState(getPlacementId()).setLoading(false);
                getInterstitialCallbacks(getPlacementId()).clear();
                releaseAdWrapper(rewardedInterstitialAds, getPlacementId());
            }

            @Override
            void onAdLoaded(@NonNull MaxAd maxAd) {
                String adUnitId = getPlacementId();
                AdHolder h = getAdWrapper(rewardedInterstitialAds, adUnitId);
                logAdLoaded("rewarded_interstitial", adUnitId);
                String network = maxAd.getNetworkName();
                Log.i("BGNAdLoader", "RewardedInterstitial onAdLoaded with ID: " + getPlacementId() + ", network name: " + network);
                rewardedInterstitialLoadedTimes.put(adUnitId, SystemClock.elapsedRealtime());
                h.setState(AdState.LOADED);
                h.setAd(maxAd);
                getPlacementState(getPlacementId()).setLoading(false);
                notifyCallbacks(s -> notifyAdLoaded(adUnitId, s));
            }

            private void notifyCallbacks(Threads.Action<RewardedInterstitialCallback> action) {
                Threads.forEachSafe(getRewardedInterstitialCallbacks(getPlacementId()), action);
            }

            @Override
            public void onAdDisplayFailed(String error) {
                if (getErrorCode() == -23) {
                    clearFullscreenBlockPref();
                }
                releaseAdWrapper(rewardedInterstitialAds, getPlacementId());

                scheduleFailDispatch(getPlacementId(), () -> handleShowError(error));
            }

            private void handleShowError(String details) {
                Log.i("BGNAdLoader", "Rewarded show onAdError: " + details);
                notifyCallbacks(s -> notifyShowFailed(details, s));
                rewardedInterstitialLoadedTimes.remove(getPlacementId());
                getPlacementState(getPlacementId()).reset();
                getRewardedInterstitialCallbacks(getPlacementId()).clear();
            }

            @Override
            public void onAdShown() {
                trackRewardedInterstitialAd(getRewardedInterstitialAd());
                Log.i("BGNAdLoader", "RewardedInterstitial onAdShown, id: " + getPlacementId());
                notifyCallbacks(RewardedInterstitialCallback::onAdShown);
                logAdView("rewarded_interstitial", getPlacementId());
                getPlacementState(getPlacementId()).setReserved(true).setSuspended(true);
            }

            @Override
            public void onUserRewarded(@Nullable Object reward) {
                Log.i("BGNAdLoader", "Rewarded onAdCompleted");
                notifyCallbacks(s -> notifyRewarded(reward, s));
            }

            @Override
            public void onAdHidden() {
                releaseRewardedInterstitial(getPlacementId(), getRewardedInterstitialAd());
                releaseAdWrapper(rewardedInterstitialAds, getPlacementId());

                if (getPlacementState(getPlacementId()).isRequeued()) {
                    getPlacementState(getPlacementId()).reset();
                    return;
                }
                Log.i("BGNAdLoader", "Rewarded onAdHidden, id: " + getPlacementId());

                PlacementState state = getPlacementState(getPlacementId()).reset();
                state.setRequeued(true);
                notifyCallbacks(RewardedInterstitialCallback::onAdClosed);
                getRewardedInterstitialCallbacks(getPlacementId()).clear();
            }

            private static void notifyAdLoaded(String placement, RewardedInterstitialCallback s) {
                s.onAdLoaded(placement);
            }

            private static void notifyLoadFailed(String details, RewardedInterstitialCallback s) {
                s.onAdFailedToLoad(details);
            }

            private static void notifyShowFailed(String details, RewardedInterstitialCallback s) {
                s.onAdFailedToShow(details);
            }

            private static void notifyRewarded(Object reward, RewardedInterstitialCallback s) {
                s.onUserEarnedReward(reward);
            }
        };
    }

    private void trackRewardedInterstitialAd(MaxRewardedInterstitialAd ad) {
        if (ad != null) {
            rewardedInterstitialAdIds.add(Threads.idOf(ad));
        }
    }

    /**
     * Runs on the executor: calls the hook, then shows on the main thread.
     */
    private void scheduleRewardedShow(ComponentActivity activity, String adUnitId, MaxRewardedAd rewardedAd) {
        onBeforeRewarded(activity);

        Threads.runOnMainThreadNow(() -> showRewardedNow(adUnitId, activity, rewardedAd));
    }

    /**
     * logAdViewRequest clears requeued before the show, and adding the placement to
     * rewardedShowPlacements lets the preload listener route shown, reward and hidden events here.
     * Any exception during the show is swallowed, which leaves the three-second timeout to finish
     * the callbacks.
     */
    private void showRewardedNow(String placement, ComponentActivity activity, MaxRewardedAd rewardedAd) {
        try {
            logAdViewRequest("rewarded", placement);
            rewardedShowPlacements.add(placement);
            MaxRewardedAd.updateActivity(activity);
            rewardedAd.showAd(placement);
            AdHolder<MaxRewardedAd> wrapper = this.rewardedAd;
            if (wrapper != null) {
                wrapper.setState(AdState.SHOWING);
            }
            adShowTracker.onRewardedShown();
        } catch (Exception ignored) {
        }
    }

    private void dispatchRewardedLoaded(String placement, MaxAd ad) {
        getRewardedListener(placement).onAdLoaded(ad);
    }

    /**
     * Half-second retry after a deferred holder loads; skipped if the activity has been destroyed
     * meanwhile.
     */
    private void preloadRewardedDelayed(Activity activity, String adUnitId, @Nullable RewardedCallback rewardedCallback, boolean bypassReady) {
        Threads.runDelayed(500, () -> preloadRewardedIfActive(activity, adUnitId, rewardedCallback, bypassReady));
    }

    private void preloadRewardedIfActive(Activity activity, String adUnitId, @Nullable RewardedCallback rewardedCallback, boolean bypassReady) {
        if (!activity.isDestroyed()) {
            preloadRewarded(activity, adUnitId, rewardedCallback, bypassReady);
        }
    }

    /**
     * Uses the activity's own postDelayed and isAlive when it is a ResumableActivity, and
     * otherwise a global delay with an isDestroyed check.
     */
    private void preloadRewardedWhenVisible(Activity activity, String placement, RewardedCallback callback, boolean fast) {
        if (activity instanceof ResumableActivity) {
            ((ResumableActivity) activity).postDelayed(() -> preloadRewardedIfAlive(activity, placement, callback, fast), 1000);
        } else {
            Threads.runDelayed(1000, () -> preloadRewardedIfNotDestroyed(activity, placement, callback, fast));
        }
    }

    private void preloadRewardedIfNotDestroyed(Activity activity, String placement, RewardedCallback callback, boolean fast) {
        if (!activity.isDestroyed()) {
            preloadRewarded(activity, placement, callback, fast);
        }
    }

    private void preloadRewardedIfAlive(Activity activity, String placement, RewardedCallback callback, boolean fast) {
        if (((ResumableActivity) activity).isAlive()) {
            preloadRewarded(activity, placement, callback, fast);
        }
    }

    private static void loadRewardedAd(MaxRewardedAd finalRAd) {
        finalRAd.loadAd();
    }

    private void preloadRewardedDeferred(Activity activity, String adUnitId, RewardedCallback callback, boolean fast) {
        preloadRewarded(activity, adUnitId, callback, fast);
    }

    /**
     * Applied by prepareInterstitialShow to each AtomicBoolean it finds.
     */
    private static void clearFlag(AtomicBoolean field) {
        field.set(false);
    }

    /**
     * Runs loadInterstitialCore synchronously once SdkWrapper reports ready.
     */
    private void loadInterstitialDeferred(Activity activity, String placement, boolean fast, String internalId) {
        Runnable call = () ->
                loadInterstitialCore(activity, placement, fast, internalId);
        call.run();
    }

    private void loadNativeDeferred(Context context, String placement, NativeAdCallback nativeAdCallback) {
        loadNativeAd(context, placement, nativeAdCallback);
    }

    /**
     * Each request builds its own MaxNativeAdLoader, with the revenue listener, placement name and
     * this placement's listener attached before loadAd. Returns without loading when the placement
     * already has an available ad.
     */
    private void loadNativeCore(String placement, boolean fast, String internalId, Context context) {
        boolean loaded = isNativeAvailable(placement);
        if (loaded) {
            return;
        }

        if (!fast) {
            logAdLoading("native", placement);
        }

        AdHolder<MaxAd> ad = getAdWrapper(nativeAds, placement);

        // The wrapper is reset and marked LOADING before the SDK call, so isNativeLoading turns
        // true at once.
        ad.clear();
        ad.setState(AdState.LOADING);
        nativeAds.put(placement, ad);

        MaxNativeAdLoader loader = new MaxNativeAdLoader(internalId, context);
        loader.setRevenueListener(this);
        loader.setPlacement(placement);

        NativeAdListener listener = getNativeListener(placement);
        loader.setNativeAdListener(listener.maxListener);

        loader.loadAd();
        logAdRequest("native", placement);
    }

    private NativeAdListener getNativeListener(String placement) {
        return Threads.getOrCreate(nativeListeners, placement, this::createNativeListener);
    }

    private void dispatchNativeLoaded(String placement, MaxAd ad) {
        NativeAdListener listener = getNativeListener(placement);

        NativeAdListener listener2 = listener;

        listener2.onAdLoaded(ad);
    }

    /**
     * Unlike the fullscreen listeners, native callbacks are dropped after a load result, success
     * or failure, so a callback must be registered again for the next load.
     */
    private NativeAdListener createNativeListener() {
        return new NativeAdListener() {
            private void notifyCallbacks(Threads.Action<NativeAdCallback> action) {
                String placement = Threads.keyOf(nativeListeners, this);
                if (placement != null) {
                    Threads.forEachSafe(Threads.getOrCreate(nativeAdCallbacks, placement, LinkedHashSet::new), action);
                }
            }

            private String getPlacementId() {
                String id = Threads.keyOf(nativeListeners, this);
                return id != null ? id : "";
            }

            @Override
            public void onAdLoadFailed(String details) {
                super.onAdLoadFailed(details);
                String placementId = getPlacementId();

                Log.e("BGNAdLoader", "Native ad failed to load: " + details);

                // The wrapper, stamp and state are cleared at once; only the callbacks wait for
                // the fail dispatch delay.
                releaseAdWrapper(nativeAds, placementId);
                nativeLoadedTimes.remove(placementId);
                getPlacementState(getPlacementId()).reset();
                scheduleFailDispatch(getPlacementId(), () -> dispatchLoadFailed(details));
            }

            private void dispatchLoadFailed(String details) {
                notifyCallbacks(w -> notifyAdLoadFailed(details, w));
                getNativeCallbacks(getPlacementId()).clear();
            }

            @Override
            public void onAdClicked() {
                // A click resets the placement state before notifying callbacks.
                getPlacementState(getPlacementId()).reset();
                notifyCallbacks(NativeAdCallback::onAdClicked);
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                String adUnitId = getPlacementId();

                String name = ad.getNetworkName();
                Log.i("BGNAdLoader", "Native onAdLoaded with ID: " + getPlacementId() + ", network name: " + name);
                logAdLoaded("native", adUnitId);

                // With an empty placement (an unregistered listener) nothing is stored, and
                // notifyCallbacks finds no key to notify.
                if (!TextUtils.isEmpty(adUnitId)) {
                    AdHolder<MaxAd> holder = getAdWrapper(nativeAds, adUnitId);
                    holder.setPayload(ad);
                    holder.setAd(ad);
                    holder.setState(AdState.LOADED);
                    nativeLoadedTimes.put(adUnitId, SystemClock.elapsedRealtime());
                }

                getPlacementState(getPlacementId()).reset();
                notifyCallbacks(w -> notifyAdLoaded(ad, w));
                getNativeCallbacks(getPlacementId()).clear();
            }

            private static void notifyAdLoaded(MaxAd ad, NativeAdCallback w) {
                w.onAdLoaded(ad);
            }

            private static void notifyAdLoadFailed(String details, NativeAdCallback w) {
                w.onAdFailedToLoad(details);
            }
        };
    }

    /**
     * Finishes a callback as if an ad ran: shown now, closed posted to the main thread.
     */
    private static void abandonInterstitialCallbackSafe(InterstitialCallback ic) {
        ic.onAdShown();

        Threads.runOnMainThread(ic::onAdClosed);
    }

    /**
     * Grants the reward without an ad: shown, a reward carrying a ResumeObserverNull, then closed,
     * all synchronously.
     */
    private static void rejectRewardedCallback(RewardedCallback ic) {
        ic.onAdShown();

        ic.onUserEarnedReward(new ResumeObserverNull());

        ic.onAdClosed();
    }

    private static void rejectRewardedCallbackSafe(RewardedCallback ic) {
        ic.onAdShown();

        ic.onUserEarnedReward(new ResumeObserverNull());

        ic.onAdClosed();
    }

    /**
     * Shown and closed with no reward.
     */
    private static void closeRewardedCallback(RewardedCallback ic) {
        ic.onAdShown();
        ic.onAdClosed();
    }

    /**
     * The preload listener and this loader's revenue listener are attached again before every SDK
     * load.
     */
    private void loadInterstitialAd(MaxInterstitialAd mAd) {
        mAd.setRevenueListener(this);
        mAd.setListener(getInterstitialPreloadListener().maxListener);
        mAd.loadAd();
    }

    /**
     * Retries the whole preload on the main thread, unless the activity has been destroyed.
     */
    private void deferInterstitialPreload(Activity activity, String placement) {
        Threads.runOnMainThread(() -> preloadInterstitialIfActive(activity, placement));
    }

    /**
     * One-second retry after reinitialization, with the same ResumableActivity split as the
     * rewarded path.
     */
    private void preloadInterstitialDelayed(Activity activity, String placement) {
        if (activity instanceof ResumableActivity) {
            ((ResumableActivity) activity).postDelayed(() -> preloadInterstitialIfAlive(activity, placement), 1000);
        } else {
            Threads.runDelayed(1000, () -> preloadInterstitialIfNotDestroyed(activity, placement));
        }
    }

    private void preloadInterstitialIfActive(Activity activity, String adUnitId) {
        if (!activity.isDestroyed()) {
            preloadInterstitial(activity, adUnitId);
        }
    }

    private void preloadInterstitialIfNotDestroyed(Activity activity, String adUnitId) {
        if (!activity.isDestroyed()) {
            preloadInterstitial(activity, adUnitId);
        }
    }

    private void preloadInterstitialIfAlive(Activity activity, String adUnitId) {
        if (((ResumableActivity) activity).isAlive()) {
            preloadInterstitial(activity, adUnitId);
        }
    }

    private void preloadInterstitialWhenIdle(Activity activity, String adUnitId) {
        preloadInterstitial(activity, adUnitId);
    }

    /**
     * Replays for interstitials and rewarded ads always use the one-second deferred dispatch.
     */
    private void scheduleDispatch(String placement, Runnable action) {
        scheduleSuccessDispatch(placement, true, action);
    }

    private void dispatchInterstitialLoaded(String placement, MaxAd ad) {
        getInterstitialListener(placement).onAdLoaded(ad);
    }

    /**
     * Chain of threads: the executor thread runs the hook, a background thread does the
     * reflection, and the main thread performs the show.
     */
    private void scheduleInterstitialShow(ComponentActivity activity, MaxInterstitialAd interstitialAd, String placement) {
        onBeforeInterstitial(activity);
        Threads.runInBackground(() -> prepareInterstitialShow(interstitialAd, activity, placement));
    }

    // Resets the SDK's internal "ad is showing" flags through reflection before the ad is shown.
    private void prepareInterstitialShow(MaxInterstitialAd interstitialAd, ComponentActivity activity,
                                         String adUnitId) {
        // Each step takes the first field value of the requested type. When any step finds
        // nothing, the flags are left alone and the ad is still shown below.
        List<MaxFullscreenAdImpl> fullscreenAdImpls =
                ReflectionHelper.getFieldValuesOfType(MaxInterstitialAd.class, MaxFullscreenAdImpl.class, interstitialAd);
        if (!fullscreenAdImpls.isEmpty()) {
            List<m_2> adManagerImpls =
                    ReflectionHelper.getFieldValuesOfType(com.applovin.impl.mediation.ads.a_2.class,
                            m_2.class, fullscreenAdImpls.get(0));

            if (!adManagerImpls.isEmpty()) {
                // Reads the field named ae of type s_2 from the object found above, then sets
                // every AtomicBoolean field in it to false.
                s_2 flags = ReflectionHelper.getFieldValue(m_2.class,
                        "ae", s_2.class, adManagerImpls.get(0));
                if (flags != null) {
                    List<AtomicBoolean> booleans = ReflectionHelper.getFieldValuesOfType(s_2.class,
                            AtomicBoolean.class, flags);
                    Threads.forEachSafe(booleans, ApplovinMaxAdLoader::clearFlag);
                }
            }
        }

        Threads.runOnMainThreadNow(() -> showInterstitialNow(activity, adUnitId, interstitialAd));
    }

    /**
     * Registers a ResumeObserver before showing, so the spacing window restarts when the user
     * returns; lastInterstitialShownTime is also set right after showAd. Exceptions are printed,
     * and the callbacks are left to the two-second timeout.
     */
    private void showInterstitialNow(ComponentActivity activity, String adUnitId, MaxInterstitialAd interstitialAd2) {
        try {
            ResumeObserver observer = new ResumeObserver(this);

            activity.getLifecycle().addObserver(observer);

            logAdViewRequest("interstitial", adUnitId);

            interstitialShowPlacements.add(adUnitId);
            setWeakReferenceField(interstitialAd2, activity);

            interstitialAd2.showAd(adUnitId);

            // Reads the shared holder field, not the parameter, to mark it SHOWING.
            AdHolder<MaxInterstitialAd> wrapper = interstitialAd != null ? interstitialAd : null;
            if (wrapper != null) {
                wrapper.setState(AdState.SHOWING);
            }

            adShowTracker.onInterstitialShown();

            lastInterstitialShownTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Points the SDK's static activity reference at the activity that shows the ad.
    private void setWeakReferenceField(Object ad, Activity activity) {
        // Field.set ignores its instance argument for static fields, so this replaces the
        // class-wide reference. The original accessibility flag is restored afterwards, and
        // failures are swallowed without stopping the show.
        try {
            Field field = findWeakReferenceField(ad);
            if (field != null) {
                boolean accessible = field.isAccessible();
                field.setAccessible(true);
                field.set(ad, new WeakReference<>(activity));
                field.setAccessible(accessible);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronous variant: shown and closed on the calling thread.
     */
    private static void finishInterstitialCallback(InterstitialCallback ic) {
        ic.onAdShown();
        ic.onAdClosed();
    }

    private static void abandonInterstitialCallback(InterstitialCallback ic) {
        ic.onAdShown();

        Threads.runOnMainThread(ic::onAdClosed);
    }

    /**
     * Runs two seconds after a show request and acts only if the placement is still reserved but
     * the SDK never reported onAdShown. It then finishes the callbacks as shown and closed,
     * unreserves the placement, cancels the pending five-second reset on the same handler and
     * releases the ad.
     */
    private void onInterstitialTimeout(String adUnitId, Handler reloadHandler, MaxInterstitialAd interstitialAd) {
        PlacementState state = getPlacementState(adUnitId);
        if (!state.isReserved() || state.isSuspended()) return;

        notifyCallbacks(interstitialCallbacks, adUnitId, ApplovinMaxAdLoader::finishInterstitialCallback);
        state.setReserved(false).setSuspended(false);
        reloadHandler.removeCallbacksAndMessages(null);

        releaseInterstitial(adUnitId, interstitialAd);
    }

    /**
     * Rewarded variant after three seconds; here the callbacks are also granted the reward.
     */
    private void onRewardedTimeout(String adUnitId, Handler reloadHandler, MaxRewardedAd rewardedAd) {
        PlacementState state = getPlacementState(adUnitId);
        if (!state.isReserved() || state.isSuspended()) return;

        notifyCallbacks(rewardedCallbacks, adUnitId, ApplovinMaxAdLoader::rejectRewardedCallbackSafe);
        state.setReserved(false).setSuspended(false);
        reloadHandler.removeCallbacksAndMessages(null);

        releaseRewarded(adUnitId, rewardedAd);
    }

    /**
     * One listener on the shared SDK interstitial. On load events it snapshots
     * interstitialPlacements and clears the set before fan-out, so placements that join during
     * dispatch wait for the next load. Hidden and display-failed do the same with
     * interstitialShowPlacements, while shown iterates the live set without clearing it.
     */
    private FullscreenListener getInterstitialPreloadListener() {
        if (interstitialListener == null) {
            interstitialListener = new FullscreenListener() {
                @Override
                public void onAdHidden() {
                    // markHidden on the shared holder happens before the per-placement listeners
                    // run.
                    if (ApplovinMaxAdLoader.this.interstitialAd != null) {
                        ApplovinMaxAdLoader.this.interstitialAd.markHidden();
                    }
                    Set<String> placements = new HashSet<>(ApplovinMaxAdLoader.this.interstitialShowPlacements);
                    ApplovinMaxAdLoader.this.interstitialShowPlacements.clear();
                    Threads.forEachSafe(placements, placement -> dispatchHidden(placement));
                }

                @Override
                public void onAdLoadFailed(String error) {
                    Set<String> placements = new HashSet<>(ApplovinMaxAdLoader.this.interstitialPlacements);
                    ApplovinMaxAdLoader.this.interstitialPlacements.clear();
                    Threads.forEachSafe(placements, placement -> dispatchLoadFailed(error, placement));
                }

                @Override
                public void onAdDisplayFailed(String error) {
                    if (ApplovinMaxAdLoader.this.interstitialAd != null) {
                        ApplovinMaxAdLoader.this.interstitialAd.markHidden();
                    }
                    Set<String> placements = new HashSet<>(ApplovinMaxAdLoader.this.interstitialShowPlacements);
                    ApplovinMaxAdLoader.this.interstitialShowPlacements.clear();
                    Threads.forEachSafe(placements, placement -> dispatchDisplayFailed(error, placement));
                }

                @Override
                public void onAdShown() {
                    if (ApplovinMaxAdLoader.this.interstitialAd != null) {
                        ApplovinMaxAdLoader.this.interstitialAd.markShown();
                    }
                    Threads.forEachSafe(ApplovinMaxAdLoader.this.interstitialShowPlacements, placement -> dispatchShown(placement));
                }

                @Override
                void onAdLoaded(@NonNull MaxAd ad) {
                    Set<String> placements = new HashSet<>(ApplovinMaxAdLoader.this.interstitialPlacements);
                    ApplovinMaxAdLoader.this.interstitialPlacements.clear();
                    Threads.forEachSafe(placements, placement -> dispatchLoaded(ad, placement));
                }

                private void dispatchHidden(String placement) {
                    ApplovinMaxAdLoader.this.getInterstitialListener(placement).onAdHidden();
                }

                private void dispatchLoadFailed(String error, String placement) {
                    ApplovinMaxAdLoader.this.getInterstitialListener(placement).onAdLoadFailed(error);
                }

                private void dispatchDisplayFailed(String error, String placement) {
                    ApplovinMaxAdLoader.this.getInterstitialListener(placement).onAdDisplayFailed(error);
                }

                private void dispatchLoaded(MaxAd ad, String placement) {
                    ApplovinMaxAdLoader.this.getInterstitialListener(placement).onAdLoaded(ad);
                }

                private void dispatchShown(String placement) {
                    ApplovinMaxAdLoader.this.getInterstitialListener(placement).onAdShown();
                }
            };
        }
        return interstitialListener;
    }

    /**
     * Here onAdShown sets clearOnHidden to false, and neither flag is ever set true, so hidden and
     * reward events reach the show placements without clearing them. Only a display failure clears
     * rewardedInterstitialShowPlacements.
     */
    private RewardedInterstitialListenerFactory getRewardedInterstitialPreloadListener() {
        if (rewardedInterstitialListener == null) {
            rewardedInterstitialListener = new RewardedInterstitialListenerFactory() {
                private boolean clearOnHidden = false;
                private boolean clearOnReward = false;

                @Override
                public void onAdHidden() {
                    super.onAdHidden();
                    if (ApplovinMaxAdLoader.this.rewardedInterstitialAd != null) {
                        ApplovinMaxAdLoader.this.rewardedInterstitialAd.markHidden();
                    }
                    Threads.forEachSafe(new HashSet<>(ApplovinMaxAdLoader.this.rewardedInterstitialShowPlacements),
                            placement -> dispatchHidden(placement));
                    if (clearOnHidden) {
                        ApplovinMaxAdLoader.this.rewardedInterstitialShowPlacements.clear();
                        clearOnHidden = false;
                        clearOnReward = false;
                    }
                }

                @Override
                public void onAdLoadFailed(String error) {
                    Set<String> placements = new HashSet<>(ApplovinMaxAdLoader.this.rewardedInterstitialPlacements);
                    ApplovinMaxAdLoader.this.rewardedInterstitialPlacements.clear();
                    Threads.forEachSafe(placements, placement -> dispatchLoadFailed(error, placement));
                }

                @Override
                public void onAdDisplayFailed(@Nullable String error) {
                    super.onAdDisplayFailed(error);
                    if (ApplovinMaxAdLoader.this.rewardedInterstitialAd != null) {
                        ApplovinMaxAdLoader.this.rewardedInterstitialAd.markHidden();
                    }
                    Set<String> placements = new HashSet<>(ApplovinMaxAdLoader.this.rewardedInterstitialShowPlacements);
                    ApplovinMaxAdLoader.this.rewardedInterstitialShowPlacements.clear();
                    Threads.forEachSafe(placements, placement -> dispatchDisplayFailed(error, placement));
                }

                @Override
                public void onAdShown() {
                    super.onAdShown();
                    if (ApplovinMaxAdLoader.this.rewardedInterstitialAd != null) {
                        ApplovinMaxAdLoader.this.rewardedInterstitialAd.markShown();
                    }
                    clearOnHidden = false;
                    Threads.forEachSafe(ApplovinMaxAdLoader.this.rewardedInterstitialShowPlacements,
                            placement -> dispatchShown(placement));
                }

                @Override
                public void onUserRewarded(@Nullable Object reward) {
                    super.onUserRewarded(reward);
                    Threads.forEachSafe(new HashSet<>(ApplovinMaxAdLoader.this.rewardedInterstitialShowPlacements),
                            placement -> dispatchRewarded(reward, placement));
                    if (clearOnReward) {
                        ApplovinMaxAdLoader.this.rewardedInterstitialShowPlacements.clear();
                        clearOnHidden = false;
                        clearOnReward = false;
                    }
                }

                @Override
                void onAdLoaded(@NonNull MaxAd ad) {
                    Set<String> placements = new HashSet<>(ApplovinMaxAdLoader.this.rewardedInterstitialPlacements);
                    ApplovinMaxAdLoader.this.rewardedInterstitialPlacements.clear();
                    Threads.forEachSafe(placements, placement -> dispatchLoaded(ad, placement));
                }

                private void dispatchLoaded(MaxAd ad, String placement) {
                    ApplovinMaxAdLoader.this.getRewardedInterstitialListener(placement).onAdLoaded(ad);
                }

                private void dispatchHidden(String placement) {
                    ApplovinMaxAdLoader.this.getRewardedInterstitialListener(placement).onAdHidden();
                }

                private void dispatchLoadFailed(String error, String placement) {
                    ApplovinMaxAdLoader.this.getRewardedInterstitialListener(placement).onAdLoadFailed(error);
                }

                private void dispatchDisplayFailed(String error, String placement) {
                    ApplovinMaxAdLoader.this.getRewardedInterstitialListener(placement).onAdDisplayFailed(error);
                }

                private void dispatchShown(String placement) {
                    ApplovinMaxAdLoader.this.getRewardedInterstitialListener(placement).onAdShown();
                }

                private void dispatchRewarded(Object reward, String placement) {
                    ApplovinMaxAdLoader.this.getRewardedInterstitialListener(placement).onUserRewarded(reward);
                }
            };
        }
        return rewardedInterstitialListener;
    }

    /**
     * onAdShown sets clearOnHidden, so the next hidden event forwards to the show placements and
     * then clears them. clearOnReward is never set true, so a reward leaves the set intact for
     * that hidden event. Load results clear rewardedPlacements before fan-out, as for
     * interstitials.
     */
    private RewardedListener getRewardedPreloadListener() {
        if (rewardedListener == null) {
            rewardedListener = new RewardedListener() {
                private boolean clearOnHidden = false;
                private boolean clearOnReward = false;

                @Override
                public void onAdHidden() {
                    super.onAdHidden();
                    if (ApplovinMaxAdLoader.this.rewardedAd != null) {
                        ApplovinMaxAdLoader.this.rewardedAd.markHidden();
                    }
                    Threads.forEachSafe(new HashSet<>(ApplovinMaxAdLoader.this.rewardedShowPlacements),
                            placement -> dispatchHidden(placement));
                    if (clearOnHidden) {
                        ApplovinMaxAdLoader.this.rewardedShowPlacements.clear();
                        clearOnHidden = false;
                        clearOnReward = false;
                    }
                }

                @Override
                public void onAdLoadFailed(String error) {
                    Set<String> placements = new HashSet<>(ApplovinMaxAdLoader.this.rewardedPlacements);
                    ApplovinMaxAdLoader.this.rewardedPlacements.clear();
                    Threads.forEachSafe(placements, placement -> dispatchLoadFailed(error, placement));
                }

                @Override
                public void onAdDisplayFailed(@Nullable String error) {
                    super.onAdDisplayFailed(error);
                    if (ApplovinMaxAdLoader.this.rewardedAd != null) {
                        ApplovinMaxAdLoader.this.rewardedAd.markHidden();
                    }
                    Set<String> placements = new HashSet<>(ApplovinMaxAdLoader.this.rewardedShowPlacements);
                    ApplovinMaxAdLoader.this.rewardedShowPlacements.clear();
                    Threads.forEachSafe(placements, placement -> dispatchDisplayFailed(error, placement));
                }

                @Override
                public void onAdShown() {
                    super.onAdShown();
                    if (ApplovinMaxAdLoader.this.rewardedAd != null) {
                        ApplovinMaxAdLoader.this.rewardedAd.markShown();
                    }
                    clearOnHidden = true;
                    Threads.forEachSafe(ApplovinMaxAdLoader.this.rewardedShowPlacements,
                            placement -> dispatchShown(placement));
                }

                @Override
                public void onUserRewarded(@Nullable Object reward) {
                    super.onUserRewarded(reward);
                    Threads.forEachSafe(new HashSet<>(ApplovinMaxAdLoader.this.rewardedShowPlacements),
                            placement -> dispatchRewarded(reward, placement));
                    if (clearOnReward) {
                        ApplovinMaxAdLoader.this.rewardedShowPlacements.clear();
                        clearOnHidden = false;
                        clearOnReward = false;
                    }
                }

                @Override
                void onAdLoaded(@NonNull MaxAd ad) {
                    Set<String> placements = new HashSet<>(ApplovinMaxAdLoader.this.rewardedPlacements);
                    ApplovinMaxAdLoader.this.rewardedPlacements.clear();
                    Threads.forEachSafe(placements, placement -> dispatchLoaded(ad, placement));
                }

                private void dispatchLoaded(MaxAd ad, String placement) {
                    ApplovinMaxAdLoader.this.getRewardedListener(placement).onAdLoaded(ad);
                }

                private void dispatchHidden(String placement) {
                    ApplovinMaxAdLoader.this.getRewardedListener(placement).onAdHidden();
                }

                private void dispatchLoadFailed(String error, String placement) {
                    ApplovinMaxAdLoader.this.getRewardedListener(placement).onAdLoadFailed(error);
                }

                private void dispatchDisplayFailed(String error, String placement) {
                    ApplovinMaxAdLoader.this.getRewardedListener(placement).onAdDisplayFailed(error);
                }

                private void dispatchShown(String placement) {
                    ApplovinMaxAdLoader.this.getRewardedListener(placement).onAdShown();
                }

                private void dispatchRewarded(Object reward, String placement) {
                    ApplovinMaxAdLoader.this.getRewardedListener(placement).onUserRewarded(reward);
                }
            };
        }
        return rewardedListener;
    }

    /**
     * One-second floor for failure callbacks, applied through scheduleFailDispatch.
     */
    private static final long MIN_DISPATCH_DELAY = TimeUnit.SECONDS.toMillis(1);

    /**
     * Looks up the exact class first; otherwise returns the field of the first registered class
     * the object is an instance of, which covers subclasses. Returns null when nothing matches.
     */
    @Nullable
    private Field findWeakReferenceField(Object object) {
        Class<?> clazz = object.getClass();
        Field field = weakReferenceFields.get(clazz);

        if (field == null) {
            for (Map.Entry<Class<?>, Field> entry : weakReferenceFields.entrySet()) {
                if (entry.getKey().isInstance(object)) {
                    return entry.getValue();
                }
            }
        }

        return field;
    }

    /**
     * Opens the SDK's mediation debugger; wired to the debug panel button.
     */
    private static void showMediationDebugger(Application application) {
        AppLovinSdk.getInstance(application).showMediationDebugger();
    }
}
