/*
 * Collects a layout resource, a root view class and the resource IDs of a native ad's asset views,
 * and build() then returns a NativeAdFactory whose layouts find those views by the collected IDs.
 * Each with method sets one ID and returns the builder for chaining. The layouts read the IDs
 * through the builder itself, not through a copy.
 */
package com.syvano.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ads.AdLayoutInflater;
import ads.BaseNativeAdLayout;
import ads.NativeAdFactory;
import ads.NativeAdLayout;

/**
 * Builds the native ad factory of one layout: each layout it makes is inflated through
 * AdLayoutInflater (in the ads theme) and finds its asset views by the IDs given here. An ID that
 * is not given stays 0, which BaseNativeAdLayout reads as absent. NativeAdBinder binds a loaded ad
 * into these views.
 */
public final class NativeAdBinderBuilder<T extends ViewGroup> {
    @LayoutRes
    private final int layoutId;
    private final Class<T> viewClass;
    /**
     * Every ID is 0 until its with method sets it.
     */
    private int mediaId, headlineId, bodyId, callToActionId, iconId, priceId, storeId, advertiserId,
            starRatingId, adChoicesId;

    /**
     * Private, so instances are made only through create.
     */
    private NativeAdBinderBuilder(@LayoutRes int layoutId, Class<T> viewClass) {
        this.layoutId = layoutId;
        this.viewClass = viewClass;
    }

    /**
     * T is the root view type that the created layouts and NativeAdBinder hand back.
     */
    public static <T extends ViewGroup> NativeAdBinderBuilder<T> create(@LayoutRes int layoutId, @NonNull Class<T> viewClass) {
        return new NativeAdBinderBuilder<>(layoutId, viewClass);
    }

    public NativeAdBinderBuilder<T> withMediaView(@IdRes int id) {
        mediaId = id;
        return this;
    }

    public NativeAdBinderBuilder<T> withHeadlineView(@IdRes int id) {
        headlineId = id;
        return this;
    }

    public NativeAdBinderBuilder<T> withBodyView(@IdRes int id) {
        bodyId = id;
        return this;
    }

    public NativeAdBinderBuilder<T> withCallToActionView(@IdRes int id) {
        callToActionId = id;
        return this;
    }

    public NativeAdBinderBuilder<T> withIconView(@IdRes int id) {
        iconId = id;
        return this;
    }

    public NativeAdBinderBuilder<T> withPriceView(@IdRes int id) {
        priceId = id;
        return this;
    }

    public NativeAdBinderBuilder<T> withStoreView(@IdRes int id) {
        storeId = id;
        return this;
    }

    public NativeAdBinderBuilder<T> withAdvertiserView(@IdRes int id) {
        advertiserId = id;
        return this;
    }

    public NativeAdBinderBuilder<T> withStarRatingView(@IdRes int id) {
        starRatingId = id;
        return this;
    }

    public NativeAdBinderBuilder<T> withAdChoicesView(@IdRes int id) {
        adChoicesId = id;
        return this;
    }

    public NativeAdFactory<T> build() {
        // Each createAdLayout call inflates a new root, so every ad shown gets its own set of
        // views.
        return new NativeAdFactory<T>() {
            @Override
            public NativeAdLayout<T> createAdLayout(@NonNull Context context) {
                // The factory itself goes to AdLayoutInflater with the layout and the view class;
                // the builder goes to Layout so the IDs are read when views are looked up.
                return new Layout<>(AdLayoutInflater.inflate(this, context, layoutId, viewClass), NativeAdBinderBuilder.this);
            }

            @Override
            public boolean requiresThemeWrapper() {
                return true;
            }
        };
    }

    /**
     * The store and AdChoices views have no getter on NativeAdLayout, so NativeAdBinder reads them
     * here.
     */
    static final class Layout<T extends ViewGroup> extends BaseNativeAdLayout<T> {
        /**
         * The builder is read live: a with call made after build changes the IDs that later
         * lookups use.
         */
        private final NativeAdBinderBuilder<T> ids;

        Layout(@NonNull T rootView, NativeAdBinderBuilder<T> ids) {
            super(rootView);
            this.ids = ids;
        }

        @Nullable
        TextView getStoreView() {
            // Looked up on each call from the ID held in the builder.
            return findOptionalView(ids.storeId);
        }

        @Nullable
        View getAdChoicesView() {
            return findOptionalView(ids.adChoicesId);
        }

        /**
         * Each ID override hands BaseNativeAdLayout one of the builder's IDs for its own view
         * lookups.
         */
        @Override
        protected int getStoreId() {
            return ids.storeId;
        }

        @Override
        protected int getAdvertiserId() {
            return ids.advertiserId;
        }

        @Override
        protected int getIconId() {
            return ids.iconId;
        }

        @Override
        protected int getTitleId() {
            return ids.headlineId;
        }

        @Override
        protected int getMediaId() {
            return ids.mediaId;
        }

        @Override
        protected int getMediaContainerId() {
            // No builder method sets a media container, so this ID is always 0.
            return 0;
        }

        @Override
        protected int getRatingBarId() {
            return ids.starRatingId;
        }

        @Override
        protected int getPriceId() {
            return ids.priceId;
        }

        @Override
        protected int getBodyId() {
            return ids.bodyId;
        }

        @Override
        protected int getCallToActionId() {
            return ids.callToActionId;
        }
    }
}
