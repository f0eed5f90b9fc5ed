package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Hears the purchase state from com.syvano.purchases.PurchasesManager. Every callback is called on
 * the main thread and does nothing unless overridden.
 */
public interface PurchaseListener {
    /**
     * @return true to hear every state dispatched, also one equal to the last.
     */
    default boolean isListenAllChanges() {
        return false;
    }

    /**
     * @return true for removeStateListener to remove every registered listener of this class.
     */
    default boolean isRemoveAllInstances() {
        return false;
    }

    /**
     * @return true for addStateListener to start the billing client when it has not started.
     */
    default boolean shouldInitializeBillingClient() {
        return false;
    }

    default void onPurchaseStateChanged(PurchaseState state) {
    }

    default void onPurchaseVerifyCallback(boolean verified) {
    }

    default void onPurchasesCheckFinished() {
    }

    default void onPurchasesUpdatedCallback(BillingResult billingResult, List<Purchase> purchases) {
    }

    default void onPurchasesReady(List<SkuDetails> skuDetails) {
    }

    default void onPurchasesUpdated(boolean premium, boolean changed) {
    }
}
