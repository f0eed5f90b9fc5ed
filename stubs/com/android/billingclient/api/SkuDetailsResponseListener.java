/* Stand-in for Google Play Billing (not served here): receives the answer of querySkuDetailsAsync. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
