/*
 * Describes one purchase or subscription state: its texts for the user, whether it is premium or
 * lets features be used, how long a subscription has left, and the purchase it was found for.
 * withPurchase, resolveWith and refresh each give back a PurchaseState for the caller to use in
 * place of this one.
 */
package billing;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.syvano.webservice.responses.SubscriptionPurchase;

/**
 * A purchase or subscription state, with the purchase it was found for. Implemented by the state
 * enum com.syvano.purchases.AnalyticsTracker.
 */
public interface PurchaseState {
    /**
     * Has the same signature as Enum.name(), so an enum that implements this interface gets it
     * with no code.
     */
    String name();

    CharSequence getHelpMessage(Context context);

    String getDescription(Context context);

    @Nullable
    Purchase getPurchase();

    boolean canUseFeatures();

    boolean hasDetailMessage();

    boolean isPremium();

    PurchaseState resolveWith(PurchaseState detailState, @Nullable Purchase forPurchase);

    boolean isSubscriptionGranted();

    @Nullable
    Long getRemainingMillis(@Nullable SubscriptionPurchase purchase, boolean limitToThreshold);

    String getStateKey();

    CharSequence getTitle(Context context);

    PurchaseState withPurchase(@Nullable Purchase purchase);

    PurchaseState refresh();

    String getMessage(Context context, Purchase currentPurchase, @Nullable SubscriptionPurchase purchaseSubscription);

    boolean isIncludesPurchaseInfo();

    boolean isPurchaseExpired();
}
