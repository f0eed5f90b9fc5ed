package com.syvano.purchases;

import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;
import com.syvano.core.BgnBaseActivity;
import com.syvano.utils.BillingTask;

/**
 * Second step of a purchase started by PurchaseTask. It reads the owner's activity and index.
 */
class PurchaseVerifyTask extends BillingTask {

    final PurchaseTask owner;
    final SkuDetails details;

    PurchaseVerifyTask(PurchaseTask owner, SkuDetails details) {
        this.owner = owner;
        this.details = details;
    }

    @Override
    public void execute() {
        // Without an active free trial it hands itself to the client's connect instead of checking
        // the purchase.
        if (!PurchaseManager.isFreeTrialActive()) {
            PurchaseManager.getClient().connect(true, this);
        } else {
            final BgnBaseActivity activity = owner.activity;
            final int index = this.owner.index;
            PurchaseManager.dispatchFlag = PurchaseManager.callOrDefault(s -> s.checkPurchased(activity, index), false);

            // The SKU fields change only when checkPurchased returned true. callOrDefault yields
            // false otherwise.
            if (PurchaseManager.dispatchFlag) {
                // pendingSku must be set before it is added as a tracking event.
                PurchaseManager.pendingSku = PurchaseManager.getPeriodLabel(details.getSku());
                PurchaseManager.currentSku = details.getSku();
                PurchaseManager.addTrackingEvent(PurchaseManager.pendingSku);
            }
        }
    }

    @Override
    public void onError(@Nullable Exception exception) {
        PurchaseManager.getClient().connect(true, this);
    }

}
