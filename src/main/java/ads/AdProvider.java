package ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.syvano.core.BgnBaseActivity;
import com.syvano.utils.NullableChain;

import util.KeyValue;

/**
 * Ad backend that AdRequests forwards to. Each ad is addressed by its ad unit string, and the
 * can-show checks take the activity that would host it.
 */
public interface AdProvider<NativeView extends ViewGroup, BannerView extends ViewGroup, NativeAdObject> {
    void attachBanner(BgnBaseActivity activity, String adUnit);

    void attachNative(BgnBaseActivity activity, String adUnit);

    void detachBanner(BgnBaseActivity activity, String adUnit);

    /**
     * AdRequests.setHandler calls this on the new handler as it registers.
     */
    Application getApplication();

    void loadInterstitial(Activity activity, String adUnit, AdEventListener listener);

    void loadNativeAd(Context context, String adUnit, AdLoadCallback<NativeAdObject> callback);

    void setAdCallback(String adUnit, AdCallback callback);

    void setAdTag(String adUnit, String tag);

    void setRewardListener(String adUnit, AdDisplayListener listener);

    void setTargeting(String key, String value);

    boolean isAdAvailable(String adUnit);
    boolean isInterstitialLoaded(String adUnit);

    boolean canShowNative(Activity focusedActivity, String adUnit);
    boolean canShowInterstitial(Activity activity, String adUnit);
    boolean canShowBanner(Activity activity, String adUnit);
    boolean canShowRewarded(Activity activity, String adUnit);

    NativeAdObject getNativeAd(String adUnit);
    void removeAdUnit(String adUnit);
    /**
     * The dummy handler returns null from both banner loaders, so callers may receive null rather
     * than a chain.
     */
    NullableChain<KeyValue<NativeAdLayout<NativeView>, NativeView>> loadBanner(Context context, String adUnit);
    NullableChain<KeyValue<NativeAdLayout<NativeView>, NativeView>> loadBannerView(Context context, Object bannerViewObj, String adUnit);

    boolean isNativeReady(String bannerAdUnit);

    void showInterstitial(Activity activity, String adUnit);

    boolean isRewardedReady(Activity activity, String adUnit);
    void showRewardedAd(Activity activity, String adUnit, @Nullable AdDisplayListener callback, boolean immersive);
}
