/*
 * Receives native ad load progress: the start, an optional error, then the loaded ad, which may be
 * null.
 */
package ads;

import androidx.annotation.Nullable;

public abstract class AdLoadCallback<T> {
    public abstract void onAdLoadStarted();
    public void onAdError(String error) {}
    public abstract void onAdLoaded(@Nullable T nativeAd);
}
