/*
 * Abstract ad manager whose process-wide instance lives in AdManagerHolder. getInstance returns
 * null until an AdManagerDelegate has been constructed, and wrappedInstance wraps that possibly
 * null value in a NullableChain.
 */
package ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.utils.NullableChain;

public abstract class AdManager {
    public abstract boolean isPersonalizedAdsEnabled();
    public abstract void runWhenAllowed(Runnable runnable);
    public abstract boolean isInitialized();
    public abstract void loadAds(Activity activity);
    public abstract boolean canShowAds();
    public abstract void setPersonalizedAds(Activity activity, boolean personalized);

    @Nullable
    public static AdManager getInstance() {
        return AdManagerHolder.instance;
    }

    @NonNull
    public static NullableChain<AdManager> wrappedInstance() {
        return new NullableChain<>(getInstance());
    }
}
