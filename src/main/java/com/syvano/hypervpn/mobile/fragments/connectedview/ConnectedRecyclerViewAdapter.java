/*
 * Builds the scrollable dashboard shown after a VPN connect or disconnect. It holds a header,
 * connection info, the cross-promoted items and a progress card, plus remaining-time, rating,
 * trial and native ad cards that are added only under conditions. The constructor spreads 100
 * percent of weight across the items, drops installed ones, and registers each section with a
 * ViewTypeRegistry, which then answers item counts, view types, positions and holder factories.
 * Every holder extends GenericViewHolder, and the adapter forwards RecyclerView lifecycle
 * callbacks to its hooks so holders can register and release timer, purchase and ad listeners. The
 * mutable screenState is shared by the holders and picks their texts, event names and ad unit ids.
 */
package com.syvano.hypervpn.mobile.fragments.connectedview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import adconfig.AdUnitIds;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import app.consent.VpnTimerHandler;
import app.drateza.core.RatingPrompt;
import com.syvano.analytics.AnalyticsTracker;
import com.syvano.core.BgnBaseActivity;
import com.syvano.hypervpn.HyperVPN;
import com.syvano.hypervpn.R;
import com.syvano.hypervpn.base.core.OpenVPNTimerService;
import com.syvano.hypervpn.base.core.TimerCallback;
import com.syvano.hypervpn.mobile.activities.MainActivity;
import com.syvano.hypervpn.mobile.activities.PremiumActivity;
import com.syvano.hypervpn.mobile.views.TintableHorizontalProgressView;
import com.syvano.purchases.PriceTextViews;
import com.syvano.purchases.Purchases;
import com.syvano.purchases.PurchaseActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import viewtypes.ViewHolderFactory;
import viewtypes.ViewTypeRegistry;

import ads.AdDisplayListener;
import ads.AdLoadCallback;
import ads.AdProvider;
import ads.AdRequests;

import util.KeyValue;

import billing.PurchaseState;
import billing.PurchaseListener;

public class ConnectedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Activity passed to the constructor; only TrialViewHolder reads it, as the context for the
     * price setup once purchases are ready.
     */
    private BgnBaseActivity bgnActivity;
    /**
     * Current dashboard mode, read by the holders on bind and on click. It is not final because
     * the remaining-time holder's timer callback switches it to SHOW_DISCONNECTED when the free
     * timer finishes.
     */
    private ScreenState screenState;
    /**
     * Created lazily by getInflater from the first parent context seen, then reused for every
     * later holder.
     */
    private LayoutInflater inflater;
    /**
     * Set in onAttachedToRecyclerView and cleared on detach; removeViewTypeItems dereferences it,
     * so sections can only be removed while the adapter is attached.
     */
    private RecyclerView recyclerView;
    /**
     * Sum of the fractional weights of items dropped as installed, for example 0.25 plus 0.22
     * gives 0.47; it is passed into the progress section's ProgressData.
     */
    private float removedWeight;
    /**
     * Maps each section's view type to its holder class, layout and data, and resolves adapter
     * positions. Item count and view type queries go straight to it, and removals update it before
     * the adapter is notified.
     */
    private final ViewTypeRegistry viewTypes;
    /**
     * The same list the caller passed in; distributeWeights removes installed entries from it in
     * place, so the caller sees the pruned list too.
     */
    private final List<Data> items;
    /**
     * Holds the weight fraction of every item, installed ones included, so countVisibleItems can
     * still tell installed from uninstalled after installed entries have left items.
     */
    private final Map<Data, Float> itemWeights;

    /**
     * Chooses between the after-connect and after-disconnect variants; holders read it for toolbar
     * and info texts, analytics event names and native ad unit ids.
     */
    public enum ScreenState {
        /**
         * The connected dashboard screen state.
         */
        SHOW_CONNECTED("ac_screen"),
        /**
         * The disconnected dashboard screen state.
         */
        SHOW_DISCONNECTED("adc_screen");

        ScreenState(String name) {
        }

        @NonNull
        public static ScreenState fromConnected(boolean isConnected) {
            return isConnected ? SHOW_CONNECTED : SHOW_DISCONNECTED;
        }

        /**
         * Checks whether this dashboard state is considered to be the connected dashboard screen.
         *
         * @return {@code true} if this dashboard is the connected dashboard screen, {@code false}
         * otherwise.
         */
        public boolean isConnected() {
            return this == SHOW_CONNECTED;
        }
    }

    /**
     * Computes weights first, because the registry needs the pruned item list, the visible count
     * and the removed weight; then it registers the fixed sections and the conditional ones.
     * Premium users get neither the remaining-time nor the ad section, ratingView adds the rating
     * section, and the trial section appears only until a trial is used. Sections left out here
     * never exist in viewTypes, so later removals of them do nothing.
     */
    public ConnectedRecyclerViewAdapter(BgnBaseActivity bgnActivity, ScreenState currentScreenState, boolean ratingView, int suggestionsCount, @Nullable NativeAd adItem, List<Data> items) {
        this.bgnActivity = bgnActivity;
        this.screenState = currentScreenState;
        new HyperVPN();
        this.items = items;
        itemWeights = new HashMap<>();
        // Must run before the builder line: it removes installed items from items and fills
        // itemWeights and removedWeight, which the progress data and the cross-promotion section
        // both take.
        distributeWeights(items);
        // The type numbers are the keys later passed to removeViewTypeItems, for example 4 for
        // rating and 6 for ads. The progress section receives the uninstalled count and the
        // removed weight, and type 8 is registered with the already pruned item list.
        ViewTypeRegistry.ViewTypeRegistryBuilder builder = new ViewTypeRegistry.ViewTypeRegistryBuilder().add(1, HeaderViewHolder.class, R.layout.layout_connected_header, null).add(2, ConnectedInfoViewHolder.class, R.layout.layout_connected_info, null).add(7, ProgressViewHolder.class, R.layout.layout_connected_progress, new ProgressData(countVisibleItems(), removedWeight, 0f)).addAll(8, CrossPromViewHolder.class, R.layout.layout_connected_cross_prom, items);
        if (!Purchases.isPremium()) {
            builder.add(3, ConnectedRemainingTimeViewHolder.class, R.layout.layout_connected_remaining_time, null);
        }

        if (ratingView) {
            builder.add(4, RatingViewHolder.class, R.layout.layout_connected_rating, null);
        }

        if (!Purchases.isPremium()) {
            builder.add(6, AdViewHolder.class, R.layout.layout_connected_ad, null);
        }

        if (!Purchases.isTrialUsed()) {
            builder.add(5, TrialViewHolder.class, R.layout.layout_connected_trial, null);
        }
        // The registry is fixed from here on, except for whole sections taken out through
        // removeViewTypeItems.
        viewTypes = builder.build();
    }

    /**
     * Picks an even spread value (4, 6 or 8) for the weight distribution.
     *
     * @param rnd     The instance of random number generator.
     * @param counter The number of odd picks so far. After three of them, 8 is used.
     * @return Returns the spread of the weight distribution.
     */
    private int pickSegmentCount(Random rnd, int counter) {
        // Pick a number between 4 and 9.
        int productType = 4 + Math.abs(rnd.nextInt()) % 6;

        // If odd pick again.
        return productType % 2 != 0
                ? pickSegmentCount(rnd, counter + 1)
                : counter >= 3 ? 8 : productType;
    }

    /**
     * Obtains an inflater instance to inflate the instantiation layout for a new view holder.
     *
     * @param context The context to be used.
     * @return Returns a layout inflater.
     */
    @NonNull
    private LayoutInflater getInflater(Context context) {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        return inflater;
    }

    /**
     * Counts the items that are not installed.
     *
     * @return Returns an integer count of visible items to the user.
     */
    private int countVisibleItems() {
        int count = 0;
        // Iterates the weight map rather than items, because installed entries were removed from
        // items but stay in the map; with three entries of which one is installed, the count is 2.
        for (Data data : itemWeights.keySet()) {
            count += data.isInstalled() ? 0 : 1;
        }

        return count;
    }

    /**
     * Asks the {@link RecyclerView.Adapter} to remove the range of items accordingly to the
     * first 2 entries of the supplied {@code range} array. The parameter {@code range[0]}
     * is used as first index while {@code range[1]} is used as last index of the range items
     * to be removed.
     *
     * @param range An array of two non-negative whole integers representing the first
     *              and last index of the range of items to be removed.
     */
    private void notifyRangeRemoved(int[] range) {
        // range holds inclusive bounds, so the count is last minus first plus one: {3, 5} removes
        // three rows starting at position 3.
        notifyItemRangeRemoved(range[0], range[1] - range[0] + 1);
    }

    /**
     * Distributes the percentual weight of every item. Installed items are removed from the
     * list and their weight is added to the removed weight.
     *
     * @param items A list of objects to distribute weight for.
     */
    private void distributeWeights(List<Data> items) {
        // items must hold at least one entry, because the mean on the next line is an integer
        // division of 100 by its size.
        Random rnd = new Random();
        // Each non-last item gets a weight from mean - implied/2 up to mean - implied/2 + implied
        // - 1, where implied is the even spread from pickSegmentCount. With four items and implied
        // 6, mean is 25 and weights fall between 22 and 27.
        int mean = 100 / items.size(), implied = pickSegmentCount(rnd, 0),
                accum = 100;

        // Installed items are removed while iterating, and the loop steps i back so the item that
        // slides into the freed slot is not skipped. The last check reads the current size, so
        // whichever item ends up last in the shrinking list takes the remainder.
        for (int i = 0; i < items.size(); i++) {
            Data data = items.get(i);
            boolean last = i == items.size() - 1;
            // The last item takes the remaining weight.
            int weight = last ? accum : (mean - implied / 2) + (Math.abs(rnd.nextInt()) % implied);
            // Only non-last weights are subtracted, so the remainder given to the last item makes
            // all weights sum to 100: 24, 26 and 22 leave 28 for a fourth item.
            if (!last) {
                accum -= weight;
            }

            // Stored as a fraction of one: a weight of 24 becomes 0.24.
            itemWeights.put(data, weight / 100f);
            // Hands the item its share as an int percentage derived from the stored fraction.
            data.setProgressUpside((int) (100f * (weight / 100f)));

            // An installed item keeps its entry in itemWeights, and its share is added to
            // removedWeight instead of going to the remaining items.
            if (data.isInstalled()) {
                removedWeight += weight / 100f;
                items.remove(i);
                i--;
            }
        }
    }

    /**
     * Removes the items of the specified {@code viewType} and notifies the adapter.
     *
     * @param viewType The view type to check the ranges for.
     */
    private void removeViewTypeItems(int viewType) {
        // Does nothing when the section was never registered or has already been removed, so
        // repeated calls for the same type have no effect.
        if (viewTypes.hasViewType(viewType)) {
            boolean visible = false;
            // Looks up the holder at the position the section's factory reports; a non-null result
            // means that row is currently laid out.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(viewTypes.getFactoryForType(viewType).getPosition());
            if (holder != null) {
                // Marks the holder recyclable so RecyclerView can recycle it after the removal.
                holder.setIsRecyclable(true);
                visible = true;
            }

            // The registry drops the section and returns the first and last adapter positions it
            // covered, which the notification below needs.
            int[] range = viewTypes.removeViewType(viewType);
            if (visible) {
                // Only the removed range is notified.
                runNow(() -> notifyRangeRemoved(range));
            } else {
                // When the section is not laid out, a full refresh is used instead of a range
                // notification.
                runNow(this::notifyDataSetChanged);
            }
        }
    }

    /**
     * Runs the given runnable logic immediately.
     *
     * @param runnable The runnable to run.
     */
    private void runNow(Runnable runnable) {
        // Runs on the caller's thread without posting, so the notifications happen synchronously
        // inside removeViewTypeItems.
        runnable.run();
    }

    @Override
    public int getItemCount() {
        // The count comes from the registry, so it shrinks as soon as removeViewType has run.
        return viewTypes.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.getItemViewType(position);
    }

    /**
     * Removes the ad section.
     */
    public void removeAdSection() {
        // Type 6 is the native ad section; for premium users the call does nothing, because their
        // adapter never registered it.
        removeViewTypeItems(6);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Logs a view event on each attachment, named after the screen state at that moment.
        AnalyticsTracker.createPrefixedEvent(recyclerView.getContext(), screenState.isConnected() ? "AfterConnectScreen_view" : "AfterDisconnectScreen_view").log();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's runtime class identifies the factory that created it, and that factory
        // turns the adapter position into the bound item. Every holder must extend
        // GenericViewHolder for the cast.
        ViewHolderFactory factory = viewTypes.getFactoryForClass(holder.getClass());
        ((GenericViewHolder) holder).bind(factory.getItem(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolderFactory factory = viewTypes.getFactoryForType(viewType);
        // The factory inflates the layout registered for this type and builds the holder from it
        // and this adapter; the holder classes are inner classes, so they need an adapter instance
        // to be constructed.
        return factory.createViewHolder(this, factory.inflate(getInflater(parent.getContext()), parent));
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The field is cleared first, but the loop below uses the parameter to reach the children
        // that are still attached.
        this.recyclerView = null;

        // Release the resources of the remaining view holders.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // Each attached child holder releases its listeners and view references; holders not
            // currently attached to the view are not reached here.
            GenericViewHolder holder = (GenericViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            holder.onAdapterRemove();
        }
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull RecyclerView.ViewHolder holder) {
        GenericViewHolder genericHolder = (GenericViewHolder) holder;
        // Lets the holder react first, then keeps RecyclerView's default answer.
        genericHolder.onFailedToRecycle();
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        GenericViewHolder genericHolder = (GenericViewHolder) holder;
        // Forwards attachment so holders such as TrialViewHolder can register listeners only while
        // they are on screen.
        genericHolder.onAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        GenericViewHolder genericViewHolder = (GenericViewHolder) holder;
        genericViewHolder.onDetachedFromWindow();

        // Holders whose class the registry does not report as reusable are released as soon as
        // they leave the window. The raw Class cast drops the generic type so the registry lookup
        // compiles.
        if (!viewTypes.isReusable((Class) holder.getClass()))
            genericViewHolder.onAdapterRemove();
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        GenericViewHolder genericViewHolder = (GenericViewHolder) holder;
        genericViewHolder.onRecycled();
    }

    @Override
    public long getItemId(int position) {
        // Uses the adapter position as the id, so an id names a slot rather than a particular
        // section.
        return position;
    }

    /**
     * Base for every holder in this adapter, typed by the item it binds. Its lifecycle hooks are
     * empty and package-private, so subclasses override only the ones they need, and the adapter
     * casts every holder it receives to this type.
     */
    @Keep
    public abstract static class GenericViewHolder<T> extends RecyclerView.ViewHolder {
        /**
         * Instantiate your generic view holder.
         *
         * @param itemView The view of this view holder.
         */
        public GenericViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Query a view with the given ID.
         *
         * @param id The resource ID to be used for the view.
         * @param <U> A subclass of {@link View}.
         * @return Returns the view.
         */
        public <U extends View> U findViewById(@IdRes int id) {
            return itemView.findViewById(id);
        }

        public Context getApplicationContext() {
            return itemView.getContext().getApplicationContext();
        }

        public Context getContext() {
            return itemView.getContext();
        }

        /**
         * Gets the root view of the view holder instance.
         *
         * @return A view group representing the root of the view hierarchy.
         */
        protected final ViewGroup getRootView() {
            // Casts the root of the attached hierarchy to ViewGroup, so that root must be a
            // ViewGroup.
            return (ViewGroup) itemView.getRootView();
        }

        /**
         * Returns a localized string from the application's package's
         * default string table.
         *
         * @param resId Resource id for the string
         * @return The string data associated with the resource, stripped of styled
         * text information.
         */
        public String getString(@StringRes int resId) {
            return getContext().getString(resId);
        }

        /**
         * Attempts to retrieve the {@link BgnBaseActivity} if any from the current context.
         *
         * @return A {@link BgnBaseActivity} or {@code null} if the current context doesn't contain
         * a {@link BgnBaseActivity}.
         */
        @Nullable
        public BgnBaseActivity tryGetBGNBaseActivity() {
            return tryGetBGNBaseActivity(getContext());
        }

        /**
         * Attempts to retrieve the {@link PurchaseActivity} if any from the current context.
         *
         * @return A {@link PurchaseActivity} or {@code null} if the current context doesn't contain
         * a {@link PurchaseActivity}.
         */
        @Nullable
        public PurchaseActivity tryGetSubBaseActivity() {
            return tryGetSubBaseActivity(getContext());
        }

        /**
         * Attempts to retrieve the {@link BgnBaseActivity} if any from the current context.
         *
         * @param context The context used for the retrieval.
         * @return A {@link BgnBaseActivity} or {@code null} if the current context doesn't contain
         * a {@link BgnBaseActivity}.
         */
        @Nullable
        private BgnBaseActivity tryGetBGNBaseActivity(Context context) {
            // Unwraps ContextThemeWrapper layers one base context at a time until a
            // BgnBaseActivity is found or a context that is not a wrapper ends the search with
            // null. An Activity of another type is itself a wrapper, so the walk continues into
            // its base context.
            if (context instanceof BgnBaseActivity)
                return ((BgnBaseActivity) context);
            else if (context instanceof ContextThemeWrapper)
                return tryGetBGNBaseActivity(((ContextThemeWrapper) context).getBaseContext());
            else
                return null;
        }

        /**
         * Attempts to retrieve the {@link PurchaseActivity} if any from the current context.
         *
         * @param context The context used for the retrieval.
         * @return A {@link PurchaseActivity} or {@code null} if the current context doesn't
         * contain a {@link PurchaseActivity}.
         */
        @Nullable
        private PurchaseActivity tryGetSubBaseActivity(Context context) {
            // Same unwrapping walk as tryGetBGNBaseActivity, looking for a PurchaseActivity
            // instead.
            if (context instanceof PurchaseActivity)
                return ((PurchaseActivity) context);
            else if (context instanceof ContextThemeWrapper)
                return tryGetSubBaseActivity(((ContextThemeWrapper) context).getBaseContext());
            else
                return null;
        }

        /**
         * Returns a localized formatted string from the application's package's
         * default string table, substituting the format arguments as defined in
         * {@link java.util.Formatter} and {@link java.lang.String#format}.
         *
         * @param resId      Resource id for the format string
         * @param formatArgs The format arguments that will be used for substitution.
         * @return The string data associated with the resource,
         * formatted and stripped of styled text information.
         */
        public String getString(@StringRes int resId, Object... formatArgs) {
            return getContext().getString(resId, formatArgs);
        }

        /**
         * Binds the specified object to this view holder.
         *
         * @param object The object to bind.
         */
        void bind(T object) {
        }

        /**
         * Called when the holder is removed from the adapter. This method should dispose all
         * holder-related resources.
         */
        void onAdapterRemove() {
        }

        /**
         * Notifies the view holder that it has been attached to the recycler view.
         */
        void onAttachedToWindow() {
        }

        /**
         * Notifies the view holder that it has been detached from the window.
         */
        void onDetachedFromWindow() {
        }

        /**
         * Notifies the view holder that its attempt to recycle failed.
         */
        void onFailedToRecycle() {
        }

        /**
         * Notifies the view holder that it has been recycled.
         */
        void onRecycled() {
        }
    }

    /**
     * @see GenericViewHolder
     */
    @Keep
    public class HeaderViewHolder extends GenericViewHolder<ConnectedItem> implements View.OnClickListener {
        /**
         * Both views are cleared in onAdapterRemove, so the holder must not be bound again after
         * it is released.
         */
        private ImageView connectedBackButton;
        private TextView connectedToolbarText;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            connectedBackButton = findViewById(R.id.connectedBackButton);
            connectedToolbarText = findViewById(R.id.connectedToolbarText);
            // The holder itself handles the back-button click.
            connectedBackButton.setOnClickListener(this);
        }

        @Override
        void onAdapterRemove() {
            super.onAdapterRemove();
            connectedBackButton.setOnClickListener(null);
            connectedBackButton = null;
            connectedToolbarText = null;
        }

        @Override
        void bind(ConnectedItem object) {
            // The title follows screenState at bind time, so a rebind after the state changes
            // shows the other title.
            if (screenState.isConnected()) {
                connectedToolbarText.setText(R.string.after_connect_title);
            } else {
                connectedToolbarText.setText(R.string.after_disconnect_title);
            }
        }

        @Override
        void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        @Override
        public void onClick(View v) {
            // Logs the close event, then asks the hosting Activity to go back; the holder's
            // context must be an Activity for the cast.
            AnalyticsTracker.createPrefixedEvent(v.getContext(), screenState.isConnected() ? "AfterConnectScreen_close_click" : "AfterDisconnectScreen_close_click").log();
            ((Activity) getContext()).onBackPressed();
        }
    }

    /**
     * @see GenericViewHolder
     */
    @Keep
    public class ConnectedInfoViewHolder extends GenericViewHolder<ConnectedItem> {
        private ImageView connectedInfoImage;
        private TextView connectedCountryText;
        private TextView connectedTimeText;
        /**
         * Registered with OpenVPNTimerService on a connected bind and removed in onAdapterRemove.
         * Each tick shows the connection uptime, or hides the text while uptime is zero.
         */
        private final TimerCallback callback = new TimerCallback() {
            @Override
            public void onTimerTick(long uptimeMills, long totalBytes) {
                Log.i("ConnectedFragment", "run: " + SystemClock.elapsedRealtime());

                if (uptimeMills > 0L) {
                    connectedTimeText.setVisibility(View.VISIBLE);
                    connectedTimeText.setText(formatInterval(uptimeMills, false));
                } else {
                    connectedTimeText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTimerFinished() {
                TimerCallback.super.onTimerFinished();
            }

            @Override
            public void onTimerUpdated() {
                TimerCallback.super.onTimerUpdated();
            }
        };

        public ConnectedInfoViewHolder(@NonNull View itemView) {
            super(itemView);
            connectedInfoImage = findViewById(R.id.connectedInfoImage);
            connectedCountryText = findViewById(R.id.connectedCountryText);
            connectedTimeText = findViewById(R.id.connectedTimeText);
        }

        //format the timer
        private String formatInterval(final long l, boolean showMillis) {
            // Hours are not wrapped, only minutes and seconds are: 3,723,004 ms gives 01:02:03, or
            // 01:02:03.004 with millis, and 90,000,000 ms gives 25:00:00.
            final long hr = TimeUnit.MILLISECONDS.toHours(l);
            final long min = TimeUnit.MILLISECONDS.toMinutes(l) % 60;
            final long sec = TimeUnit.MILLISECONDS.toSeconds(l) % 60;
            final long ms = TimeUnit.MILLISECONDS.toMillis(l) % 1000;
            if (showMillis) {
                return String.format("%02d:%02d:%02d.%03d", hr, min, sec, ms);
            } else {
                return String.format("%02d:%02d:%02d", hr, min, sec);
            }
        }

        @Override
        void onAdapterRemove() {
            super.onAdapterRemove();
            // Unregisters the tick callback before clearing the views it writes to.
            OpenVPNTimerService.removeCallback(callback);
            connectedInfoImage = null;
            connectedCountryText = null;
            connectedTimeText = null;
        }

        @Override
        void bind(ConnectedItem object) {
            // Only the connected variant registers the timer callback and shows uptime; the
            // disconnected variant sets the disconnected image and text only.
            if (screenState.isConnected()) {
                connectedInfoImage.setImageResource(R.drawable.connected_info_image);
                connectedCountryText.setText(getString(R.string.connected_country_text, MainActivity.Companion.getConnectedLocation()));
                OpenVPNTimerService.addCallback(callback);
                // Shows the current uptime right away so the text is correct before the first tick
                // arrives.
                long uptime = OpenVPNTimerService.getElapsedTime();
                if (uptime > 0L) {
                    connectedTimeText.setVisibility(View.VISIBLE);
                    connectedTimeText.setText(formatInterval(uptime, false));
                } else {
                    connectedTimeText.setVisibility(View.GONE);
                }
            } else {
                connectedInfoImage.setImageResource(R.drawable.disconnected_info_image);
                connectedCountryText.setText(getString(R.string.disconnected_country_text, MainActivity.Companion.getConnectedLocation()));
            }
        }

        @Override
        void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }
    }

    /**
     * @see GenericViewHolder
     */
    @Keep
    public class ConnectedRemainingTimeViewHolder extends GenericViewHolder<ConnectedItem> {
        /**
         * View references are cleared in onAdapterRemove; the tick callback checks two of them for
         * null before use.
         */
        private TextView ac_add_connected_time;
        private ProgressBar ac_connected_time_progress;
        private TextView ac_connected_time_text;
        private CardView connectedViewConnectLeft;
        /**
         * Main-thread handler that runs the 12-second please-wait timeout.
         */
        private Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Loading dialog shown while a rewarded ad is requested; showPleaseWaitDialog creates it
         * and reuses it while it is showing.
         */
        private Dialog pleaseWaitDialog;
        /**
         * showImmediate tells onAdLoaded to display the ad as soon as it arrives; it is cleared
         * whenever the dialog is hidden or a load completes. isAdShowed is read in onAdClosed.
         */
        private boolean showImmediate, isAdShowed = false;
        /**
         * Tick callback registered on a connected bind. A totalBytes value other than -1 is
         * formatted as a millisecond duration for the remaining-time text; with unlimited time the
         * whole card is hidden instead.
         */
        private final TimerCallback callback = new TimerCallback() {

            @Override
            public void onTimerTick(long uptimeMills, long totalBytes) {
                if (totalBytes != -1) {
                    // The views are nulled in onAdapterRemove, so ticks arriving afterwards skip
                    // the update.
                    if (ac_connected_time_text != null && ac_connected_time_progress != null) {

                        if (!Purchases.isUnlimitedTime()) {
                            ac_connected_time_text.setText(getString(R.string.remaining_time_format, calculateConnectedTime(totalBytes)));
                            ac_connected_time_progress.setProgress(VpnTimerHandler.INSTANCE.getUsedPercent());
                        } else {
                            connectedViewConnectLeft.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onTimerFinished() {

                // Changes the adapter-wide state, so every holder bound afterwards uses the
                // disconnected variant.
                screenState = ScreenState.SHOW_DISCONNECTED;
                // Rebinds adapter positions 0 through 2 so the sections there redraw from the new
                // state.
                notifyItemRangeChanged(0, 3);

            }

            @Override
            public void onTimerUpdated() {
                TimerCallback.super.onTimerUpdated();
            }
        };

        public ConnectedRemainingTimeViewHolder(@NonNull View itemView) {
            super(itemView);
            ac_add_connected_time = findViewById(R.id.ac_add_connected_time);
            ac_connected_time_progress = findViewById(R.id.ac_connected_time_progress);
            ac_connected_time_text = findViewById(R.id.ac_connected_time_text);
            connectedViewConnectLeft = findViewById(R.id.connected_layout_connect_left);
        }

        /**
         * Calculates a string representation of the given time.
         *
         * @param uptimeMills The time in milliseconds.
         * @return Returns the time as minutes and seconds, with hours if there are any.
         */
        private String calculateConnectedTime(long uptimeMills) {
            // Drops the hour field when it is zero: 125,000 ms gives 02:05, and 3,725,000 ms gives
            // 01:02:05.
            long hrs = TimeUnit.MILLISECONDS.toHours(uptimeMills);
            long min = TimeUnit.MILLISECONDS.toMinutes(uptimeMills) % 60;
            long sec = TimeUnit.MILLISECONDS.toSeconds(uptimeMills) % 60;
            long mills = TimeUnit.MILLISECONDS.toMillis(uptimeMills) % 1000;

            if (hrs == 0L) {
                return String.format("%02d:%02d", min, sec);
            } else {
                return String.format("%02d:%02d:%02d", hrs, min, sec);

            }

        }

        //format the timer
        private String formatInterval(final long l, boolean showMillis) {
            // Same formatting as in ConnectedInfoViewHolder: hours unbounded, minutes and seconds
            // wrapped at 60.
            final long hr = TimeUnit.MILLISECONDS.toHours(l);
            final long min = TimeUnit.MILLISECONDS.toMinutes(l) % 60;
            final long sec = TimeUnit.MILLISECONDS.toSeconds(l) % 60;
            final long ms = TimeUnit.MILLISECONDS.toMillis(l) % 1000;
            if (showMillis) {
                return String.format("%02d:%02d:%02d.%03d", hr, min, sec, ms);
            } else {
                return String.format("%02d:%02d:%02d", hr, min, sec);
            }
        }

        @Override
        void onAdapterRemove() {
            super.onAdapterRemove();
            // Removes the tick callback before nulling the views it touches.
            OpenVPNTimerService.removeCallback(callback);
            ac_connected_time_text = null;
            ac_add_connected_time = null;
            ac_connected_time_progress = null;
            connectedViewConnectLeft = null;
        }

        @Override
        void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        @Override
        void bind(ConnectedItem object) {
            //Handle watch add
            ac_add_connected_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts showing or loading the rewarded ad, then leaves the screen by
                    // pressing back on the hosting Activity; the holder's context must be an
                    // Activity.
                    showRewardedAd();
                    ((Activity) getContext()).onBackPressed();
                }
            });

            // Both variants show the used percentage and the allowed free time; only the connected
            // variant also subscribes to timer ticks.
            if (screenState.isConnected()) {
                ac_connected_time_progress.setProgress(VpnTimerHandler.INSTANCE.getUsedPercent());
                ac_connected_time_text.setText(getString(R.string.remaining_time_format, calculateConnectedTime(VpnTimerHandler.INSTANCE.getAllowedFreeTime(false))));
                OpenVPNTimerService.addCallback(callback);

            } else {
                ac_connected_time_progress.setProgress(VpnTimerHandler.INSTANCE.getUsedPercent());
                ac_connected_time_text.setText(getString(R.string.remaining_time_format, calculateConnectedTime(VpnTimerHandler.INSTANCE.getAllowedFreeTime(false))));
            }
        }

        //------------------All ads functions lie here!-------------------//
        // FUNCTION FOR REWARDED ADS
        private void showRewardedAd() {
            // Premium users never get an ad. A ready ad is shown at once; otherwise the
            // please-wait dialog is shown and, if that worked, a load starts with showImmediate
            // set so onAdLoaded displays it.
            if (!Purchases.isPremium()) {
                if (AdRequests.hasRewardedAd(tryGetBGNBaseActivity(), AdUnitIds.getRewardedId())) {
                    AdRequests.showRewardedAd(tryGetBGNBaseActivity(), AdUnitIds.getRewardedId());
                } else if (showPleaseWaitDialog()) {
                    showImmediate = true;
                    // Passes false for the request's own immediate-show flag; the holder's
                    // showImmediate field is what makes onAdLoaded show the ad.
                    loadRewardedVideoAd(false);

                }
            }
        }

        private void hidePleaseWaitDialog() {
            // Dismisses only a dialog that is showing, whose activity exists and is not finishing,
            // and whose decor view is still attached.
            if (pleaseWaitDialog != null
                    && pleaseWaitDialog.isShowing()
                    // Non-dismissed windows will eventually leak.
                    && tryGetBGNBaseActivity() != null && !tryGetBGNBaseActivity().isFinishing()
                    && pleaseWaitDialog.getWindow() != null && ViewCompat.isAttachedToWindow(
                    pleaseWaitDialog.getWindow().getDecorView())) {
                pleaseWaitDialog.dismiss();
            }
            // Cleared even when nothing was dismissed, so an ad that loads after the wait has
            // ended, such as after the 12-second timeout, is not shown without a new click.
            showImmediate = false;
        }

        private boolean showPleaseWaitDialog() {
            // Returns false when there is no BgnBaseActivity, and callers then skip the load.
            if (tryGetBGNBaseActivity() == null) return false;
            // A dialog already on screen is reused; the call only sets showImmediate again and
            // reports success.
            if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
                showImmediate = true;
                return true;
            }

            pleaseWaitDialog = new Dialog(tryGetBGNBaseActivity());
            pleaseWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Neither back presses nor outside touches close the dialog; in this class it closes
            // only through hidePleaseWaitDialog.
            pleaseWaitDialog.setCancelable(false);
            pleaseWaitDialog.setCanceledOnTouchOutside(false);
            pleaseWaitDialog.setContentView(R.layout.dialog_loading);
            try {
                ((TextView) pleaseWaitDialog.findViewById(R.id.tv_dialog_message)).setText(R.string.ad_loading_message);
                pleaseWaitDialog.show();
                if (pleaseWaitDialog.getWindow() != null) {
                    // The window background is made transparent after show, once the dialog window
                    // exists.
                    pleaseWaitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                // Schedules pleaseWaitRunnable to hide the dialog after 12 seconds in case no ad
                // callback arrives; the ad callbacks cancel it through the handler.
                handler.postDelayed(pleaseWaitRunnable, 12000L);
                showImmediate = true;
                return true;
            } catch (Exception e) {
                // Any failure while showing reports false, so callers do not start a load that
                // nothing is waiting for.
                return false;
            }

        }

        //loadRewardedVideo
        void loadRewardedVideoAd(boolean showImm) {
            // Requests only for non-premium users with a BgnBaseActivity in the context chain;
            // results arrive on rewardedAdListener.
            if (!Purchases.isPremium() && tryGetBGNBaseActivity() != null) {
                AdRequests.requestRewardedAd(tryGetBGNBaseActivity(), AdUnitIds.getRewardedId(), rewardedAdListener, showImm);
            }
        }

        /**
         * Timeout task for the please-wait dialog.
         */
        private Runnable pleaseWaitRunnable = new Runnable() {
            @Override
            public void run() {
                hidePleaseWaitDialog();
            }
        };

        /**
         * Callbacks for the rewarded ad request. onReward sets rewardGranted and rewardCompleted,
         * and onAdClosed reads and then resets them.
         */
        private AdDisplayListener rewardedAdListener = new AdDisplayListener() {
            // These flags live as long as the holder; retried is cleared when a round ends, so
            // each click allows one retry.
            private boolean retried = false, rewardGranted = false, rewardCompleted = false;

            @Override
            public void onAdClosed() {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i("ConnectedFragment", "Rewarded ad hidden. Is completed: $isCompleted");

                        // Only a completed reward adds free time; rewardGranted alone, which the
                        // failure paths also set, just selects the earned-time analytics event.
                        if (rewardCompleted) VpnTimerHandler.INSTANCE.tickFreeTime();

                        if (rewardGranted) {
                            Log.i("ConnectedFragment", "onRewardedAdClosed: " + VpnTimerHandler.INSTANCE.getAllowedFreeTime(false));
                            AnalyticsTracker.createPrefixedEvent(getContext(), "Connected_Screen_EarnedFreeTime").log();
                        } else {
                            if (!isAdShowed) {
                                if (getContext() != null) {
                                    AnalyticsTracker.createPrefixedEvent(getContext(), "Connected_Screen_Rewarded_closed").log();
                                }
                            }
                        }
                        // Preloads the next rewarded ad for a later click.
                        loadRewardedVideoAd(false);
                        // The flags are reset after use so the next ad starts from a clean state.
                        rewardGranted = false;
                        rewardCompleted = false;

                    }
                };

                // new Handler() posts to the calling thread's Looper with a 500 ms delay; if the
                // post is refused, the work runs immediately instead.
                if (!new Handler().postDelayed(runnable, 500)) {
                    runnable.run();
                }
            }

            @Override
            public void onAdFailedToLoad(String error) {
                Log.e("ConnectedFragment", "Rewarded ad failed to load: $i");
                // Captured before hidePleaseWaitDialog dismisses the dialog, because it decides
                // below whether the user was waiting for this ad.
                boolean wasShowing = pleaseWaitDialog != null && pleaseWaitDialog.isShowing();
                retried = false;

                hidePleaseWaitDialog(); // Indicate loading has finished. Ad failed to load.
                handler.removeCallbacks(pleaseWaitRunnable);
                // Clears the pending timeout and every other message on the holder's handler.
                handler.removeCallbacksAndMessages(null);

                // When the user was waiting, the close path runs with rewardGranted set but no
                // completed reward: no free time is added, the earned-time event is logged and a
                // new load starts. If that load also fails, the dialog is already hidden, so this
                // branch does not repeat.
                if (wasShowing) {
                    rewardGranted = true;
                    onAdClosed();
                }
            }

            @Override
            public void onAdFailedToShow(String error) {
                Log.e("ConnectedFragment", "Rewarded ad failed to show: $i");
                // Treats the failure like a close with rewardGranted set, which logs the
                // earned-time event and schedules a reload after 500 ms.
                rewardGranted = true;
                onAdClosed();

                // One retry per round: the first failure shows the please-wait dialog again and
                // requests with immediate show; a second failure before a successful show clears
                // retried and hides the dialog.
                if (!retried && showPleaseWaitDialog()) {
                    retried = true;
                    loadRewardedVideoAd(true);
                    showImmediate = true;
                } else {
                    retried = false;
                    hidePleaseWaitDialog();
                }
            }

            @Override
            public void onAdLoaded(@Nullable String adUnitId) {
                Log.i("ConnectedFragment", "Rewarded ad loaded.");

                // Shows the ad only when a caller is waiting, the rewarded unit is not reported as
                // a loaded interstitial and the activity is alive; the timeout is then cancelled
                // because the wait is over.
                if (showImmediate && !AdRequests.isInterstitialLoaded(AdUnitIds.getRewardedId())
                        && tryGetBGNBaseActivity().isAlive()) {
                    AdRequests.showRewardedAd(tryGetBGNBaseActivity(), AdUnitIds.getRewardedId());
                    handler.removeCallbacks(pleaseWaitRunnable);
                    handler.removeCallbacksAndMessages(null);
                }

                // Cleared on every load, so a later background load, such as the preload after a
                // close, does not appear without a click.
                showImmediate = false;
            }

            @Override
            public void onAdShown() {
                Log.i("ConnectedFragment", "Rewarded ad shown.");
                // A successful show ends the round, so a later failure may retry again, and the
                // waiting dialog is no longer needed.
                retried = false;
                hidePleaseWaitDialog();

            }

            @Override
            public void onReward(@Nullable Object rewardInformation) {
                // Both flags are set, but only rewardCompleted adds free time in onAdClosed.
                rewardGranted = true;
                rewardCompleted = true;
            }
        };

    }

    /**
     * Sets up the rating prompt once, in the constructor, and removes its own section, type 4,
     * after the user rates. The callback's boolean picks the store-rating or the feedback event,
     * and both carry the rating value.
     */
    @Keep
    public class RatingViewHolder extends GenericViewHolder<Object> {
        public RatingViewHolder(@NonNull View itemView) {
            super(itemView);
            RatingBar bar = itemView.findViewById(R.id.ratingBar);
            BgnBaseActivity activity = tryGetBGNBaseActivity();
            // The rating bar is wired only when a BgnBaseActivity is found in the context chain.
            if (activity != null) {
                RatingPrompt.showRatingDialog(bar, activity, null, null, (result, rating) -> {
                    if (result) {
                        AnalyticsTracker.createPrefixedEvent(getApplicationContext(), screenState.isConnected() ?
                                "After_connect_rating_google_play" :
                                "After_disconnect_rating_google_play").addParam("rate", rating).log();
                    } else {
                        AnalyticsTracker.createPrefixedEvent(getApplicationContext(), screenState.isConnected() ?
                                "After_connect_rating_feedback" :
                                "After_disconnect_rating_feedback").addParam("rate", rating).log();
                    }

                    // Removes the rating section; the adapter must still be attached to its
                    // RecyclerView at this point.
                    removeViewTypeItems(4);
                });
            }
        }
    }

    /**
     * Shows the trial price and opens PremiumActivity on click. It is registered with Purchases
     * only while attached to the window, and onPurchasesReady fills trialTextView with the price.
     */
    @Keep
    public class TrialViewHolder extends GenericViewHolder<Object> implements PurchaseListener, View.OnClickListener {
        private TextView trialTextView;
        private CardView trialCard;

        public TrialViewHolder(@NonNull View itemView) {
            super(itemView);
            trialTextView = findViewById(R.id.trial_price_text);
            trialCard = findViewById(R.id.trial_card);
            trialCard.setOnClickListener(this);
        }

        @Override
        void onAdapterRemove() {
            super.onAdapterRemove();
            trialCard.setOnClickListener(null);
            trialTextView = null;
        }

        @Override
        void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Paired with removeListener in onDetachedFromWindow, so only attached trial cards
            // receive purchase updates.
            Purchases.addListener(this);
        }

        @Override
        public void onClick(View v) {
            AnalyticsTracker.createPrefixedEvent(v.getContext(), screenState.isConnected() ? "AfterConnectScreen_trial_click" : "AfterDisconnectScreen_trial_click").log();
            // Nothing opens when no BgnBaseActivity is found in the context chain.
            Activity activity = tryGetBGNBaseActivity();
            if (activity != null)
                activity.startActivity(new Intent(v.getContext(), PremiumActivity.class));
        }

        @Override
        public boolean isListenAllChanges() {
            return false;
        }

        @Override
        public boolean isRemoveAllInstances() {
            return false;
        }

        @Override
        public void onPurchasesReady(List<SkuDetails> list) {
            // Builds the price setup with the adapter's activity and routes the first price into
            // the trial text view.
            Purchases.priceSetup(bgnActivity)
                    .addListener(PriceTextViews.builder().setFirstView(trialTextView).build())
                    .build();
        }

        @Override
        public void onPurchaseStateChanged(PurchaseState state) {
            PurchaseListener.super.onPurchaseStateChanged(state);
        }

        @Override
        public void onPurchaseVerifyCallback(boolean verified) {
            PurchaseListener.super.onPurchaseVerifyCallback(verified);
        }

        @Override
        public void onPurchasesCheckFinished() {
        }

        @Override
        public void onPurchasesUpdated(boolean b, boolean b1) {
        }

        @Override
        public void onPurchasesUpdatedCallback(BillingResult billingResult, List<Purchase> list) {
            PurchaseListener.super.onPurchasesUpdatedCallback(billingResult, list);
        }

        @Override
        public boolean shouldInitializeBillingClient() {
            return PurchaseListener.super.shouldInitializeBillingClient();
        }

        @Override
        void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            Purchases.removeListener(this);
        }
    }

    /**
     * Shows a native ad inside adHolder, either taken from the loader's cache for the current unit
     * id or loaded on demand and bound when it arrives.
     */
    @Keep
    public class AdViewHolder extends GenericViewHolder<NativeAd> {
        private CardView adHolder;
        private NativeAdView view;

        public AdViewHolder(@NonNull View itemView) {
            super(itemView);
            adHolder = findViewById(R.id.native_ad_holder);
        }

        @Override
        void bind(NativeAd object) {
            // The native ad unit id for the current screen.
            String adID;
            if (screenState.isConnected()) {
                adID = AdUnitIds.getConnectedNativeId();
            } else {
                adID = AdUnitIds.getDisconnectedNativeId();
            }
            // A null loader leaves the ad holder untouched.
            final AdProvider<NativeAdView, AdView, NativeAd> loader = HyperVPN.Companion.nativeLoaderFor(getApplicationContext());
            if (loader != null) {
                if (loader.hasNativeAd(adID)) {
                    // Takes the cached ad view for this unit; an empty result leaves the holder as
                    // it was.
                    view = (NativeAdView) loader.takeNativeAdView(getApplicationContext(), adID)
                            .map(KeyValue::getValue)
                            .orElse(null);

                    if (view != null) {
                        adHolder.addView(view);
                        com.syvano.utils.ViewUtils.setVisible(adHolder);
                    }
                } else {
                    // If no loaded native ad is available for the unit id, request a new one so it can be
                    // here once it is loaded.
                    final String unitId = adID;
                    // Loads a new ad for the same unit; only onAdLoaded acts, so start and error
                    // events are ignored.
                    loader.loadNativeAd(getApplicationContext(), adID, new AdLoadCallback<NativeAd>() {
                        @Override
                        public void onAdLoadStarted() {

                        }

                        @Override
                        public void onAdError(String error) {

                        }

                        @Override
                        public void onAdLoaded(NativeAd result) {
                            // adHolder is null after onAdapterRemove, so an ad that arrives after
                            // the holder was released is dropped.
                            if (adHolder == null) return;
                            // Binds with the activity found in the context chain, whereas the
                            // cached path uses the application context.
                            view = (NativeAdView) loader.bindNativeAdView(tryGetBGNBaseActivity(), result, unitId)
                                    .map(KeyValue::getValue)
                                    .orElse(null);

                            if (view != null) {
                                adHolder.addView(view);
                                com.syvano.utils.ViewUtils.setVisible(adHolder);
                            }
                        }
                    });
                }
            }

        }

        @Override
        void onAdapterRemove() {
            super.onAdapterRemove();
            // Each teardown step is wrapped separately so that a failure in one, such as view
            // being null when no ad was shown, does not skip the rest.
            try {
                view.destroy();
            } catch (Exception ignore) {
            }

            try {
                view.removeAllViews();
            } catch (Exception ignore) {
            }

            try {
                adHolder.removeView(view);
            } catch (Exception ignore) {
            }

            // Clearing both references marks the holder as released, which the load callback
            // checks through adHolder.
            view = null;
            adHolder = null;
        }

        @Override
        void onFailedToRecycle() {
            super.onFailedToRecycle();
        }

        @Override
        void onRecycled() {
            super.onRecycled();
        }
    }

    /**
     * Binds one cross-promoted item. The item view itself must be a DataLayout, and its banner is
     * hidden on every bind.
     */
    @Keep
    public class CrossPromViewHolder extends GenericViewHolder<Data> {
        private DataLayout dataLayout;

        public CrossPromViewHolder(@NonNull View itemView) {
            super(itemView);
            dataLayout = (DataLayout) itemView;
        }

        @Override
        void bind(Data object) {
            dataLayout.setData(object);
            dataLayout.setInConnectedView(screenState.isConnected());
            dataLayout.hideBanner();
        }
    }

    /**
     * Shows the progress bar with an animated fill, the matching percentage text and a count
     * label. The holder listens to the bar's animation to keep the percentage text in step with
     * the fill.
     */
    @Keep
    public class ProgressViewHolder extends GenericViewHolder<ProgressData> implements ValueAnimator.AnimatorUpdateListener {
        private TextView suggestionsPercentageTextView, suggestionsCountTextView;
        private TintableHorizontalProgressView progressView;

        public ProgressViewHolder(@NonNull View itemView) {
            super(itemView);

            progressView = findViewById(R.id.progressBar);
            suggestionsPercentageTextView = findViewById(R.id.suggestionsPercentage);
            suggestionsCountTextView = findViewById(R.id.suggestionsCountText);

            // Registered for the holder's lifetime and removed in onAdapterRemove, or in finalize
            // if that never ran.
            progressView.addProgressListener(this);
        }

        @Override
        protected void finalize() throws Throwable {
            // progressView is still set only when onAdapterRemove did not run, so this removes the
            // listener in that case alone.
            if (progressView != null) progressView.removeProgressListener(this);
            super.finalize();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (suggestionsPercentageTextView != null) {
                suggestionsPercentageTextView.setText(PercentFormats.getPercentFormat().format(animation.getAnimatedValue()));
                // The animated value must be a Float; the text color is the bar's color at that
                // value, so text and fill stay in step.
                suggestionsPercentageTextView.setTextColor(progressView.colorAt(((float) animation.getAnimatedValue())));
            }
        }

        @Override
        void bind(ProgressData object) {
            if (progressView != null) {
                // Places the bar at the starting progress without animation, then animates it to
                // the target.
                progressView.setProgressOnly(object.getProgress());
                progressView.setProgressAnimated(object.getTargetProgress(), true);
            }
            if (suggestionsCountTextView != null) {
                // A count of 0 shows the none text; any other count is formatted into the count
                // string.
                if (object.getCount() == 0) {
                    suggestionsCountTextView.setText(getString(R.string.suggestions_none));
                } else {
                    suggestionsCountTextView.setText(getString(R.string.suggestions_count, object.getCount()));
                }
            }

            // Shows the target percentage at once; animation updates then overwrite it while the
            // bar fills.
            if (suggestionsPercentageTextView != null)
                suggestionsPercentageTextView.setText(PercentFormats.getPercentFormat().format(object.getTargetProgress()));
        }

        @Override
        void onAdapterRemove() {
            super.onAdapterRemove();
            // Cancels the animation before removing the listener and nulling the views, so no
            // update arrives for released views.
            progressView.cancelAnimation(this);
            progressView.removeProgressListener(this);

            progressView = null;
            suggestionsCountTextView = null;
            suggestionsPercentageTextView = null;
        }
    }
}
