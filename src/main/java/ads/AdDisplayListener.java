package ads;

import androidx.annotation.Nullable;

/**
 * Every event defaults to a no-op. onReward gets an untyped reward that may be null.
 */
public abstract class AdDisplayListener {
    public void onAdOpened() {}

    public void onAdFailedToShow(@Nullable String placement) {}

    public void onAdClosed(@Nullable String placement) {}

    public void onAdClicked(@Nullable String placement) {}

    public void onAdCompleted() {}

    public void onReward(@Nullable Object reward) {}
}
