/* Stand-in for Google Mobile Ads SDK (play-services-ads, not served here): initialization completes at once and reports the SDK ready on the main looper. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private static final AdapterStatus READY = new AdapterStatus() {
        @Override
        public State getInitializationState() {
            return State.READY;
        }

        @Override
        public String getDescription() {
            return "Initialized";
        }
    };

    private MobileAds() {
    }

    /**
     * Every call reports one READY entry to the main looper without doing any work. The SDK
     * instead initializes its mediation adapters and reports a state for each.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Map<String, AdapterStatus> statusMap = Collections.singletonMap(MobileAds.class.getName(), READY);
        InitializationStatus status = () -> statusMap;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
        }
    }
}
