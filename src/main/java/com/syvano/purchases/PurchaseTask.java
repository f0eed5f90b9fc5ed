/*
 * First step of a purchase: looks up the SKU details at index, checks that the activity can still
 * be used, schedules a sync when no free trial is active, then connects the billing client with a
 * PurchaseVerifyTask that carries this task. A connection error reconnects with this same task, so
 * execute runs again.
 */
package com.syvano.purchases;

import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;
import com.syvano.core.BgnBaseActivity;
import com.syvano.utils.AppUtils;
import com.syvano.utils.BillingTask;

import util.Logger;

class PurchaseTask extends BillingTask {
    final BgnBaseActivity activity;
    final int index;

    PurchaseTask(int source, int index, BgnBaseActivity activity) {
        super(source);
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void execute() {
        // Null while SKU details are not loaded; the task then ends without retrying.
        SkuDetails details = PurchasesManager.runWithClient(s -> s.skuDetailsAt(index));
        if (details == null) {
            Logger.info("BGNPurchasesManager", "Sku details are still null, returning.");
            return;
        }

        Logger.info("BGNPurchasesManager", "Buy method called with sku: " + details.getSku());
        if (!PurchasesManager.isActivityReady(activity)) {
            // A Throwable is attached only in debuggable builds, to log the caller's stack.
            Logger.warn("BGNPurchasesManager", "Activity is not valid, skipping processing. Dumping stack trace.",
                    AppUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        if (!PurchasesManager.isFreeTrialActive()) {
            PurchasesManager.scheduleSync(activity.getApplication());
            Logger.debug("BGNPurchasesManager", "Billing client is not ready, waiting for initialization.");
        }

        PurchasesManager.getClient().connect(true, new PurchaseVerifyTask(this, details));
    }

    @Override
    public void onError(@Nullable Exception exception) {
        PurchasesManager.getClient().reconnect(true, this);
    }
}
