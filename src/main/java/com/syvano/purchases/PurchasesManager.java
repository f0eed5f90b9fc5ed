package com.syvano.purchases;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.core.LifecycleHost;
import com.syvano.core.OnceLifecycleCallbacks;
import com.syvano.manifest.backupagent.BGNBackupAgent;
import com.syvano.utils.AppUtils;
import com.syvano.utils.BillingTask;
import com.syvano.webservice.responses.SubscriptionPurchase;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.task.TaskExecutor;
import billing.PurchaseListener;
import billing.PurchaseState;
import purchasesupport.AckListener;
import state.AppState;
import toast.ToastMaker;
import util.Logger;

/**
 * The purchase state of the app and the way to the billing client (PurchaseModule): premium, the
 * subscription state told to the listeners, the products by slot (1 monthly, 2 two- or three-month,
 * 4 six-month or annual, 8 lifetime, 16 trial), the buy flow and the purchase queries, which wait
 * in the client's task executor until the products have loaded.
 */
public final class PurchasesManager {
    private static final String TAG = "BGNPurchasesManager";
    private static final String PREFS = "bgn_purchases";
    private static final String KEY_SUBSCRIPTION = "subscription_active";
    private static final String KEY_IN_APP = "in_app_active";
    private static final String KEY_KNOWN = "known_purchases";
    private static final Pattern PERIOD = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    /**
     * Whether messages of the verify flow may show as toasts; the background re-check turns it off.
     */
    public static boolean toastEnabled = true;
    /**
     * Set by the debug broadcasts of BGNBroadcastProcessor, which dispatches the state itself.
     */
    public static boolean forcePremium = false;
    /**
     * Set by the debug broadcasts of BGNBroadcastProcessor: premium is off whatever is owned.
     */
    public static boolean ignorePurchases = false;

    private static final List<PurchaseListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<AckListener> ackListeners = new CopyOnWriteArrayList<>();
    private static final List<Purchase> acknowledged = new ArrayList<>();
    private static final Set<String> pendingTokens = new HashSet<>();
    private static final LinkedHashSet<String> trackingEvents = new LinkedHashSet<>();

    @Nullable
    private static volatile AppState client;
    @Nullable
    private static volatile Application application;
    private static volatile PurchaseState currentState = AnalyticsTracker.UNKNOWN;
    @Nullable
    private static BillingTask queryTask;
    private static boolean weeklyEnabled = false;
    private static boolean graceDispatched = false;
    private static boolean holdDispatched = false;

    private PurchasesManager() {
    }

    // region Client
    public static void initializeClient(@NonNull PurchaseModule module) {
        client = module;
        application = module.getApplication();
        BGNBackupAgent.init(module.getApplication());
        module.initialize();
    }

    @Nullable
    public static AppState getClient() {
        return client;
    }

    private static AppState ensureClient(@NonNull Application app) {
        if (application == null) application = app;
        if (client == null) client = PurchaseModule.getInstance(app, "");
        BGNBackupAgent.init(app);
        return client;
    }

    /**
     * Starts the client from a context that has none yet (the background re-check) and queries the
     * purchases.
     */
    public static void queueStartup(@NonNull Application app) {
        ensureClient(app).initialize();
        queueQuery(false, true);
    }

    /**
     * Takes the state stored by BGNBackupAgent as the current one until a query tells otherwise.
     */
    public static void restoreSubscriptions(@NonNull Application app) {
        ensureClient(app);
        AppUtils.runAsync(() -> {
            try {
                AnalyticsTracker stored = BGNBackupAgent.getState();
                if (isUnknown(currentState) && !isUnknown(stored)) currentState = stored;
            } catch (RuntimeException e) {
                Logger.warning(TAG, "The stored subscription state could not be read.", e);
            }
        });
    }

    public static void scheduleDisconnect() {
        final AppState c = client;
        if (c != null) AppUtils.runOnMainThread(c::onStopped);
    }

    /**
     * Runs the work that waits in the client's task executor for the products.
     */
    public static void flushClientCallbacks() {
        final AppState c = client;
        if (c == null) return;
        c.getTaskExecutor().flushFetchSkusQueue();
        c.getTaskExecutor().flushSkuDetailsQueue();
    }

    /**
     * Shows placeholders in the handler's views, then lets it bind once the products have loaded.
     */
    public static void requireClient(@NonNull LifecycleScopedHandler<?> handler) {
        handler.onRefresh();
        final AppState c = client;
        if (c == null) return;
        c.getTaskExecutor().scheduleTask(true, new BillingTask() {
            @Override
            public void execute() {
                handler.handleEvent(this);
            }
        });
    }

    public static boolean isSubprocessPrevented(@NonNull Context context) {
        return false;
    }
    // endregion

    // region Queries
    /**
     * Queues a purchase query. It runs once the products have loaded; they are loaded first when
     * they have not been.
     *
     * @param foreground Whether the query starts from the main thread.
     * @param force      Whether to queue it even while another query waits or runs.
     * @return Whether a query was queued.
     */
    public static boolean queueQuery(boolean foreground, boolean force) {
        final AppState c = client;
        if (c == null) return false;
        final TaskExecutor executor = c.getTaskExecutor();
        if (!force && executor.isBusy(queryTask)) return false;

        queryTask = new BillingTask(BillingTask.TASK_QUERY_PURCHASES) {
            @Override
            public void execute() {
                c.queryPurchases(this);
            }
        };
        if (!c.hasSkuDetails()) {
            c.loadOfferings(new BillingTask(BillingTask.TASK_FETCH_SUBS_DETAILS) {
                @Override
                public void execute() {
                }
            });
        }
        executor.scheduleTask(foreground, queryTask);
        return true;
    }

    public static void queryPurchases(@NonNull Application app, boolean foreground, boolean force, @Nullable PurchaseListener listener) {
        ensureClient(app);
        if (listener != null) addStateListener(listener);
        queueQuery(foreground, force);
    }

    public static boolean queryPurchasesDefault(@NonNull Application app, boolean force, @Nullable PurchaseListener listener) {
        ensureClient(app);
        if (listener != null) addStateListener(listener);
        return queueQuery(true, force);
    }

    /**
     * Runs the purchase queries that waited for the products, now that they have loaded.
     *
     * @param force Whether to queue a query when none waited.
     */
    public static void queryPurchasesSync(boolean force) {
        final AppState c = client;
        if (c == null) return;
        c.getTaskExecutor().flushSkuDetailsQueue();
        if (force && !c.getTaskExecutor().isBusy(queryTask)) queueQuery(false, false);
    }

    /**
     * Called once the products are parsed: the work that waited for them runs.
     */
    public static void fetchSkuDetails(@NonNull Application app) {
        final AppState c = client != null ? client : ensureClient(app);
        c.getTaskExecutor().flushFetchSkusQueue();
    }

    /**
     * Runs PurchaseRunnable after the delay: the state is reset and the purchases queried again.
     */
    public static void scheduleQueryPurchases(@NonNull Context context, long delayMillis, @Nullable PurchaseListener listener) {
        final Application app = AppUtils.findContextByType(context.getApplicationContext(), Application.class);
        if (app == null) return;
        if (listener != null) addStateListener(listener);
        AppUtils.runOnMainThreadDelayed(delayMillis, PurchaseRunnable.getInstance(app));
    }

    /**
     * Queries the purchases again when the host resumes, e.g. back from the store's subscription
     * settings.
     */
    public static void registerLifecycle(@NonNull LifecycleHost<?> host) {
        host.addLifecycleCallbacks(new OnceLifecycleCallbacks() {
            @Override
            public void onHostDestroy(@NonNull LifecycleHost lifecycleHost) {
                queueQuery(true, true);
            }
        });
    }
    // endregion

    // region State
    public static PurchaseState getCurrentState() {
        return currentState;
    }

    /**
     * Premium is the current state's, or a lifetime purchase owned; an unknown state falls back to
     * the flags the last known state left.
     */
    public static boolean isPremiumActive() {
        return !ignorePurchases && (currentState.isPremium() || hasInAppPremium());
    }

    public static boolean hasSubscriptionFlag() {
        final SharedPreferences prefs = prefs();
        return prefs != null && prefs.getBoolean(KEY_SUBSCRIPTION, false);
    }

    public static boolean hasInAppPremium() {
        final SharedPreferences prefs = prefs();
        return prefs != null && prefs.getBoolean(KEY_IN_APP, false);
    }

    public static void saveInAppFlag(boolean active) {
        final SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putBoolean(KEY_IN_APP, active).apply();
    }

    private static void saveSubscriptionFlag(boolean active) {
        final SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putBoolean(KEY_SUBSCRIPTION, active).apply();
    }

    public static void activateSubscription() {
        saveSubscriptionFlag(true);
        dispatchPurchasesUpdatedWithState(isPremiumActive(), true);
    }

    public static void activateInAppPremium() {
        saveInAppFlag(true);
        dispatchPurchasesUpdatedWithState(isPremiumActive(), true);
    }

    /**
     * The state a purchase check found; told to the listeners when it differs from the current one.
     */
    public static void updatePurchaseState(@Nullable PurchaseState state) {
        if (state != null && state != currentState) dispatchSubscriptionState(state);
    }

    /**
     * Makes the state current, keeps it for the next start and tells the listeners; when premium
     * changed, they also hear onPurchasesUpdated.
     */
    public static void dispatchSubscriptionState(@Nullable PurchaseState state) {
        if (state == null) return;
        final boolean wasPremium = isPremiumActive();
        final PurchaseState previous = currentState;
        currentState = state;
        if (state == AnalyticsTracker.IN_APP_PURCHASE) saveInAppFlag(true);
        else if (!isUnknown(state)) saveSubscriptionFlag(state.isPremium());
        if (state instanceof AnalyticsTracker) BGNBackupAgent.setState((AnalyticsTracker) state);
        final boolean premium = isPremiumActive();

        AppUtils.runOnMainThread(() -> {
            for (PurchaseListener listener : stateListeners) {
                if (listener.isListenAllChanges() || previous != state) listener.onPurchaseStateChanged(state);
            }
        });
        if (premium != wasPremium) dispatchPurchasesUpdatedWithState(premium, true);
    }

    public static void resetState() {
        currentState = AnalyticsTracker.UNKNOWN;
    }

    private static boolean isUnknown(PurchaseState state) {
        return state == AnalyticsTracker.UNKNOWN || state == AnalyticsTracker.UNKNOWN_FREE || state == AnalyticsTracker.UNKNOWN_PREMIUM;
    }

    @Nullable
    public static SubscriptionPurchase getPurchaseResponse(@Nullable Purchase purchase) {
        final AppState c = client;
        return c == null || purchase == null ? null : c.getSubscriptionPurchase(purchase);
    }

    /**
     * Where the app lets the user manage the subscription, named in the help texts.
     */
    public static EntryPoint getDisplayMode() {
        return EntryPoint.DRAWER;
    }

    public static void setGraceDispatched(boolean dispatched) {
        graceDispatched = dispatched;
    }

    public static void setHoldDispatched(boolean dispatched) {
        holdDispatched = dispatched;
    }

    public static void resetSubscriptionFlags() {
        graceDispatched = false;
        holdDispatched = false;
    }

    /**
     * Called when the app's last screen closes.
     */
    public static void resetFlags() {
        resetSubscriptionFlags();
        clearTrackingEvents();
    }
    // endregion

    // region Purchases
    public static boolean isInAppPurchase(@NonNull Purchase purchase) {
        final AppState c = client;
        return c != null && !purchase.getSkus().isEmpty() && c.isInAppSku(purchase.getSkus().get(0));
    }

    /**
     * @return How many of the purchases are paid subscriptions.
     */
    public static int countAcknowledged(@NonNull List<Purchase> purchases) {
        final AppState c = client;
        int count = 0;
        for (Purchase purchase : purchases) {
            if (c != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && !purchase.getSkus().isEmpty() && c.isSubscriptionSku(purchase.getSkus().get(0))) count++;
        }
        return count;
    }

    /**
     * @return How many of the purchases are paid in-app (lifetime) purchases.
     */
    public static int countOwnedPurchases(@NonNull List<Purchase> purchases) {
        int count = 0;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isInAppPurchase(purchase)) count++;
        }
        return count;
    }

    /**
     * A purchase is valid once the store's purchase flow has completed it here and it is paid.
     */
    public static boolean isPurchaseValid(@NonNull Purchase purchase) {
        final SharedPreferences prefs = prefs();
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && prefs != null
                && prefs.getStringSet(KEY_KNOWN, new HashSet<>()).contains(purchase.getPurchaseToken());
    }

    public static boolean containsAllKnown(@NonNull List<Purchase> purchases) {
        final SharedPreferences prefs = prefs();
        final Set<String> known = prefs == null ? new HashSet<>() : prefs.getStringSet(KEY_KNOWN, new HashSet<>());
        for (Purchase purchase : purchases) {
            if (!known.contains(purchase.getPurchaseToken())) return false;
        }
        return true;
    }

    /**
     * The store's purchase flow completed the purchase: it is known from now on and the
     * acknowledgement listeners hear of it.
     */
    public static void onPurchaseAcknowledged(@NonNull Purchase purchase) {
        final SharedPreferences prefs = prefs();
        if (prefs != null) {
            final Set<String> known = new HashSet<>(prefs.getStringSet(KEY_KNOWN, new HashSet<>()));
            known.add(purchase.getPurchaseToken());
            prefs.edit().putStringSet(KEY_KNOWN, known).apply();
        }
        synchronized (acknowledged) {
            acknowledged.add(purchase);
        }
        dispatchAcknowledgements();
    }

    /**
     * The state shown for the purchase has ended: its cached subscription is dropped so the next
     * query asks again.
     */
    public static void acknowledge(@Nullable Purchase purchase) {
        final AppState c = client;
        if (c != null && purchase != null) c.removePurchase(purchase);
    }

    public static boolean addPendingToken(String token) {
        synchronized (pendingTokens) {
            return pendingTokens.add(token);
        }
    }

    public static void clearPendingTokens() {
        synchronized (pendingTokens) {
            pendingTokens.clear();
        }
    }

    public static boolean hasPendingPurchase(@NonNull List<Purchase> purchases) {
        synchronized (pendingTokens) {
            for (Purchase purchase : purchases) {
                if (pendingTokens.contains(purchase.getPurchaseToken())) return true;
            }
        }
        return false;
    }

    public static void removePendingPurchases(@NonNull List<Purchase> purchases) {
        synchronized (pendingTokens) {
            for (Purchase purchase : purchases) pendingTokens.remove(purchase.getPurchaseToken());
        }
    }

    public static boolean shouldAcceptUntrackedPurchases() {
        return false;
    }
    // endregion

    // region Listeners
    /**
     * A listener added once the products have loaded hears onPurchasesReady with them at once.
     */
    public static void addStateListener(@NonNull PurchaseListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            final AppState c = client;
            if (c != null && c.hasAnySkuDetails()) {
                final List<SkuDetails> skuDetails = new ArrayList<>(c.getSkuDetailsMap().values());
                AppUtils.runOnMainThread(() -> listener.onPurchasesReady(skuDetails));
            }
        }
        final Application app = application;
        if (listener.shouldInitializeBillingClient() && app != null && client == null) queueStartup(app);
    }

    public static void removeStateListener(@NonNull PurchaseListener listener) {
        if (listener.isRemoveAllInstances()) {
            for (PurchaseListener registered : stateListeners) {
                if (registered.getClass() == listener.getClass()) stateListeners.remove(registered);
            }
        } else {
            stateListeners.remove(listener);
        }
    }

    public static void addAckListener(@NonNull AckListener listener) {
        if (!ackListeners.contains(listener)) ackListeners.add(listener);
    }

    public static void removeAckListener(@NonNull AckListener listener) {
        ackListeners.remove(listener);
    }

    public static boolean hasActiveListeners() {
        return !stateListeners.isEmpty() || !ackListeners.isEmpty();
    }

    public static void dispatchPurchasesReady() {
        final AppState c = client;
        if (c == null) return;
        final List<SkuDetails> skuDetails = new ArrayList<>(c.getSkuDetailsMap().values());
        AppUtils.runOnMainThread(() -> {
            for (PurchaseListener listener : stateListeners) listener.onPurchasesReady(skuDetails);
        });
    }

    public static void dispatchPurchasesUpdatedWithState(boolean premium, boolean changed) {
        AppUtils.runOnMainThread(() -> {
            for (PurchaseListener listener : stateListeners) listener.onPurchasesUpdated(premium, changed);
        });
    }

    public static void dispatchPurchasesUpdatedFromBilling(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        AppUtils.runOnMainThread(() -> {
            for (PurchaseListener listener : stateListeners) listener.onPurchasesUpdatedCallback(result, purchases);
        });
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            for (AckListener listener : ackListeners) listener.onNewPurchaseDetected();
        }
    }

    public static void dispatchVerifyNow(boolean verified) {
        AppUtils.runOnMainThread(() -> {
            for (PurchaseListener listener : stateListeners) listener.onPurchaseVerifyCallback(verified);
        });
    }

    /**
     * A purchase check is over: the listeners hear it, and so do the acknowledgement listeners.
     */
    public static void dispatchPurchasesFinishedNow() {
        AppUtils.runOnMainThread(() -> {
            for (PurchaseListener listener : stateListeners) listener.onPurchasesCheckFinished();
        });
        for (AckListener listener : ackListeners) listener.onAllAcknowledgementsFinished();
    }

    /**
     * Tells the acknowledgement listeners the purchases completed since the last call.
     */
    public static void dispatchAcknowledgements() {
        if (ackListeners.isEmpty()) return;
        final List<Purchase> purchases;
        synchronized (acknowledged) {
            purchases = new ArrayList<>(acknowledged);
            acknowledged.clear();
        }
        if (purchases.isEmpty()) return;
        for (AckListener listener : ackListeners) {
            listener.onAcknowledgementStarted(purchases.size());
            for (Purchase purchase : purchases) listener.onPurchaseAcknowledged(purchase);
        }
    }

    public static void showMessageRes(@NonNull Application app, int messageRes) {
        if (toastEnabled) AppUtils.runOnMainThread(() -> ToastMaker.makeText(app, messageRes, Toast.LENGTH_LONG).show());
    }
    // endregion

    // region Tracking
    public static void addTrackingEvent(String event) {
        if (TextUtils.isEmpty(event)) return;
        synchronized (trackingEvents) {
            trackingEvents.remove(event);
            trackingEvents.add(event);
        }
    }

    public static void removeTrackingEvent(String event) {
        synchronized (trackingEvents) {
            trackingEvents.remove(event);
        }
    }

    public static void clearTrackingEvents() {
        synchronized (trackingEvents) {
            trackingEvents.clear();
        }
    }

    /**
     * A screen that leads to the purchase has set its tracking event.
     */
    public static boolean isRedirectMode() {
        synchronized (trackingEvents) {
            return !trackingEvents.isEmpty();
        }
    }

    /**
     * @return The tracking event set last, or "".
     */
    public static String getTrackingKey() {
        synchronized (trackingEvents) {
            String key = "";
            for (String event : trackingEvents) key = event;
            return key;
        }
    }

    /**
     * Logs a step of the purchase ("click", "fail", "activated") for the screen that led to it.
     */
    public static void trackRedirect(@NonNull Context context, String action, boolean success) {
        if (!isRedirectMode()) return;
        com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(context, "purchase_redirect_" + action)
                .addParam("redirect_from", getTrackingKey())
                .addParam("success", success)
                .log();
    }
    // endregion

    // region Products
    @Nullable
    public static SkuDetails getSkuDetails(@Nullable String sku) {
        final AppState c = client;
        return c == null || TextUtils.isEmpty(sku) ? null : c.getSkuDetailsBySku(sku);
    }

    /**
     * @return The ids of the subscription products, empty before the billing client exists.
     */
    public static List<String> getTrackingList() {
        final AppState c = client;
        return c == null ? new ArrayList<>() : c.getSubscriptionSkuIds();
    }

    private static String getLabel(int skuType) {
        final AppState c = client;
        return c == null ? "" : AppUtils.coalesceNullable(c.getSkuName(skuType), "");
    }

    public static String getLabelType1() {
        return getLabel(1);
    }

    public static String getLabelType2() {
        return getLabel(2);
    }

    public static String getLabelType4() {
        return getLabel(4);
    }

    public static String getLabelType8() {
        return getLabel(8);
    }

    public static String getLabelType16() {
        return getLabel(16);
    }

    public static void openBuyDialog1(@NonNull Activity activity) {
        buy(activity, 1);
    }

    public static void openBuyDialog4(@NonNull Activity activity) {
        buy(activity, 4);
    }

    public static void openBuyDialog8(@NonNull Activity activity) {
        buy(activity, 8);
    }

    static boolean buy(@NonNull Activity activity, int skuType) {
        final AppState c = client;
        return c != null && c.purchaseProduct(activity, skuType);
    }

    /**
     * @param period An ISO 8601 period such as P1M, P6M, P1Y, P1W or P3D.
     * @return Its length in days (a month counts 30, a year 365), or 0 when empty or not a period.
     */
    public static int getPeriodDaysFromSku(@Nullable String period) {
        if (TextUtils.isEmpty(period)) return 0;
        final Matcher matcher = PERIOD.matcher(period);
        if (!matcher.matches()) return 0;
        return number(matcher.group(1)) * 365 + number(matcher.group(2)) * 30
                + number(matcher.group(3)) * 7 + number(matcher.group(4));
    }

    private static int number(@Nullable String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    /**
     * @return The slot of a subscription period: 1 up to a month, 2 up to three months, 4 up to a
     * year, 8 for no period (lifetime), -1 otherwise.
     */
    public static int getSkuTypeFlag(@Nullable String subscriptionPeriod) {
        if (TextUtils.isEmpty(subscriptionPeriod)) return 8;
        final int days = getPeriodDaysFromSku(subscriptionPeriod);
        if (days <= 0) return -1;
        if (days <= 30) return 1;
        if (days <= 90) return 2;
        if (days <= 365) return 4;
        return -1;
    }

    public static boolean isWeeklyEnabled() {
        return weeklyEnabled;
    }

    public static void setWeeklyEnabled(boolean enabled) {
        weeklyEnabled = enabled;
    }

    public static String formatSkuPrice(@Nullable SkuDetails skuDetails) {
        return skuDetails == null ? "" : skuDetails.getPrice();
    }

    public static CharSequence getPriceLabel(@NonNull Context context, @NonNull SkuDetails skuDetails, boolean strikeThrough) {
        final SpannableString price = new SpannableString(formatSkuPrice(skuDetails));
        if (strikeThrough) price.setSpan(new StrikethroughSpan(), 0, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return price;
    }

    /**
     * @return "price / period"; with showDiscount, a plan longer than a month shows its monthly
     * price.
     */
    public static CharSequence getPriceTextFormatted(@NonNull Context context, @NonNull SkuDetails skuDetails, boolean showDiscount) {
        final int days = getPeriodDaysFromSku(skuDetails.getSubscriptionPeriod());
        if (showDiscount && days > 30) {
            return context.getString(R.string.purchases_price_per_period,
                    formatMicros(skuDetails, skuDetails.getPriceAmountMicros() * 30 / days), context.getString(R.string.purchases_period_month));
        }
        return getPriceText(context, skuDetails);
    }

    public static String getPriceText(@NonNull Context context, @Nullable SkuDetails skuDetails) {
        if (skuDetails == null) return "";
        final String period = skuDetails.getSubscriptionPeriod();
        if (TextUtils.isEmpty(period)) return formatSkuPrice(skuDetails);
        return context.getString(R.string.purchases_price_per_period, formatSkuPrice(skuDetails), getPeriodTitle(context, skuDetails));
    }

    /**
     * @return The price per period, or per week while the weekly display is on.
     */
    public static String getSubscriptionPriceText(@NonNull Context context, @NonNull SkuDetails skuDetails) {
        final int days = getPeriodDaysFromSku(skuDetails.getSubscriptionPeriod());
        if (weeklyEnabled && days > 7) {
            return context.getString(R.string.purchases_price_per_period,
                    formatMicros(skuDetails, skuDetails.getPriceAmountMicros() * 7 / days), context.getString(R.string.purchases_period_week));
        }
        return getPriceText(context, skuDetails);
    }

    public static String getPeriodTitle(@NonNull Context context, @Nullable SkuDetails skuDetails) {
        final int days = skuDetails == null ? 0 : getPeriodDaysFromSku(skuDetails.getSubscriptionPeriod());
        if (days <= 0) return context.getString(R.string.purchases_period_lifetime);
        if (days == 7) return context.getString(R.string.purchases_period_week);
        if (days == 30) return context.getString(R.string.purchases_period_month);
        if (days == 365) return context.getString(R.string.purchases_period_year);
        if (days % 30 == 0) return context.getString(R.string.purchases_period_months, days / 30);
        return context.getString(R.string.purchases_period_days, days);
    }

    private static String formatMicros(@NonNull SkuDetails skuDetails, long micros) {
        final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        try {
            format.setCurrency(Currency.getInstance(skuDetails.getPriceCurrencyCode()));
        } catch (IllegalArgumentException ignored) {
        }
        return format.format(micros / 1_000_000.0);
    }

    /**
     * @return The store page where the user manages the subscription of the current purchase.
     */
    public static String getManageUrl(@NonNull Context context) {
        final Purchase purchase = currentState.getPurchase();
        if (purchase == null || purchase.getSkus().isEmpty())
            return "https://play.google.com/store/account/subscriptions";
        return "https://play.google.com/store/account/subscriptions?sku=" + purchase.getSkus().get(0)
                + "&package=" + context.getPackageName();
    }

    public static boolean openSubscriptionSettings(@NonNull LifecycleHost<?> host, boolean forceStartNewTask) {
        final Context context = host.asContext();
        return context != null && AppUtils.openLink(context, getManageUrl(context), forceStartNewTask);
    }
    // endregion

    @Nullable
    public static SharedPreferences getPrefs(@NonNull Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Nullable
    private static SharedPreferences prefs() {
        final Application app = application;
        return app == null ? null : getPrefs(app);
    }
}
