/*
 * Declares the billing state the app reads and drives: lifecycle hooks, setup and readiness
 * checks, product details looked up either by an int slot or by a SKU id string, and the purchase
 * flow. Loading work (purchases, offerings, SKU details) is requested by passing a BillingTask
 * instead of returning a result. The interface holds no state of its own; everything depends on
 * the implementation.
 */
package state;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.utils.BillingTask;
import com.syvano.webservice.responses.SubscriptionPurchase;

import java.util.List;
import java.util.Map;

import app.task.TaskExecutor;

/**
 * The billing client (com.syvano.purchases.PurchaseModule): its products by slot and id, its
 * readiness, which QueuedTaskExecutor asks before running queued work, and its purchases.
 */
public interface AppState {
    void onStarted();

    void onStopped();

    /**
     * Looks up by SKU id string, while getSkuDetails and getSkuName take an int slot.
     */
    SkuDetails getSkuDetailsBySku(String sku);

    List<String> getInAppSkuIds();

    Application getApplication();

    boolean isTestMode();

    boolean hasPurchases();

    Map<String, SkuDetails> getSkuDetailsMap();

    /**
     * Takes a BillingTask rather than returning the purchases, like loadOfferings and
     * fetchSkuDetails.
     */
    void queryPurchases(BillingTask task);

    boolean isReadyForPurchase();

    boolean isSupported();

    int getSkuType(String sku);

    TaskExecutor getTaskExecutor();

    void initialize();

    boolean isInitialized();

    boolean isAvailable();

    boolean hasSkuDetails();

    boolean hasSkuNames();

    void clearCache();

    boolean hasAnySkuDetails();

    String getSkuName(int skuType);

    boolean isOfferingsFetchFailed();

    /**
     * The product is chosen by its int slot; an Activity is needed to start the purchase.
     */
    boolean purchaseProduct(Activity activity, int skuType);

    SkuDetails getSkuDetails(int skuType);

    void loadOfferings(BillingTask task);

    void removePurchase(Purchase purchase);

    SubscriptionPurchase getSubscriptionPurchase(Purchase purchase);

    boolean isSubscriptionSku(String sku);

    List<String> getSubscriptionSkuIds();

    void fetchSkuDetails(BillingTask task);

    boolean isInAppSku(String sku);
}
