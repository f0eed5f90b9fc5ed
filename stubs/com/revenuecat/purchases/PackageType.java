/* Stand-in for the RevenueCat SDK (not served here): the period kind of an offering's package. */
package com.revenuecat.purchases;

public enum PackageType {
    UNKNOWN,
    CUSTOM,
    LIFETIME,
    ANNUAL,
    SIX_MONTH,
    THREE_MONTH,
    TWO_MONTH,
    MONTHLY,
    WEEKLY
}
