package com.syvano.purchases;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.StringRes;

import com.syvano.core.LifecycleHost;
import com.syvano.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import billing.PurchaseState;
import util.Pair;

/**
 * Binds views to the latest purchase state. Views, analytics names and listeners come from the
 * Builder. After recycle, updateState does nothing and addListeners throws.
 */
public final class SubscriptionViewBinder {
    /**
     * Receives a callback whenever one of the image link views is clicked. The callback is
     * invoked after the click analytics are sent.
     */
    public interface OnSubscriptionClickListener {
        /**
         * Similar behavior as {@link View.OnClickListener#onClick(View)}.
         * @param subscriptionState The current purchase state.
         * @param v The clicked view, received from
         *          {@link Builder#setImageLinks(String, OnSubscriptionClickListener, ImageView...)}
         */
        void onSubscriptionClick(PurchaseState subscriptionState, View v);
    }

    /**
     * Used to create a new {@link SubscriptionViewBinder}. You are required to provide
     * an object that can be seen as a lifecycle host.
     */
    public static class Builder {
        /**
         * Starts empty. The binder receives this same map and fills it only through addListeners.
         */
        private final Map<View, List<View.OnClickListener>> listenersByView = new HashMap<>();
        private final Map<View, String> analyticsNames = new HashMap<>();
        private @NonNull final LifecycleHost host;
        /**
         * Each setter call replaces the whole map, so only the views from the last call are kept.
         */
        private Map<View, Boolean> enabledViews = new HashMap<>();
        private Map<ImageView, String> imageLinks = new HashMap<>();
        private Map<TextView, Boolean> textViewStates = new HashMap<>();
        private View[] dimmedViews = new View[0];
        private OnSubscriptionClickListener clickListener = null;
        /**
         * With the default of 1f, dimmed views stay fully opaque unless setDimmedAlpha is called.
         */
        private float dimmedAlpha = 1f;

        private Builder(@NonNull LifecycleHost host) {
            this.host = host;
        }

        /**
         * Sets the provided views to be dimmed depending on the purchase state. If the user does not
         * own the premium content, the alpha of the given views is set to the given value.
         * Else, if the user has premium, the alpha is set to {@code 1}.
         *
         * @param alphaAmount The alpha value used for non-premium users.
         * @param premium The premium views to be dimmed depending on subscription
         * @return Returns the current builder.
         */
        public Builder setDimmedAlpha(float alphaAmount, ImageView... premium) {
            dimmedAlpha = alphaAmount;
            dimmedViews = premium;

            return this;
        }

        /**
         * Sets image views that are visible only while the subscription is granted.<br/>
         * Clicking on them sends the given analytics event, if any, and then triggers the
         * given {@link OnSubscriptionClickListener}.
         *
         * @param clickAnalyticsName The analytics name to be used when the given views are
         *                           clicked. Can be {@code null} to disable logging.
         * @param onClickListener The listener to receive a callback whenever a view is clicked.
         * @param imageLinks The image views to bind.
         * @return Returns the current builder.
         */
        public Builder setImageLinks(@Nullable @Size(min = 3) String clickAnalyticsName,
                                     @NonNull OnSubscriptionClickListener onClickListener,
                                     ImageView... imageLinks) {
            clickListener = onClickListener;
            // Every view is paired with the same analytics name. A view passed twice ends up as
            // one map key.
            this.imageLinks = AppUtils.pairsToMap(Pair.pairVarargsWith(clickAnalyticsName, imageLinks));
            return this;
        }

        /**
         * Sets the analytics name sent when the given view is clicked.
         *
         * <p>
         *     All analytics sent will contain the {@code subscription_state} parameter.
         * </p>
         *
         * @param view The view to be bound with the given analytics name.
         * @param analyticsName The analytics name to be sent on view click.
         * @return Returns the current builder.
         */
        public Builder setAnalyticsName(View view, @Size(max = 37) String analyticsName) {
            analyticsNames.put(view, analyticsName);
            return this;
        }

        /**
         * Sets the text views that display the initial state text and follow the purchase state.
         *
         * @param reverseState If {@code true}, the views are shown when the features can be used
         *                     and hidden otherwise. If {@code false}, the views become clickable
         *                     when the features can be used and not clickable otherwise.
         * @param textViews The text views to bind. {@code null} values are ignored.
         * @return Returns the current builder.
         */
        public Builder setTextViews(boolean reverseState, TextView... textViews) {
            textViewStates = AppUtils.pairsToMap(Pair.pairVarargsWith(reverseState, textViews));
            return this;
        }

        /**
         * Sets the primary views that change depending on the given state.
         *
         * @param sendAnalytics If {@code true}, clicking on each view sends an analytics event
         *                      with the name "Home_drawer_manage_subscription_click".
         * @param reverseState If {@code true}, the views are shown when the features can be used
         *                     and hidden otherwise. If {@code false}, the views become clickable
         *                     when the features can be used and not clickable otherwise.
         * @param actionViews The views to bind.
         * @return Returns the current builder.
         */
        public Builder setEnabledViews(boolean sendAnalytics,
                                       final boolean reverseState, View... actionViews) {
            enabledViews = AppUtils.pairsToMap(Pair.pairVarargsWith(reverseState, actionViews));

            // These names outlive a later setEnabledViews call that replaces the view map. A later
            // setAnalyticsName for the same view overwrites them.
            if (sendAnalytics) {
                for (View view : actionViews) {
                    setAnalyticsName(view, "Home_drawer_manage_subscription_click");
                }
            }

            return this;
        }

        /**
         * Builds the binder and attaches it to the given views.
         * @return Returns the created binder.
         */
        public SubscriptionViewBinder build() {
            // The binder works on these maps directly: it removes null keys in its constructor and
            // clears them on recycle.
            return new SubscriptionViewBinder(host, enabledViews, imageLinks, AppUtils.listOf(dimmedViews),
                    textViewStates, listenersByView, analyticsNames, dimmedAlpha, clickListener);
        }
    }

    private final Map<ImageView, String> imageLinks;
    private final Map<View, Boolean> enabledViews;
    private final List<View> views;
    private final Map<TextView, Boolean> textViewStates;
    private final Map<View, List<View.OnClickListener>> listenersByView;
    private final Map<View, String> analyticsNames;
    @Nullable
    private final OnSubscriptionClickListener stateListener;
    private final float dimmedAlpha;
    private boolean recycled = false;
    /**
     * Analytics and the added listeners run only when the subscription settings actually open. The
     * event carries the state key current at click time.
     */
    private final View.OnClickListener trackingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PurchasesManager.openSubscriptionSettings(host, false)) {
                List<View.OnClickListener> listeners = listenersByView.get(v);
                String analytics = analyticsNames.get(v);

                if (!TextUtils.isEmpty(analytics)) {
                    // This uses the binder's resolved context, which recycle sets to null.
                    com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(context, analytics).addParam("subscription_state", state.getStateKey()).log();
                }

                if (listeners != null) {
                    AppUtils.forEachItem(listeners, l -> l.onClick(v));
                }
            }
        }
    };

    private final View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views with no name, or an empty one, skip the event, but the click listener is still
            // called.
            String analyticsName = imageLinks.get(v);

            if (!TextUtils.isEmpty(analyticsName)) {
                com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(v.getContext(), analyticsName)
                        .addParam("subscription_state", state.getStateKey())
                        .log();
            }

            if (stateListener != null) {
                stateListener.onSubscriptionClick(state, v);
            }
        }
    };
    private @NonNull final LifecycleHost host;
    private @Nullable Context context;
    /**
     * Clicks before the first updateState report the unknown state's key.
     */
    private PurchaseState state = AnalyticsTracker.getUnknownState();

    private SubscriptionViewBinder(@NonNull LifecycleHost host,
                                   Map<View, Boolean> enabledViews,
                                   Map<ImageView, String> imageLinks,
                                   List<View> views,
                                   Map<TextView, Boolean> textViewStates,
                                   Map<View, List<View.OnClickListener>> listenersByView,
                                   Map<View, String> analyticsNames,
                                   float dimmedStateAlpha,
                                   @Nullable OnSubscriptionClickListener onSubscriptionClickListener) {
        this.host = host;
        this.enabledViews = enabledViews;
        this.textViewStates = textViewStates;
        this.listenersByView = listenersByView;
        this.analyticsNames = analyticsNames;
        this.views = views;
        this.imageLinks = imageLinks;
        this.dimmedAlpha = dimmedStateAlpha;
        this.stateListener = onSubscriptionClickListener;

        // Null keys must go before setupViews and resolveContext, which call methods on every key
        // or on the first one. The setters accept varargs that may contain null.
        removeNullElements(enabledViews.keySet(), textViewStates.keySet(),
                listenersByView.keySet(), imageLinks.keySet(), analyticsNames.keySet());
        setupViews();
    }

    private static void removeImageClick(ImageView imageView) {
        imageView.setOnClickListener(null);
    }

    private static void removeViewClick(View v) {
        v.setOnClickListener(null);
    }

    /**
     * Creates an instance of {@link SubscriptionViewBinder.Builder}.
     * @param host The lifecycle host to be attached for this binder.
     * @return Returns the builder to be used later to create the binder.
     */
    public static Builder createBuilder(LifecycleHost host) {
        return new Builder(host);
    }

    /**
     * The host's context is preferred. Otherwise the first view found is used, checking enabled
     * views, text views, dimmed views and image links in that order. A binder with none of these
     * throws.
     */
    private void resolveContext() {
        if ((context = host.asContext()) == null) {
            if (enabledViews.size() > 0) {
                context = enabledViews.keySet().iterator().next().getContext();
            } else if (textViewStates.size() > 0) {
                context = textViewStates.keySet().iterator().next().getContext();
            } else if (views.size() > 0) {
                context = views.get(0).getContext();
            } else if (imageLinks.size() > 0) {
                context = imageLinks.keySet().iterator().next().getContext();
            } else {
                throw new IllegalStateException("No views found to attach the context.");
            }
        }
    }

    private void checkNotRecycled() {
        if (recycled) {
            throw new IllegalStateException("Object already recycled.");
        }
    }

    /**
     * The collections are key sets, so removing through the iterator also drops the map entries.
     */
    private void removeNullElements(Collection<?>... collections) {
        for (Collection<?> list : collections) {
            Iterator<?> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == null) iterator.remove();
            }
        }
    }

    private String getString(@StringRes int r) {
        // Returns an empty string when no context is available.
        return context == null ? "" : context.getString(r);
    }

    private void setupViews() {
        resolveContext();

        final String subscribe = getString(R.string.v);
        // Every bound text view gets the same initial text before any state is known.
        for (TextView enabledTextView : textViewStates.keySet()) {
            enabledTextView.setText(subscribe);
        }

        for (View enabledView : enabledViews.keySet()) {
            // The tracking listener is attached to all enabled views regardless of their flag.
            // updateState adjusts them afterwards.
            enabledView.setOnClickListener(trackingClickListener);
        }
        for (View premiumView : imageLinks.keySet()) {
            premiumView.setOnClickListener(linkClickListener);
        }
    }

    /**
     * The Boolean is the builder's reverseState flag. When true the view is shown; otherwise it
     * becomes clickable again with the tracking listener.
     */
    private void setEnabledView(View view, Boolean isEnabled) {
        if (Boolean.TRUE.equals(isEnabled)) com.syvano.utils.ViewUtils.setVisible(view);
        else {
            view.setClickable(true);
            view.setOnClickListener(trackingClickListener);
        }
    }

    private void setEnabledTextView(TextView textView, Boolean isEnabled) {
        if (Boolean.TRUE.equals(isEnabled)) com.syvano.utils.ViewUtils.setVisible(textView);
        else {
            textView.setClickable(true);
            textView.setOnClickListener(trackingClickListener);
        }
    }

    /**
     * Counterpart of setEnabledView. A reversed view is hidden; otherwise clicks are disabled and
     * the listener removed, so setEnabledView must reattach it.
     */
    private static void setDisabledView(View view, Boolean isEnabled) {
        if (Boolean.TRUE.equals(isEnabled)) com.syvano.utils.ViewUtils.setGone(view);
        else {
            view.setClickable(false);
            view.setOnClickListener(null);
        }
    }

    private static void setDisabledTextView(TextView textView, Boolean isEnabled) {
        if (Boolean.TRUE.equals(isEnabled)) com.syvano.utils.ViewUtils.setGone(textView);
        else {
            textView.setClickable(false);
            textView.setOnClickListener(null);
        }
    }

    /**
     * Premium gives 1; anything else gives dimmedAlpha, e.g. 0.5f turns an opaque view half
     * transparent. Alpha is written only when it differs.
     */
    private void updateAlpha(PurchaseState state, View view) {
        float alpha = view.getAlpha();

        float checkedAlpha = state.isPremium() ? 1f : dimmedAlpha;
        if (alpha != checkedAlpha) view.setAlpha(checkedAlpha);
    }

    /**
     * Does nothing after recycle or for null input. The state is stored first so the click
     * listeners report it. Three separate checks drive the views: canUseFeatures,
     * isSubscriptionGranted and isPremium.
     */
    final void updateState(PurchaseState purchaseState) {
        if (recycled) return;

        if (purchaseState == null) {
            return;
        }

        state = purchaseState;
        if (purchaseState.canUseFeatures()) {
            AppUtils.forEachEntry(enabledViews, this::setEnabledView);
            AppUtils.forEachEntry(textViewStates, this::setEnabledTextView);
        } else {
            AppUtils.forEachEntry(enabledViews, SubscriptionViewBinder::setDisabledView);
            AppUtils.forEachEntry(textViewStates, SubscriptionViewBinder::setDisabledTextView);
        }

        if (purchaseState.isSubscriptionGranted()) {
            AppUtils.forEachItem(imageLinks.keySet(), com.syvano.utils.ViewUtils::setVisible);
        } else {
            AppUtils.forEachItem(imageLinks.keySet(), com.syvano.utils.ViewUtils::setGone);
        }

        AppUtils.forEachItem(views, v -> updateAlpha(purchaseState, v));
    }

    /**
     * Safe to call twice. Click listeners are removed from image links and enabled views, and all
     * collections are emptied.
     */
    final void recycle() {
        if (recycled) return;

        AppUtils.forEachItem(imageLinks.keySet(), SubscriptionViewBinder::removeImageClick);
        AppUtils.forEachItem(enabledViews.keySet(), SubscriptionViewBinder::removeViewClick);

        enabledViews.clear();
        textViewStates.clear();
        analyticsNames.clear();
        listenersByView.clear();
        views.clear();
        imageLinks.clear();

        context = null;

        recycled = true;
    }

    @Override
    protected void finalize() throws Throwable {
        // recycle's own guard makes this a no-op after an explicit recycle.
        recycle();
        super.finalize();
    }

    /**
     * Adds a chain of {@link View.OnClickListener click listeners} to all enabled views of the
     * current binder.<br/>
     * This does not include text-views set in {@link Builder#setTextViews(boolean, TextView...)}.
     * @param onClickListeners The listeners to be attached to each enabled view. The chain is set
     *                         in the exact order of the received array.
     */
    public final void addListenersToAll(View.OnClickListener... onClickListeners) {
        // After recycle the key set is empty, so this returns without throwing.
        for (View view : enabledViews.keySet()) {
            addListeners(view, onClickListeners);
        }
    }

    /**
     * Adds a list of {@link View.OnClickListener}s for the given view. The listeners are called
     * after the click analytics are sent.
     * @param view The view to which the listeners apply.
     * @param onClickListeners The click listeners to be called in the order of the given array.
     */
    public final void addListeners(View view, View.OnClickListener... onClickListeners) {
        // Throws once the binder is recycled.
        checkNotRecycled();
        // Repeated calls append, so listeners accumulate in call order and duplicates are kept.
        if (!listenersByView.containsKey(view)) {
            listenersByView.put(view, new ArrayList<>());
        }

        Objects.requireNonNull(listenersByView.get(view)).addAll(Arrays.asList(onClickListeners));
    }
}
