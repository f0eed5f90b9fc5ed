/*
 * Contract for an ad backend keyed by ad unit strings, covering rewarded, app open, interstitial
 * and native ads. It lets callers request or load ads, query readiness, show ads, add listeners
 * and log views. The type parameters fix the native view, banner view and loaded native ad types,
 * so native ad results stay typed end to end. AdRequests forwards its static calls to one
 * registered implementation, or to DummyAdRequestHandler before registration.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.syvano.core.BgnBaseActivity;
import com.syvano.utils.NullableChain;

import util.KeyValue;

public interface AdProvider<NativeView extends ViewGroup, BannerView extends ViewGroup, NativeAdObject> {
    void showRewardedAd(BgnBaseActivity activity, String adUnit);

    void showAppOpenAd(BgnBaseActivity activity, String adUnit);

    void showInterstitial(BgnBaseActivity activity, String adUnit);

    /**
     * AdRequests.setHandler calls this during registration, so it must already return the
     * application at that point.
     */
    Application getApplication();

    void requestAppOpenAd(Activity activity, String adUnit, AdEventListener listener);

    void loadNativeAd(Context context, String adUnit, AdLoadCallback<NativeAdObject> callback);

    void addInterstitialListener(String adUnit, AdCallback callback);

    void logAdView(String adType, String adUnit);

    void addRewardedListener(String adUnit, AdDisplayListener listener);

    void logAdViewRequest(String adType, String adUnit);

    boolean isNativeLoading(String adUnit);
    boolean isInterstitialLoaded(String adUnit);

    boolean isAppOpenLoading(Activity focusedActivity, String adUnit);
    boolean hasAppOpenAd(Activity activity, String adUnit);
    boolean hasRewardedAd(Activity activity, String adUnit);
    boolean hasInterstitial(Activity activity, String adUnit);

    NativeAdObject getNativeAd(String adUnit);
    void destroyNativeAd(String adUnit);
    /**
     * The dummy handler returns null from both native ad view methods, so callers may receive null rather
     * than a chain.
     */
    NullableChain<KeyValue<NativeAdLayout<NativeView>, NativeView>> takeNativeAdView(Context context, String adUnit);
    /**
     * The banner view arrives untyped as Object, unlike the NativeView type used by the native
     * results.
     */
    NullableChain<KeyValue<NativeAdLayout<NativeView>, NativeView>> bindNativeAdView(Context context, Object bannerViewObj, String adUnit);

    boolean hasNativeAd(String adUnit);

    void requestInterstitial(Activity activity, String adUnit);

    boolean isInterstitialLoading(Activity activity, String adUnit);
    void requestRewardedAd(Activity activity, String adUnit, @Nullable AdDisplayListener callback, boolean forceRequest);
}
