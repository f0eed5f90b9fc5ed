/*
 * Stand-in for Google Play Billing (not served here): the store behind BillingClient. Products are
 * derived from their id; the owned purchases start empty (unpaid) and only test code in this
 * package adds to them. The products whose purchase flow was launched are kept, oldest first.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

final class StoreState {
    static final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    static final List<String> launchedFlows = new CopyOnWriteArrayList<>();

    private StoreState() {
    }

    static String typeOf(String sku) {
        return sku.toLowerCase(Locale.US).contains("lifetime") ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
    }

    static List<Purchase> purchasesOf(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases) {
            List<String> skus = purchase.getSkus();
            if (!skus.isEmpty() && typeOf(skus.get(0)).equals(skuType)) owned.add(purchase);
        }
        return owned;
    }

    static Purchase purchaseOf(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains(sku)) return purchase;
        }
        return null;
    }

    /** Weekly, monthly, 3-month, 6-month and annual subscriptions, lifetime as in-app; "trial" ids get a 3-day trial. */
    static SkuDetails skuDetailsOf(String sku) throws JSONException {
        String id = sku.toLowerCase(Locale.US);
        String type = typeOf(sku);
        String period;
        long micros;
        if (BillingClient.SkuType.INAPP.equals(type)) {
            period = null;
            micros = 99_990_000L;
        } else if (id.contains("week")) {
            period = "P1W";
            micros = 2_990_000L;
        } else if (id.contains("annual") || id.contains("year") || id.contains("12")) {
            period = "P1Y";
            micros = 59_990_000L;
        } else if (id.contains("six") || id.contains("6") || id.contains("half")) {
            period = "P6M";
            micros = 39_990_000L;
        } else if (id.contains("three") || id.contains("3") || id.contains("quarter")) {
            period = "P3M";
            micros = 24_990_000L;
        } else {
            period = "P1M";
            micros = 9_990_000L;
        }
        JSONObject json = new JSONObject()
                .put("productId", sku)
                .put("type", type)
                .put("price", String.format(Locale.US, "$%.2f", micros / 1_000_000.0))
                .put("price_amount_micros", micros)
                .put("price_currency_code", "USD");
        if (period != null) json.put("subscriptionPeriod", period);
        if (period != null && id.contains("trial")) json.put("freeTrialPeriod", "P3D");
        return new SkuDetails(json.toString());
    }
}
