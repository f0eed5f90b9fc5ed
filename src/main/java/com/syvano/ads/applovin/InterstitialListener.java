/*
 * Per-placement interstitial listener. The loader's shared interstitial listener forwards each SDK
 * event to the instance stored for a placement, and the instance resolves that placement by
 * reverse lookup in interstitialListenersByPlacement (empty when unregistered). It updates the
 * placement's holder, load and request stamps and PlacementState, notifies registered
 * InterstitialCallbacks, and logs view and load-time analytics. Failures release the wrapper at
 * once but notify callbacks only after the loader's fail dispatch delay.
 */
package com.syvano.ads.applovin;

import adcore.InterstitialCallback;
import adcore.PlacementState;

import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import utils.Threads;

class InterstitialListener extends FullscreenListener {
    final ApplovinMaxAdLoader adLoader;

    InterstitialListener(ApplovinMaxAdLoader adLoader) {
        this.adLoader = adLoader;
    }

    private MaxInterstitialAd getInterstitialAd() {
        return adLoader.getAdWrapper(adLoader.interstitialAds, getPlacementId()).getAd();
    }

    private String getPlacementId() {
        String k = Threads.keyOf(adLoader.interstitialListenersByPlacement, this);
        return k != null ? k : "";
    }

    @Override
    public void onAdDisplayFailed(String details) {
        // Only error code -23 clears the SDK preference before the failure is handled.
        if (getErrorCode() == -23) {
            adLoader.clearFullscreenBlockPref();
        }
        adLoader.releaseAdWrapper(adLoader.interstitialAds, getPlacementId());
        adLoader.scheduleFailDispatch(getPlacementId(), () -> handleShowError(details));
    }

    private void handleShowError(String details) {
        Log.i("BGNAdLoader", "Interstitial onAdError: " + details);
        notifyCallbacks(s -> notifyShowError(details, s));
        adLoader.interstitialLoadedTimes.remove(getPlacementId());
        // Display failure resets the whole placement state, which also clears the reservation made
        // by showInterstitial.
        adLoader.getPlacementState(getPlacementId()).reset();
        adLoader.getInterstitialCallbacks(getPlacementId()).clear();
    }

    private static void notifyLoadError(String details, InterstitialCallback s) {
        s.onAdFailedToLoad(details);
    }

    private static void notifyShowError(String details, InterstitialCallback s) {
        s.onAdFailedToShow(details);
    }

    @Override
    public void onAdHidden() {
        adLoader.releaseInterstitial(getPlacementId(), getInterstitialAd());
        adLoader.releaseAdWrapper(adLoader.interstitialAds, getPlacementId());

        PlacementState s = adLoader.getPlacementState(getPlacementId());

        // requeued is set by the first hidden event and cleared by logAdViewRequest, so a repeated
        // hidden event for the same show only resets state.
        if (s.isRequeued()) {
            s.reset();
        } else {
            Log.i("BGNAdLoader", "Interstitial onAdHidden, id: " + getPlacementId());
            adLoader.getPlacementState(getPlacementId()).reset().setRequeued(true);

            notifyCallbacks(InterstitialCallback::onAdClosed);
            adLoader.getInterstitialCallbacks(getPlacementId()).clear();
        }
    }

    @Override
    public void onAdLoadFailed(String details) {
        adLoader.releaseAdWrapper(adLoader.interstitialAds, getPlacementId());

        adLoader.scheduleFailDispatch(getPlacementId(), () -> handleLoadError(details));
    }

    private void handleLoadError(String details) {
        Log.i("BGNAdLoader", "Interstitial onAdError: " + details);
        notifyCallbacks(s -> notifyLoadError(details, s));
        // Load failures drop the request stamp too, so a failed attempt never feeds a later
        // duration.
        adLoader.interstitialRequestTimes.remove(getPlacementId());
        adLoader.interstitialLoadedTimes.remove(getPlacementId());
        adLoader.getPlacementState(getPlacementId()).reset();
        adLoader.getInterstitialCallbacks(getPlacementId()).clear();
        adLoader.releaseAdWrapper(adLoader.interstitialAds, getPlacementId());
    }

    private static void notifyAdLoaded(String placement, InterstitialCallback s) {
        s.onAdLoaded(placement);
    }

    @Override
    public void onAdShown() {
        adLoader.trackInterstitialAd(getInterstitialAd());

        Log.i("BGNAdLoader", "Interstitial onAdShown, id: " + getPlacementId());
        notifyCallbacks(InterstitialCallback::onAdShown);
        adLoader.logAdView("interstitial", getPlacementId());
        // Reserved hides the placement from isInterstitialLoaded, and suspended turns the
        // two-second show timeout into a no-op.
        adLoader.getPlacementState(getPlacementId()).setReserved(true).setSuspended(true);
    }

    @Override
    void onAdLoaded(@NonNull MaxAd ad) {
        String placement = getPlacementId();
        AdHolder h = adLoader.getAdWrapper(adLoader.interstitialAds, placement);
        adLoader.logAdLoaded("interstitial", placement);
        String network = ad.getNetworkName();
        Log.i("BGNAdLoader", "Interstitial onAdLoaded with ID: " + getPlacementId() + ", network name: " + network);
        adLoader.interstitialLoadedTimes.put(placement, SystemClock.elapsedRealtime());

        // Only the first load after a preload request has a request stamp; replays of a loaded ad
        // find none and log no duration. Example: requested at 50000 ms and loaded at 53700 ms
        // gives 3700 ms, truncated to 3 seconds.
        if (adLoader.interstitialRequestTimes.containsKey(placement)) {
            long requestTime = Threads.getOrDefault(adLoader.interstitialRequestTimes, placement, 0L);
            long loadTime = Threads.getOrDefault(adLoader.interstitialLoadedTimes, placement, 0L);

            if (requestTime != 0 && loadTime != 0) {
                long elapsedMillis = loadTime - requestTime;
                long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);
                adLoader.logAdLoadTime(elapsedSeconds);
                adLoader.interstitialRequestTimes.remove(placement);
            }
        }

        h.setState(AdState.LOADED);
        h.setAd(ad);
        adLoader.getPlacementState(getPlacementId()).setLoading(false);
        // Callbacks stay registered after loading, so they also receive shown and closed.
        notifyCallbacks(s -> notifyAdLoaded(placement, s));
    }

    private void notifyCallbacks(Threads.Action<InterstitialCallback> action) {
        Threads.forEachSafe(Threads.getOrCreate(adLoader.interstitialCallbacks, getPlacementId(), LinkedHashSet::new), action);
    }
}
