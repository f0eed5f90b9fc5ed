/*
 * Ad display events plus a reward event, all with empty defaults; the error, placement and reward
 * arguments may be null.
 */
package ads;

import androidx.annotation.Nullable;

public abstract class AdDisplayListener {
    public void onAdClosed() {}

    public void onAdFailedToLoad(@Nullable String error) {}

    public void onAdFailedToShow(@Nullable String error) {}

    public void onAdLoaded(@Nullable String placement) {}

    public void onAdShown() {}

    public void onReward(@Nullable Object reward) {}
}
