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
     * Null until setHandler is called. Until then every call reaches the dummy handler, which
     * reports misuse.
     */
    private static AdProvider<? extends ViewGroup, ? extends ViewGroup, ?> handler = null;

    public static void setAdCallback(String adUnit, AdCallback callback) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.setAdCallback(adUnit, callback);
    }

    public static void setRewardListener(String rewardedAdUnit, AdDisplayListener callback) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.setRewardListener(rewardedAdUnit, callback);
    }

    /**
     * The dummy handler ignores removeAdUnit without reporting, so this call is silent before
     * registration.
     */
    public static void removeAdUnit(String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.removeAdUnit(unitId);
    }

    /**
     * The cast is unchecked and only satisfies generics. Type arguments are erased, so nothing is
     * verified at runtime.
     */
    private static <T extends ViewGroup, U extends ViewGroup, V> AdProvider<T, U, V> currentHandler() {
        // handler is read on every call, so a handler set later applies to all following calls.
        return (AdProvider<T, U, V>) (handler != null ? handler : DummyAdRequestHandler.getInstance());
    }

    /**
     * Null whenever no handler is registered, since the dummy handler returns null.
     */
    @Nullable
    public static Object getNativeAd(String adUnit) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.getNativeAd(adUnit);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public static void setHandler(@NonNull AdProvider<? extends ViewGroup, ? extends ViewGroup, ?> handler) {
        // The handler is stored before its application is read, so the suffix comes from the new
        // handler.
        AdRequests.handler = handler;
        AppUtils.setWebViewDataSuffix(handler.getApplication());
    }

    public static boolean isAdAvailable(String adUnit) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.isAdAvailable(adUnit);
    }

    public static boolean canShowInterstitial(Activity activity, String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.canShowInterstitial(activity, unitId);
    }

    public static boolean canShowNative(Activity focusedActivity, String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.canShowNative(focusedActivity, unitId);
    }

    public static boolean canShowRewarded(Activity activity, String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.canShowRewarded(activity, unitId);
    }

    public static boolean isRewardedReady(Activity activity, String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.isRewardedReady(activity, unitId);
    }

    public static boolean isInterstitialLoaded(String adUnit) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.isInterstitialLoaded(adUnit);
    }

    public static boolean canShowBanner(Activity activity, String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        return handler.canShowBanner(activity, unitId);
    }

    public static void loadInterstitial(Activity activity, String unitId, AdEventListener listener) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.loadInterstitial(activity, unitId, listener);
    }

    public static void showInterstitial(Activity activity, String unitId) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.showInterstitial(activity, unitId);
    }

    /**
     * showAlways is passed as the provider's immersive argument.
     */
    public static void showRewardedAd(Activity activity, String unitId, @Nullable AdDisplayListener callback, boolean showAlways) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.showRewardedAd(activity, unitId, callback, showAlways);
    }

    public static void attachNative(BgnBaseActivity activity, String nativeAdUnit) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.attachNative(activity, nativeAdUnit);
    }

    public static void detachBanner(BgnBaseActivity activity, String bannerAdUnit) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.detachBanner(activity, bannerAdUnit);
    }

    public static void attachBanner(BgnBaseActivity activity, String bannerAdUnit) {
        AdProvider<?, ?, ?> handler = currentHandler();
        handler.attachBanner(activity, bannerAdUnit);
    }
}
