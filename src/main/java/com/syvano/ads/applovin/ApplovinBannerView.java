/*
 * Wraps the MaxAdView banner so that destroy() reaches the SDK only once the view has been
 * attached to a window, while no load is in progress, and not twice in a row. loadAd() raises the
 * loading flag and clears destroyed, and callers lower loading with setLoading(false) once the
 * load settles. Each removal override passes the call to the parent view group.
 */
package com.syvano.ads.applovin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.applovin.mediation.ads.MaxAdView;

public class ApplovinBannerView extends MaxAdView {

    /**
     * Cleared by loadAd(), so a destroyed view can be loaded and destroyed again.
     */
    private boolean destroyed = false;
    /**
     * Set on first attachment and never cleared in this class, so a view that was never attached
     * ignores destroy().
     */
    private boolean attached = false;
    private boolean loading = false;
    public ApplovinBannerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void destroy() {
        // A destroy requested during a load is dropped, not deferred, so call destroy() again
        // after setLoading(false).
        if (destroyed || loading || !attached)
            return;

        super.destroy();
        destroyed = true;
    }

    @Override
    public void loadAd() {
        super.loadAd();
        // The flags change only after super.loadAd() returns, so if that call throws they keep
        // their old values.
        loading = true;
        destroyed = false;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
        new Throwable();
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
        new Throwable();
    }

    @Override
    public void removeAllViewsInLayout() {
        super.removeAllViewsInLayout();
        new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
        new Throwable();
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
        new Throwable();
    }

    @Override
    public void removeViewAt(int index) {
        super.removeViewAt(index);
        new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
        new Throwable();
    }

    @Override
    public void removeViewInLayout(View view) {
        super.removeViewInLayout(view);
        new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
        new Throwable();
    }

    @Override
    public void removeViews(int start, int count) {
        super.removeViews(start, count);
        new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
        new Throwable();
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        super.removeViewsInLayout(start, count);
        new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
        new Throwable();
    }
}
