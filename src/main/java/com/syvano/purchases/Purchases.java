package com.syvano.purchases;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.core.LifecycleBinder;
import com.syvano.core.LifecycleHost;

import billing.PurchaseListener;
import billing.PurchaseState;

/**
 * PurchasesManager as the screens call it: premium and subscription state, the products of the
 * short (monthly), long (six-month or annual) and trial slots, and their purchase.
 */
public final class Purchases {
    private Purchases() {
    }

    public static boolean isPremium() {
        return PurchasesManager.isPremiumActive();
    }

    public static boolean hasSubscription() {
        return PurchasesManager.isPremiumActive();
    }

    public static boolean isSubscribed() {
        return PurchasesManager.isPremiumActive();
    }

    public static boolean isPurchased() {
        return PurchasesManager.isPremiumActive();
    }

    public static boolean isAdFree() {
        return PurchasesManager.isPremiumActive();
    }

    public static boolean isUnlimitedTime() {
        return PurchasesManager.isPremiumActive();
    }

    public static boolean isAccountOnHold() {
        return PurchasesManager.getCurrentState() == AnalyticsTracker.ACCOUNT_HOLD;
    }

    public static boolean isInGracePeriod() {
        return PurchasesManager.getCurrentState() == AnalyticsTracker.GRACE_PERIOD;
    }

    public static boolean hasBillingIssue() {
        return PurchasesManager.getCurrentState() == AnalyticsTracker.GRACE_PERIOD;
    }

    public static boolean isSubscriptionPaused() {
        return PurchasesManager.getCurrentState() == AnalyticsTracker.PAUSED;
    }

    public static boolean hasActivePurchase() {
        return PurchasesManager.getCurrentState().getPurchase() != null;
    }

    /**
     * @return The current state, AnalyticsTracker.FREE_TRIAL while a free trial runs.
     */
    public static PurchaseState getTrialType() {
        return PurchasesManager.getCurrentState();
    }

    /**
     * @return Whether a subscription or a lifetime purchase was had, so a trial is no longer offered.
     */
    public static boolean isTrialUsed() {
        return PurchasesManager.getCurrentState().isSubscriptionGranted() || PurchasesManager.hasInAppPremium();
    }

    /**
     * @return Whether a lifetime purchase is offered to a user who is not premium.
     */
    public static boolean isRemoveAdsAvailable() {
        return !PurchasesManager.isPremiumActive() && !PurchasesManager.getLabelType8().isEmpty();
    }

    public static String getShortPeriodSku() {
        return PurchasesManager.getLabelType1();
    }

    public static String getShortSku() {
        return PurchasesManager.getLabelType1();
    }

    public static String getLongPeriodSku() {
        return PurchasesManager.getLabelType4();
    }

    public static String getTrialSku() {
        return PurchasesManager.getLabelType16();
    }

    public static String getSkuName() {
        return PurchasesManager.getLabelType16();
    }

    public static boolean buyShortPeriod(@NonNull Activity activity) {
        return PurchasesManager.buy(activity, 1);
    }

    public static boolean purchaseShortPeriod(@NonNull Activity activity) {
        return PurchasesManager.buy(activity, 1);
    }

    public static boolean buyLongPeriod(@NonNull Activity activity) {
        return PurchasesManager.buy(activity, 4);
    }

    public static boolean purchaseLongPeriod(@NonNull Activity activity) {
        return PurchasesManager.buy(activity, 4);
    }

    public static boolean buyTrial(@NonNull Activity activity) {
        return PurchasesManager.buy(activity, 16);
    }

    public static boolean startPurchase(@NonNull Activity activity) {
        return PurchasesManager.buy(activity, 16);
    }

    public static void addListener(@NonNull PurchaseListener listener) {
        PurchasesManager.addStateListener(listener);
    }

    public static void addPurchaseListener(@NonNull PurchaseListener listener) {
        PurchasesManager.addStateListener(listener);
    }

    public static void setPurchaseListener(@NonNull PurchaseListener listener) {
        PurchasesManager.addStateListener(listener);
    }

    public static void removeListener(@NonNull PurchaseListener listener) {
        PurchasesManager.removeStateListener(listener);
    }

    public static void removePurchaseListener(@NonNull PurchaseListener listener) {
        PurchasesManager.removeStateListener(listener);
    }

    public static void refreshPurchases() {
        PurchasesManager.queueQuery(true, true);
    }

    public static String getManageSubscriptionUrl(@NonNull Context context) {
        return PurchasesManager.getManageUrl(context);
    }

    /**
     * The user went to the store to fix the payment: the purchases are queried again on return.
     */
    public static void onGracePeriodFixClicked(@NonNull Context context) {
        if (context instanceof LifecycleHost) PurchasesManager.registerLifecycle((LifecycleHost<?>) context);
    }

    /**
     * Prices of the short and long plans in the host's views, shown once the products have loaded.
     */
    public static PriceBinder.Builder priceSetup(@NonNull LifecycleHost<?> host) {
        return new PriceBinder.Builder(host);
    }

    public static PriceBinder.Builder bindViews(@NonNull LifecycleHost<?> host) {
        return new PriceBinder.Builder(host);
    }

    /**
     * Shows the subscription state and its detail in the two text views, kept up to date while the
     * binder's host lives.
     */
    public static void setupSubscriptionStatus(@NonNull LifecycleBinder binder, @Nullable SubscriptionViewBinder viewBinder,
                                               TextView statusView, TextView detailView, boolean parenthesizeDetail) {
        new SubscriptionStateManager(binder, viewBinder, statusView, detailView, parenthesizeDetail);
    }
}
