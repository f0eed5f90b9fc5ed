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

import com.syvano.analytics.Analytics;
import com.syvano.common.ads.AdExecutor;
import com.syvano.core.BaseActivity;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.purchases.Purchases;
import com.syvano.utils.AdUtils;
import com.syvano.utils.Maybe;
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

import adcore.AdState;
import adcore.AdConfig;
import adcore.AdConfigWrapper;
import adcore.AdLoaderContract;
import adcore.AppOpenListener;
import adcore.InterstitialListener;
import adcore.NativeViewHolder;
import adcore.NativeViewFactory;
import adcore.NativeAdBinderFactory;
import adcore.NativeAdListener;
import adcore.RewardedAdListener;
import callbacks.SimpleActivityLifecycleCallbacks;
import containers.NativeAdResult;
import containers.ValueHolder;

/**
 * Loads and shows AdMob ads keyed by ad unit id. For each format, a map entry holding null marks a
 * request in flight, a non-null value is a loaded ad, and no entry means neither. The loading
 * checks and show guards all rely on this three-way state.
 */
public class AdmobAdLoader<NativeView extends ViewGroup> implements AdLoaderContract<NativeView, AdView, NativeAd> {
    /**
     * Lifetime of a cached interstitial, rewarded or native ad; app open ads use four hours.
     */
    private static final long ONE_HOUR = TimeUnit.HOURS.toMillis(1);
    /**
     * Minimum gap between interstitial shows, measured on elapsedRealtime.
     */
    private static final long INTERSTITIAL_COOLDOWN = TimeUnit.SECONDS.toMillis(6);
    /**
     * How long an id stays in loadingIds as a pending redelivery.
     */
    private static final long LOAD_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    private final Map<String, AppOpenCallback> appOpenCallbacks = new HashMap<>(0);
    private final Application application;
    private final AdRequestProvider adRequestProvider;
    private final NativeViewFactory<NativeView> nativeViewFactory;
    private final boolean showTimeoutWarning;
    private final ExecutorService executor = new AdExecutor();
    private final VideoOptions videoOptions = new VideoOptions.Builder()
            .setStartMuted(true)
            .build();
    private final NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build();
    private final Map<String, InterstitialAd> interstitialAds = new HashMap<>(0);
    private final Map<String, RewardedAd> rewardedAds = new HashMap<>(0);
    private final Map<String, AppOpenAd> appOpenAds = new HashMap<>(0);
    private final Map<String, NativeAd> nativeAds = new HashMap<>(0);
    private final Map<String, NativeCallback> nativeCallbacks = new HashMap<>(0);
    private final Map<String, Set<NativeAdListener<NativeAd>>> nativeListeners = new HashMap<>(0);
    private final Map<String, InterstitialCallback> interstitialCallbacks = new HashMap<>(0);
    private final Map<String, Set<InterstitialListener>> interstitialListeners = new HashMap<>(0);
    private final Map<String, RewardedCallback> rewardedCallbacks = new HashMap<>(0);
    private final Map<String, Set<RewardedAdListener>> rewardedListeners = new HashMap<>(0);
    private final Map<String, Set<AppOpenListener>> appOpenListeners = new HashMap<>(0);
    private final Map<String, Long> interstitialLoadTimes = new HashMap<>(0);
    private final Map<String, Long> nativeLoadTimes = new HashMap<>(0);
    private final Map<String, Long> rewardedLoadTimes = new HashMap<>(0);
    private final Map<String, Long> appOpenLoadTimes = new HashMap<>(0);
    private final Set<String> loadingIds = Collections.synchronizedSet(new HashSet<>(0));
    private final Map<String, Runnable> timeoutTasks = Collections.synchronizedMap(new HashMap<>(0));
    private final Map<String, AdState> adStates = new HashMap<>(0);
    /**
     * Identity keys of ads already shown, per format. An ad listed here is not reported as loaded
     * even while it is still in its map.
     */
    private final Set<String> interstitialShownIds = new HashSet<>(0);
    private final Set<String> rewardedShownIds = new HashSet<>(0);
    private final Set<String> appOpenShownIds = new HashSet<>(0);

    private long lastInterstitialShownTime = 0L;

    public AdmobAdLoader(Application application, AdConfig adConfig, NativeViewFactory<NativeView> nativeViewFactory) {
        this.application = application;
        this.adRequestProvider = new AdRequestProvider(new AdConfigWrapper(adConfig));
        this.nativeViewFactory = nativeViewFactory;
        // Cooldown warnings are logged only in debuggable builds.
        showTimeoutWarning = AdUtils.isDebuggable(application);
    }

    @Override
    public void logAdView(String adType, String id) {
        Analytics.createEvent(application, "ad_view")
                .addParam("ad_type", adType)
                .addParam("ad_id", id)
                .send();
    }

    @Override
    public void logAdViewRequest(String adType, String id) {
        // A new show clears closeDispatched, so the next onAdClosed reaches listeners.
        getAdState(id).setCloseDispatched(false);

        Analytics.createEvent(application, "ad_view_request")
                .addParam("ad_type", adType)
                .addParam("ad_id", id)
                .send();
    }

    /**
     * The skip flag is set by scheduleSuccessDispatch and lasts LOAD_TIMEOUT (15 s). A redelivery
     * that arrives later than that is counted as a load.
     */
    public void onAdLoaded(String adType, String id) {
        // Loads dispatched again from the cache are not reported.
        if (stopLoadingTimeout(id)) return;

        getAdState(id).markLoaded();

        Analytics.createEvent(application, "ad_loaded")
                .addParam("ad_type", adType)
                .addParam("ad_id", id)
                .send();
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public void loadNativeAd(Context context, String adId, NativeAdListener<NativeAd> listener) {
        // Before the provider is enabled, the call is queued and re-enters through loadNative once
        // initialised, so the checks below run against the state at that time.
        if (!adRequestProvider.isEnabled()) {
            adRequestProvider.runWhenInitialized(() -> loadNative(context, adId, listener));
            return;
        }
        boolean hasNativeAd = isNativeLoaded(adId);
        boolean isNativeLoading = isNativeLoading(adId);

        // A null context with nothing cached or loading does nothing, and the listener is dropped.
        if (context == null || hasNativeAd || isNativeLoading) {
            if (hasNativeAd) {
                if (listener != null) getNativeListeners(adId).add(listener);

                // The cached ad leaves the map before redelivery. The callback's onAdLoaded puts
                // it back with a new load time, which restarts its one-hour expiry.
                NativeAd ad = nativeAds.remove(adId);
                if (ad != null) {
                    scheduleSuccessDispatch(adId, () -> deliverNativeAd(adId, ad));
                }
            } else if (isNativeLoading) {
                Log.i("BGNAdLoader", "Native ad is loading with given ID: " + adId);

                if (listener != null) getNativeListeners(adId).add(listener);
            }
            return;
        }

        NativeCallback callback = getNativeCallback(adId);
        // Captured before queueing. True means logLoadRequest below already logged the real load,
        // so queueNativeAd logs only loads that waited in the init queue.
        final boolean initReq = adRequestProvider.isInitialized();

        adRequestProvider.runWhenInitialized(() -> queueNativeAd(adId, initReq, context, callback));

        getAdState(adId).markLoadStarted().setLoading(true);
        logLoadRequest("native", adId);
        // Listeners are one-shot: they are cleared after the first load or failure dispatch.
        if (listener != null) getNativeListeners(adId).add(listener);
    }

    public NativeAdBinderFactory<NativeView, NativeViewHolder<NativeView>, NativeAd> createBinderFactory() {
        return new NativeAdBinder<>();
    }

    @Override
    public void destroyNativeAd(String id) {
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
        if (!adRequestProvider.isEnabled()) return null;

        // Premium users get no ads, and the whole native cache with its load times is cleared.
        if (Purchases.isPremium()) {
            Log.i("BGNAdLoader", "Ads were asked while user is premium, clearing ads and returning null.");
            nativeAds.clear();
            nativeLoadTimes.clear();
            return null;
        }

        // Taking an ad removes it and its load time, so each cached ad is handed out once.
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
    public @NonNull Maybe<NativeAdResult<NativeViewHolder<NativeView>, NativeView>> getNativeAdView(Context context, String id) {
        if (!adRequestProvider.isEnabled()) return Maybe.empty();

        NativeAd nativeAd = nativeAds.get(id);

        if (nativeAd != null) {
            nativeAds.remove(id);
            nativeLoadTimes.remove(id);

            NativeViewHolder<NativeView> viewHolder = nativeViewFactory.create(context);
            return Maybe.ofNullable(NativeAdResult.of(viewHolder,
                    createBinderFactory().create(this, viewHolder, id, nativeAd)));
        }

        Log.i("BGNAdLoader", "No ads found with the ID queried. Returning a null optional. ID: " + id);
        return Maybe.empty();
    }

    @Override
    public @NonNull Maybe<NativeAdResult<NativeViewHolder<NativeView>, NativeView>> createNativeAdView(Context context, Object nativeAdObject, String idHint) {
        if (!adRequestProvider.isEnabled()) return Maybe.empty();

        if (Purchases.isPremium()) {
            Log.i("BGNAdLoader", "Ads were asked while user is premium, clearing ads and returning null.");
            nativeAds.clear();
            nativeLoadTimes.clear();
            return Maybe.ofNullable(null);
        }

        NativeAd nativeAd = (NativeAd) nativeAdObject;
        // Reverse lookup by value. An ad that is not in the cache still gets a view, bound under
        // idHint.
        String adId = AdUtils.findKey(nativeAds, nativeAd);

        if (!TextUtils.isEmpty(adId)) {
            nativeAds.remove(adId);
            nativeLoadTimes.remove(adId);
        }

        NativeViewHolder<NativeView> viewHolder = nativeViewFactory.create(context);
        return Maybe.ofNullable(NativeAdResult.of(viewHolder,
                createBinderFactory().create(this, viewHolder, idHint, nativeAd)));
    }

    @Override
    public void addInterstitialListener(String adId, InterstitialListener listener) {
        // A null listener clears the listeners of adId. A null listener with a null id clears all
        // of them.
        if (listener != null) {
            getInterstitialListeners(adId).add(listener);
        } else if (adId != null) {
            getInterstitialListeners(adId).clear();
        } else {
            interstitialListeners.clear();
        }
    }

    @Override
    public void loadInterstitial(Activity activity, String id) {
        if (!adRequestProvider.isEnabled()) {
            adRequestProvider.runWhenInitialized(() -> loadInterstitialDeferred(activity, id));
            return;
        }

        if (!isInterstitialLoaded(activity, id) && !isInterstitialLoading(activity, id)) {
            boolean initReq = adRequestProvider.isInitialized();

            adRequestProvider.runWhenInitialized(() -> loadInterstitialAd(activity, id, initReq));
            logLoadRequest("interstitial", id);
            getAdState(id).markLoadStarted().setLoading(true);
        } else if (isInterstitialLoaded(activity, id)) {
            Log.i("BGNAdLoader", "Interstitial with ID " + id + " already loaded, dispatching...");
            InterstitialAd ad = interstitialAds.get(id);
            if (ad != null) scheduleSuccessDispatch(id, () -> deliverInterstitial(id, ad));
        }
    }

    @Override
    public boolean isInterstitialLoading(Activity activity, String id) {
        if (!adRequestProvider.isEnabled()) return false;

        InterstitialAd interstitialAd = interstitialAds.get(id);
        boolean hasInterstitialEntry = interstitialAds.containsKey(id);

        // Loading means a null placeholder or an AdState still marked loading, with no expired
        // load time.
        return interstitialAd == null &&
                (hasInterstitialEntry || getAdState(id).isLoading()) &&
                !isInterstitialExpired(id);
    }

    private void deliverInterstitial(String id, InterstitialAd ad) {
        InterstitialCallback callback = getInterstitialCallback(id);

        callback.onAdLoaded(ad);
    }

    @Override
    public boolean isInterstitialLoaded(Activity activity, String id) {
        if (!adRequestProvider.isEnabled()) return false;

        InterstitialAd interstitialAd = interstitialAds.get(id);
        // A shown ad stays in the map until released. Its identity key in interstitialShownIds
        // keeps it from counting as loaded again.
        return interstitialAd != null && !interstitialShownIds.contains(AdUtils.identityKey(interstitialAd)) && getAdState(id).canShow() && !isInterstitialExpired(id);
    }

    @Override
    public void showInterstitial(BaseActivity activity, String id) {
        if (!adRequestProvider.isEnabled()) {
            getInterstitialListeners(id).clear();
            return;
        }

        if (isInterstitialLoaded(activity, id)) {
            InterstitialAd ad = interstitialAds.get(id);
            Set<InterstitialListener> listeners = getInterstitialListeners(id);
            // Cooldown of 6 s from the last show. If the ad was shown at elapsed 100,000 ms, a
            // call at 104,000 ms is refused, since 106,000 > 104,000.
            boolean isTimeout = lastInterstitialShownTime + INTERSTITIAL_COOLDOWN > SystemClock.elapsedRealtime();

            if (showTimeoutWarning && isTimeout) {
                Log.w("BGNAdLoader", "Interstitial timeout is active, will not show the ad.");
            }

            // When the ad cannot be shown, listeners still get onAdShown and then onAdClosed, so
            // callers waiting for the close go on.
            if (ad == null || Purchases.isPremium() || isTimeout || activity == null || !activity.isActive()) {
                AdUtils.forEach(listeners, AdmobAdLoader::dispatchInterstitialClose);
                releaseInterstitialShown(null);
                return;
            }

            executor.execute(() -> showInterstitialAsync(activity, id, ad));
            getAdState(id).setShowRequested(true);

            // If the ad was not displayed in time, reset its show state.
            final Handler timeoutHandler = new Handler(Looper.getMainLooper());
            // After 2 s without onAdShown, the timeout fakes shown and closed to listeners and
            // drops the ad. After 5 s showRequested is cleared in any case. The 5 s task sits on
            // timeoutHandler so the timeout path can cancel it.
            AdUtils.postDelayed(2000L, () -> onInterstitialTimeout(id, timeoutHandler, ad));
            timeoutHandler.postDelayed(() -> endInterstitialLoad(id), 5000L);

        }
    }

    /**
     * Failures get the same 1 s floor: a request that failed 400 ms after it started is reported
     * 600 ms later.
     */
    private void scheduleFailDispatch(String id, Runnable successRunnable) {
        final long diff = 1000L - getAdState(id).elapsedSinceLoadStart();

        String message = "Scheduling dispatch fail time with " + diff + " ms.";

        AdUtils.postDelayed(diff, successRunnable);
    }

    /**
     * Marks the id as loading first, so the onAdLoaded this redelivery triggers is recognised and
     * not counted. The delay keeps at least 1 s between load start and delivery: a load started
     * 300 ms ago is delivered after 700 ms.
     */
    private void scheduleSuccessDispatch(String id, Runnable successRunnable) {
        startLoadingTimeout(id);

        final long diff = 1000L - getAdState(id).elapsedSinceLoadStart();

        String message = "Scheduling dispatch success time with " + diff + " ms.";

        AdUtils.postDelayed(diff, successRunnable);
    }

    @Override
    public void addRewardedListener(String id, RewardedAdListener listener) {
        // Same clearing rules as addInterstitialListener.
        if (listener != null) {
            getRewardedListeners(id).add(listener);
        } else if (id != null) {
            getRewardedListeners(id).clear();
        } else {
            rewardedListeners.clear();
        }
    }

    @Override
    public boolean isRewardedLoaded(Activity activity, String id) {
        if (!adRequestProvider.isEnabled()) return false;

        RewardedAd rewardedAd = rewardedAds.get(id);

        return rewardedAd != null &&
                !rewardedShownIds.contains(AdUtils.identityKey(rewardedAd)) &&
                getAdState(id).canShow() &&
                !isRewardedExpired(id);
    }

    @Override
    public void showRewarded(BaseActivity activity, String id) {
        if (!adRequestProvider.isEnabled()) {
            getRewardedListeners(id).clear();
            return;
        }

        if (isRewardedLoaded(activity, id)) {
            RewardedAd ad = rewardedAds.get(id);
            RewardedCallback callback = getRewardedCallback(id);
            Set<RewardedAdListener> listeners = getRewardedListeners(id);

            // With no ad or callback, or for a premium user, listeners still receive onAdShown, an
            // EmptyReward and onAdClosed, so the reward is granted without an ad.
            if (ad == null || callback == null || Purchases.isPremium()) {
                AdUtils.forEach(listeners, l -> {
                    l.onAdShown();
                    l.onUserEarnedReward(new EmptyReward());
                    l.onAdClosed();
                });
                releaseRewardedShown(null);
                return;
            }

            // An inactive activity gets shown and closed but no reward, and the ad is kept for a
            // later show.
            if (activity == null || !activity.isActive()) {
                AdUtils.forEach(listeners, AdmobAdLoader::dispatchRewardedClosed);
                return;
            }

            executor.execute(() -> showRewardedAsync(activity, id, ad, callback));
            getAdState(id).setShowRequested(true);

            // If the ad was not displayed in time, reset its show state.
            final Handler timeoutHandler = new Handler(Looper.getMainLooper());
            // Same guard as for interstitials but after 3 s, and this fallback grants an
            // EmptyReward.
            AdUtils.postDelayed(3000L, () -> onRewardedTimeout(id, timeoutHandler, ad));
            timeoutHandler.postDelayed(() -> endRewardedLoad(id), 5000L);
        }
    }

    @Override
    public void loadRewarded(Activity activity, String id, @Nullable RewardedAdListener listener, boolean initReq) {
        if (!adRequestProvider.isEnabled()) {
            adRequestProvider.runWhenInitialized(() -> loadRewardedNow(activity, id, listener, initReq));
            return;
        }

        // initReq forces a new request. Otherwise a request goes out only when the ad is neither
        // loaded nor in flight; canLoadRewarded is true while a request is pending.
        if (initReq || (!isRewardedLoaded(activity, id) && !canLoadRewarded(activity, id))) {
            boolean initReqFinal = adRequestProvider.isInitialized();

            adRequestProvider.runWhenInitialized(() -> loadRewardedAd(activity, id, initReqFinal));
            logLoadRequest("rewarded video", id);
            getAdState(id).markLoadStarted().setLoading(true);

            if (listener != null) getRewardedListeners(id).add(listener);
        } else {
            if (listener != null) getRewardedListeners(id).add(listener);

            if (isRewardedLoaded(activity, id)) {
                Log.i("BGNAdLoader", "Rewarded video with ID " + id + " already loaded, dispatching...");
                RewardedAd ad = rewardedAds.get(id);
                if (ad != null) scheduleSuccessDispatch(id, () -> deliverRewardedAd(id, ad));
            }
        }
    }

    public boolean canLoadRewarded(Activity activity, String id) {
        if (!adRequestProvider.isEnabled()) return false;

        RewardedAd rewardedAd = rewardedAds.get(id);
        boolean hasRewardedEntry = rewardedAds.containsKey(id);

        return rewardedAd == null &&
                (hasRewardedEntry || getAdState(id).isLoading()) &&
                !isRewardedExpired(id);
    }

    public boolean canRequestNative(String id) {
        if (!adRequestProvider.isEnabled()) return false;
        return isNativeLoaded(id);
    }

    @Override
    public boolean isNativeLoaded(String id) {
        // Checking changes the cache: an expired ad and its load time are removed before false is
        // returned.
        if (isNativeExpired(id)) {
            nativeAds.remove(id);
            nativeLoadTimes.remove(id);
            return false;
        }

        return nativeAds.containsKey(id) && nativeAds.get(id) != null;
    }

    @Override
    public boolean isNativeLoading(String id) {
        if (!adRequestProvider.isEnabled()) return false;
        return nativeAds.containsKey(id) && nativeAds.get(id) == null;
    }

    @Override
    public void loadAppOpen(Activity activity, String id, AppOpenListener listener) {
        if (!adRequestProvider.isEnabled()) {
            adRequestProvider.runWhenInitialized(() -> loadAppOpenDeferred(activity, id, listener));
            return;
        }

        if (isAppOpenLoaded(activity, id) || isAppOpenLoading(activity, id)) {
            if (listener != null) getAppOpenListeners(id).add(listener);

            if (isAppOpenLoaded(activity, id)) {
                Log.i("BGNAdLoader", "App open with ID " + id + " already loaded, dispatching...");
                AppOpenAd ad = appOpenAds.get(id);
                if (ad != null) scheduleSuccessDispatch(id, () -> deliverAppOpen(id, ad));
            }
        } else {
            final boolean initReq = adRequestProvider.isInitialized();

            // Any previous ad under this id is dropped before the new request replaces its entry.
            releaseAppOpenShown(appOpenAds.get(id));

            adRequestProvider.runWhenInitialized(() -> loadAppOpenAd(activity, id, initReq));
            getAdState(id).markLoadStarted().setLoading(true);

            logLoadRequest("app open", id);

            if (listener != null) getAppOpenListeners(id).add(listener);
        }
    }

    @Override
    public boolean isAppOpenLoaded(Activity activity, String id) {
        if (!adRequestProvider.isEnabled()) return false;

        AppOpenAd ad = appOpenAds.get(id);

        if (ad == null) return false;
        // Once shown, an ad stays in the map until it is closed, but it is not reported as loaded.
        if (appOpenShownIds.contains(AdUtils.identityKey(ad))) return false;

        AdState adState = getAdState(id);
        return adState.canShow() && !isAppOpenExpired(id);
    }

    @Override
    public boolean isAppOpenLoading(Activity activity, String id) {
        if (!adRequestProvider.isEnabled()) return false;

        AppOpenAd ad = appOpenAds.get(id);

        boolean hasAppOpenEntry = appOpenAds.containsKey(id);

        return ad == null &&
                (hasAppOpenEntry || getAdState(id).isLoading()) &&
                !isAppOpenExpired(id);
    }

    @Override
    public void showAppOpen(BaseActivity activity, String id) {
        if (!adRequestProvider.isEnabled()) {
            getAppOpenListeners(id).clear();
            return;
        }

        if (isAppOpenLoaded(activity, id)) {
            AppOpenAd ad = appOpenAds.get(id);
            AppOpenCallback callback = getAppOpenCallback(id);
            Set<AppOpenListener> listeners = getAppOpenListeners(id);

            if (ad == null || Purchases.isPremium()) {
                AdUtils.forEach(listeners, AdmobAdLoader::notifyOpenAndCloseOnError);
                releaseAppOpenShown(null);
                return;
            }

            if (activity == null || !activity.isActive()) {
                AdUtils.forEach(listeners, AdmobAdLoader::notifyOpenAndClose);
                return;
            }

            // App open ads are shown on the calling thread. Interstitial and rewarded shows are
            // handed to the executor first.
            try {
                logAdViewRequest("app_open", id);
                ad.setFullScreenContentCallback(callback.fullScreenContentCallback);
                ad.show(activity);
                // On return to the activity, an ad still marked showing is closed through the
                // callback in case no close event arrived. closeDispatched keeps listeners from
                // being told twice.
                activity.addLifecycleCallbacks(new LifecycleCallbacks<BaseActivity>() {
                    @Override
                    public void onResumed(@NonNull BaseActivity activity) {
                        activity.removeLifecycleCallbacks(this);

                        AdState adState = getAdState(id);
                        if (adState.isShowing()) activity.runLater(() -> getAppOpenCallback(id).onAdClosed());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            getAdState(id).setShowRequested(true);

            final Handler timeoutHandler = new Handler(Looper.getMainLooper());
            // The 2 s check uses its own handler, so removeCallbacksAndMessages on timeoutHandler
            // cancels only the 5 s reset.
            new Handler(Looper.getMainLooper()).postDelayed(() -> onAppOpenTimeout(id, timeoutHandler, ad), 2000L);
            timeoutHandler.postDelayed(() -> endAppOpenLoad(id), 5000L);
        }
    }

    @Override
    public boolean isShowing(String id) {
        return getAdState(id).isShowing();
    }

    public void prepareInterstitialShow(Context contextHint) {

    }

    public void prepareRewardedShow(Context contextHint) {

    }

    private void releaseAd(Object adObj, Context contextHint, Set<Integer> ignoredActivityHashCodes) {

    }

    /**
     * Unlike the getXListeners helpers, this reads the map without adding an empty set and leaves
     * the set in place afterwards.
     */
    private <T> void loadIfPresent(Map<String, Set<T>> listeners, String id, AdUtils.Action<T> consumer) {
        AdUtils.forEach(listeners.get(id), consumer);
    }

    private void loadInterstitialAd(Activity activity, String id, boolean initReq) {
        if (isInterstitialLoaded(activity, id)) {
            return;
        }

        // Logged here only when the load waited in the init queue; otherwise loadInterstitial has
        // already logged it.
        if (!initReq) logLoadRequest("interstitial", id);

        // Clear the previous ad.
        final InterstitialAd loadedAd = interstitialAds.get(id);
        releaseInterstitialShown(loadedAd);

        InterstitialAd.load(activity, id, buildAdRequest(), getInterstitialCallback(id).loadCallback);
        // The placeholder marks the request as in flight for isInterstitialLoading.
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
        Analytics.createEvent(application, "ad_request")
                .addParam("ad_type", adType)
                .addParam("ad_id", id)
                .send();
    }

    private void loadNative(Context context, String id, NativeAdListener<NativeAd> listener) {
        loadNativeAd(context, id, listener);
    }

    private void loadAppOpenAd(Activity activity, String id, boolean initReq) {
        if (isAppOpenLoaded(activity, id)) {
            return;
        }

        if (!initReq) logLoadRequest("app open", id);

        int orientation = AdUtils.isLandscape(activity) ? 2 : 1;

        AppOpenAd.load(activity, id, buildAdRequest(), orientation, getAppOpenCallback(id).loadCallback);
        appOpenAds.put(id, null);

        logAdRequest("app_open", id);
    }

    private void loadRewardedNow(Activity activity, String id, RewardedAdListener listener, boolean initReq) {
        loadRewarded(activity, id, listener, initReq);
    }

    private void loadRewardedAd(Activity activity, String id, boolean initReq) {
        if (isRewardedLoaded(activity, id)) {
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

    private void queueNativeAd(String id, boolean initReq, Context context, NativeCallback callback) {
        // canRequestNative is true when an ad is already cached, so a queued request that finds
        // one does nothing.
        if (canRequestNative(id)) return;

        if (!initReq) logLoadRequest("native", id);

        // The null placeholder keeps isNativeLoading true until the callback stores the ad or
        // removes the entry on failure.
        nativeAds.put(id, null);

        runInBackgroundLoad("loadNative", () -> requestNativeAd(context, id, callback));
    }

    private void requestNativeAd(Context context, String id, NativeCallback callback) {
        new AdLoader.Builder(context, id)
                .forNativeAd(callback.nativeAdLoadedListener)
                .withAdListener(callback.adListener)
                .withNativeAdOptions(nativeAdOptions)
                .build()
                .loadAd(buildAdRequest());

        logAdRequest("native", id);
    }

    private InterstitialCallback getInterstitialCallback(String id) {
        return AdUtils.getOrPut(interstitialCallbacks, id, this::createInterstitialCallback);
    }

    private Set<InterstitialListener> getInterstitialListeners(String id) {
        return AdUtils.getOrPut(interstitialListeners, id, LinkedHashSet::new);
    }

    private Set<RewardedAdListener> getRewardedListeners(String id) {
        return AdUtils.getOrPut(rewardedListeners, id, LinkedHashSet::new);
    }

    private Set<AppOpenListener> getAppOpenListeners(String id) {
        return AdUtils.getOrPut(appOpenListeners, id, LinkedHashSet::new);
    }

    private void removeLoadingId(String id) {
        loadingIds.remove(id);
        timeoutTasks.remove(id);
    }

    private Runnable createLoadingTimeout(String id) {
        return () -> removeLoadingId(id);
    }

    private AdRequest buildAdRequest() {
        return adRequestProvider.createAdRequest();
    }

    private AppOpenCallback getAppOpenCallback(String id) {
        return AdUtils.getOrPut(appOpenCallbacks, id, this::createAppOpenCallback);
    }

    /**
     * Keeps one timeout task per id and reschedules it, so repeated redeliveries extend the 15 s
     * window instead of stacking tasks.
     */
    private void startLoadingTimeout(String id) {
        loadingIds.add(id);

        Runnable task = AdUtils.getOrPut(timeoutTasks, id, () -> createLoadingTimeout(id));
        AdUtils.cancelScheduled(task);
        AdUtils.scheduleDelayed(LOAD_TIMEOUT, task);
    }

    /**
     * Returns whether the id was marked loading, and cancels its timeout either way.
     */
    private boolean stopLoadingTimeout(String id) {
        boolean loading = loadingIds.remove(id);

        Runnable timeoutTask = timeoutTasks.remove(id);
        if (timeoutTask != null) AdUtils.cancelScheduled(timeoutTask);

        return loading;
    }

    private NativeCallback getNativeCallback(String id) {
        return AdUtils.getOrPut(nativeCallbacks, id, this::createNativeCallback);
    }

    private void releaseAppOpenShown(AppOpenAd ad) {
        if (ad == null) return;
        appOpenShownIds.remove(AdUtils.identityKey(ad));
        removeAndRelease(appOpenAds, AdUtils.findKey(appOpenAds, ad));
    }

    private Set<NativeAdListener<NativeAd>> getNativeListeners(String id) {
        return AdUtils.getOrPut(nativeListeners, id, LinkedHashSet::new);
    }

    private void releaseInterstitialShown(InterstitialAd ad) {
        if (ad == null) return;
        interstitialShownIds.remove(AdUtils.identityKey(ad));
        removeAndRelease(interstitialAds, AdUtils.findKey(interstitialAds, ad));
    }

    private RewardedCallback getRewardedCallback(String id) {
        return AdUtils.getOrPut(rewardedCallbacks, id, this::createRewardedCallback);
    }

    private void releaseRewardedShown(RewardedAd ad) {
        if (ad == null) return;
        rewardedShownIds.remove(AdUtils.identityKey(ad));
        removeAndRelease(rewardedAds, AdUtils.findKey(rewardedAds, ad));
    }

    private AdState getAdState(String id) {
        return AdUtils.getOrPut(adStates, id, AdState::create);
    }

    /**
     * Removes the entry stored under the id passed as value and releases what it held, waiting
     * while that is still tied to a live screen. A null id, a missing entry or a null placeholder
     * does nothing.
     */
    private void removeAndRelease(Map<?, ?> container, Object value) {
        if (value == null) return;

        Object key = container.remove(value);

        if (key == null) return;

        Runnable task = () -> releaseAdDelayed(key);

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

                Application app = activity.getApplication();

                ValueHolder<Runnable> taskHolder = new ValueHolder<>();
                Application.ActivityLifecycleCallbacks lifecycleCallbacks = new SimpleActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityDestroyed(@NonNull Activity toDestroy) {
                        // Runs the pending unregister now instead of after its 1 s delay, then
                        // releases. getAndSet(null) makes sure the unregister is handed off only
                        // once.
                        if (key == toDestroy) {
                            Runnable timeoutTaskEntry = taskHolder.getAndSet(null);
                            if (timeoutTaskEntry != null) {
                                AdUtils.removePosted(timeoutTaskEntry);
                                AdUtils.post(timeoutTaskEntry);
                            }

                            task.run();
                        }
                    }
                };

                // Unregisters the destroy listener after about 1 s, so the listener lives at most
                // that long. An activity destroyed after that never triggers the release. A failed
                // unregister is posted again up to three times and then dropped.
                Runnable timeoutTask = new Runnable() {
                    private int retries = 0;

                    @Override
                    public void run() {
                        try {
                            app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                            taskHolder.clear();
                            retries = 0;
                        } catch (Exception unhandledException) {
                            retries += 1;

                            if (retries > 3) {
                                taskHolder.clear();
                            } else AdUtils.post(this);
                        }
                    }
                };

                taskHolder.set(timeoutTask);
                AdUtils.postDelayed(1000L, timeoutTask);
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        } else if (key instanceof View) {
            View view = (View) key;

            // An attached view is released only once it detaches, and removing it from its parent
            // below causes that detach. A view that is already detached is released at once.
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

    private NativeCallback createNativeCallback() {
        return new NativeCallback() {
            private void forListeners(AdUtils.Action<NativeAdListener<NativeAd>> call) {
                // One callback exists per id, and it finds its id by reverse lookup in the
                // callback map. A callback missing from the map yields no id, and its listener
                // calls are skipped.
                String id = AdUtils.findKey(nativeCallbacks, this);
                if (id == null) return;
                AdUtils.forEach(getNativeListeners(id), call);
            }

            private String currentId() {
                String id = AdUtils.findKey(nativeCallbacks, this);
                return id != null ? id : "";
            }

            @Override
            public void onAdLoaded(NativeAd ad) {
                String id = currentId();
                String adapter = Maybe.ofNullable(ad.getResponseInfo())
                        .map(ResponseInfo::getMediationAdapterClassName)
                        .orElse("");

                Log.i("BGNAdLoader", "Native onAdLoaded with ID: " + currentId() + ", adapter: " + adapter);

                AdmobAdLoader.this.onAdLoaded("native", id);

                // With no id the ad is not cached and no listener is notified.
                if (!TextUtils.isEmpty(id)) {
                    nativeAds.put(id, ad);
                    nativeLoadTimes.put(id, SystemClock.elapsedRealtime());
                }
                getAdState(currentId()).reset();

                forListeners(l -> l.onAdLoaded(ad));
                getNativeListeners(currentId()).clear();
            }

            @Override
            public void onAdClosed() {
                AdState adState = getAdState(currentId());
                adState.reset();
                forListeners(NativeAdListener::onAdClosed);
            }

            @Override
            public void onAdFailedToLoad(String errorMessage) {
                super.onAdFailedToLoad(errorMessage);

                String id = currentId();

                Log.e("BGNAdLoader", "Native ad failed to load: " + errorMessage);

                nativeAds.remove(id);
                nativeLoadTimes.remove(id);

                AdState adState = getAdState(currentId());
                adState.reset();

                scheduleFailDispatch(currentId(), () -> {
                    forListeners(l -> l.onAdFailedToLoad(errorMessage));
                    getNativeListeners(currentId()).clear();
                });
            }
        };
    }

    private InterstitialCallback createInterstitialCallback() {
        return new InterstitialCallback() {
            private void forListeners(AdUtils.Action<InterstitialListener> call) {
                AdUtils.forEach(getInterstitialListeners(currentId()), call);
            }

            private String currentId() {
                String id = AdUtils.findKey(interstitialCallbacks, this);
                return id != null ? id : "";
            }

            private InterstitialAd currentAd() {
                String id = AdUtils.findKey(interstitialCallbacks, this);
                return id != null ? interstitialAds.get(id) : null;
            }

            @Override
            public final void onAdLoaded(@NonNull InterstitialAd ad) {
                // The id comes from the ad's unit id. It matches the map key because the load was
                // requested with that id as the unit id.
                String id = ad.getAdUnitId();
                AdmobAdLoader.this.onAdLoaded("interstitial", id);

                String adapter = Maybe.ofNullable(ad.getResponseInfo())
                        .map(ResponseInfo::getMediationAdapterClassName)
                        .orElse("");

                Log.i("BGNAdLoader", "Interstitial onAdLoaded with ID: " + currentId() + ", adapter: " + adapter);

                interstitialLoadTimes.put(id, SystemClock.elapsedRealtime());
                interstitialAds.put(id, ad);
                getAdState(currentId()).setLoading(false);

                forListeners(l -> l.onAdLoaded(id));
            }

            @Override
            public void onAdFailedToLoad(String errorMessage) {
                scheduleFailDispatch(currentId(), () -> {
                    Log.i("BGNAdLoader", "Interstitial onAdError: " + errorMessage);

                    forListeners(l -> l.onAdFailedToLoad(errorMessage));

                    interstitialLoadTimes.remove(currentId());
                    getAdState(currentId()).setLoading(false);
                    getInterstitialListeners(currentId()).clear();
                    removeAndRelease(interstitialAds, currentId());
                });
            }

            @Override
            public void onAdFailedToShow(String errorMessage) {
                // The ad is dropped at once, while listeners hear of the failure after the 1 s
                // floor.
                removeAndRelease(interstitialAds, currentId());

                scheduleFailDispatch(currentId(), () -> {
                    Log.i("BGNAdLoader", "Interstitial onAdError: " + errorMessage);

                    forListeners(l -> l.onAdFailedToShow(errorMessage));

                    interstitialLoadTimes.remove(currentId());
                    getAdState(currentId()).setLoading(false);
                    getInterstitialListeners(currentId()).clear();
                });
            }

            @Override
            public void onAdClosed() {
                // Both the SDK close and the resume fallback in showInterstitialAsync may call
                // this. The first call notifies listeners and sets closeDispatched; a later one
                // only resets the state.
                releaseInterstitialShown(currentAd());
                removeAndRelease(interstitialAds, currentId());

                AdState adState = getAdState(currentId());
                if (adState.isCloseDispatched()) {
                    getAdState(currentId()).reset();
                    return;
                }

                Log.i("BGNAdLoader", "Interstitial onAdHidden, id: " + currentId());

                adState.reset().setCloseDispatched(true);
                forListeners(InterstitialListener::onAdClosed);
                getInterstitialListeners(currentId()).clear();
            }

            @Override
            public void onAdShown() {
                trackInterstitialShown(currentAd());
                Log.i("BGNAdLoader", "Interstitial onAdShown, id: " + currentId());
                forListeners(InterstitialListener::onAdShown);

                logAdView("interstitial", currentId());
                getAdState(currentId())
                        .setShowRequested(true)
                        .setShowing(true);
            }
        };
    }

    private RewardedCallback createRewardedCallback() {
        return new RewardedCallback() {
            private void forListeners(AdUtils.Action<RewardedAdListener> call) {
                String id = AdUtils.findKey(rewardedCallbacks, this);
                if (id == null) return;
                AdUtils.forEach(getRewardedListeners(id), call);
            }

            private String currentId() {
                String id = AdUtils.findKey(rewardedCallbacks, this);
                return id != null ? id : "";
            }

            private RewardedAd currentAd() {
                String id = AdUtils.findKey(rewardedCallbacks, this);
                return id != null ? rewardedAds.get(id) : null;
            }

            @Override
            public void onAdLoaded(@Nullable RewardedAd ad) {
                String id = currentId();
                // The ad may be null. The adapter name then falls back to an empty string, and the
                // stored null reads as a request still in flight.
                String adapter = Maybe.ofNullable(ad)
                        .map(RewardedAd::getResponseInfo)
                        .map(ResponseInfo::getMediationAdapterClassName)
                        .orElse("");

                Log.i("BGNAdLoader", "Rewarded onAdFetched with ID: " + currentId() + ", adapter: " + adapter);

                AdmobAdLoader.this.onAdLoaded("rewarded", currentId());
                rewardedLoadTimes.put(currentId(), SystemClock.elapsedRealtime());
                rewardedAds.put(currentId(), ad);

                AdState adState = getAdState(currentId());
                adState.setLoading(false);

                forListeners(l -> l.onAdLoaded(id));
            }

            @Override
            public void onAdFailedToLoad(@Nullable String adError) {
                removeAndRelease(rewardedAds, currentId());

                scheduleFailDispatch(currentId(), () -> {
                    Log.i("BGNAdLoader", "Rewarded onError: " + adError);
                    rewardedLoadTimes.remove(currentId());
                    AdState adState = getAdState(currentId());
                    adState.reset();

                    forListeners(l -> l.onAdFailedToLoad(adError));
                    getRewardedListeners(currentId()).clear();
                });
            }

            @Override
            public void onAdClosed() {
                releaseRewardedShown(currentAd());
                removeAndRelease(rewardedAds, currentId());

                AdState adState = getAdState(currentId());
                if (adState.isCloseDispatched()) {
                    getAdState(currentId()).reset();
                    return;
                }

                Log.i("BGNAdLoader", "Rewarded onAdHidden, id: " + currentId());

                adState.reset().setCloseDispatched(true);
                forListeners(RewardedAdListener::onAdClosed);
                getRewardedListeners(currentId()).clear();
            }


            @Override
            public void onAdFailedToShow(@Nullable String errorMessage) {
                Log.e("BGNAdLoader", "Rewarded onAdFailedToShow: " + errorMessage);

                // Unlike the other failures, this one is reported at once, without the 1 s floor.
                forListeners(l -> l.onAdFailedToShow(errorMessage));
                getRewardedListeners(currentId()).clear();

                removeAndRelease(rewardedAds, currentId());
            }

            @Override
            public void onAdShown() {
                Log.i("BGNAdLoader", "Rewarded onAdShown, id: " + currentId());
                trackRewardedShown(currentAd());
                forListeners(RewardedAdListener::onAdShown);

                logAdView("rewarded_video", currentId());
                getAdState(currentId())
                        .setShowRequested(true)
                        .setShowing(true);
            }

            @Override
            public void onUserEarnedReward(@Nullable Object userObject) {
                Log.i("BGNAdLoader", "Rewarded onAdCompleted");
                forListeners(l -> l.onUserEarnedReward(userObject));
            }
        };
    }

    private AppOpenCallback createAppOpenCallback() {
        return new AppOpenCallback() {
            private void forListeners(AdUtils.Action<AppOpenListener> call) {
                String id = AdUtils.findKey(appOpenCallbacks, this);
                if (id != null) {
                    AdUtils.forEach(AdUtils.getOrPut(appOpenListeners, id, LinkedHashSet::new), call);
                }
            }

            private String currentId() {
                String id = AdUtils.findKey(appOpenCallbacks, this);
                return id != null ? id : "";
            }

            private AppOpenAd currentAd() {
                String id = AdUtils.findKey(appOpenCallbacks, this);
                return id != null ? appOpenAds.get(id) : null;
            }

            @Override
            public void onAdLoaded(@Nullable AppOpenAd appOpenAd) {
                String id = currentId();
                AdmobAdLoader.this.onAdLoaded("app_open", id);
                AdState adState = getAdState(id);

                adState.setLoading(false);
                appOpenLoadTimes.put(id, SystemClock.elapsedRealtime());
                appOpenAds.put(id, appOpenAd);

                String adapter = Maybe.ofNullable(appOpenAd)
                        .map(AppOpenAd::getResponseInfo)
                        .map(ResponseInfo::getMediationAdapterClassName)
                        .orElse("");

                Log.i("BGNAdLoader", "AppOpen onAdFetched with ID: " + currentId() + ", adapter: " + adapter);

                forListeners(l -> l.onAdLoaded(id));
            }

            @Override
            public void onAdFailedToLoad(String errorMessage) {
                removeAndRelease(appOpenAds, currentId());

                scheduleFailDispatch(currentId(), () -> {
                    String id = currentId();
                    AdState adState = getAdState(id);

                    adState.setLoading(false);
                    appOpenLoadTimes.remove(id);

                    Log.i("BGNAdLoader", "AppOpen onAdFailedToLoad. Error: " + errorMessage);

                    forListeners(l -> l.onAdFailedToLoad(errorMessage));
                    getAppOpenListeners(currentId()).clear();
                });
            }

            @Override
            public void onAdFailedToShow(String errorMessage) {
                String id = currentId();

                AdState adState = getAdState(id);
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

                getAdState(id)
                        .setShowRequested(true)
                        .setShowing(true);
                trackAppOpenShown(currentAd());

                logAdView("app_open", id);

                Log.i("BGNAdLoader", "AppOpen onAdOpened. ID: " + id);

                forListeners(AppOpenListener::onAdShown);
            }

            @Override
            public void onAdClosed() {
                String id = currentId();

                releaseAppOpenShown(currentAd());
                removeAndRelease(appOpenAds, currentId());

                AdState adState = getAdState(id);
                if (adState.isCloseDispatched()) {
                    adState.reset();
                } else {
                    Log.i("BGNAdLoader", "AppOpen onAdClosed. ID: " + id);

                    adState.reset().setCloseDispatched(true);
                    forListeners(AppOpenListener::onAdClosed);
                    getAppOpenListeners(currentId()).clear();
                }
            }
        };
    }

    /**
     * If the task throws on the background thread, the same task runs again on the main thread,
     * and a failure there is not caught here.
     */
    private void runInBackgroundLoad(String loadWhat, Runnable task) {
        AdUtils.runInBackground(() -> {
            try {
                task.run();
                if (AdUtils.isLoggingEnabled()) {
                    String message = loadWhat + ": Load from background successful.";
                }
            } catch (Exception e) {
                if (AdUtils.isLoggingEnabled())
                    Log.e("BGNAdLoader", loadWhat + ": Load from background failed. Redirecting to main thread.", e);
                AdUtils.runOnMainThread(task);
            }
        });
    }

    private void endAppOpenLoad(String id) {
        getAdState(id).setShowRequested(false);
    }

    private void trackAppOpenShown(AppOpenAd toShow) {
        if (toShow == null) return;
        appOpenShownIds.add(AdUtils.identityKey(toShow));
    }

    private void endInterstitialLoad(String id) {
        getAdState(id).setShowRequested(false);
    }

    private void trackInterstitialShown(InterstitialAd toShow) {
        if (toShow == null) return;
        interstitialShownIds.add(AdUtils.identityKey(toShow));
    }

    private void trackRewardedShown(RewardedAd toShow) {
        if (toShow == null) return;
        rewardedShownIds.add(AdUtils.identityKey(toShow));
    }

    private void showInterstitialAsync(BaseActivity activity, String id, InterstitialAd ad) {
        prepareInterstitialShow(activity);
        AdUtils.runOnMainThread(() -> {
            try {
                logAdViewRequest("interstitial", id);
                ad.setFullScreenContentCallback(getInterstitialCallback(id).fullScreenContentCallback);
                ad.show(activity);
                // The cooldown is stamped at the show call and again when the activity resumes, so
                // the 6 s run from the dismissal.
                lastInterstitialShownTime = SystemClock.elapsedRealtime();
                activity.addLifecycleCallbacks(new LifecycleCallbacks<BaseActivity>() {
                    @Override
                    public void onResumed(@NonNull BaseActivity activity) {
                        activity.removeLifecycleCallbacks(this);

                        AdState adState = getAdState(id);
                        if (adState.isShowing())
                            activity.runLater(() -> getInterstitialCallback(id).onAdClosed());

                        lastInterstitialShownTime = SystemClock.elapsedRealtime();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void endRewardedLoad(String id) {
        getAdState(id).setShowRequested(false);
    }

    private void showRewardedAsync(BaseActivity activity, String id, RewardedAd ad, RewardedCallback callback) {
        prepareRewardedShow(activity);
        AdUtils.runOnMainThread(() -> showRewardedNow(id, ad, callback, activity));
    }

    private void showRewardedNow(String id, RewardedAd ad, RewardedCallback callback, BaseActivity activity) {
        try {
            logAdViewRequest("rewarded", id);
            ad.setFullScreenContentCallback(callback.fullScreenContentCallback);
            ad.show(activity, callback.rewardListener);
            activity.addLifecycleCallbacks(new LifecycleCallbacks<BaseActivity>() {
                @Override
                public void onResumed(@NonNull BaseActivity activity) {
                    activity.removeLifecycleCallbacks(this);

                    AdState adState = getAdState(id);
                    if (adState.isShowing())
                        activity.runLater(() -> getRewardedCallback(id).onAdClosed());
                }
            });
        } catch (Exception ignored) {
        }
    }

    public boolean isInterstitialExpired(String id) {
        // A missing or zero load time means never expired. With a one-hour lifetime, an ad loaded
        // at elapsed 10,000 ms is expired from 3,610,000 ms on. elapsedRealtime keeps counting
        // during sleep and ignores wall-clock changes.
        long loadTime = AdUtils.getOrDefault(interstitialLoadTimes, id, 0L);
        if (loadTime <= 0L) return false;

        return SystemClock.elapsedRealtime() >= loadTime + ONE_HOUR;
    }

    public boolean isRewardedExpired(String id) {
        long loadTime = AdUtils.getOrDefault(rewardedLoadTimes, id, 0L);
        if (loadTime <= 0L) return false;

        return SystemClock.elapsedRealtime() >= loadTime + ONE_HOUR;
    }

    public boolean isNativeExpired(String id) {
        long loadTime = AdUtils.getOrDefault(nativeLoadTimes, id, 0L);
        if (loadTime <= 0L) return false;

        return SystemClock.elapsedRealtime() >= loadTime + ONE_HOUR;
    }

    public boolean isAppOpenExpired(String id) {
        long loadTime = AdUtils.getOrDefault(appOpenLoadTimes, id, 0L);
        if (loadTime <= 0L) return false;

        // App open ads last four hours, that is 14,400,000 ms after their load time.
        return SystemClock.elapsedRealtime() >= loadTime + TimeUnit.HOURS.toMillis(4L);
    }

    private void releaseAdNow(Object adObj) {
        releaseAd(adObj, null, new HashSet<>());
    }

    private void releaseAdDelayed(Object adObj) {
        AdUtils.scheduleDelayed(2000L, () -> releaseAdNow(adObj));
    }

    private void loadInterstitialDeferred(Activity activity, String id) {
        loadInterstitial(activity, id);
    }

    /**
     * onAdClosed is posted, so it runs after onAdShown rather than inside this call.
     */
    private static void dispatchInterstitialClose(InterstitialListener l) {
        l.onAdShown();
        AdUtils.post(l::onAdClosed);
    }

    private void loadAppOpenDeferred(Activity activity, String id, AppOpenListener listener) {
        loadAppOpen(activity, id, listener);
    }

    private static void notifyOpenAndCloseOnError(AppOpenListener l) {
        l.onAdShown();
        l.onAdClosed();
    }

    private static void notifyOpenAndClose(AppOpenListener l) {
        l.onAdShown();
        l.onAdClosed();
    }

    /**
     * Redelivery goes through the same callback as a fresh load, so listeners see both the same
     * way.
     */
    private void deliverAppOpen(String id, AppOpenAd ad) {
        AppOpenCallback callback = getAppOpenCallback(id);

        callback.onAdLoaded(ad);
    }

    private void deliverNativeAd(String id, NativeAd ad) {
        NativeCallback callback = getNativeCallback(id);

        callback.onAdLoaded(ad);
    }

    private void deliverRewardedAd(String id, RewardedAd ad) {
        RewardedCallback callback = getRewardedCallback(id);

        callback.onAdLoaded(ad);
    }

    private void onInterstitialTimeout(String id, Handler timeoutHandler, InterstitialAd ad) {
        AdState adState = getAdState(id);
        if (!adState.isShowRequested() || adState.isShowing()) return;

        loadIfPresent(interstitialListeners, id, l -> {
            l.onAdShown();
            l.onAdClosed();
        });

        // The ad is dropped and the pending 5 s reset is cancelled, since the state is already
        // cleared here.
        adState.setShowRequested(false).setShowing(false);
        timeoutHandler.removeCallbacksAndMessages(null);
        releaseInterstitialShown(ad);
    }

    private void onAppOpenTimeout(String id, Handler timeoutHandler, AppOpenAd ad) {
        AdState adState = getAdState(id);
        if (!adState.isShowRequested() || adState.isShowing()) return;

        loadIfPresent(appOpenListeners, id, AdmobAdLoader::notifyOpenAndCloseOnTimeout);

        adState.setShowRequested(false).setShowing(false);
        timeoutHandler.removeCallbacksAndMessages(null);
        releaseAppOpenShown(ad);
    }

    private static void notifyOpenAndCloseOnTimeout(AppOpenListener l) {
        l.onAdShown();
        l.onAdClosed();
    }

    private void onRewardedTimeout(String id, Handler timeoutHandler, RewardedAd ad) {
        AdState adState = getAdState(id).setShowRequested(true);
        if (!adState.isShowRequested() || adState.isShowing()) return;

        loadIfPresent(rewardedListeners, id, l -> {
            l.onAdShown();
            l.onUserEarnedReward(new EmptyReward());
            l.onAdClosed();
        });
        adState.setShowRequested(false).setShowing(false);

        timeoutHandler.removeCallbacksAndMessages(null);
        releaseRewardedShown(ad);
    }

    private static void dispatchRewardedClosed(RewardedAdListener l) {
        l.onAdShown();
        l.onAdClosed();
    }
}
