/*
 * Shared Runnable that, when run, clears PurchasesManager state and then starts a default purchase
 * query with itself as the listener. Its listener callbacks either defer to the PurchaseListener
 * defaults or do nothing, so this object does not act on the query's results itself.
 */
package com.syvano.purchases;

import android.app.Application;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import billing.PurchaseListener;
import billing.PurchaseState;
import util.Logger;

class PurchaseRunnable implements Runnable, PurchaseListener {
    /**
     * One shared instance; the Application passed on the first getInstance call is kept and later
     * arguments are ignored.
     */
    private static PurchaseRunnable instance;
    private final Application application;

    public PurchaseRunnable(Application application) {
        this.application = application;
    }


    public static PurchaseRunnable getInstance(Application application) {
        if (instance == null) instance = new PurchaseRunnable(application);
        return instance;
    }

    @Override
    public boolean isListenAllChanges() {
        return PurchaseListener.super.isListenAllChanges();
    }

    @Override
    public boolean isRemoveAllInstances() {
        return PurchaseListener.super.isRemoveAllInstances();
    }

    @Override
    public void onPurchaseStateChanged(PurchaseState purchaseState) {
        PurchaseListener.super.onPurchaseStateChanged(purchaseState);
    }

    @Override
    public void onPurchaseVerifyCallback(boolean connected) {
        PurchaseListener.super.onPurchaseVerifyCallback(connected);
    }

    @Override
    public void onPurchasesCheckFinished() {
        PurchaseListener.super.onPurchasesCheckFinished();
    }

    /**
     * Empty body: purchase updates are not acted on by this listener.
     */
    @Override
    public void onPurchasesUpdated(boolean hasActive, boolean hasFree) {

    }

    @Override
    public void onPurchasesUpdatedCallback(com.android.billingclient.api.BillingResult billingResult, List purchases) {
        PurchaseListener.super.onPurchasesUpdatedCallback(billingResult, purchases);
    }

    /**
     * Empty body: loaded SKU details are not used by this listener.
     */
    @Override
    public void onPurchasesReady(List<SkuDetails> skuDetails) {

    }

    @Override
    public boolean shouldInitializeBillingClient() {
        return PurchaseListener.super.shouldInitializeBillingClient();
    }

    @Override
    public void run() {
        Logger.info("BGNPurchaseRunnable", "Triggering query purchases from scheduled activity delayed post message.");
        // Reset comes before the query on every run, so each posted run repeats the whole cycle.
        PurchasesManager.resetState();
        PurchasesManager.queryPurchasesDefault(application, true, this);
    }
}
