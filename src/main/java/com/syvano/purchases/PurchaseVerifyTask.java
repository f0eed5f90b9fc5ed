/*
 * Second step of a purchase, run when the billing client connects. Without an active free trial it
 * connects again with itself, repeating until the trial is active; then it checks the purchase for
 * the owner's activity and index, stores the result in PurchasesManager.dispatchFlag with false as
 * callOrDefault's default, and on true records the SKU, its period label, and starts tracking that
 * label.
 */
package com.syvano.purchases;

import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;
import com.syvano.core.BgnBaseActivity;
import com.syvano.utils.BillingTask;

class PurchaseVerifyTask extends BillingTask {

    final PurchaseTask owner;
    final SkuDetails details;

    PurchaseVerifyTask(PurchaseTask owner, SkuDetails details) {
        this.owner = owner;
        this.details = details;
    }

    @Override
    public void execute() {
        if (!PurchasesManager.isFreeTrialActive()) {
            PurchasesManager.getClient().connect(true, this);
        } else {
            final BgnBaseActivity activity = owner.activity;
            final int index = this.owner.index;
            PurchasesManager.dispatchFlag = PurchasesManager.callOrDefault(s -> s.checkPurchased(activity, index), false);

            if (PurchasesManager.dispatchFlag) {
                PurchasesManager.pendingSku = PurchasesManager.getPeriodLabel(details.getSku());
                PurchasesManager.currentSku = details.getSku();
                PurchasesManager.addTrackingEvent(PurchasesManager.pendingSku);
            }
        }
    }

    @Override
    public void onError(@Nullable Exception exception) {
        PurchasesManager.getClient().connect(true, this);
    }

}
