/*
 * Stand-in for Google Play Billing (not served here): a client of the local StoreState. Every
 * answer is posted on the main looper: the connection succeeds, products are those asked for,
 * owned purchases are StoreState's (none unless test code adds one), and a billing flow ends
 * with the owned purchase of that product or else with USER_CANCELED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup always succeeds here, whereas Play Billing binds to the Play Store service and can
     * report a failed setup. This stub never calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        mainHandler.post(() -> {
            if (!ready) {
                listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList());
            } else {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), StoreState.purchasesOf(skuType));
            }
        });
    }

    /**
     * Details are made up from each id by StoreState rather than fetched from Google Play.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        mainHandler.post(() -> {
            if (!ready) {
                listener.onSkuDetailsResponse(disconnected(), null);
                return;
            }
            List<SkuDetails> details = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    if (StoreState.typeOf(sku).equals(params.getSkuType())) details.add(StoreState.skuDetailsOf(sku));
                }
            } catch (JSONException e) {
                listener.onSkuDetailsResponse(result(BillingResponseCode.DEVELOPER_ERROR, e.getMessage()), null);
                return;
            }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
        });
    }

    /**
     * No purchase screen is shown and the activity is ignored, unlike Play Billing; the outcome
     * comes from StoreState alone.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        final String sku = params.skuDetails.getSku();
        StoreState.launchedFlows.add(sku);
        mainHandler.post(() -> {
            Purchase owned = StoreState.purchaseOf(sku);
            if (owned != null) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(owned));
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /**
     * Only four of the library's response codes exist in this stub, with the library's values.
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private final Context context;
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("A Context is required.");
            if (listener == null) throw new IllegalArgumentException("A PurchasesUpdatedListener is required.");
            if (!pendingPurchasesEnabled) throw new IllegalArgumentException("enablePendingPurchases() must be called.");
            return new BillingClient(listener);
        }
    }
}
