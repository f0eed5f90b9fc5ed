/*
 * Acknowledgement callbacks; onPurchaseAcknowledged may receive null, and onNewPurchaseDetected is
 * empty by default, so implementers may skip it.
 */
package purchasesupport;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

/**
 * Hears the acknowledgement of purchases from com.syvano.purchases.PurchasesManager.
 */
public interface AckListener {
    void onAcknowledgementStarted(int purchasesCount);

    void onPurchaseAcknowledged(@Nullable Purchase purchase);

    void onAllAcknowledgementsFinished();

    default void onNewPurchaseDetected() {
    }
}
