/*
 * Forwards every AdManager call to a wrapped manager and adds a premium check: runWhenAllowed and
 * canShowAds consult PurchasesManager first.
 */
package ads;

import android.app.Activity;

import androidx.annotation.RestrictTo;

import com.syvano.purchases.PurchasesManager;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class AdManagerDelegate extends AdManager {
    final AdManager delegate;

    public AdManagerDelegate(AdManager delegate) {
        this.delegate = delegate;
        // Registers itself as the global instance, so AdManager.getInstance returns the most
        // recently constructed delegate.
        AdManagerHolder.instance = this;
    }

    @Override
    public boolean isPersonalizedAdsEnabled() {
        return delegate.isPersonalizedAdsEnabled();
    }

    @Override
    public void runWhenAllowed(Runnable runnable) {
        // With premium active the runnable is dropped, not queued, so it never runs from this
        // call.
        if (!PurchasesManager.isPremiumActive()) {
            delegate.runWhenAllowed(runnable);
        }
    }

    @Override
    public boolean isInitialized() {
        return delegate.isInitialized();
    }

    @Override
    public void loadAds(Activity activity) {
        delegate.loadAds(activity);
    }

    @Override
    public void setPersonalizedAds(Activity activity, boolean personalized) {
        delegate.setPersonalizedAds(activity, personalized);
    }

    @Override
    public boolean canShowAds() {
        return !PurchasesManager.isPremiumActive() && delegate.canShowAds();
    }
}
