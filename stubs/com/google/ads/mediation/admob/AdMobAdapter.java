/* Stand-in for Google Mobile Ads SDK (play-services-ads, not served here): the AdMob adapter class, used as the key of
   AdMob network extras (e.g. "npa"). */
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public final class AdMobAdapter implements MediationExtrasReceiver {
}
