/* Stand-in for Google Mobile Ads SDK (play-services-ads, not served here): one ad network's initialization state. */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    State getInitializationState();

    String getDescription();

    enum State {
        NOT_READY,
        READY
    }
}
