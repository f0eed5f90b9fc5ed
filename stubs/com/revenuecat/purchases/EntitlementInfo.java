/* Stand-in for the RevenueCat SDK (not served here): an entitlement and the product that grants it. */
package com.revenuecat.purchases;

public class EntitlementInfo {
    private final String productIdentifier;

    EntitlementInfo(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }
}
