/* Stand-in for the RevenueCat SDK (not served here): the error kinds this stand-in reports. */
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    StoreProblemError("There was a problem with the store."),
    PurchaseCancelledError("Purchase was cancelled.");

    final String description;

    PurchasesErrorCode(String description) {
        this.description = description;
    }
}
