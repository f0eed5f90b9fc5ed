/*
 * Static facade that routes ad requests, queries and display calls to a single registered
 * AdProvider. Each method resolves the provider at call time through currentHandler. Calls made
 * before setHandler reach the dummy, which reports misuse and answers false or null, while later
 * calls reach the registered provider. The only static state is the handler field, and setHandler
 * may be called again to replace it.
 */
package ads;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.syvano.core.BgnBaseActivity;
import com.syvano.utils.AppUtils;

/**
 * Ad request helper class.
 * Calls go to the registered handler, or to a dummy handler while none is set.
 */
public class AdRequests {
    /**
     * Null until setHandler runs; currentHandler substitutes the dummy while it is null.
     */
    private static AdProvider<? extends ViewGroup, ? extends ViewGroup, ?> handler = null;

    public static void addInterstitialListener(String adUnit, AdCallback callback) {
        // Read once into a local, so the lookup and the call use the same provider; every method
        // below follows this pattern.
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.addInterstitialListener(adUnit, callback);
    }

    public static void addRewardedListener(String rewardedAdUnit, AdDisplayListener callback) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.addRewardedListener(rewardedAdUnit, callback);
    }

    /**
     * The dummy handler ignores destroyNativeAd without reporting, so this call is silent before
     * registration.
     */
    public static void destroyNativeAd(String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.destroyNativeAd(unitId);
    }

    /**
     * Unchecked cast: the stored wildcard types are unknown, so any T, U and V is accepted, and
     * the public methods bind them to wildcards and pass only strings, activities and listeners.
     */
    private static <T extends ViewGroup, U extends ViewGroup, V> AdProvider<T, U, V> currentHandler() {
        return (AdProvider<T, U, V>) (handler != null ? handler : DummyAdRequestHandler.getInstance());
    }

    /**
     * Returns the provider's native ad as a plain Object; before registration the dummy gives
     * null.
     */
    @Nullable
    public static Object getNativeAd(String adUnit) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.getNativeAd(adUnit);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public static void setHandler(@NonNull AdProvider<? extends ViewGroup, ? extends ViewGroup, ?> handler) {
        AdRequests.handler = handler;
        AppUtils.setWebViewDataSuffix(handler.getApplication());
    }

    /**
     * The query methods below report the provider's answer unchanged; under the dummy each one is
     * false.
     */
    public static boolean isNativeLoading(String adUnit) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.isNativeLoading(adUnit);
    }

    public static boolean hasAppOpenAd(Activity activity, String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.hasAppOpenAd(activity, unitId);
    }

    public static boolean isAppOpenLoading(Activity focusedActivity, String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.isAppOpenLoading(focusedActivity, unitId);
    }

    public static boolean hasInterstitial(Activity activity, String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.hasInterstitial(activity, unitId);
    }

    public static boolean isInterstitialLoading(Activity activity, String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.isInterstitialLoading(activity, unitId);
    }

    public static boolean isInterstitialLoaded(String adUnit) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.isInterstitialLoaded(adUnit);
    }

    public static boolean hasRewardedAd(Activity activity, String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.hasRewardedAd(activity, unitId);
    }

    /**
     * The listener goes straight to the provider; the dummy reports misuse and never calls it
     * back.
     */
    public static void requestAppOpenAd(Activity activity, String unitId, AdEventListener listener) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.requestAppOpenAd(activity, unitId, listener);
    }

    public static void requestInterstitial(Activity activity, String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.requestInterstitial(activity, unitId);
    }

    /**
     * The nullable callback and the forceRequest flag pass through unchanged to the provider.
     */
    public static void requestRewardedAd(Activity activity, String unitId, @Nullable AdDisplayListener callback, boolean forceRequest) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.requestRewardedAd(activity, unitId, callback, forceRequest);
    }

    /**
     * Show methods take a BgnBaseActivity, while request and query methods accept any Activity.
     */
    public static void showAppOpenAd(BgnBaseActivity activity, String adUnit) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.showAppOpenAd(activity, adUnit);
    }

    public static void showInterstitial(BgnBaseActivity activity, String adUnit) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.showInterstitial(activity, adUnit);
    }

    public static void showRewardedAd(BgnBaseActivity activity, String adUnit) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.showRewardedAd(activity, adUnit);
    }
}
