/*
 * One shared instance serves every generic combination that AdRequests casts it to, which works
 * because its results are only false or null. Each report reuses a single Exception captured at
 * construction and goes through reportMisuse, whose handling depends on whether the app is
 * debuggable.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.syvano.analytics.CrashReporter;
import com.syvano.core.BgnBaseActivity;
import com.syvano.utils.AppUtils;
import com.syvano.utils.NullableChain;

import util.KeyValue;

/**
 * Fallback used by AdRequests while no handler is registered. Every method except destroyNativeAd
 * reports misuse and returns false or null.
 */
public class DummyAdRequestHandler<NativeView extends ViewGroup, BannerView extends ViewGroup, NativeAdObject> implements AdProvider<NativeView, BannerView, NativeAdObject> {
    /**
     * Created eagerly during class initialization, so the stored trace shows where the class was
     * first loaded, not the caller of each misuse.
     */
    private final static DummyAdRequestHandler<?, ?, ?> instance = new DummyAdRequestHandler<>();
    /**
     * Reused for every report, so the crash reporter receives the same exception object each time,
     * with the same stack trace.
     */
    private final Exception creationTrace;

    private DummyAdRequestHandler() {
        this.creationTrace = new Exception("Using dummy ad request handler. This should not happen.");
    }

    public static DummyAdRequestHandler<?, ?, ?> getInstance() {
        return instance;
    }

    /**
     * Debuggable builds hand the exception to rethrowOnNewThread and return normally, so the
     * calling method still produces its false or null result; other builds log an info line and
     * record the exception instead.
     */
    private void reportMisuse() {
        if (AppUtils.isDebuggable()) {
            AppUtils.rethrowOnNewThread(creationTrace);
        } else {
            Log.i("DummyAdRequestHandler", "Using dummy ad request handler. This should not happen.");
            CrashReporter.recordException(creationTrace);
        }
    }

    @Override
    public Application getApplication() {
        reportMisuse();
        // Returns null after reporting, so code relying on getApplication must handle a missing
        // application.
        return null;
    }

    @Override
    public boolean isInterstitialLoaded(String adUnit) {
        // This false is also what AdRequests.isInterstitialLoaded returns before registration.
        reportMisuse();
        return false;
    }

    /**
     * No report is made here, so destroying native ads before registration stays quiet in every
     * build type.
     */
    @Override
    public void destroyNativeAd(String adUnit) {
    }

    @Override
    public void showRewardedAd(BgnBaseActivity activity, String adUnit) {
        reportMisuse();
    }

    @Override
    public boolean hasAppOpenAd(Activity activity, String unitId) {
        reportMisuse();
        return false;
    }

    @Override
    public void requestAppOpenAd(Activity activity, String adUnit, AdEventListener listener) {
        // The listener receives no event at all, not even onAdFailedToLoad.
        reportMisuse();
    }

    @Override
    public boolean isNativeLoading(String adUnit) {
        reportMisuse();
        return false;
    }

    @Override
    public void loadNativeAd(Context context, String nativeAdUnit, AdLoadCallback<NativeAdObject> callback) {
        // The callback is never invoked, so a native load started before registration gets neither
        // onAdLoadStarted nor onAdLoaded.
        reportMisuse();
    }

    @Override
    public void showAppOpenAd(BgnBaseActivity activity, String adUnit) {
        reportMisuse();
    }

    @Override
    public void logAdViewRequest(String adType, String adUnit) {
        reportMisuse();
    }

    @Override
    public void addInterstitialListener(String adUnit, AdCallback callback) {
        reportMisuse();
    }

    @Override
    public void requestInterstitial(Activity activity, String adUnit) {
        reportMisuse();
    }

    @Override
    public boolean hasRewardedAd(Activity activity, String unitId) {
        reportMisuse();
        return false;
    }

    @Override
    public void logAdView(String adType, String adUnit) {
        reportMisuse();
    }

    @Override
    public boolean isAppOpenLoading(Activity focusedActivity, String adUnit) {
        reportMisuse();
        return false;
    }

    /**
     * AdRequests.getNativeAd passes this null straight to its caller.
     */
    @Override
    public NativeAdObject getNativeAd(String adUnit) {
        reportMisuse();
        return null;
    }

    @Override
    public void showInterstitial(BgnBaseActivity activity, String adUnit) {
        reportMisuse();
    }

    @Override
    public void addRewardedListener(String adUnit, AdDisplayListener listener) {
        reportMisuse();
    }

    @Override
    public boolean hasNativeAd(String adUnit) {
        reportMisuse();
        return false;
    }

    @Override
    public NullableChain<KeyValue<NativeAdLayout<NativeView>, NativeView>> takeNativeAdView(Context context, String adUnit) {
        reportMisuse();
        return null;
    }

    @Override
    public NullableChain<KeyValue<NativeAdLayout<NativeView>, NativeView>> bindNativeAdView(Context context, Object bannerView, String adUnit) {
        reportMisuse();
        return null;
    }

    @Override
    public boolean isInterstitialLoading(Activity activity, String unitId) {
        reportMisuse();
        return false;
    }

    @Override
    public boolean hasInterstitial(Activity activity, String unitId) {
        reportMisuse();
        return false;
    }

    @Override
    public void requestRewardedAd(Activity activity, String adUnit, @Nullable AdDisplayListener callback, boolean forceRequest) {
        // Neither the callback nor forceRequest is used, and no reward or failure event follows.
        reportMisuse();
    }
}
