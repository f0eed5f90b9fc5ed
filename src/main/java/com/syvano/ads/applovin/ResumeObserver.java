/*
 * Restarts the interstitial spacing window on the first resume that follows a pause of the
 * activity that showed the ad, then unregisters itself. If the loader's ignoreNextResume flag is
 * set, it clears that flag instead of restarting the window.
 */
package com.syvano.ads.applovin;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

class ResumeObserver implements LifecycleEventObserver {
    /**
     * Skips the catch-up ON_RESUME that a Lifecycle delivers to an observer added while the
     * activity is already resumed; only a resume after a pause counts.
     */
    private boolean wasPaused;
    final ApplovinMaxAdLoader adLoader;

    ResumeObserver(ApplovinMaxAdLoader adLoader) {
        this.adLoader = adLoader;
        wasPaused = false;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_PAUSE) {
            wasPaused = true;
        } else if (event == Lifecycle.Event.ON_RESUME && wasPaused) {
            // Removed on the first counted resume, so each show's observer acts only once.
            source.getLifecycle().removeObserver(this);
            if (adLoader.ignoreNextResume) {
                adLoader.ignoreNextResume = false;
            } else {
                adLoader.lastInterstitialShownTime = SystemClock.elapsedRealtime();
            }
        }
    }
}
