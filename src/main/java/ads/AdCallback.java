/*
 * Ad event callback whose methods are all empty defaults, so subclasses override only the events
 * they need.
 */
package ads;

import androidx.annotation.Nullable;

public abstract class AdCallback {
    public void onAdClosed() {}
    public void onAdFailedToLoad(String error) {}
    public void onAdFailedToShow(String error) {}
    public void onAdLoaded(@Nullable String placement) {}
    public void onAdShown() {}
}
