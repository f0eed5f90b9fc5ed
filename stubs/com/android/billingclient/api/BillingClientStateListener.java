/* Stand-in for Google Play Billing (not served here): connection callbacks of BillingClient.startConnection. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
