package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Test code only: makes the billing stand-in hold a paid purchase.
 */
public final class PaidStore {
    private PaidStore() {
    }

    public static Purchase addPaid(String sku, String orderId) throws JSONException {
        Purchase purchase = new Purchase(new JSONObject()
                .put("orderId", orderId)
                .put("productId", sku)
                .put("purchaseToken", "token-" + orderId)
                .put("purchaseTime", 1_700_000_000_000L)
                .put("purchaseState", 0)
                .put("acknowledged", true)
                .put("autoRenewing", true)
                .toString(), "signature-" + orderId);
        StoreState.purchases.add(purchase);
        return purchase;
    }

    public static void clear() {
        StoreState.purchases.clear();
        StoreState.launchedFlows.clear();
    }

    /**
     * The products whose purchase flow the store was asked to launch, oldest first.
     */
    public static List<String> launchedFlows() {
        return StoreState.launchedFlows;
    }
}
