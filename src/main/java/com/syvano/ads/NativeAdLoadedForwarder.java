/*
 * Implements the SDK's native-ad loaded listener by passing each NativeAd straight to the stored
 * loader's onAdLoaded. BaseNativeAdLoader creates one for each of its instances.
 */
package com.syvano.ads;

import com.google.android.gms.ads.nativead.NativeAd;

public final class NativeAdLoadedForwarder implements NativeAd.OnNativeAdLoadedListener {
    public final BaseNativeAdLoader loader;

    public NativeAdLoadedForwarder(BaseNativeAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onNativeAdLoaded(NativeAd nativeAd) {
        loader.onAdLoaded(nativeAd);
    }
}
