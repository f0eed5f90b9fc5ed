/*
 * Connects the Mobile Ads SDK's interstitial callbacks to the AdCallback hooks through two final
 * fields created with each instance: a load callback and a full-screen content callback. A loaded
 * InterstitialAd goes to the abstract onInterstitialAdReady. Load and show errors reach
 * onAdFailedToLoad and onAdFailedToShow as their toString text, and dismissal and display become
 * onAdClosed and onAdShown.
 */
package com.syvano.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import ads.AdCallback;

abstract class BaseInterstitialAdLoader extends AdCallback {
    /**
     * The SDK base method runs before each hook. The qualified this picks the enclosing loader's
     * onAdFailedToLoad over this callback's method of the same name.
     */
    final InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            BaseInterstitialAdLoader.this.onInterstitialAdReady(interstitialAd);
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            BaseInterstitialAdLoader.this.onAdFailedToLoad(loadAdError.toString());
        }
    };
    /**
     * One instance is shared by every interstitial this loader displays.
     */
    final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            BaseInterstitialAdLoader.this.onAdClosed();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            BaseInterstitialAdLoader.this.onAdFailedToShow(adError.toString());
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            BaseInterstitialAdLoader.this.onAdShown();
        }
    };

    abstract void onInterstitialAdReady(@NonNull InterstitialAd ad);
}
