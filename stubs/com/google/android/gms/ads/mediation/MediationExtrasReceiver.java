/* Stand-in for Google Mobile Ads SDK (play-services-ads, not served here): marks an adapter that takes network extras. */
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
