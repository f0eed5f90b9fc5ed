/*
 * Ad load, show, close and failure events with empty default bodies, so subclasses override only
 * the ones they use.
 */
package ads;

import androidx.annotation.Nullable;

public abstract class AdEventListener {
    public void onAdClosed() {}
    public void onAdFailedToLoad(@Nullable String error) {}
    public void onAdFailedToShow(@Nullable String error) {}
    public void onAdLoaded(@Nullable String placement) {}
    public void onAdShown() {}
}
