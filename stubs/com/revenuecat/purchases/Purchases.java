/*
 * Stand-in for the RevenueCat SDK (not served here): works on Play Billing alone, with no backend,
 * so nothing is sent anywhere (collectDeviceIdentifiers and syncPurchases have nothing to do).
 * CURRENT_OFFERING takes the place of the offering set up on RevenueCat's dashboard; its
 * products' details come from BillingClient. The entitlements are those of the owned, paid Play
 * purchases: none, unless test code adds one to the billing stand-in's store. Listeners are called
 * on the main looper.
 */
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Purchases {
    public static boolean debugLogsEnabled;

    private static final String TAG = "Purchases";
    private static final String OFFERING = "default";
    private static final String ENTITLEMENT = "premium";
    private static final Object[][] CURRENT_OFFERING = {
            {"$rc_monthly", PackageType.MONTHLY, "premium_monthly"},
            {"$rc_six_month", PackageType.SIX_MONTH, "premium_6_months"},
            {"$rc_annual", PackageType.ANNUAL, "premium_annual"},
            {"$rc_lifetime", PackageType.LIFETIME, "premium_lifetime"},
            {"annual_trial", PackageType.CUSTOM, "premium_annual_trial"},
    };

    private final String appUserID;
    private final BillingClient billingClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> waitingForConnection = new ArrayList<>();
    private final Map<String, MakePurchaseListener> purchasesInFlight = new HashMap<>();
    private boolean connecting;

    private Purchases(Context context, String apiKey) {
        SharedPreferences prefs = context.getSharedPreferences("com_revenuecat_purchases_preferences", Context.MODE_PRIVATE);
        String key = "com.revenuecat.purchases." + apiKey;
        String id = prefs.getString(key, null);
        if (id == null) {
            id = "$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, id).apply();
        }
        appUserID = id;
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this::onPurchasesUpdated)
                .build();
    }

    public static Purchases configure(Context context, String apiKey) {
        return new Purchases(context.getApplicationContext(), apiKey);
    }

    public static void setDebugLogsEnabled(boolean enabled) {
        debugLogsEnabled = enabled;
    }

    public String getAppUserID() {
        return appUserID;
    }

    public void collectDeviceIdentifiers() {
    }

    public void syncPurchases() {
    }

    public void getOfferings(ReceiveOfferingsListener listener) {
        List<String> skus = new ArrayList<>();
        for (Object[] entry : CURRENT_OFFERING) skus.add((String) entry[2]);
        whenConnected(() -> querySkuDetails(BillingClient.SkuType.SUBS, skus, new HashMap<>(), listener));
    }

    public void purchaseProduct(Activity activity, SkuDetails skuDetails, MakePurchaseListener listener) {
        whenConnected(() -> {
            BillingResult result = billingClient.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                purchasesInFlight.put(skuDetails.getSku(), listener);
            } else {
                listener.onError(storeProblem(result), false);
            }
        });
    }

    public void getPurchaserInfo(ReceivePurchaserInfoListener listener) {
        whenConnected(() -> loadPurchaserInfo(listener));
    }

    private void querySkuDetails(String skuType, List<String> skus, Map<String, SkuDetails> found,
                                 ReceiveOfferingsListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null) {
                listener.onError(storeProblem(result));
                return;
            }
            for (SkuDetails product : details) found.put(product.getSku(), product);
            if (BillingClient.SkuType.SUBS.equals(skuType)) {
                querySkuDetails(BillingClient.SkuType.INAPP, skus, found, listener);
            } else {
                listener.onReceived(new Offerings(currentOffering(found)));
            }
        });
    }

    private static Offering currentOffering(Map<String, SkuDetails> products) {
        List<Package> packages = new ArrayList<>();
        for (Object[] entry : CURRENT_OFFERING) {
            SkuDetails product = products.get((String) entry[2]);
            if (product != null) packages.add(new Package((String) entry[0], (PackageType) entry[1], product, OFFERING));
        }
        return packages.isEmpty() ? null : new Offering(packages);
    }

    private void loadPurchaserInfo(ReceivePurchaserInfoListener listener) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) -> {
            if (subsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onError(storeProblem(subsResult));
                return;
            }
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inAppResult, inApp) -> {
                if (inAppResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onError(storeProblem(inAppResult));
                    return;
                }
                List<Purchase> owned = new ArrayList<>(subs);
                owned.addAll(inApp);
                Map<String, EntitlementInfo> entitlements = new HashMap<>();
                for (Purchase purchase : owned) {
                    // Every purchased purchase, whether a subscription or a one-time product,
                    // grants the one "premium" entitlement. It carries the first SKU of the last
                    // such purchase. The SDK instead maps products to entitlements as its
                    // dashboard sets them up.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.getSkus().isEmpty())
                        entitlements.put(ENTITLEMENT, new EntitlementInfo(purchase.getSkus().get(0)));
                }
                listener.onReceived(new PurchaserInfo(new EntitlementInfos(entitlements)));
            });
        });
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (debugLogsEnabled) Log.d(TAG, "Purchases updated: " + result + ", " + purchases);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    MakePurchaseListener listener = purchasesInFlight.remove(sku);
                    if (listener == null) continue;
                    loadPurchaserInfo(new ReceivePurchaserInfoListener() {
                        @Override
                        public void onReceived(PurchaserInfo purchaserInfo) {
                            // The purchase is handed on without being acknowledged or consumed.
                            // The SDK does that once its backend takes the receipt, and Play
                            // refunds a purchase that stays unacknowledged for three days.
                            listener.onCompleted(purchase, purchaserInfo);
                        }

                        @Override
                        public void onError(PurchasesError error) {
                            listener.onError(error, false);
                        }
                    });
                }
            }
        } else {
            boolean cancelled = result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED;
            PurchasesError error = cancelled
                    ? new PurchasesError(PurchasesErrorCode.PurchaseCancelledError, result.getDebugMessage())
                    : storeProblem(result);
            List<MakePurchaseListener> listeners = new ArrayList<>(purchasesInFlight.values());
            purchasesInFlight.clear();
            for (MakePurchaseListener listener : listeners) listener.onError(error, cancelled);
        }
    }

    private void whenConnected(Runnable action) {
        mainHandler.post(() -> {
            if (billingClient.isReady()) {
                action.run();
                return;
            }
            waitingForConnection.add(action);
            if (connecting) return;
            connecting = true;
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    connecting = false;
                    List<Runnable> waiting = new ArrayList<>(waitingForConnection);
                    waitingForConnection.clear();
                    for (Runnable runnable : waiting) runnable.run();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connecting = false;
                }
            });
        });
    }

    /**
     * Every billing failure except a user's cancel becomes StoreProblemError, whatever its
     * response code. The SDK maps codes such as ITEM_ALREADY_OWNED or SERVICE_UNAVAILABLE to error
     * kinds of their own.
     */
    private static PurchasesError storeProblem(BillingResult result) {
        return new PurchasesError(PurchasesErrorCode.StoreProblemError, result.getDebugMessage());
    }
}
