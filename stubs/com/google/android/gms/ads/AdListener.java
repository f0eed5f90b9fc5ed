/* Stand-in for Google Mobile Ads SDK (play-services-ads, not served here): ad events of an AdLoader. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }
}
