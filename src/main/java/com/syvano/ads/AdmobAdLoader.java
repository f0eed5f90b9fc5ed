/*
 * Loads, caches and shows Google Mobile Ads native, interstitial, rewarded and app-open ads, keyed
 * by ad unit id, and gates every public entry point on the DelegatingAdConfig built in the
 * constructor. A request either sends a cached ad back through the id's callback or starts an SDK
 * load. While a load runs, the format's ad map holds a null placeholder for the id; the SDK
 * callback later stores the ad and its load time and notifies the id's listener set. Show methods
 * mark the id's AdRequestState as cancelled and run the SDK show via the executor and then the
 * main thread. They also arm delayed tasks that send listeners a synthetic shown/closed sequence
 * if onAdShown never marks the state finished. Callbacks are created once per id and find their id
 * by reverse lookup in their callbacks map, so each id must keep the same callback instance in
 * that map.
 */
package com.syvano.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.syvano.analytics.AnalyticsTracker;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.purchases.Purchases;
import com.syvano.utils.AppUtils;
import com.syvano.utils.NullableChain;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import ads.AdCallback;
import ads.AdDisplayListener;
import ads.AdEventListener;
import ads.AdLoadCallback;
import ads.AdManager;
import ads.AdManagerDelegate;
import ads.AdProvider;
import ads.AdRequestState;
import ads.AdViewFactory;
import ads.NativeAdFactory;
import ads.NativeAdLayout;
import callbacks.SimpleActivityLifecycleCallbacks;
import util.KeyValue;
import util.ValueHolder;

public class AdmobAdLoader<NativeView extends ViewGroup> implements AdProvider<NativeView, AdView, NativeAd> {
    /**
     * Expiry age for interstitial, rewarded and native ads; isAppOpenExpired uses four hours
     * instead.
     */
    private static final long ONE_HOUR = TimeUnit.HOURS.toMillis(1);
    /**
     * Minimum gap between interstitial shows, compared against SystemClock.elapsedRealtime in
     * showInterstitial.
     */
    private static final long INTERSTITIAL_COOLDOWN = TimeUnit.SECONDS.toMillis(6);
    /**
     * How long an id stays in loadingIds after a cached ad is redispatched; while it is there,
     * onAdLoaded neither logs nor clears state for that id.
     */
    private static final long LOAD_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    /**
     * One callback per ad unit id, created on first use by getAppOpenCallback; the callback
     * resolves its own id by finding itself among these values, so replacing an entry leaves the
     * old instance unable to resolve its id.
     */
    private final Map<String, BaseAppOpenAdLoader> appOpenCallbacks = new HashMap<>(0);
    private final Application application;
    private final DelegatingAdConfig adRequestProvider;
    private final NativeAdFactory<NativeView> nativeViewFactory;
    /**
     * Decides only whether the interstitial cooldown warning is logged; it does not change whether
     * an ad is shown.
     */
    private final boolean showTimeoutWarning;
    /**
     * Show work is first submitted here and then hopped to the main thread, so showInterstitial
     * and showRewardedAd return before the SDK show call.
     */
    private final ExecutorService executor = AppUtils.createScheduler();
    /**
     * Video in native ads starts muted; these options go into nativeAdOptions for every native
     * load.
     */
    private final VideoOptions videoOptions = new VideoOptions.Builder()
            .setStartMuted(true)
            .build();
    private final NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build();
    /**
     * In each ad map, a key mapped to null is a load in flight, a non-null value is a loaded ad,
     * and a missing key means nothing has been requested or the entry was released.
     */
    private final Map<String, InterstitialAd> interstitialAds = new HashMap<>(0);
    private final Map<String, RewardedAd> rewardedAds = new HashMap<>(0);
    private final Map<String, AppOpenAd> appOpenAds = new HashMap<>(0);
    private final Map<String, NativeAd> nativeAds = new HashMap<>(0);
    private final Map<String, BaseNativeAdLoader> nativeCallbacks = new HashMap<>(0);
    /**
     * Listener sets are LinkedHashSets created on demand, so listeners fire in insertion order and
     * the same listener object is held only once per id.
     */
    private final Map<String, Set<AdLoadCallback<NativeAd>>> nativeListeners = new HashMap<>(0);
    private final Map<String, BaseInterstitialAdLoader> interstitialCallbacks = new HashMap<>(0);
    private final Map<String, Set<AdCallback>> interstitialListeners = new HashMap<>(0);
    private final Map<String, BaseRewardedAdLoader> rewardedCallbacks = new HashMap<>(0);
    private final Map<String, Set<AdDisplayListener>> rewardedListeners = new HashMap<>(0);
    private final Map<String, Set<AdEventListener>> appOpenListeners = new HashMap<>(0);
    /**
     * Load times in elapsedRealtime milliseconds; a missing or zero entry makes the matching
     * isXExpired method return false.
     */
    private final Map<String, Long> interstitialLoadTimes = new HashMap<>(0);
    private final Map<String, Long> nativeLoadTimes = new HashMap<>(0);
    private final Map<String, Long> rewardedLoadTimes = new HashMap<>(0);
    private final Map<String, Long> appOpenLoadTimes = new HashMap<>(0);
    /**
     * Ids whose cached ad is being redispatched; an id leaves through stopLoadingTimeout or
     * through the task scheduled by startLoadingTimeout after LOAD_TIMEOUT.
     */
    private final Set<String> loadingIds = Collections.synchronizedSet(new HashSet<>(0));
    private final Map<String, Runnable> timeoutTasks = Collections.synchronizedMap(new HashMap<>(0));
    /**
     * Per-id flags (started, cancelled, finished, skipped) read and written by requests, shows,
     * timeouts and the SDK callbacks of every format.
     */
    private final Map<String, AdRequestState> adStates = new HashMap<>(0);
    /**
     * Identity strings of ad objects already shown; the hasX checks reject a cached ad whose
     * identity is listed, so the same object is not offered again until a release removes its
     * identity.
     */
    private final Set<String> interstitialShownIds = new HashSet<>(0);
    private final Set<String> rewardedShownIds = new HashSet<>(0);
    private final Set<String> appOpenShownIds = new HashSet<>(0);

    /**
     * Set right after ad.show and again when the activity resumes, so the cooldown counts from the
     * later of the two.
     */
    private long lastInterstitialShownTime = 0L;

    /**
     * Wraps adConfig in AdManagerDelegate and DelegatingAdConfig, which then answers canShowAds,
     * runWhenAllowed, isInitialized and buildAdRequest for every method here.
     */
    public AdmobAdLoader(Application application, AdManager adConfig, NativeAdFactory<NativeView> nativeViewFactory) {
        this.application = application;
        this.adRequestProvider = new DelegatingAdConfig(new AdManagerDelegate(adConfig));
        this.nativeViewFactory = nativeViewFactory;
        showTimeoutWarning = AppUtils.checkDebuggable(application);
    }

    @Override
    public void logAdView(String adType, String id) {
        AnalyticsTracker.createPrefixedEvent(application, "ad_view")
                .addParam("ad_type", adType)
                .addParam("ad_id", id)
                .log();
    }

    @Override
    public void logAdViewRequest(String adType, String id) {
        // Clearing skipped before each show lets that show's first onAdClosed notify listeners
        // instead of being treated as a repeated close.
        getAdState(id).setSkipped(false);

        AnalyticsTracker.createPrefixedEvent(application, "ad_view_request")
                .addParam("ad_type", adType)
                .addParam("ad_id", id)
                .log();
    }

    /**
     * Every ready callback calls this first. If the LOAD_TIMEOUT task has already removed the id
     * from loadingIds, a late redelivery is logged as a fresh load and clears the state.
     */
    public void onAdLoaded(String adType, String id) {
        // Loads dispatched again from the cache are not reported.
        if (stopLoadingTimeout(id)) return;

        getAdState(id).clearAll();

        AnalyticsTracker.createPrefixedEvent(application, "ad_loaded")
                .addParam("ad_type", adType)
                .addParam("ad_id", id)
                .log();
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public void loadNativeAd(Context context, String adId, AdLoadCallback<NativeAd> listener) {
        // Without permission the whole call, listener included, is replayed later by
        // runWhenAllowed through loadNative.
        if (!adRequestProvider.canShowAds()) {
            adRequestProvider.runWhenAllowed(() -> loadNative(context, adId, listener));
            return;
        }
        boolean hasNativeAd = hasNativeAd(adId);
        boolean isNativeLoading = isNativeLoading(adId);

        // A null context with nothing cached or loading returns here without registering the
        // listener.
        if (context == null || hasNativeAd || isNativeLoading) {
            if (hasNativeAd) {
                if (listener != null) getNativeListeners(adId).add(listener);

                // The ad is taken out of the map before redelivery. deliverNativeAd routes it to
                // the callback's onAdLoaded, which puts it back with a fresh load time, then
                // notifies and clears the listeners after the delay set by
                // scheduleSuccessDispatch.
                NativeAd ad = nativeAds.remove(adId);
                if (ad != null) {
                    scheduleSuccessDispatch(adId, () -> deliverNativeAd(adId, ad));
                }
            } else if (isNativeLoading) {
                // Only the listener is added; the callback of the load in flight notifies it when
                // that load ends.
                Log.i("BGNAdLoader", "Native ad is loading with given ID: " + adId);

                if (listener != null) getNativeListeners(adId).add(listener);
            }
            return;
        }

        BaseNativeAdLoader callback = getNativeCallback(adId);
        // Records whether the provider is initialized at request time. queueNativeAd logs the load
        // again only when it was not, because logLoadRequest below then reports a queued load
        // instead of a started one.
        final boolean initReq = adRequestProvider.isInitialized();

        adRequestProvider.runWhenAllowed(() -> queueNativeAd(adId, initReq, context, callback));

        // Marking the time and the started flag here gives scheduleFailDispatch and
        // scheduleSuccessDispatch their reference point for this id.
        getAdState(adId).markTime().setStarted(true);
        logLoadRequest("native", adId);
        if (listener != null) getNativeListeners(adId).add(listener);
    }

    public AdViewFactory<NativeView, NativeAdLayout<NativeView>, NativeAd> createBinderFactory() {
        return new NativeAdBinder<>();
    }

    @Override
    public void destroyNativeAd(String id) {
        // Only a cached ad is destroyed; a null placeholder, or an ad already handed out by
        // getNativeAd or takeNativeAdView, is not touched, and exceptions from destroy are
        // swallowed.
        NativeAd ad = nativeAds.remove(id);

        if (ad == null) return;

        try {
            ad.destroy();
        } catch (Exception ignored) {
        }
    }

    @Override
    @Nullable
    public NativeAd getNativeAd(String id) {
        if (!adRequestProvider.canShowAds()) return null;

        // Premium users drop every cached native ad and its load time; the ads are not destroyed
        // here.
        if (Purchases.isPremium()) {
            Log.i("BGNAdLoader", "Ads were asked while user is premium, clearing ads and returning null.");
            nativeAds.clear();
            nativeLoadTimes.clear();
            return null;
        }

        // Handing out an ad removes it and its load time, so each cached ad is returned once; a
        // placeholder or a second call for the same id returns null until the next load completes.
        if (nativeAds.get(id) != null) {
            NativeAd ad = nativeAds.get(id);
            nativeAds.remove(id);
            nativeLoadTimes.remove(id);

            Log.i("BGNAdLoader", "Retrieved native ad with ID: " + id);
            return ad;
        }

        Log.w("BGNAdLoader", "No ads found with the ID queried. Returning a null optional. ID: " + id);
        return null;
    }

    @Override
    public @NonNull NullableChain<KeyValue<NativeAdLayout<NativeView>, NativeView>> takeNativeAdView(Context context, String id) {
        if (!adRequestProvider.canShowAds()) return new NullableChain<>(null);

        // Takes the cached ad the same way getNativeAd does, then builds a layout from
        // nativeViewFactory and has a new NativeAdBinder populate it. The returned pair holds the
        // layout and the populated view.
        NativeAd nativeAd = nativeAds.get(id);

        if (nativeAd != null) {
            nativeAds.remove(id);
            nativeLoadTimes.remove(id);

            NativeAdLayout<NativeView> viewHolder = nativeViewFactory.createAdLayout(context);
            return NullableChain.ofNullable(KeyValue.of(viewHolder,
                    createBinderFactory().populateAd(this, viewHolder, id, nativeAd)));
        }

        Log.i("BGNAdLoader", "No ads found with the ID queried. Returning a null optional. ID: " + id);
        return new NullableChain<>(null);
    }

    @Override
    public @NonNull NullableChain<KeyValue<NativeAdLayout<NativeView>, NativeView>> bindNativeAdView(Context context, Object nativeAdObject, String idHint) {
        if (!adRequestProvider.canShowAds()) return new NullableChain<>(null);

        if (Purchases.isPremium()) {
            Log.i("BGNAdLoader", "Ads were asked while user is premium, clearing ads and returning null.");
            nativeAds.clear();
            nativeLoadTimes.clear();
            return NullableChain.ofNullable(null);
        }

        // The object must be a NativeAd. If that instance is still cached under any id, the entry
        // and its load time are removed so it cannot be handed out again; the binder receives
        // idHint, not the key that was found.
        NativeAd nativeAd = (NativeAd) nativeAdObject;
        String adId = AppUtils.findKeyByValue(nativeAds, nativeAd);

        if (!TextUtils.isEmpty(adId)) {
            nativeAds.remove(adId);
            nativeLoadTimes.remove(adId);
        }

        NativeAdLayout<NativeView> viewHolder = nativeViewFactory.createAdLayout(context);
        return NullableChain.ofNullable(KeyValue.of(viewHolder,
                createBinderFactory().populateAd(this, viewHolder, idHint, nativeAd)));
    }

    @Override
    public void addInterstitialListener(String adId, AdCallback listener) {
        // A null listener clears the id's set, and a null id as well clears the sets of every id.
        if (listener != null) {
            getInterstitialListeners(adId).add(listener);
        } else if (adId != null) {
            getInterstitialListeners(adId).clear();
        } else {
            interstitialListeners.clear();
        }
    }

    @Override
    public void requestInterstitial(Activity activity, String id) {
        if (!adRequestProvider.canShowAds()) {
            adRequestProvider.runWhenAllowed(() -> loadInterstitialDeferred(activity, id));
            return;
        }

        // When a load is already in flight nothing happens here; this method takes no listener,
        // and listeners come only from addInterstitialListener.
        if (!hasInterstitial(activity, id) && !isInterstitialLoading(activity, id)) {
            boolean initReq = adRequestProvider.isInitialized();

            adRequestProvider.runWhenAllowed(() -> loadInterstitialAd(activity, id, initReq));
            logLoadRequest("interstitial", id);
            getAdState(id).markTime().setStarted(true);
        } else if (hasInterstitial(activity, id)) {
            Log.i("BGNAdLoader", "Interstitial with ID " + id + " already loaded, dispatching...");
            InterstitialAd ad = interstitialAds.get(id);
            if (ad != null) scheduleSuccessDispatch(id, () -> deliverInterstitial(id, ad));
        }
    }

    @Override
    public boolean isInterstitialLoading(Activity activity, String id) {
        if (!adRequestProvider.canShowAds()) return false;

        InterstitialAd interstitialAd = interstitialAds.get(id);
        boolean hasInterstitialEntry = interstitialAds.containsKey(id);

        // Loading means a null placeholder or an AdRequestState still marked loading, with no
        // expired load time.
        return interstitialAd == null &&
                (hasInterstitialEntry || getAdState(id).isStarted()) &&
                !isInterstitialExpired(id);
    }

    private void deliverInterstitial(String id, InterstitialAd ad) {
        BaseInterstitialAdLoader callback = getInterstitialCallback(id);

        callback.onInterstitialAdReady(ad);
    }

    @Override
    public boolean hasInterstitial(Activity activity, String id) {
        if (!adRequestProvider.canShowAds()) return false;

        InterstitialAd interstitialAd = interstitialAds.get(id);
        // Showable means a non-null ad, not already shown as the same object, an idle state and a
        // load time under one hour old.
        return interstitialAd != null && !interstitialShownIds.contains(AppUtils.identityString(interstitialAd)) && getAdState(id).isIdle() && !isInterstitialExpired(id);
    }

    @Override
    public void showInterstitial(BgnBaseActivity activity, String id) {
        if (!adRequestProvider.canShowAds()) {
            getInterstitialListeners(id).clear();
            return;
        }

        // Without a showable interstitial the call returns without notifying any listener.
        if (hasInterstitial(activity, id)) {
            InterstitialAd ad = interstitialAds.get(id);
            Set<AdCallback> listeners = getInterstitialListeners(id);
            // Example: a show at 100,000 ms elapsed realtime blocks further shows until 106,000
            // ms.
            boolean isTimeout = lastInterstitialShownTime + INTERSTITIAL_COOLDOWN > SystemClock.elapsedRealtime();

            if (showTimeoutWarning && isTimeout) {
                Log.w("BGNAdLoader", "Interstitial timeout is active, will not show the ad.");
            }

            // Each bail-out still completes the listeners: each gets onAdShown at once and
            // onAdClosed posted to the main thread, so callers waiting for the close can continue.
            // The listener set is not cleared here.
            if (ad == null || Purchases.isPremium() || isTimeout || activity == null || !activity.isInteractive()) {
                AppUtils.forEachItem(listeners, AdmobAdLoader::dispatchInterstitialClose);
                releaseInterstitialShown(null);
                return;
            }

            executor.execute(() -> showInterstitialAsync(activity, id, ad));
            // Setting cancelled marks a show in progress; onAdShown adds finished, and the 2000 ms
            // check fires synthetic events only if finished is still unset.
            getAdState(id).setCancelled(true);

            // If the ad was not displayed in time, reset its show state.
            final Handler timeoutHandler = new Handler(Looper.getMainLooper());
            AppUtils.runOnMainThreadDelayed(2000L, () -> onInterstitialTimeout(id, timeoutHandler, ad));
            // The 5000 ms task clears cancelled; onInterstitialTimeout removes this pending task
            // from timeoutHandler when it runs first.
            timeoutHandler.postDelayed(() -> endInterstitialLoad(id), 5000L);

        }
    }

    private void scheduleFailDispatch(String id, Runnable failRunnable) {
        // Delay is 1000 ms minus what takeElapsedMillis reports for the id; for example, 300 gives
        // a 700 ms delay, and more than 1000 gives a negative value to runOnMainThreadDelayed.
        final long diff = 1000L - getAdState(id).takeElapsedMillis();

        AppUtils.runOnMainThreadDelayed(diff, failRunnable);
    }

    private void scheduleSuccessDispatch(String id, Runnable successRunnable) {
        // The loading timeout starts first, so the onAdLoaded triggered by the redelivery finds
        // the id in loadingIds and skips logging.
        startLoadingTimeout(id);

        final long diff = 1000L - getAdState(id).takeElapsedMillis();

        AppUtils.runOnMainThreadDelayed(diff, successRunnable);
    }

    @Override
    public void addRewardedListener(String id, AdDisplayListener listener) {
        // Same clearing rules as addInterstitialListener: a null listener clears one id's set, and
        // null for both clears every set.
        if (listener != null) {
            getRewardedListeners(id).add(listener);
        } else if (id != null) {
            getRewardedListeners(id).clear();
        } else {
            rewardedListeners.clear();
        }
    }

    @Override
    public boolean hasRewardedAd(Activity activity, String id) {
        if (!adRequestProvider.canShowAds()) return false;

        RewardedAd rewardedAd = rewardedAds.get(id);

        // Same four conditions as hasInterstitial, checked against the rewarded maps.
        return rewardedAd != null &&
                !rewardedShownIds.contains(AppUtils.identityString(rewardedAd)) &&
                getAdState(id).isIdle() &&
                !isRewardedExpired(id);
    }

    @Override
    public void showRewardedAd(BgnBaseActivity activity, String id) {
        if (!adRequestProvider.canShowAds()) {
            getRewardedListeners(id).clear();
            return;
        }

        // Without a showable rewarded ad the call returns without notifying listeners.
        if (hasRewardedAd(activity, id)) {
            RewardedAd ad = rewardedAds.get(id);
            BaseRewardedAdLoader callback = getRewardedCallback(id);
            Set<AdDisplayListener> listeners = getRewardedListeners(id);

            // With no ad or callback, or for a premium user, listeners still receive onAdShown, a
            // DefaultRewardItem and onAdClosed, so the reward is granted without an ad.
            if (ad == null || callback == null || Purchases.isPremium()) {
                AppUtils.forEachItem(listeners, l -> {
                    l.onAdShown();
                    l.onReward(new DefaultRewardItem());
                    l.onAdClosed();
                });
                releaseRewardedShown(null);
                return;
            }

            // An activity that is gone or not interactive gets shown then closed with no reward,
            // unlike the premium path; the listeners are kept.
            if (activity == null || !activity.isInteractive()) {
                AppUtils.forEachItem(listeners, AdmobAdLoader::dispatchRewardedClosed);
                return;
            }

            executor.execute(() -> showRewardedAsync(activity, id, ad, callback));
            // As for interstitials, cancelled opens the show window that the timeout check and
            // onAdShown read.
            getAdState(id).setCancelled(true);

            // If the ad was not displayed in time, reset its show state.
            final Handler timeoutHandler = new Handler(Looper.getMainLooper());
            // Same guard as for interstitials but after 3 s, and this fallback grants a
            // DefaultRewardItem.
            AppUtils.runOnMainThreadDelayed(3000L, () -> onRewardedTimeout(id, timeoutHandler, ad));
            timeoutHandler.postDelayed(() -> endRewardedLoad(id), 5000L);
        }
    }

    @Override
    public void requestRewardedAd(Activity activity, String id, @Nullable AdDisplayListener listener, boolean initReq) {
        if (!adRequestProvider.canShowAds()) {
            adRequestProvider.runWhenAllowed(() -> loadRewardedNow(activity, id, listener, initReq));
            return;
        }

        // Loads when initReq is true, or when no ready ad exists and canLoadRewarded reports no
        // load pending. Otherwise the listener joins the set and any ready ad is redelivered.
        if (initReq || (!hasRewardedAd(activity, id) && !canLoadRewarded(activity, id))) {
            // The provider's current state, not the caller's initReq, decides whether
            // loadRewardedAd logs the request again.
            boolean initReqFinal = adRequestProvider.isInitialized();

            adRequestProvider.runWhenAllowed(() -> loadRewardedAd(activity, id, initReqFinal));
            logLoadRequest("rewarded video", id);
            getAdState(id).markTime().setStarted(true);

            if (listener != null) getRewardedListeners(id).add(listener);
        } else {
            if (listener != null) getRewardedListeners(id).add(listener);

            if (hasRewardedAd(activity, id)) {
                Log.i("BGNAdLoader", "Rewarded video with ID " + id + " already loaded, dispatching...");
                RewardedAd ad = rewardedAds.get(id);
                if (ad != null) scheduleSuccessDispatch(id, () -> deliverRewardedAd(id, ad));
            }
        }
    }

    public boolean canLoadRewarded(Activity activity, String id) {
        if (!adRequestProvider.canShowAds()) return false;

        RewardedAd rewardedAd = rewardedAds.get(id);
        boolean hasRewardedEntry = rewardedAds.containsKey(id);

        // Returns true while a rewarded load is pending: no ad yet, a placeholder or started
        // state, and no expired load time.
        return rewardedAd == null &&
                (hasRewardedEntry || getAdState(id).isStarted()) &&
                !isRewardedExpired(id);
    }

    public boolean canRequestNative(String id) {
        // True when a usable native ad is already cached; queueNativeAd uses it to skip a second
        // load.
        if (!adRequestProvider.canShowAds()) return false;
        return hasNativeAd(id);
    }

    @Override
    public boolean hasNativeAd(String id) {
        // Expired entries are dropped here without being destroyed, so a query can shrink the
        // cache; this check ignores canShowAds.
        if (isNativeExpired(id)) {
            nativeAds.remove(id);
            nativeLoadTimes.remove(id);
            return false;
        }

        return nativeAds.containsKey(id) && nativeAds.get(id) != null;
    }

    @Override
    public boolean isNativeLoading(String id) {
        if (!adRequestProvider.canShowAds()) return false;
        // A null placeholder marks a native load; the callback replaces it with the ad on success
        // and removes it on error.
        return nativeAds.containsKey(id) && nativeAds.get(id) == null;
    }

    @Override
    public void requestAppOpenAd(Activity activity, String id, AdEventListener listener) {
        if (!adRequestProvider.canShowAds()) {
            adRequestProvider.runWhenAllowed(() -> loadAppOpenDeferred(activity, id, listener));
            return;
        }

        // While an ad is ready or loading, the listener is added; only a ready ad is redelivered
        // after the success delay.
        if (hasAppOpenAd(activity, id) || isAppOpenLoading(activity, id)) {
            if (listener != null) getAppOpenListeners(id).add(listener);

            if (hasAppOpenAd(activity, id)) {
                Log.i("BGNAdLoader", "App open with ID " + id + " already loaded, dispatching...");
                AppOpenAd ad = appOpenAds.get(id);
                if (ad != null) scheduleSuccessDispatch(id, () -> deliverAppOpen(id, ad));
            }
        } else {
            final boolean initReq = adRequestProvider.isInitialized();

            // Before a new load, an ad still held for the id, such as one already shown, not idle
            // or expired, loses its shown marker and its entry is removed through
            // removeAndRelease.
            releaseAppOpenShown(appOpenAds.get(id));

            adRequestProvider.runWhenAllowed(() -> loadAppOpenAd(activity, id, initReq));
            getAdState(id).markTime().setStarted(true);

            logLoadRequest("app open", id);

            if (listener != null) getAppOpenListeners(id).add(listener);
        }
    }

    @Override
    public boolean hasAppOpenAd(Activity activity, String id) {
        if (!adRequestProvider.canShowAds()) return false;

        AppOpenAd ad = appOpenAds.get(id);

        if (ad == null) return false;
        // An ad already shown as this same object is treated as absent until a release clears its
        // identity.
        if (appOpenShownIds.contains(AppUtils.identityString(ad))) return false;

        AdRequestState adState = getAdState(id);
        return adState.isIdle() && !isAppOpenExpired(id);
    }

    @Override
    public boolean isAppOpenLoading(Activity activity, String id) {
        if (!adRequestProvider.canShowAds()) return false;

        AppOpenAd ad = appOpenAds.get(id);

        boolean hasAppOpenEntry = appOpenAds.containsKey(id);

        // Pending means no ad yet, a placeholder or started state, and a load time no older than
        // four hours.
        return ad == null &&
                (hasAppOpenEntry || getAdState(id).isStarted()) &&
                !isAppOpenExpired(id);
    }

    @Override
    public void showAppOpenAd(BgnBaseActivity activity, String id) {
        if (!adRequestProvider.canShowAds()) {
            getAppOpenListeners(id).clear();
            return;
        }

        if (hasAppOpenAd(activity, id)) {
            AppOpenAd ad = appOpenAds.get(id);
            BaseAppOpenAdLoader callback = getAppOpenCallback(id);
            Set<AdEventListener> listeners = getAppOpenListeners(id);

            // With a missing ad or a premium user, every listener gets shown then closed at once
            // and nothing is displayed.
            if (ad == null || Purchases.isPremium()) {
                AppUtils.forEachItem(listeners, AdmobAdLoader::notifyOpenAndCloseOnError);
                releaseAppOpenShown(null);
                return;
            }

            if (activity == null || !activity.isInteractive()) {
                AppUtils.forEachItem(listeners, AdmobAdLoader::notifyOpenAndClose);
                return;
            }

            try {
                logAdViewRequest("app_open", id);
                // The callback is attached before show so the SDK's full-screen events reach this
                // id's callback.
                ad.setFullScreenContentCallback(callback.fullScreenCallback);
                ad.show(activity);
                // On return to the activity, a state still marked finished posts onAdClosed to the
                // callback, covering a close the SDK did not report; a repeated close is absorbed
                // by the skipped flag.
                activity.addLifecycleCallbacks(new LifecycleCallbacks<BgnBaseActivity>() {
                    @Override
                    public void onHostResume(@NonNull BgnBaseActivity activity) {
                        activity.removeLifecycleCallbacks(this);

                        AdRequestState adState = getAdState(id);
                        if (adState.isFinished()) activity.postOnMainThread(() -> getAppOpenCallback(id).onAdClosed());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            getAdState(id).setCancelled(true);

            final Handler timeoutHandler = new Handler(Looper.getMainLooper());
            // Here the 2000 ms check runs on a separate handler, so clearing timeoutHandler in
            // onAppOpenTimeout cancels only the 5000 ms reset.
            new Handler(Looper.getMainLooper()).postDelayed(() -> onAppOpenTimeout(id, timeoutHandler, ad), 2000L);
            timeoutHandler.postDelayed(() -> endAppOpenLoad(id), 5000L);
        }
    }

    @Override
    public boolean isInterstitialLoaded(String id) {
        // Reports the finished flag, which onAdShown sets and the timeout handlers clear; it says
        // nothing about whether an ad is cached.
        return getAdState(id).isFinished();
    }

    public void prepareInterstitialShow(Context contextHint) {

    }

    public void prepareRewardedShow(Context contextHint) {

    }

    private void releaseAd(Object adObj, Context contextHint, Set<Integer> ignoredActivityHashCodes) {

    }

    /**
     * Reads the set straight from the map, so unlike getXListeners it creates no empty set for the
     * id.
     */
    private <T> void loadIfPresent(Map<String, Set<T>> listeners, String id, AppUtils.ItemAction<T> consumer) {
        AppUtils.forEachItem(listeners.get(id), consumer);
    }

    private void loadInterstitialAd(Activity activity, String id, boolean initReq) {
        // This check is repeated because the call may run later from runWhenAllowed, after another
        // load has already filled the cache.
        if (hasInterstitial(activity, id)) {
            return;
        }

        // Logged here only when the load waited in the init queue; otherwise requestInterstitial has
        // already logged it.
        if (!initReq) logLoadRequest("interstitial", id);

        // Clear the previous ad.
        final InterstitialAd loadedAd = interstitialAds.get(id);
        // An old ad still stored for the id loses its shown marker and its entry is removed before
        // the new load replaces it.
        releaseInterstitialShown(loadedAd);

        InterstitialAd.load(activity, id, buildAdRequest(), getInterstitialCallback(id).loadCallback);
        // The placeholder keeps isInterstitialLoading true until the load callback stores the ad
        // or removes the entry.
        interstitialAds.put(id, null);

        logAdRequest("interstitial", id);
    }

    private void logLoadRequest(String adType, String id) {
        boolean canSendAdRequest = adRequestProvider.isInitialized();
        if (canSendAdRequest) {
            Log.i("BGNAdLoader", "Loading " + adType + " with ID: " + id);
        } else Log.i("BGNAdLoader", "Added " + adType + " load to initialize queue with ID: " + id);
    }

    public void logAdRequest(String adType, String id) {
        AnalyticsTracker.createPrefixedEvent(application, "ad_request")
                .addParam("ad_type", adType)
                .addParam("ad_id", id)
                .log();
    }

    private void loadNative(Context context, String id, AdLoadCallback<NativeAd> listener) {
        loadNativeAd(context, id, listener);
    }

    private void loadAppOpenAd(Activity activity, String id, boolean initReq) {
        if (hasAppOpenAd(activity, id)) {
            return;
        }

        if (!initReq) logLoadRequest("app open", id);

        // Orientation is read from the activity when the load starts and passed to the SDK with
        // the request.
        int orientation = AppUtils.isLandscape(activity) ? AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE : AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT;

        AppOpenAd.load(activity, id, buildAdRequest(), orientation, getAppOpenCallback(id).appOpenCallback);
        appOpenAds.put(id, null);

        logAdRequest("app_open", id);
    }

    private void loadRewardedNow(Activity activity, String id, AdDisplayListener listener, boolean initReq) {
        requestRewardedAd(activity, id, listener, initReq);
    }

    private void loadRewardedAd(Activity activity, String id, boolean initReq) {
        if (hasRewardedAd(activity, id)) {
            return;
        }

        if (!initReq) logLoadRequest("rewarded video", id);

        // Clear the previous ad.
        final RewardedAd loadedAd = rewardedAds.get(id);
        releaseRewardedShown(loadedAd);

        RewardedAd.load(activity, id, buildAdRequest(), getRewardedCallback(id).loadCallback);
        rewardedAds.put(id, null);

        logAdRequest("rewarded", id);
    }

    private void queueNativeAd(String id, boolean initReq, Context context, BaseNativeAdLoader callback) {
        // Skips the load when a usable ad is already cached, since this may run much later through
        // runWhenAllowed.
        if (canRequestNative(id)) return;

        if (!initReq) logLoadRequest("native", id);

        // The placeholder is set before the background load, so isNativeLoading is true at once
        // for callers that follow.
        nativeAds.put(id, null);

        // The AdLoader is built and started off the main thread; runInBackgroundLoad reruns it on
        // the main thread if that throws.
        runInBackgroundLoad("loadNative", () -> requestNativeAd(context, id, callback));
    }

    private void requestNativeAd(Context context, String id, BaseNativeAdLoader callback) {
        new AdLoader.Builder(context, id)
                .forNativeAd(callback.nativeAdLoadedListener)
                .withAdListener(callback.adListener)
                .withNativeAdOptions(nativeAdOptions)
                .build()
                .loadAd(buildAdRequest());

        logAdRequest("native", id);
    }

    private BaseInterstitialAdLoader getInterstitialCallback(String id) {
        return AppUtils.getOrCreate(interstitialCallbacks, id, this::createInterstitialCallback);
    }

    private Set<AdCallback> getInterstitialListeners(String id) {
        return AppUtils.getOrCreate(interstitialListeners, id, LinkedHashSet::new);
    }

    private Set<AdDisplayListener> getRewardedListeners(String id) {
        return AppUtils.getOrCreate(rewardedListeners, id, LinkedHashSet::new);
    }

    private Set<AdEventListener> getAppOpenListeners(String id) {
        return AppUtils.getOrCreate(appOpenListeners, id, LinkedHashSet::new);
    }

    private void removeLoadingId(String id) {
        // Runs as the LOAD_TIMEOUT task, ending the window in which onAdLoaded treats a call as a
        // redelivery.
        loadingIds.remove(id);
        timeoutTasks.remove(id);
    }

    private Runnable createLoadingTimeout(String id) {
        return () -> removeLoadingId(id);
    }

    private AdRequest buildAdRequest() {
        return adRequestProvider.buildAdRequest();
    }

    private BaseAppOpenAdLoader getAppOpenCallback(String id) {
        return AppUtils.getOrCreate(appOpenCallbacks, id, this::createAppOpenCallback);
    }

    private void startLoadingTimeout(String id) {
        loadingIds.add(id);

        // Repeated dispatch for one id cancels and restarts the same 15 second task instead of
        // stacking several.
        Runnable task = AppUtils.getOrCreate(timeoutTasks, id, () -> createLoadingTimeout(id));
        AppUtils.cancelTask(task);
        AppUtils.runAfterDelay(LOAD_TIMEOUT, task);
    }

    private boolean stopLoadingTimeout(String id) {
        // The returned flag tells onAdLoaded whether this load is a redelivery from the cache.
        boolean loading = loadingIds.remove(id);

        Runnable timeoutTask = timeoutTasks.remove(id);
        if (timeoutTask != null) AppUtils.cancelTask(timeoutTask);

        return loading;
    }

    private BaseNativeAdLoader getNativeCallback(String id) {
        return AppUtils.getOrCreate(nativeCallbacks, id, this::createNativeCallback);
    }

    private void releaseAppOpenShown(AppOpenAd ad) {
        if (ad == null) return;
        appOpenShownIds.remove(AppUtils.identityString(ad));
        // Removes the entry under whichever id currently holds this exact ad object.
        removeAndRelease(appOpenAds, AppUtils.findKeyByValue(appOpenAds, ad));
    }

    private Set<AdLoadCallback<NativeAd>> getNativeListeners(String id) {
        return AppUtils.getOrCreate(nativeListeners, id, LinkedHashSet::new);
    }

    private void releaseInterstitialShown(InterstitialAd ad) {
        if (ad == null) return;
        interstitialShownIds.remove(AppUtils.identityString(ad));
        removeAndRelease(interstitialAds, AppUtils.findKeyByValue(interstitialAds, ad));
    }

    private BaseRewardedAdLoader getRewardedCallback(String id) {
        return AppUtils.getOrCreate(rewardedCallbacks, id, this::createRewardedCallback);
    }

    private void releaseRewardedShown(RewardedAd ad) {
        if (ad == null) return;
        rewardedShownIds.remove(AppUtils.identityString(ad));
        removeAndRelease(rewardedAds, AppUtils.findKeyByValue(rewardedAds, ad));
    }

    private AdRequestState getAdState(String id) {
        return AppUtils.getOrCreate(adStates, id, AdRequestState::create);
    }

    private void removeAndRelease(Map<?, ?> container, Object value) {
        // container.remove(value) uses value as a key, normally an ad unit id; the removed map
        // value is the object that is examined and released below, and a null id or a missing
        // entry ends the call.
        if (value == null) return;

        Object key = container.remove(value);

        if (key == null) return;

        // releaseAdDelayed waits 2000 ms before calling releaseAdNow.
        Runnable task = () -> releaseAdDelayed(key);

        // When the removed object is an Activity, the release waits for that activity to be
        // destroyed.
        if (key instanceof Activity) {
            Activity activity = (Activity) key;

            if (activity instanceof AppCompatActivity) {
                Lifecycle lifecycle = ((AppCompatActivity) activity).getLifecycle();

                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.DESTROYED)) {
                    task.run();
                } else lifecycle.addObserver(new DefaultLifecycleObserver() {
                    @Override
                    public void onDestroy(@NonNull LifecycleOwner owner) {
                        task.run();
                    }
                });
            } else {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    task.run();
                    return;
                }

                // For a plain Activity, a lifecycle callback waits for its destruction. A 1000 ms
                // task unregisters that callback, so a later destruction does not trigger the
                // release through this path.
                Application app = activity.getApplication();

                ValueHolder<Runnable> taskHolder = new ValueHolder<>();
                Application.ActivityLifecycleCallbacks lifecycleCallbacks = new SimpleActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityDestroyed(@NonNull Activity toDestroy) {
                        // Compares by identity with the removed object. On a match, the pending
                        // unregister task is taken from the holder, removed from the main queue
                        // and posted again so it runs now; then the release runs.
                        if (key == toDestroy) {
                            Runnable timeoutTaskEntry = AppUtils.takeValue(taskHolder, true);
                            if (timeoutTaskEntry != null) {
                                AppUtils.removeFromMainThread(timeoutTaskEntry);
                                AppUtils.postToMainThread(timeoutTaskEntry);
                            }

                            task.run();
                        }
                    }
                };

                Runnable timeoutTask = new Runnable() {
                    private int retries = 0;

                    @Override
                    public void run() {
                        try {
                            app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                            taskHolder.clear();
                            retries = 0;
                        } catch (Exception unhandledException) {
                            // Each failed unregister posts the task again; once the fourth attempt
                            // fails, the holder is cleared and no further attempts are made.
                            retries += 1;

                            if (retries > 3) {
                                taskHolder.clear();
                            } else AppUtils.postToMainThread(this);
                        }
                    }
                };

                taskHolder.setValue(timeoutTask);
                AppUtils.runOnMainThreadDelayed(1000L, timeoutTask);
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        } else if (key instanceof View) {
            View view = (View) key;

            // For an attached view, the release waits for detach, and removing the view from its
            // parent below brings that detach about.
            if (ViewCompat.isAttachedToWindow(view)) {
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {

                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        view.removeOnAttachStateChangeListener(this);
                        task.run();
                    }
                });

                try {
                    ViewGroup viewGroup = (ViewGroup) view.getParent();
                    if (viewGroup != null) viewGroup.removeView(view);
                } catch (Exception ignored) {
                }
            } else task.run();
        } else task.run();
    }

    private BaseNativeAdLoader createNativeCallback() {
        return new BaseNativeAdLoader() {
            private void forListeners(AppUtils.ItemAction<AdLoadCallback<NativeAd>> call) {
                // The callback finds its id by locating itself in nativeCallbacks; with no match,
                // listeners are not notified.
                String id = AppUtils.findKeyByValue(nativeCallbacks, this);
                if (id == null) return;
                AppUtils.forEachItem(getNativeListeners(id), call);
            }

            private String currentId() {
                String id = AppUtils.findKeyByValue(nativeCallbacks, this);
                return id != null ? id : "";
            }

            @Override
            public void onAdLoaded(NativeAd ad) {
                // An empty id means this callback is no longer registered, and then the ad is not
                // cached below.
                String id = currentId();
                String adapter = NullableChain.ofNullable(ad.getResponseInfo())
                        .map(ResponseInfo::getMediationAdapterClassName)
                        .orElse("");

                Log.i("BGNAdLoader", "Native onAdLoaded with ID: " + currentId() + ", adapter: " + adapter);

                AdmobAdLoader.this.onAdLoaded("native", id);

                if (!TextUtils.isEmpty(id)) {
                    nativeAds.put(id, ad);
                    // The load time restarts here on every delivery, including redeliveries from
                    // the cache, so a redelivered ad gets a new hour.
                    nativeLoadTimes.put(id, SystemClock.elapsedRealtime());
                }
                getAdState(currentId()).reset();

                forListeners(l -> l.onAdLoaded(ad));
                // Native listeners are one-shot: each success or error clears them, and later
                // requests must add theirs again.
                getNativeListeners(currentId()).clear();
            }

            @Override
            public void onAdLoadStarted() {
                AdRequestState adState = getAdState(currentId());
                adState.reset();
                forListeners(AdLoadCallback::onAdLoadStarted);
            }

            @Override
            public void onAdError(String errorMessage) {
                super.onAdError(errorMessage);

                String id = currentId();

                Log.e("BGNAdLoader", "Native ad failed to load: " + errorMessage);

                // The placeholder and load time are dropped at once, so a new request can start a
                // load immediately while listeners still wait for the delayed error.
                nativeAds.remove(id);
                nativeLoadTimes.remove(id);

                AdRequestState adState = getAdState(currentId());
                adState.reset();

                scheduleFailDispatch(currentId(), () -> {
                    forListeners(l -> l.onAdError(errorMessage));
                    getNativeListeners(currentId()).clear();
                });
            }
        };
    }

    private BaseInterstitialAdLoader createInterstitialCallback() {
        return new BaseInterstitialAdLoader() {
            private void forListeners(AppUtils.ItemAction<AdCallback> call) {
                AppUtils.forEachItem(getInterstitialListeners(currentId()), call);
            }

            private String currentId() {
                String id = AppUtils.findKeyByValue(interstitialCallbacks, this);
                return id != null ? id : "";
            }

            private InterstitialAd currentAd() {
                String id = AppUtils.findKeyByValue(interstitialCallbacks, this);
                return id != null ? interstitialAds.get(id) : null;
            }

            @Override
            public final void onInterstitialAdReady(@NonNull InterstitialAd ad) {
                // The cache key is the ad's own ad unit id, while logs and state use currentId;
                // the two agree when the callback is registered under the id that was loaded.
                String id = ad.getAdUnitId();
                AdmobAdLoader.this.onAdLoaded("interstitial", id);

                String adapter = NullableChain.ofNullable(ad.getResponseInfo())
                        .map(ResponseInfo::getMediationAdapterClassName)
                        .orElse("");

                Log.i("BGNAdLoader", "Interstitial onAdLoaded with ID: " + currentId() + ", adapter: " + adapter);

                interstitialLoadTimes.put(id, SystemClock.elapsedRealtime());
                interstitialAds.put(id, ad);
                getAdState(currentId()).setStarted(false);

                // Listeners stay registered after a load, so the same set later receives onAdShown
                // and onAdClosed from the show.
                forListeners(l -> l.onAdLoaded(id));
            }

            @Override
            public void onAdFailedToLoad(String errorMessage) {
                scheduleFailDispatch(currentId(), () -> {
                    Log.i("BGNAdLoader", "Interstitial onAdError: " + errorMessage);

                    forListeners(l -> l.onAdFailedToLoad(errorMessage));

                    interstitialLoadTimes.remove(currentId());
                    getAdState(currentId()).setStarted(false);
                    getInterstitialListeners(currentId()).clear();
                    // The placeholder is removed only when the delayed runnable runs, so
                    // isInterstitialLoading stays true until listeners have been told.
                    removeAndRelease(interstitialAds, currentId());
                });
            }

            @Override
            public void onAdFailedToShow(String errorMessage) {
                // The ad is dropped at once, while listeners hear of the failure only after the
                // scheduleFailDispatch delay.
                removeAndRelease(interstitialAds, currentId());

                scheduleFailDispatch(currentId(), () -> {
                    Log.i("BGNAdLoader", "Interstitial onAdError: " + errorMessage);

                    forListeners(l -> l.onAdFailedToShow(errorMessage));

                    interstitialLoadTimes.remove(currentId());
                    getAdState(currentId()).setStarted(false);
                    getInterstitialListeners(currentId()).clear();
                });
            }

            @Override
            public void onAdClosed() {
                releaseInterstitialShown(currentAd());
                removeAndRelease(interstitialAds, currentId());

                AdRequestState adState = getAdState(currentId());
                // Skipped means this show's close has already been handled. The first close sets
                // it and logAdViewRequest clears it before the next show, so a second close, such
                // as one posted from onHostResume, only resets state.
                if (adState.isSkipped()) {
                    getAdState(currentId()).reset();
                    return;
                }

                Log.i("BGNAdLoader", "Interstitial onAdHidden, id: " + currentId());

                adState.reset().setSkipped(true);
                forListeners(AdCallback::onAdClosed);
                getInterstitialListeners(currentId()).clear();
            }

            @Override
            public void onAdShown() {
                // Recording the ad's identity makes hasInterstitial reject this object from now
                // on, even though it stays in the map until closed.
                trackInterstitialShown(currentAd());
                Log.i("BGNAdLoader", "Interstitial onAdShown, id: " + currentId());
                forListeners(AdCallback::onAdShown);

                logAdView("interstitial", currentId());
                // Setting finished stops the 2000 ms timeout from sending synthetic events;
                // cancelled stays set until the 5000 ms reset.
                getAdState(currentId())
                        .setCancelled(true)
                        .setFinished(true);
            }
        };
    }

    private BaseRewardedAdLoader createRewardedCallback() {
        return new BaseRewardedAdLoader() {
            private void forListeners(AppUtils.ItemAction<AdDisplayListener> call) {
                String id = AppUtils.findKeyByValue(rewardedCallbacks, this);
                if (id == null) return;
                AppUtils.forEachItem(getRewardedListeners(id), call);
            }

            private String currentId() {
                String id = AppUtils.findKeyByValue(rewardedCallbacks, this);
                return id != null ? id : "";
            }

            private RewardedAd currentAd() {
                String id = AppUtils.findKeyByValue(rewardedCallbacks, this);
                return id != null ? rewardedAds.get(id) : null;
            }

            @Override
            public void onRewardedAdReady(@Nullable RewardedAd ad) {
                String id = currentId();
                String adapter = NullableChain.ofNullable(ad)
                        .map(RewardedAd::getResponseInfo)
                        .map(ResponseInfo::getMediationAdapterClassName)
                        .orElse("");

                Log.i("BGNAdLoader", "Rewarded onAdFetched with ID: " + currentId() + ", adapter: " + adapter);

                AdmobAdLoader.this.onAdLoaded("rewarded", currentId());
                rewardedLoadTimes.put(currentId(), SystemClock.elapsedRealtime());
                // A null ad is stored as a null value, which canLoadRewarded then reads as a load
                // still pending.
                rewardedAds.put(currentId(), ad);

                AdRequestState adState = getAdState(currentId());
                adState.setStarted(false);

                forListeners(l -> l.onAdLoaded(id));
            }

            @Override
            public void onAdFailedToLoad(@Nullable String adError) {
                // The placeholder goes at once; the state is reset and listeners are notified and
                // cleared after the fail delay.
                removeAndRelease(rewardedAds, currentId());

                scheduleFailDispatch(currentId(), () -> {
                    Log.i("BGNAdLoader", "Rewarded onError: " + adError);
                    rewardedLoadTimes.remove(currentId());
                    AdRequestState adState = getAdState(currentId());
                    adState.reset();

                    forListeners(l -> l.onAdFailedToLoad(adError));
                    getRewardedListeners(currentId()).clear();
                });
            }

            @Override
            public void onAdClosed() {
                releaseRewardedShown(currentAd());
                removeAndRelease(rewardedAds, currentId());

                AdRequestState adState = getAdState(currentId());
                if (adState.isSkipped()) {
                    getAdState(currentId()).reset();
                    return;
                }

                Log.i("BGNAdLoader", "Rewarded onAdHidden, id: " + currentId());

                // The first close notifies and clears listeners and sets skipped so a second close
                // for the same show is ignored.
                adState.reset().setSkipped(true);
                forListeners(AdDisplayListener::onAdClosed);
                getRewardedListeners(currentId()).clear();
            }


            @Override
            public void onAdFailedToShow(@Nullable String errorMessage) {
                // Unlike a load failure, a show failure reaches listeners at once, without the
                // fail delay.
                Log.e("BGNAdLoader", "Rewarded onAdFailedToShow: " + errorMessage);

                forListeners(l -> l.onAdFailedToShow(errorMessage));
                getRewardedListeners(currentId()).clear();

                removeAndRelease(rewardedAds, currentId());
            }

            @Override
            public void onAdShown() {
                Log.i("BGNAdLoader", "Rewarded onAdShown, id: " + currentId());
                // Once marked, hasRewardedAd rejects this object until onAdClosed or a timeout
                // releases it.
                trackRewardedShown(currentAd());
                forListeners(AdDisplayListener::onAdShown);

                logAdView("rewarded_video", currentId());
                getAdState(currentId())
                        .setCancelled(true)
                        .setFinished(true);
            }

            @Override
            public void onReward(@Nullable Object userObject) {
                Log.i("BGNAdLoader", "Rewarded onAdCompleted");
                // The reward object is passed on to every listener unchanged; listeners are not
                // cleared, because onAdClosed still follows.
                forListeners(l -> l.onReward(userObject));
            }
        };
    }

    private BaseAppOpenAdLoader createAppOpenCallback() {
        return new BaseAppOpenAdLoader() {
            private void forListeners(AppUtils.ItemAction<AdEventListener> call) {
                String id = AppUtils.findKeyByValue(appOpenCallbacks, this);
                if (id != null) {
                    AppUtils.forEachItem(AppUtils.getOrCreate(appOpenListeners, id, LinkedHashSet::new), call);
                }
            }

            private String currentId() {
                String id = AppUtils.findKeyByValue(appOpenCallbacks, this);
                return id != null ? id : "";
            }

            private AppOpenAd currentAd() {
                String id = AppUtils.findKeyByValue(appOpenCallbacks, this);
                return id != null ? appOpenAds.get(id) : null;
            }

            @Override
            public void onAppOpenAdReady(@Nullable AppOpenAd appOpenAd) {
                String id = currentId();
                // Called for both fresh loads and cache redeliveries; a redelivery is filtered
                // there by loadingIds.
                AdmobAdLoader.this.onAdLoaded("app_open", id);
                AdRequestState adState = getAdState(id);

                adState.setStarted(false);
                appOpenLoadTimes.put(id, SystemClock.elapsedRealtime());
                appOpenAds.put(id, appOpenAd);

                String adapter = NullableChain.ofNullable(appOpenAd)
                        .map(AppOpenAd::getResponseInfo)
                        .map(ResponseInfo::getMediationAdapterClassName)
                        .orElse("");

                Log.i("BGNAdLoader", "AppOpen onAdFetched with ID: " + currentId() + ", adapter: " + adapter);

                forListeners(l -> l.onAdLoaded(id));
            }

            @Override
            public void onAdFailedToLoad(String errorMessage) {
                // The placeholder goes at once; listeners hear of the failure after the fail delay
                // and are then cleared.
                removeAndRelease(appOpenAds, currentId());

                scheduleFailDispatch(currentId(), () -> {
                    String id = currentId();
                    AdRequestState adState = getAdState(id);

                    adState.setStarted(false);
                    appOpenLoadTimes.remove(id);

                    Log.i("BGNAdLoader", "AppOpen onAdFailedToLoad. Error: " + errorMessage);

                    forListeners(l -> l.onAdFailedToLoad(errorMessage));
                    getAppOpenListeners(currentId()).clear();
                });
            }

            @Override
            public void onAdFailedToShow(String errorMessage) {
                String id = currentId();

                AdRequestState adState = getAdState(id);
                // A show failure resets state, notifies and clears listeners at once, then drops
                // both the shown marker and the entry so the next request loads anew.
                adState.reset();

                Log.i("BGNAdLoader", "AppOpen onAdFailedToOpen. Error: " + errorMessage);

                forListeners(l -> l.onAdFailedToShow(errorMessage));
                getAppOpenListeners(currentId()).clear();

                releaseAppOpenShown(currentAd());
                removeAndRelease(appOpenAds, currentId());
            }

            @Override
            public void onAdShown() {
                String id = currentId();

                // Finished stops onAppOpenTimeout from sending synthetic events for this show.
                getAdState(id)
                        .setCancelled(true)
                        .setFinished(true);
                trackAppOpenShown(currentAd());

                logAdView("app_open", id);

                Log.i("BGNAdLoader", "AppOpen onAdOpened. ID: " + id);

                forListeners(AdEventListener::onAdShown);
            }

            @Override
            public void onAdClosed() {
                String id = currentId();

                releaseAppOpenShown(currentAd());
                removeAndRelease(appOpenAds, currentId());

                AdRequestState adState = getAdState(id);
                // A repeated close for one show only resets state; the first one notifies
                // listeners and sets skipped.
                if (adState.isSkipped()) {
                    adState.reset();
                } else {
                    Log.i("BGNAdLoader", "AppOpen onAdClosed. ID: " + id);

                    adState.reset().setSkipped(true);
                    forListeners(AdEventListener::onAdClosed);
                    getAppOpenListeners(currentId()).clear();
                }
            }
        };
    }

    private void runInBackgroundLoad(String loadWhat, Runnable task) {
        // The task runs on a background thread; if it throws, it is run once more on the main
        // thread, and a second failure is not caught here.
        AppUtils.runAsync(() -> {
            try {
                task.run();
                if (AppUtils.isDebuggable()) {
                    String message = loadWhat + ": Load from background successful.";
                }
            } catch (Exception e) {
                if (AppUtils.isDebuggable())
                    Log.e("BGNAdLoader", loadWhat + ": Load from background failed. Redirecting to main thread.", e);
                AppUtils.runOnMainThread(task);
            }
        });
    }

    private void endAppOpenLoad(String id) {
        // This runs 5000 ms after a show and ends the show window by clearing cancelled; a timeout
        // that runs first removes this task.
        getAdState(id).setCancelled(false);
    }

    private void trackAppOpenShown(AppOpenAd toShow) {
        if (toShow == null) return;
        // Identity strings, not ids, are recorded, so a newly loaded ad under the same id is not
        // affected.
        appOpenShownIds.add(AppUtils.identityString(toShow));
    }

    private void endInterstitialLoad(String id) {
        getAdState(id).setCancelled(false);
    }

    private void trackInterstitialShown(InterstitialAd toShow) {
        if (toShow == null) return;
        interstitialShownIds.add(AppUtils.identityString(toShow));
    }

    private void trackRewardedShown(RewardedAd toShow) {
        if (toShow == null) return;
        rewardedShownIds.add(AppUtils.identityString(toShow));
    }

    private void showInterstitialAsync(BgnBaseActivity activity, String id, InterstitialAd ad) {
        // If show throws, the exception is printed, onAdShown never sets finished, and the 2000 ms
        // timeout then sends listeners shown and closed.
        prepareInterstitialShow(activity);
        AppUtils.runOnMainThread(() -> {
            try {
                logAdViewRequest("interstitial", id);
                // The callback must be attached before show so that SDK events update this id's
                // state and listeners.
                ad.setFullScreenContentCallback(getInterstitialCallback(id).fullScreenCallback);
                ad.show(activity);
                lastInterstitialShownTime = SystemClock.elapsedRealtime();
                activity.addLifecycleCallbacks(new LifecycleCallbacks<BgnBaseActivity>() {
                    @Override
                    public void onHostResume(@NonNull BgnBaseActivity activity) {
                        activity.removeLifecycleCallbacks(this);

                        AdRequestState adState = getAdState(id);
                        // A state still finished on resume means no close has been handled yet, so
                        // onAdClosed is posted; the skipped flag absorbs a close that the SDK also
                        // delivers.
                        if (adState.isFinished())
                            activity.postOnMainThread(() -> getInterstitialCallback(id).onAdClosed());

                        lastInterstitialShownTime = SystemClock.elapsedRealtime();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void endRewardedLoad(String id) {
        getAdState(id).setCancelled(false);
    }

    private void showRewardedAsync(BgnBaseActivity activity, String id, RewardedAd ad, BaseRewardedAdLoader callback) {
        prepareRewardedShow(activity);
        AppUtils.runOnMainThread(() -> showRewardedNow(id, ad, callback, activity));
    }

    private void showRewardedNow(String id, RewardedAd ad, BaseRewardedAdLoader callback, BgnBaseActivity activity) {
        // Exceptions are swallowed here; with no onAdShown, the 3000 ms timeout in showRewardedAd
        // grants a DefaultRewardItem and closes.
        try {
            logAdViewRequest("rewarded", id);
            ad.setFullScreenContentCallback(callback.fullScreenCallback);
            // The rewardListener passed to show is how onReward reaches the callback.
            ad.show(activity, callback.rewardListener);
            activity.addLifecycleCallbacks(new LifecycleCallbacks<BgnBaseActivity>() {
                @Override
                public void onHostResume(@NonNull BgnBaseActivity activity) {
                    activity.removeLifecycleCallbacks(this);

                    AdRequestState adState = getAdState(id);
                    if (adState.isFinished())
                        activity.postOnMainThread(() -> getRewardedCallback(id).onAdClosed());
                }
            });
        } catch (Exception ignored) {
        }
    }

    public boolean isInterstitialExpired(String id) {
        long loadTime = AppUtils.getOrDefault(interstitialLoadTimes, id, 0L);
        // Example: loaded at 5,000,000 ms elapsed realtime, the ad is expired from 8,600,000 ms
        // on; with no recorded time it never expires.
        if (loadTime <= 0L) return false;

        return SystemClock.elapsedRealtime() >= loadTime + ONE_HOUR;
    }

    public boolean isRewardedExpired(String id) {
        long loadTime = AppUtils.getOrDefault(rewardedLoadTimes, id, 0L);
        if (loadTime <= 0L) return false;

        return SystemClock.elapsedRealtime() >= loadTime + ONE_HOUR;
    }

    public boolean isNativeExpired(String id) {
        long loadTime = AppUtils.getOrDefault(nativeLoadTimes, id, 0L);
        if (loadTime <= 0L) return false;

        return SystemClock.elapsedRealtime() >= loadTime + ONE_HOUR;
    }

    public boolean isAppOpenExpired(String id) {
        long loadTime = AppUtils.getOrDefault(appOpenLoadTimes, id, 0L);
        if (loadTime <= 0L) return false;

        // App-open ads live four hours: loaded at 5,000,000 ms, one expires at 19,400,000 ms.
        return SystemClock.elapsedRealtime() >= loadTime + TimeUnit.HOURS.toMillis(4L);
    }

    private void releaseAdNow(Object adObj) {
        releaseAd(adObj, null, new HashSet<>());
    }

    private void releaseAdDelayed(Object adObj) {
        // The delay runs on AppUtils.runAfterDelay and applies to every object released through
        // removeAndRelease.
        AppUtils.runAfterDelay(2000L, () -> releaseAdNow(adObj));
    }

    private void loadInterstitialDeferred(Activity activity, String id) {
        requestInterstitial(activity, id);
    }

    private static void dispatchInterstitialClose(AdCallback l) {
        // onAdShown fires at once and onAdClosed is posted to the main thread, so it reaches the
        // listener after the current call returns.
        l.onAdShown();
        AppUtils.postToMainThread(l::onAdClosed);
    }

    private void loadAppOpenDeferred(Activity activity, String id, AdEventListener listener) {
        requestAppOpenAd(activity, id, listener);
    }

    private static void notifyOpenAndCloseOnError(AdEventListener l) {
        // Immediate shown then closed for a premium user or a missing app-open ad.
        l.onAdShown();
        l.onAdClosed();
    }

    private static void notifyOpenAndClose(AdEventListener l) {
        // Used when the activity is gone or not interactive; unlike the premium path,
        // releaseAppOpenShown is not called.
        l.onAdShown();
        l.onAdClosed();
    }

    private void deliverAppOpen(String id, AppOpenAd ad) {
        BaseAppOpenAdLoader callback = getAppOpenCallback(id);

        callback.onAppOpenAdReady(ad);
    }

    private void deliverNativeAd(String id, NativeAd ad) {
        BaseNativeAdLoader callback = getNativeCallback(id);

        callback.onAdLoaded(ad);
    }

    private void deliverRewardedAd(String id, RewardedAd ad) {
        BaseRewardedAdLoader callback = getRewardedCallback(id);

        callback.onRewardedAdReady(ad);
    }

    private void onInterstitialTimeout(String id, Handler timeoutHandler, InterstitialAd ad) {
        AdRequestState adState = getAdState(id);
        // Runs only while a show is still marked in progress and onAdShown has not set finished.
        if (!adState.isCancelled() || adState.isFinished()) return;

        loadIfPresent(interstitialListeners, id, l -> {
            l.onAdShown();
            l.onAdClosed();
        });

        adState.setCancelled(false).setFinished(false);
        // Clears the pending 5000 ms reset, since the flags were just reset here; the listener set
        // is left in place.
        timeoutHandler.removeCallbacksAndMessages(null);
        releaseInterstitialShown(ad);
    }

    private void onAppOpenTimeout(String id, Handler timeoutHandler, AppOpenAd ad) {
        AdRequestState adState = getAdState(id);
        if (!adState.isCancelled() || adState.isFinished()) return;

        // The app-open listeners get shown then closed, without clearing the set, like the
        // interstitial timeout.
        loadIfPresent(appOpenListeners, id, AdmobAdLoader::notifyOpenAndCloseOnTimeout);

        adState.setCancelled(false).setFinished(false);
        timeoutHandler.removeCallbacksAndMessages(null);
        releaseAppOpenShown(ad);
    }

    private static void notifyOpenAndCloseOnTimeout(AdEventListener l) {
        // Synthetic sequence sent when an app-open show has not reported onAdShown within 2000 ms.
        l.onAdShown();
        l.onAdClosed();
    }

    private void onRewardedTimeout(String id, Handler timeoutHandler, RewardedAd ad) {
        AdRequestState adState = getAdState(id);
        if (!adState.isCancelled() || adState.isFinished()) return;

        // A stalled rewarded show still grants the reward: each listener gets shown, a
        // DefaultRewardItem and closed.
        loadIfPresent(rewardedListeners, id, l -> {
            l.onAdShown();
            l.onReward(new DefaultRewardItem());
            l.onAdClosed();
        });
        adState.setCancelled(false).setFinished(false);

        timeoutHandler.removeCallbacksAndMessages(null);
        releaseRewardedShown(ad);
    }

    private static void dispatchRewardedClosed(AdDisplayListener l) {
        // Sent when the activity cannot show the ad; no reward is given on this path.
        l.onAdShown();
        l.onAdClosed();
    }
}
