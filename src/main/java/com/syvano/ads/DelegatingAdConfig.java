/*
 * Wraps another AdManager and forwards each of the six overridden queries and actions to it
 * unchanged. It adds buildAdRequest for making SDK ad requests.
 */
package com.syvano.ads;

import android.app.Activity;
import android.os.Bundle;

import com.syvano.utils.AppUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import ads.AdManager;

public class DelegatingAdConfig extends AdManager {
    protected final AdManager delegate;
    private AppUtils.ItemAction<AdRequest.Builder> requestCustomizer;

    public DelegatingAdConfig(AdManager delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public boolean isPersonalizedAdsEnabled() {
        return delegate.isPersonalizedAdsEnabled();
    }

    @Override
    public void runWhenAllowed(Runnable task) {
        delegate.runWhenAllowed(task);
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
    public void setPersonalizedAds(Activity activity, boolean ccpaConsent) {
        delegate.setPersonalizedAds(activity, ccpaConsent);
    }

    @Override
    public boolean canShowAds() {
        return delegate.canShowAds();
    }

    /**
     * When personalization is off, attaches an AdMob network-extras bundle with npa set to "1".
     * Any requestCustomizer then edits the same builder afterwards, before the final build.
     */
    public final AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!isPersonalizedAdsEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder = builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
            builder.build();
        }

        if (requestCustomizer != null) {
            requestCustomizer.consume(builder);
        }
        return builder.build();
    }
}
