/* Stand-in for Google Mobile Ads SDK (play-services-ads, not served here): MobileAds.initialize callback. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
