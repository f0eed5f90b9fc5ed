/*
 * Fills a NativeAdLayout from a loaded native ad and returns the layout's root, or null when no ad
 * was loaded. Text assets go through setText, which shows a view that gets text and hides one that
 * does not; the icon and the rating bar follow the same rule. The store and AdChoices views come
 * only from a NativeAdBinderBuilder layout. When the root is a NativeAdView, the asset views are
 * registered on it and the ad is set last.
 */
package com.syvano.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import ads.AdProvider;
import ads.AdViewFactory;
import ads.NativeAdLayout;

/**
 * Binds a loaded native ad into a layout: each asset goes to its view, and a view whose asset is
 * missing is hidden. When the root is a NativeAdView, the asset views and the ad are registered on
 * it.
 */
public class NativeAdBinder<T extends ViewGroup> implements AdViewFactory<T, NativeAdLayout<T>, NativeAd> {
    @Nullable
    @Override
    public T populateAd(AdProvider<T, ?, ?> adProvider, NativeAdLayout<T> adLayout, String adUnit, @Nullable NativeAd loadedAd) {
        // With no ad, no view is changed and null is returned.
        if (loadedAd == null) return null;

        T root = adLayout.getRootView();
        setText(adLayout.getTitleView(), loadedAd.getHeadline());
        setText(adLayout.getBodyView(), loadedAd.getBody());
        setText(adLayout.getCallToActionView(), loadedAd.getCallToAction());
        setText(adLayout.getAdvertiserView(), loadedAd.getAdvertiser());
        setText(adLayout.getPriceView(), loadedAd.getPrice());

        View iconView = adLayout.getIconView();
        NativeAd.Image icon = loadedAd.getIcon();
        if (icon != null && iconView instanceof ImageView) {
            ((ImageView) iconView).setImageDrawable(icon.getDrawable());
        }
        // Visibility follows whether the ad has an icon, even when the view is not an ImageView
        // and so gets no drawable.
        iconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);

        RatingBar ratingBar = adLayout.getRatingBar();
        Double starRating = loadedAd.getStarRating();
        // A layout without a rating bar skips this step; in one that has it, a missing rating
        // hides it.
        if (ratingBar != null) {
            if (starRating != null) ratingBar.setRating(starRating.floatValue());
            ratingBar.setVisibility(starRating != null ? View.VISIBLE : View.GONE);
        }

        TextView storeView = null;
        View adChoicesView = null;
        // Any other layout leaves storeView and adChoicesView null, so null is registered as the
        // store view and no AdChoices view is set.
        if (adLayout instanceof NativeAdBinderBuilder.Layout) {
            storeView = ((NativeAdBinderBuilder.Layout<T>) adLayout).getStoreView();
            adChoicesView = ((NativeAdBinderBuilder.Layout<T>) adLayout).getAdChoicesView();
            setText(storeView, loadedAd.getStore());
        }

        if (root instanceof NativeAdView) {
            NativeAdView adView = (NativeAdView) root;
            adView.setHeadlineView(adLayout.getTitleView());
            adView.setBodyView(adLayout.getBodyView());
            adView.setCallToActionView(adLayout.getCallToActionView());
            adView.setAdvertiserView(adLayout.getAdvertiserView());
            adView.setPriceView(adLayout.getPriceView());
            adView.setStoreView(storeView);
            adView.setIconView(iconView);
            adView.setStarRatingView(ratingBar);
            if (adLayout.getMediaView() instanceof MediaView) adView.setMediaView((MediaView) adLayout.getMediaView());
            if (adChoicesView instanceof AdChoicesView) adView.setAdChoicesView((AdChoicesView) adChoicesView);
            // The ad is set after every asset view is registered, because the ads SDK ties the ad
            // to the views already set on the NativeAdView.
            adView.setNativeAd(loadedAd);
        }
        return root;
    }

    private static void setText(@Nullable TextView view, @Nullable String text) {
        if (view == null) return;
        view.setText(text);
        // Only a null text hides the view; an empty string still shows it.
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }
}
