/* Stand-in for the RevenueCat SDK (not served here): the kind of period an entitlement is in. */
package com.revenuecat.purchases;

public enum PeriodType {
    NORMAL,
    INTRO,
    TRIAL
}
