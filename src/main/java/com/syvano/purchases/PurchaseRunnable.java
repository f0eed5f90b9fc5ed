package com.syvano.purchases;

import android.app.Application;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import u0.PurchaseCallbacks;
import u0.PurchaseListener;
import u0.PurchaseState;
import util.Logger;

/**
 * Posted runnable that resets purchase state and requeries purchases. It is also the listener for
 * that query and forwards most callbacks to the PurchaseCallbacks defaults.
 */
class PurchaseRunnable implements Runnable, PurchaseListener {
    private static PurchaseRunnable instance;
    private final Application application;

    public PurchaseRunnable(Application application) {
        this.application = application;
    }


    /**
     * The first Application passed is kept. Later calls return the same instance whatever they
     * pass.
     */
    public static PurchaseRunnable getInstance(Application application) {
        if (instance == null) instance = new PurchaseRunnable(application);
        return instance;
    }

    @Override
    public boolean isListenAllChanges() {
        return PurchaseCallbacks.listenAllChanges(this);
    }

    @Override
    public boolean isRemoveAllInstances() {
        return PurchaseCallbacks.removeAllInstances(this);
    }

    @Override
    public void onPurchaseStateChanged(PurchaseState purchaseState) {
        PurchaseCallbacks.purchaseStateChanged(this, purchaseState);
    }

    @Override
    public void onPurchaseVerifyCallback(boolean connected) {
        PurchaseCallbacks.purchaseVerifyCallback(this, connected);
    }

    @Override
    public void onPurchasesCheckFinished() {
        PurchaseCallbacks.purchasesCheckFinished(this);
    }

    /**
     * No-op: this listener does not act on purchase updates.
     */
    @Override
    public void onPurchasesUpdated(boolean hasActive, boolean hasFree) {

    }

    @Override
    public void onPurchasesUpdatedCallback(com.android.billingclient.api.BillingResult billingResult, List purchases) {
        PurchaseCallbacks.purchasesUpdatedCallback(this, billingResult, purchases);
    }

    @Override
    public void onPurchasesReady(List<SkuDetails> skuDetails) {

    }

    @Override
    public boolean shouldInitializeBillingClient() {
        return PurchaseCallbacks.shouldInitializeBillingClient(this);
    }

    @Override
    public void run() {
        Logger.info("BGNPurchaseRunnable", "Triggering query purchases from scheduled activity delayed post message.");
        // State is cleared before the query starts, so its results are not mixed with earlier
        // state.
        PurchaseManager.resetState();
        PurchaseManager.queryPurchasesDefault(application, true, this);
    }
}
