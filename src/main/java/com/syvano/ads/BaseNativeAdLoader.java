/*
 * Supplies the two listeners a native-ad load uses: adListener for load events and a forwarder for
 * the loaded ad. adListener's onAdLoaded is empty, so a NativeAd reaches onAdLoaded only through
 * nativeAdLoadedForwarder.
 */
package com.syvano.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import ads.AdLoadCallback;

/**
 * Adapts the SDK's native-ad AdListener to this loader's AdLoadCallback methods.
 */
abstract class BaseNativeAdLoader extends AdLoadCallback<NativeAd> {
    final AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            BaseNativeAdLoader.this.onAdLoadStarted();
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            BaseNativeAdLoader.this.onAdError(loadAdError.toString());
        }
    };
    /**
     * The forwarder only stores this reference, so passing this during field initialization runs
     * no subclass code early.
     */
    final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener = new NativeAdLoadedForwarder(this);
}
