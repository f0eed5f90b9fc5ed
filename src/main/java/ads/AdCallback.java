package ads;

import androidx.annotation.Nullable;

/**
 * Every event defaults to a no-op. Override only the ones needed.
 */
public abstract class AdCallback {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(String error) {}
    public void onAdShown(String placement) {}
    public void onAdFailedToShow(@Nullable String placement) {}
    public void onAdDismissed() {}
}
