/*
 * Connects the Mobile Ads SDK's app-open callbacks to the AdEventListener hooks through two final
 * fields built per instance: a load callback and a full-screen content callback. A successful load
 * hands the AppOpenAd to the abstract onAppOpenAdReady. Load and show failures are turned into
 * strings with toString before reaching onAdFailedToLoad and onAdFailedToShow, and dismissal and
 * display map to onAdClosed and onAdShown.
 */
package com.syvano.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import ads.AdEventListener;

abstract class BaseAppOpenAdLoader extends AdEventListener {
    /**
     * Each override calls the SDK base method first, then the outer hook. The qualified this is
     * needed because onAdFailedToLoad has the same name here as on the enclosing loader.
     */
    final AppOpenAd.AppOpenAdLoadCallback appOpenCallback = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull AppOpenAd ad) {
            super.onAdLoaded(ad);
            BaseAppOpenAdLoader.this.onAppOpenAdReady(ad);
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            BaseAppOpenAdLoader.this.onAdFailedToLoad(loadAdError.toString());
        }
    };

    /**
     * The same callback object serves every ad this loader shows.
     */
    final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            BaseAppOpenAdLoader.this.onAdClosed();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            BaseAppOpenAdLoader.this.onAdFailedToShow(adError.toString());
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            BaseAppOpenAdLoader.this.onAdShown();
        }
    };

    abstract void onAppOpenAdReady(@NonNull AppOpenAd appOpenAd);
}
