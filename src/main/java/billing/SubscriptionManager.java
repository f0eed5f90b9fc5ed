package billing;

import com.syvano.purchases.PurchasesManager;

/**
 * The subscription as the home and server screens ask for it, from PurchasesManager.
 */
public final class SubscriptionManager {
    private SubscriptionManager() {
    }

    public static boolean isSubscribed() {
        return PurchasesManager.isPremiumActive();
    }

    public static PurchaseState getSubscriptionState() {
        return PurchasesManager.getCurrentState();
    }
}
