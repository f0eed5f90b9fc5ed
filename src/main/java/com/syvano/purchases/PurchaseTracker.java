/*
 * Verifies billing purchases and works out subscription states by asking a remote subscribers API
 * over Retrofit, then reports results to listener callbacks and to PurchasesManager. The public
 * entry points verifyPurchase, trackSubscriptionAsync and trackMultiple hand their work to
 * AppUtils.runAsync, while trackInactiveSubscriptions runs on the caller's thread. Every path asks
 * getApiResponse for data. getApiResponse reuses the last Response for one minute after a
 * successful query; otherwise it loads active or backed-up purchases, calls the API and retries in
 * some cases. Entitlements for single purchases are cached by order ID until their server-side
 * expiry. processResponse and processResponses turn payment state and server timestamps into a
 * PurchaseState, update the BGNBackupAgent lists and publish the state.
 */
package com.syvano.purchases;

import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.manifest.backupagent.BGNBackupAgent;
import com.syvano.utils.AppUtils;
import com.syvano.utils.NullableChain;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import billing.Response;
import billing.SubscriberData;
import billing.SubscriberInfo;
import billing.SubscriptionEntitlement;

import common.JsonHelper;

import model.PurchaseInfo;

import network.ApiConfig;
import network.SubscribersApi;

import billing.PurchaseState;

import util.Logger;
import util.PerformanceUtils;
import util.Pair;
import util.ValueHolder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * This class handles verifying purchases and tracking subscription status server side.
 */
public class PurchaseTracker {
    /**
     * isCacheExpired checks against lastQueryTime plus this value, so a response stamped at
     * elapsed time 100000 is reused until elapsed time 160000.
     */
    private static final long CACHE_VALIDITY_MS = TimeUnit.MINUTES.toMillis(1);
    /**
     * How long after the billing grace period end a response still makes the processing wait.
     */
    private static final long RESPONSE_WAIT_MS = TimeUnit.SECONDS.toMillis(20);

    /**
     * Passed as the path argument of getSubscriber on every API request.
     */
    private final String appUserId;
    /**
     * Built once in the constructor as "Bearer " plus the key, then set on every outgoing request
     * by addAuthorizationHeader.
     */
    private final String authHeader;

    /**
     * Supplies active purchases, SkuDetails lookups by SKU and the Application used for the
     * package name and for scheduling re-queries.
     */
    private final PurchaseModule billingClient;
    /**
     * Null until getApiService first runs, then reused for the life of this tracker.
     */
    private SubscribersApi apiService;

    // Elapsed realtime until which a cached subscription is valid, by purchase order ID.
    private final Map<String, Long> expiryTimes = new HashMap<>();
    // Temporarily cached subscriptions until subscription tracking info expires.
    private final Map<String, SubscriptionEntitlement> cachedSubscriptions = new HashMap<>();
    // Received response from API.
    private Response cachedResponse;
    // The time, the last request to API was made.
    private long lastQueryTime = 0L;
    // Whether the API request was made with active purchases.
    private boolean cachedWithPurchases = false;

    /**
     * The listener class to notify the caller about verification status.
     */
    public interface VerificationListener {
        /**
         * verifyPurchaseNow delivers this on the main thread through AppUtils.runOnMainThread; the
         * fast path for already-valid purchases passes false for both flags.
         */
        void onVerified(@NonNull Purchase purchase, boolean isTestPurchase, boolean isProductionKeyButSandboxPurchase);
        /**
         * Receives a fixed message for HTTP 400 and for HTTP 404.
         */
        void onNotVerified(@NonNull Purchase purchase, @NonNull String error);
        /**
         * Called when the API fetch throws IOException or IllegalArgumentException; the shown code
         * always passes null as the second argument.
         */
        void onFailure(@Nullable Exception e, PurchaseInfo nonReachedSubscription);
        /**
         * Default does nothing, so the no-entitlement case in verifyPurchaseNow reaches the caller
         * only if this is overridden.
         */
        default void onException(@Nullable Exception e) {
        }
        /**
         * Gets every other response code, including -1 for a successful response with a null body
         * and 429 once the retries are used up.
         */
        void onError(int code, @NonNull String error);
    }

    /**
     * The listener class to notify the caller about a subscription tracking result.
     */
    public interface TrackingListener {
        /**
         * purchase is null only when no backed-up purchases exist; otherwise it is the state's
         * purchase or the first backed-up purchase.
         */
        void onStatus(@Nullable Purchase purchase, PurchaseState purchaseState);
        /**
         * In trackInactiveSubscriptions this fires only when reading an error body throws
         * IOException.
         */
        void onException(@Nullable Exception e);
        /**
         * Can fire once per backed-up purchase in a single run, or once before that run aborts
         * after an exception.
         */
        void onError(int code, @NonNull String error);
    }

    /**
     * The listener class to notify the caller about tracking multiple subscriptions.
     */
    public interface MultiTrackingListener {
        /**
         * trackMultipleSubscriptions calls this once at the end, even if onError already fired for
         * some purchases.
         */
        void onSuccess(PurchaseState purchaseState);
        /**
         * Can fire several times per run: code 0 for an unverified purchase, -1 for exceptions and
         * error bodies, -2 when no response was obtained.
         */
        void onError(int code, String error, @Nullable Exception e);
    }

    /**
     * The listener class to notify the caller about tracking a subscription.
     */
    public interface SubscriptionTrackingListener {
        /**
         * Used when tracking runs with findOnly set; trial is true exactly when the payment state
         * is 2.
         */
        default void onPurchaseFound(Purchase purchase, boolean trial) {
        }
        /**
         * isAutoRenew is true for payment state 0 before raw expiry, and isExpired is true for
         * payment state 0 after it; at equal times both are false.
         */
        void onPurchaseTracked(Purchase purchase, boolean isAutoRenew, boolean isExpired);
        /**
         * The Exception argument is null for HTTP 400 and for error-body failures that did not
         * throw.
         */
        void onError(int code, String error, @Nullable Exception e);
    }

    /**
     * Receives the purchase-to-entitlement pairs found by an API fetch, before processing turns
     * them into a state.
     */
    interface SubscriptionsCallback {
        /**
         * Only purchases whose data came from an API fetch in this run are in the map; cache hits
         * are left out, and in trackSubscription the value can be null.
         */
        void onSubscriptions(Map<Purchase, SubscriptionEntitlement> purchaseData);
    }

    /**
     * No network or cache work happens here; the Retrofit service is built lazily on the first
     * request.
     */
    PurchaseTracker(PurchaseModule billingClient, String appUserId, String apiKey) {
        new ReentrantLock();
        this.billingClient = billingClient;
        this.appUserId = appUserId;
        // A space separates the scheme and the key because the interceptor sends this value as-is
        // in the Authorization header.
        this.authHeader = "Bearer " + apiKey;
    }

    /**
     * Fast-path report for purchases PurchasesManager already considers valid, with both flags
     * false.
     */
    private static void notifyVerified(VerificationListener l, Purchase purchase) {
        l.onVerified(purchase, false, false);
    }

    /**
     * Routes any fetch exception to onFailure, with no non-reached subscription attached.
     */
    private static void notifyException(VerificationListener l, Exception e) {
        l.onFailure(e, null);
    }

    private static void notifyVerifiedStatus(VerificationListener l, Purchase purchase, boolean isTestPurchase, boolean isProductionKeyButSandboxPurchase) {
        l.onVerified(purchase, isTestPurchase, isProductionKeyButSandboxPurchase);
    }

    /**
     * Goes through onException, which is a default no-op, even though the body itself was present
     * and only the matching entitlement was missing.
     */
    private static void notifyEmptyBody(VerificationListener l) {
        l.onException(new NullPointerException("Response body returned null from server."));
    }

    /**
     * Shared by the HTTP 400 path; the status code is built into the message rather than passed
     * separately.
     */
    private static void notifyNotVerified(VerificationListener l, Purchase purchase) {
        l.onNotVerified(purchase, "Purchase was not verified due to server or developer API error after receiving code: 400");
    }

    private static void notifyNotFound(VerificationListener l, Purchase purchase) {
        l.onNotVerified(purchase, "Purchase was not found on the server after receiving code: 404");
    }

    /**
     * The message always says the error body is null; the real status code and the Response
     * message are passed along.
     */
    private static void notifyApiError(VerificationListener l, Response apiResponse) {
        l.onError(apiResponse.getCode(), "Error body is null. Message: " + apiResponse.getMessage());
    }

    /**
     * Verifies a purchase through RevenueCat API.
     * @param purchase The purchase to verify.
     * @param listener The listener to notify about the result of the verification process.
     */
    private void verifyPurchaseNow(Purchase purchase, VerificationListener listener) {
        // The matching stop sits in finally, so every early return and exception still ends the
        // timing label.
        PerformanceUtils.start("verifyPurchaseAsync");

        try {
            // If the purchase is valid, exit early.
            if (PurchasesManager.isPurchaseValid(purchase)) {
                // sleepIfBackground returns a boolean; only a true result reaches the listener,
                // and on false the listener gets no callback at all.
                if (AppUtils.sleepIfBackground(500L)) {
                    AppUtils.runOnMainThread(() -> notifyVerified(listener, purchase));
                } else if (AppUtils.isDebuggable()) {
                    Logger.errorWithThrowable("AppPurchaseTracker", "Error while sending the response: the target thread has been interrupted.", new Throwable());
                }
                // Valid purchases skip the API, the backup agent and the entitlement cache.
                return;
            }

            Response apiResponse;
            try {
                // false selects the billing client's active purchases, and a fresh cached Response
                // is returned without a network call.
                apiResponse = getApiResponse(false);
            } catch (IOException | IllegalArgumentException e) {
                Logger.errorWithThrowable("AppPurchaseTracker", "Exception while verifying purchase.", AppUtils.asException(e));
                // Stores the purchase with BGNBackupAgent, whose getSubscriptions list is what
                // trackInactiveSubscriptions later reads.
                BGNBackupAgent.putSubscriptions(Collections.singletonList(purchase));
                AppUtils.runOnMainThread(() -> notifyException(listener, e));
                return;
            }

            // Successfully got a response, either has subscription or not.
            if (apiResponse.isSuccessful()) {
                // The entitlement is looked up by the first entry of purchase.getSkus(), which must not
                // be empty.
                SubscriptionEntitlement subscriptionEntitlement = findSubscriptionForPurchase(purchase, apiResponse.getData());

                // Null when no subscription is keyed by the purchase's first SKU, including ones
                // removed by the entitlement filter in fetchApiResponse.
                if (subscriptionEntitlement != null) {
                    boolean isTrial = subscriptionEntitlement.isTrial();
                    boolean isTestPurchase = subscriptionEntitlement.isTestPurchase();
                    // Recording and caching the purchase lets later tracking within the
                    // entitlement's expiry use getCachedSubscription instead of the network.
                    BGNBackupAgent.putSubscriptions(Collections.singletonList(purchase));
                    cacheSubscription(purchase, subscriptionEntitlement);

                    AppUtils.runOnMainThread(() -> notifyVerifiedStatus(listener, purchase, isTestPurchase, isTrial));
                } else {
                    // A successful response without a matching entitlement is reported as an
                    // exception, not as an unverified purchase.
                    AppUtils.runOnMainThread(() -> notifyEmptyBody(listener));
                }
            } else if (apiResponse.getCode() == 400) {
                // Server has been reached but the purchase is not verified.
                AppUtils.runOnMainThread(() -> notifyNotVerified(listener, purchase));
            } else if (apiResponse.getCode() == 404) {
                // Purchase was not found.
                AppUtils.runOnMainThread(() -> notifyNotFound(listener, purchase));
            } else {
                // Covers non-429 failures, 429 after three retries, and the -1 error built for a
                // null body.
                AppUtils.runOnMainThread(() -> notifyApiError(listener, apiResponse));
            }
        } finally {
            // Closes the label opened at the top on every exit path.
            PerformanceUtils.stop("verifyPurchaseAsync");
        }
    }

    /**
     * Processes a single purchase from API and returns a purchase state.
     *
     * @param activePurchase The purchase that was active, if any.
     * @param data The data the server returned for the purchase.
     * @param foundOnly Whether the purchase's data was found only or not.
     * @param purchaseTrackingListener The listener for full tracking, if any.
     * @return The status of this purchase.
     */
    private PurchaseState processResponse(Purchase activePurchase, SubscriptionEntitlement data, boolean foundOnly, @Nullable SubscriptionTrackingListener purchaseTrackingListener) {
        // Paired with the stop in finally so all the early returns below are timed.
        PerformanceUtils.start("processResponse");

        try {
            // Either argument being null ends processing with no listener callback and no
            // updatePurchaseState.
            if (activePurchase == null || data == null)
                return AnalyticsTracker.UNKNOWN.withPurchase(null);

            // Branches below either replace this state with withPurchase or merge into it with
            // resolveWith.
            PurchaseState purchaseState = AnalyticsTracker.UNKNOWN.withPurchase(activePurchase);
            // A null payment state becomes -1, which matches none of the numeric branches and
            // leaves the state UNKNOWN.
            int paymentState = data.getPaymentState() != null
                    ? data.getPaymentState() : -1;
            long expiryTimeMillis = data.getRawExpiryMillis();
            long billingGracePeriodEndMillis = data.getEffectiveExpiry();
            long autoResumeTimeMillis = data.getAutoResumeTimeMillis();
            long currentTimeMillis = data.getCurrentTimeMillis();
            // True once server time is past the effective expiry; with current 1000 and effective
            // expiry 900 the first branch runs.
            boolean isGraceOrBillingIssue = currentTimeMillis > billingGracePeriodEndMillis;

            if (isGraceOrBillingIssue) {
                // Catches a pause that ended moments ago: with auto resume at 10000 and current at
                // 18000 the difference 8000 falls in the 0 to 15000 window.
                if (autoResumeTimeMillis != 0L && AppUtils.isInRange(currentTimeMillis - autoResumeTimeMillis, 0L, 15_000L)) {
                    Logger.info("AppPurchaseTracker", "Possibly expired paused purchase found, will try to get latest information.");
                    // The stale entitlement is dropped so the rescheduled query cannot be answered
                    // from this tracker's entitlement cache.
                    removeCachedSubscription(activePurchase);
                    // Asks PurchasesManager to query purchases again after 5 seconds to get
                    // post-resume data.
                    PurchasesManager.scheduleQueryPurchases(billingClient.getApplication(), 5_000L, null);
                    Logger.info("AppPurchaseTracker", "Scheduled the query purchases trigger after 5 seconds.");
                    // Returns before the listener callbacks and before updatePurchaseState run.
                    return AnalyticsTracker.PAUSED.withPurchase(activePurchase);
                }

                List<Purchase> purchases = Collections.singletonList(activePurchase);

                // The purchase counts as subscribed; its key is recorded and its entry removed
                // from the backup subscription list.
                purchaseState = purchaseState.resolveWith(AnalyticsTracker.SUBSCRIBED, activePurchase);
                BGNBackupAgent.putSubscriptionKeys(purchases);
                BGNBackupAgent.removeSubscriptions(purchases);
            } else if (!data.isAutoRenewing() || expiryTimeMillis == 0L || currentTimeMillis == 0L) {
                // Not auto renewing or missing times: canceled or expired subscription.
                if (activePurchase.isAutoRenewing()) {
                    // Only the client-side Purchase claims auto renewal, so the purchase is
                    // accepted as subscribed only when PurchasesManager allows untracked
                    // purchases.
                    if (PurchasesManager.shouldAcceptUntrackedPurchases()) {
                        purchaseState = purchaseState.resolveWith(AnalyticsTracker.SUBSCRIBED, activePurchase);
                        BGNBackupAgent.putSubscriptionKeys(Collections.singletonList(activePurchase));
                    } else {
                        // Logs every value behind the decision; the state stays UNKNOWN bound to
                        // the purchase.
                        Logger.error("AppPurchaseTracker", "Purchase cannot be tracked: wrong values returned. Payment state: " + paymentState + ", isAutoRenewing: " + data.isAutoRenewing() + ", expiryTimeMillis: " + expiryTimeMillis + ", currentTimeMillis: " + currentTimeMillis + ", isExpired: " + (expiryTimeMillis < currentTimeMillis));
                        // In debuggable builds the worker thread blocks here until a debugger
                        // attaches.
                        if (AppUtils.isDebuggable()) {
                            Log.e("AppPurchaseTracker", "Waiting for debugger for further analysis...");
                            Debug.waitForDebugger();
                        }
                    }
                } else if (currentTimeMillis > expiryTimeMillis && paymentState == 0) {
                    // Checks run in order: expiry 5000, current 6000 and state 0 give
                    // CANCELED_SYSTEM; state 1 gives EXPIRED; state 2 or -1 falls through to
                    // REVOKED.
                    purchaseState = AnalyticsTracker.CANCELED_SYSTEM.withPurchase(activePurchase);
                } else if (currentTimeMillis <= expiryTimeMillis) {
                    // Not yet past raw expiry, which includes an expiry equal to the current time,
                    // counts as canceled whatever the payment state.
                    purchaseState = purchaseState.resolveWith(AnalyticsTracker.CANCELED, activePurchase);
                } else if (paymentState == 1) {
                    purchaseState = purchaseState.resolveWith(AnalyticsTracker.EXPIRED, activePurchase);
                } else {
                    purchaseState = purchaseState.resolveWith(AnalyticsTracker.REVOKED, activePurchase);
                }
            } else if (paymentState == 0) {
                // Payment state 0 on an auto-renewing subscription is GRACE_PERIOD before raw
                // expiry and ACCOUNT_HOLD at or after it.
                if (currentTimeMillis < expiryTimeMillis) { // Grace period purchase
                    purchaseState = AnalyticsTracker.GRACE_PERIOD.withPurchase(activePurchase);
                } else { // Account hold purchase
                    purchaseState = AnalyticsTracker.ACCOUNT_HOLD.withPurchase(activePurchase);
                }
            } else if (paymentState == 2) { // Trial purchase
                // A trial with an auto resume time in the future has a pause scheduled.
                if (autoResumeTimeMillis > currentTimeMillis) {
                    purchaseState = AnalyticsTracker.FREE_TRIAL_PAUSE_INITIATED.withPurchase(activePurchase);
                } else {
                    purchaseState = AnalyticsTracker.FREE_TRIAL.withPurchase(activePurchase);
                }
            } else if (paymentState == 1 && autoResumeTimeMillis != 0L) {
                // Any state-1 entry with a nonzero resume time lands here; a resume time already
                // in the past leaves the state UNKNOWN.
                if (autoResumeTimeMillis > currentTimeMillis) {
                    if (expiryTimeMillis < currentTimeMillis) {
                        // Raw expiry has passed while the resume time is still ahead, so the
                        // subscription is currently paused.
                        purchaseState = AnalyticsTracker.PAUSED.withPurchase(activePurchase);
                    } else {
                        purchaseState = AnalyticsTracker.SUBSCRIBED_PAUSE_INITIATED.withPurchase(activePurchase);
                    }
                }
            } else if (paymentState == 1 && currentTimeMillis < expiryTimeMillis) { // Active subscription purchase
                if (autoResumeTimeMillis > currentTimeMillis) {
                   purchaseState = AnalyticsTracker.SUBSCRIBED_PAUSE_INITIATED.withPurchase(activePurchase);
                } else {
                   purchaseState = AnalyticsTracker.NO_SUBSCRIPTIONS.withPurchase(activePurchase);
                }
            } else if (paymentState == -1) {
                // The state stays UNKNOWN bound to the purchase, and it is still passed to the
                // listener and published below.
                Logger.error("AppPurchaseTracker", "Payment state is -1, meaning it returned null from server. Tracking unsuccessful.");
            }

            // foundOnly picks onPurchaseFound; otherwise onPurchaseTracked gets the grace and
            // expiry flags worked out from payment state 0.
            if (purchaseTrackingListener != null) {
                if (foundOnly) {
                    purchaseTrackingListener.onPurchaseFound(activePurchase, paymentState == 2);
                } else {
                    purchaseTrackingListener.onPurchaseTracked(activePurchase, paymentState == 0 && currentTimeMillis < expiryTimeMillis, paymentState == 0 && currentTimeMillis > expiryTimeMillis);
                }
            }

            // Only paths that reach this point publish; the early UNKNOWN and PAUSED returns above
            // do not.
            PurchasesManager.updatePurchaseState(purchaseState);
            return purchaseState;
        } finally {
            PerformanceUtils.stop("processResponse");
        }
    }

    /**
     * Processes multiple subscription purchases from API and returns a purchase state.
     *
     * @param activePurchases The purchases that were fetched and found, at the same time.
     * @param data The data the server returned for the purchases.
     * @return The status of the purchases.
     */
    private PurchaseState processResponses(List<Purchase> activePurchases, List<SubscriptionEntitlement> data) {
        // Paired with the stop in finally so the early returns inside the loop are timed too.
        PerformanceUtils.start("processResponses");

        try {
            // Purchases and entitlements are paired by index, so a size mismatch returns UNKNOWN
            // without publishing or touching the backup agent.
            if (activePurchases.size() != data.size()) {
                return AnalyticsTracker.UNKNOWN.withPurchase(null);
            }

            if (activePurchases.size() == 1) {
                // A single pair is handled by processResponse, with no tracking listener.
                return processResponse(activePurchases.get(0), data.get(0), false, null);
            } else if (activePurchases.size() == 0) {
                // Empty input gives the shared SUBSCRIBED constant with no purchase bound to it,
                // and nothing is published.
                return AnalyticsTracker.SUBSCRIBED;
            }

            PurchaseState purchaseState = AnalyticsTracker.UNKNOWN.withPurchase(null);
            List<Purchase> purchasesToTrack = new ArrayList<>();
            List<Purchase> purchasesToRemove = new ArrayList<>();
            // Index into activePurchases matching the current entitlement; it only advances when
            // an iteration does not return.
            int i = 0;

            for (SubscriptionEntitlement response : data) {
                Purchase activePurchase = activePurchases.get(i);
                int paymentState = response.getPaymentState() != null ? response.getPaymentState() : -1;
                long expiryTimeMillis = response.getRawExpiryMillis();
                long billingGracePeriodEndMillis = response.getEffectiveExpiry();
                long autoResumeTimeMillis = response.getAutoResumeTimeMillis();
                long currentTimeMillis = response.getCurrentTimeMillis();
                boolean isGraceOrBillingIssue = currentTimeMillis > billingGracePeriodEndMillis;

                if (isGraceOrBillingIssue) {
                    if (autoResumeTimeMillis != 0L && AppUtils.isInRange(currentTimeMillis - autoResumeTimeMillis, 0L, 15_000L)) {
                        Logger.info("AppPurchaseTracker", "Possibly expired paused purchase found, will try to get latest information.");
                        removeCachedSubscription(activePurchase);
                        PurchasesManager.scheduleQueryPurchases(billingClient.getApplication(), 5_000L, null);
                        Logger.info("AppPurchaseTracker", "Scheduled the query purchases trigger after 5 seconds.");
                        // Unlike processResponse, the loop continues and PAUSED is merged with the
                        // other entries' states.
                        purchaseState = purchaseState.resolveWith(AnalyticsTracker.PAUSED, activePurchase);
                    } else {
                        // Only the last purchase counts as subscribed.
                        if (i == activePurchases.size() - 1) {
                            // With three purchases all past effective expiry, indices 0 and 1
                            // merge EXPIRED and index 2 merges SUBSCRIBED.
                            purchaseState = purchaseState.resolveWith(AnalyticsTracker.SUBSCRIBED, activePurchase);
                        } else {
                            purchaseState = purchaseState.resolveWith(AnalyticsTracker.EXPIRED, activePurchase);
                        }
                        // Added to both lists, so after the loop its entry is removed from the
                        // backup subscriptions and its key recorded.
                        purchasesToTrack.add(activePurchase);
                        purchasesToRemove.add(activePurchase);
                    }
                } else if (!response.isAutoRenewing() || expiryTimeMillis == 0L || currentTimeMillis == 0L) {
                    // Not auto renewing or missing times: canceled or expired subscription.
                    if (response.isAutoRenewing()) {
                        if (PurchasesManager.shouldAcceptUntrackedPurchases()) {
                            // Unlike the single-purchase path, a rejected entry here is neither
                            // logged nor waited on.
                            purchasesToTrack.add(activePurchase);
                            purchaseState = purchaseState.resolveWith(AnalyticsTracker.SUBSCRIBED, activePurchase);
                        }
                    } else if (currentTimeMillis > expiryTimeMillis && paymentState == 0) {
                        // Same ordered checks as processResponse, except CANCELED_SYSTEM is merged
                        // rather than replacing the state.
                        purchaseState = purchaseState.resolveWith(AnalyticsTracker.CANCELED_SYSTEM, activePurchase);
                    } else if (currentTimeMillis <= expiryTimeMillis) {
                        purchaseState = purchaseState.resolveWith(AnalyticsTracker.CANCELED, activePurchase);
                    } else if (paymentState == 1) {
                        purchaseState = purchaseState.resolveWith(AnalyticsTracker.EXPIRED, activePurchase);
                    } else {
                        purchaseState = purchaseState.resolveWith(AnalyticsTracker.REVOKED, activePurchase);
                    }
                } else if (paymentState == 1 && currentTimeMillis < expiryTimeMillis) { // Active subscription purchase
                    if (autoResumeTimeMillis > currentTimeMillis) {
                        // The first active paid entry ends the method with its own state; earlier
                        // merged states, the backup-agent updates and updatePurchaseState below
                        // are not applied.
                        return AnalyticsTracker.SUBSCRIBED_PAUSE_INITIATED.withPurchase(activePurchase);
                    }

                    return AnalyticsTracker.NO_SUBSCRIPTIONS.withPurchase(activePurchase);
                } else if (paymentState == 2 && currentTimeMillis < expiryTimeMillis) { // Active trial purchase
                    if (autoResumeTimeMillis > currentTimeMillis) {
                        // Active trial entries also return immediately, in the same way as the
                        // paid branch above.
                        return AnalyticsTracker.FREE_TRIAL_PAUSE_INITIATED.withPurchase(activePurchase);
                    }

                    return AnalyticsTracker.FREE_TRIAL.withPurchase(activePurchase);
                } else if (paymentState == 0) {
                    if (currentTimeMillis < expiryTimeMillis) { // Grace period purchase
                        // Grace and hold states are merged, so later entries can still change the
                        // combined result.
                        purchaseState = purchaseState.resolveWith(AnalyticsTracker.GRACE_PERIOD, activePurchase);
                    } else { // Account hold purchase
                        purchaseState = purchaseState.resolveWith(AnalyticsTracker.ACCOUNT_HOLD, activePurchase);
                    }
                } else if (paymentState == 1) {
                    // Reached only at or after raw expiry, because the earlier state-1 branch
                    // takes current < expiry; a future resume time gives PAUSED, or
                    // SUBSCRIBED_PAUSE_INITIATED when the two times are equal.
                    if (autoResumeTimeMillis > currentTimeMillis) {
                        if (expiryTimeMillis < currentTimeMillis) {
                            purchaseState = purchaseState.resolveWith(AnalyticsTracker.PAUSED, activePurchase);
                        } else {
                            purchaseState = purchaseState.resolveWith(AnalyticsTracker.SUBSCRIBED_PAUSE_INITIATED, activePurchase);
                        }
                    }
                }

                // Advanced last so that activePurchase and response stay at the same index.
                i++;
            }

            // Removal runs before key recording, and both run before the merged state is
            // published.
            BGNBackupAgent.removeSubscriptions(purchasesToRemove);
            BGNBackupAgent.putSubscriptionKeys(purchasesToTrack);
            PurchasesManager.updatePurchaseState(purchaseState);
            return purchaseState;
        } finally {
            // Closes the timing label on every exit.
            PerformanceUtils.stop("processResponses");
        }
    }

    /**
     * Callers pass true for active-purchase tracking and false for backup tracking, so switching
     * between sources discards the whole cache.
     */
    private void resetIfChanged(boolean hasPurchasesSnapshot) {
        // Clear the cache if it was made for the other kind of purchases.
        if (cachedWithPurchases != hasPurchasesSnapshot) {
            clearCache();
        }
    }

    /**
     * cachedWithPurchases becomes true only for a non-backup query that had purchases, which
     * matches the true passed by the active trackers.
     */
    private void markQueried(boolean usedActivePurchases) {
        lastQueryTime = SystemClock.elapsedRealtime();
        cachedWithPurchases = usedActivePurchases;
    }

    /**
     * Gets the API response for the purchases, either in-app or backup ones, and updates the user subscription status.
     *
     * @param backupPurchasesOnly Whether only backup purchases should be used.
     * @return What's the API response for the current purchases.
     * @throws IOException If an internet problem occurs.
     * @throws IllegalArgumentException If the returned response cannot be parsed.
     */
    @NonNull
    private Response getApiResponse(boolean backupPurchasesOnly) throws IOException, IllegalArgumentException {
        // Starts the retry chain at zero; fetchApiResponse recurses with higher counts.
        return fetchApiResponse(backupPurchasesOnly, 0);
    }

    /**
     * Queries purchases from the API and updates the user subscription status in the process.
     *
     * @param backup Whether only backup purchases are used.
     * @param retryCount The number of times a query was retried.
     * @return Gets the API response for the purchases, either in-app or backup one.
     * @throws IOException If an internet problem occurs.
     * @throws IllegalArgumentException If the returned response cannot be parsed.
     */
    @NonNull
    private Response fetchApiResponse(boolean backup, int retryCount) throws IOException, IllegalArgumentException {
        // A cache hit ignores the backup flag; resetIfChanged in the callers is what clears a
        // response fetched from the other source.
        if (cachedResponse != null && !isCacheExpired()) {
            return cachedResponse;
        }

        List<Purchase> purchases;

        PerformanceUtils.start("queryPurchasesForApi");
        try {
            // The backup flag picks between BGNBackupAgent's stored purchases and the billing
            // client's active ones.
            purchases = backup ? BGNBackupAgent.getSubscriptions() : billingClient.getActivePurchases();
        } finally {
            PerformanceUtils.stop("queryPurchasesForApi");
        }

        // There are no purchases at all.
        if (purchases.size() == 0) {
            // The log line is written only in debuggable builds.
            if (AppUtils.isDebuggable()) {
                Log.i("AppPurchaseTracker", "getApiResponse: Tried to perform API request with 0 purchases, caching empty response. useBackup: " + backup);
            }
            // lastQueryTime is not stamped here, so this empty response is reused only while an
            // earlier successful query is under one minute old; with lastQueryTime 0 it is treated
            // as expired at once.
            cachedResponse = Response.success(SubscriberInfo.EMPTY);
            return cachedResponse;
        }

        PerformanceUtils.start("apiRequest");

        retrofit2.Response<SubscriberInfo> response;
        try {
            // A synchronous call on the current thread; IOException from the network goes straight
            // to the caller.
            response = getApiService().getSubscriber(appUserId).execute();
        } finally {
            PerformanceUtils.stop("apiRequest");
        }

        PerformanceUtils.start("processApiResponse");

        try {
            if (response.isSuccessful()) {
                // The request is successful.
                SubscriberInfo responseData = response.body();

                if (responseData != null) {
                    // Each purchase starts as false (not yet matched);
                    // updateSubscriptionFromResponse sets it to true when its first SKU appears in
                    // the response.
                    Map<Purchase, Boolean> receivedPurchaseMap = AppUtils.pairsToMap(Pair.pairAllWith(false, purchases));

                    Map<String, SubscriptionEntitlement> subscriptions = responseData.getSubscriber().getSubscriptions();
                    Map<String, SubscriptionEntitlement> entitlements = responseData.getSubscriber().getEntitlements();
                    // Subscriptions are keyed by their product id; those that no entitlement grants are dropped.
                    Iterator<String> iterator = subscriptions.keySet().iterator();
                    // With subscription keys a and b and entitlement identifiers only a, b is
                    // removed; removal goes through the key-set iterator while looping.
                    while (iterator.hasNext()) {
                        String productId = iterator.next();
                        boolean entitled = false;
                        // The inner loop does not stop at the first match; any matching
                        // entitlement keeps the key.
                        for (SubscriptionEntitlement entitlement : entitlements.values()) {
                            if (AppUtils.equalsSafe(entitlement.getIdentifier(), productId)) {
                                 entitled = true;
                            }
                        }
                        if (!entitled) iterator.remove();
                    }
                    Response receivedResponse = Response.success(responseData);
                    // Stamped before the per-entry processing, so the one-minute cache window
                    // starts when the response arrives.
                    markQueried(!backup && purchases.size() > 0);
                    // Set to true by waitAndSignal or by the debug check below; a true value
                    // triggers a retry.
                    ValueHolder<Boolean> hasUnreceivedPurchases = new ValueHolder<>(false);

                    // The null-safe chain yields an empty map when any link is null; each
                    // remaining entry is updated through updateSubscriptionFromResponse.
                    AppUtils.forEachEntry(NullableChain.of(receivedResponse)
                            .map(Response::getData)
                            .map(SubscriberInfo::getSubscriber)
                            .map(SubscriberData::getSubscriptions)
                            .orElse(Collections.emptyMap()),
                            (sku, entitlement) -> updateSubscriptionFromResponse(responseData, purchases, receivedPurchaseMap, hasUnreceivedPurchases, sku, entitlement));

                    // In debuggable builds an unmatched purchase also sets the retry flag, and the
                    // thread blocks until a debugger attaches.
                    if (receivedPurchaseMap.containsValue(false) && AppUtils.isDebuggable()) {
                        Log.w("AppPurchaseTracker", "getApiResponse: Unprocessed purchase found, waiting for debugger...");
                        hasUnreceivedPurchases.setValue(true);
                        Debug.waitForDebugger();
                    }

                    // There were some purchases not processed, retry.
                    if (hasUnreceivedPurchases.orElse(false) && retryCount < 3) {
                        // Recursion carries retryCount up by one, so at most three retries follow
                        // the first call.
                        return fetchApiResponse(backup, retryCount + 1);
                    }

                    // Stored only when no retry was taken, so an entry still waiting is never
                    // cached.
                    cachedResponse = receivedResponse;
                } else {
                    // A null body gives code -1 and is not cached.
                    return Response.error(-1, "Response is successful but the body is null.", null);
                }
            } else if (response.code() == 429 && retryCount < 3) { // Rate limit error
                // Rate-limited calls retry immediately, with no delay; at retryCount 3 a 429 falls
                // through to the error below.
                return fetchApiResponse(backup, retryCount + 1);
            } else {
                // Any other failure returns an error Response and leaves the cache unchanged.
                return Response.error(response.code(), response.message(), null);
            }

            // This is the response stored just above.
            return cachedResponse;
        } finally {
            PerformanceUtils.stop("processApiResponse");
        }
    }

    /**
     * Retrieves the subscription entitlement for the purchase.
     *
     * @param purchase The purchase to retrieve the subscription entitlement for.
     * @param userSubscribedData The data to search in.
     * @return The subscription entitlement, if found.
     */
    private SubscriptionEntitlement findSubscriptionForPurchase(Purchase purchase, SubscriberInfo userSubscribedData) {
        // A null in any link gives an empty map and so a null result; an empty getSkus list throws
        // IndexOutOfBoundsException.
        return NullableChain.ofNullable(userSubscribedData)
                .map(SubscriberInfo::getSubscriber)
                .map(SubscriberData::getSubscriptions)
                .orElse(Collections.emptyMap())
                .get(purchase.getSkus().get(0));
    }

    /**
     * Retrieves the subscription entitlement for the SKU.
     *
     * @param purchase The SKU of the product.
     * @param userSubscribedData The data to search in.
     * @return The subscription entitlement, if found.
     */
    private SubscriptionEntitlement findSubscriptionBySku(String purchase, SubscriberInfo userSubscribedData) {
        // Same lookup as findSubscriptionForPurchase, but keyed by a SKU string already taken from
        // the purchase.
        return NullableChain.ofNullable(userSubscribedData)
                .map(SubscriberInfo::getSubscriber)
                .map(SubscriberData::getSubscriptions)
                .orElse(Collections.emptyMap())
                .get(purchase);
    }

    /**
     * Gets the Retrofit API service to call and retrieve information about subscribers directly to RevenueCat.
     */
    private SubscribersApi getApiService() {
        // Built once: it copies the shared OkHttp client and adds the auth interceptor, and its
        // Gson converter reads only @Expose-annotated fields.
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .client(ApiConfig.okHttpClient().newBuilder().addInterceptor(this::addAuthorizationHeader).build())
                    .baseUrl("https://api.revenuecat.com/v1/subscribers/")
                    .addConverterFactory(GsonConverterFactory.create(JsonHelper.gson.newBuilder().excludeFieldsWithoutExposeAnnotation().create()))
                    .build()
                    .create(SubscribersApi.class);
        }

        return apiService;
    }

    private boolean isCacheExpired() {
        // lastQueryTime 0 always counts as expired; otherwise, with lastQueryTime 100000, elapsed
        // time 160001 is expired and 160000 is not.
        return lastQueryTime == 0L || SystemClock.elapsedRealtime() > lastQueryTime + CACHE_VALIDITY_MS;
    }

    /**
     * Waits for up to four seconds, then asks fetchApiResponse for a retry by setting the shared
     * flag.
     */
    private static void waitAndSignal(ValueHolder<Boolean> onPurchaseProcessed) {
        // The returned boolean is ignored, so the flag is set even when the sleep ends early.
        AppUtils.sleepIfBackground(4_000L);
        onPurchaseProcessed.setValue(true);
    }

    /**
     * Runs for each filtered subscription entry of a fresh response, completing the entitlement
     * and deciding whether the whole fetch should retry.
     */
    private void updateSubscriptionFromResponse(SubscriberInfo userDatas, List<Purchase> purchases,
                                                Map<Purchase, Boolean> processed, ValueHolder<Boolean> onPurchaseProcessed,
                                                String sku, SubscriptionEntitlement userSubscribedData) {
        // Update information in the subscription.
        SkuDetails skuDetails = billingClient.getSkuDetailsBySku(sku);
        // skuDetails is null when the billing client has no details for this SKU; it is passed on
        // as null.
        userSubscribedData.setProductIdentifier(sku, skuDetails);
        // Pairs the local elapsed time with the server's request time so entitlement times can be
        // read against the server clock.
        userSubscribedData.syncWithServerTime(SystemClock.elapsedRealtime(), userDatas.getRequestDateMs());

        // Only update the properties if the SKU details are available.
        if (skuDetails != null) {
            // The delay depends on the SKU's subscription period plus the test and trial flags, so
            // it is set only when details exist.
            userSubscribedData.setDelayMillis(PurchaseDelays.computeDelayMillis(skuDetails.getSubscriptionPeriod(), userSubscribedData.isTestPurchase(), userSubscribedData.isTrial()));

            // Mark the purchases that are found in the response.
            for (Purchase p : purchases) {
                // A purchase is matched by the first entry of its getSkus() list, so that list must not
                // be empty.
                if (p.getSkus().get(0).equals(sku)) {
                    // When several purchases share this first SKU, each is marked, and the last
                    // one's auto-renew flag and order ID win.
                    processed.put(p, true);
                    userSubscribedData.setAutoRenew(p.isAutoRenewing());
                    userSubscribedData.setOfferingId(p.getOrderId());
                }
            }
        }

        // Wait if the billing grace period ended at most RESPONSE_WAIT_MS ago,
        // or if auto renew state was set but no unsubscription has been detected yet.
        if ((AppUtils.isInRange(userSubscribedData.getCurrentTimeMillis() - userSubscribedData.getEffectiveExpiry(), 0L, RESPONSE_WAIT_MS)
                || (userSubscribedData.hasAutoRenewSet() && !userSubscribedData.requireAutoRenew()
                && userSubscribedData.getUnsubscribeDetectedAt() == null && !userSubscribedData.isPaused()))) {
            // With current 100000 and effective expiry 90000 the difference 10000 is within 20000,
            // so the thread waits and the fetch retries.
            PerformanceUtils.measure("apiResponseWait", () -> waitAndSignal(onPurchaseProcessed));
        }
    }

    /**
     * Adds authorization header to the HTTP requests.
     *
     * @param chain The interceptor chain that adds it to, contains a request chain.
     * @return The request response after the authorization header has been added.
     * @throws IOException If an internet problem occurs.
     */
    private okhttp3.Response addAuthorizationHeader(okhttp3.Interceptor.Chain chain) throws IOException {
        // header replaces any Authorization value already on the request, so each call carries
        // exactly this one.
        return chain.proceed(chain.request()
                .newBuilder()
                .header("Authorization", authHeader)
                .build());
    }

    /**
     * Runs on the async worker. For each purchase it takes the cached entitlement or the one found
     * in a fetched response, then processes all collected entitlements together and reports the
     * state.
     */
    @SuppressWarnings("DuplicatedCode")
    private void trackMultipleSubscriptions(List<Purchase> activePurchases, String packageName, @Nullable MultiTrackingListener multiTrackingListener, @Nullable SubscriptionsCallback listener) {
        PerformanceUtils.start("trackMultipleSubs");
        try {
            // true matches the active-purchase source used by getApiResponse(false) below.
            resetIfChanged(true);
            List<SubscriptionEntitlement> responses = new ArrayList<>();
            Map<Purchase, SubscriptionEntitlement> purchaseDataMap = new HashMap<>();

            // Go through the purchases and check which ones can be processed by the server.
            for (Purchase purchase : activePurchases) {
                // A cache hit skips the network and is not added to purchaseDataMap.
                SubscriptionEntitlement purchaseData = getCachedSubscription(purchase);

                if (purchaseData != null) {
                    BGNBackupAgent.putSubscriptions(Collections.singletonList(purchase));
                    responses.add(purchaseData);
                } else {
                    Response response = null;

                    try {
                        // After the first fetch, later cache misses usually get the same response
                        // back from the one-minute response cache.
                        response = getApiResponse(false);
                    } catch (IOException | IllegalArgumentException e) {
                        if (AppUtils.isDebuggable())
                            Logger.errorWithThrowable("AppPurchaseTracker", "Failed to track down subscription for package: " + packageName, e);
                        BGNBackupAgent.putSubscriptions(Collections.singletonList(purchase));
                        if (multiTrackingListener != null) {
                            // The error is reported and the loop continues with the next purchase.
                            multiTrackingListener.onError(-1, "Exception while tracking subscription.", e);
                        }
                    }

                    if (response != null) {
                        if (response.isSuccessful() && response.getData() != null) {
                            SubscriptionEntitlement data = findSubscriptionForPurchase(purchase, response.getData());

                            // A purchase without an entitlement is skipped, so with three
                            // purchases and one missing, processResponses sees sizes 3 and 2 and
                            // returns UNKNOWN.
                            if (data != null) {
                                responses.add(data);
                                purchaseDataMap.put(purchase, data);
                            }
                        } else if (response.getCode() == 400) {
                            if (multiTrackingListener != null) {
                                // Code 0 marks an unverified purchase, set apart from the -1 and
                                // -2 failure codes.
                                multiTrackingListener.onError(0, "Unverified purchase found: " + purchase.getOrderId(), null);
                            }
                        } else if (response.getHttpResponse() != null) {
                            try {
                                // Reading the error body can throw IOException, which is handled
                                // below.
                                String errorBody = response.getHttpResponse().string();
                                if (AppUtils.isDebuggable()) {
                                    Logger.error("AppPurchaseTracker", "Failed to track down subscription: " + errorBody);
                                }

                                if (multiTrackingListener != null) {
                                    multiTrackingListener.onError(-1, "Failed to track down subscription: " + errorBody, null);
                                }
                            } catch (IOException ex) {
                                if (AppUtils.isDebuggable()) {
                                    Logger.errorWithThrowable("AppPurchaseTracker", "Failed to parse error body.", ex);
                                }

                                if (multiTrackingListener != null) {
                                    multiTrackingListener.onError(-1, "Failed to parse error body.", AppUtils.asException(ex));
                                }
                            }
                        } else {
                            if (multiTrackingListener != null) {
                                multiTrackingListener.onError(-1, "Response is not successful and error body is null. Code: " + response.getCode(), null);
                            }
                        }
                    } else {
                        if (multiTrackingListener != null) {
                            // After a fetch exception, response is still null, so this -2 report
                            // follows the -1 report for the same purchase.
                            multiTrackingListener.onError(-2, "Couldn't get a response from the server.", null);
                        }
                    }
                }
            }

            // The map is delivered before state processing, so this callback always runs before
            // onSuccess.
            if (listener != null)
                listener.onSubscriptions(purchaseDataMap);

            // Gets the cached and freshly fetched entitlements in the order they were added.
            PurchaseState purchaseState = processResponses(activePurchases, responses);
            if (multiTrackingListener != null)
                multiTrackingListener.onSuccess(purchaseState);

            // processResponses may already have published; the final state is published here once
            // more.
            PurchasesManager.updatePurchaseState(purchaseState);
        } finally {
            // Closes the timing label even when a listener throws.
            PerformanceUtils.stop("trackMultipleSubs");
        }
    }

    /**
     * Tracks one purchase on the async worker, using the cached entitlement when present and
     * otherwise the shared API response, and reports through the listeners.
     */
    @SuppressWarnings("DuplicatedCode")
    private void trackSubscription(Purchase activePurchase, boolean isResume, @Nullable SubscriptionTrackingListener listener, @Nullable SubscriptionsCallback subResponseListener) {
        PerformanceUtils.start("trackSubscription");

        try {
            // true matches getApiResponse(false), the active-purchase source.
            resetIfChanged(true);

            // Cached data takes the shortcut, where subResponseListener is not called.
            SubscriptionEntitlement purchaseData = getCachedSubscription(activePurchase);

            if (purchaseData != null) {
                BGNBackupAgent.putSubscriptions(Collections.singletonList(activePurchase));
                // isResume is passed as processResponse's foundOnly flag.
                processResponse(activePurchase, purchaseData, isResume, listener);
                return;
            }

            // Read only for the exception log below.
            String packageName = billingClient.getApplication().getPackageName();
            Map<Purchase, SubscriptionEntitlement> purchaseDataMap = new HashMap<>();

            Response response;

            try {
                response = getApiResponse(false);
            } catch (IOException | IllegalArgumentException e) {
                if (AppUtils.isDebuggable())
                    Logger.errorWithThrowable("AppPurchaseTracker", "Failed to track down subscription for package: " + packageName, AppUtils.asException(e));
                // On failure the purchase is still handed to the backup agent, so
                // trackInactiveSubscriptions can see it.
                BGNBackupAgent.putSubscriptions(Collections.singletonList(activePurchase));
                if (listener != null) {
                    listener.onError(-1, "Exception while tracking subscription.", e);
                }
                return;
            }

            if (response.isSuccessful() && response.getData() != null) {
                BGNBackupAgent.putSubscriptions(Collections.singletonList(activePurchase));
                // data is null when no subscription matches the first SKU; processResponse then
                // returns UNKNOWN with no listener callback.
                SubscriptionEntitlement data = findSubscriptionForPurchase(activePurchase, response.getData());
                if (subResponseListener != null) {
                    // The map can hold a null value here.
                    purchaseDataMap.put(activePurchase, data);
                    subResponseListener.onSubscriptions(purchaseDataMap);
                }
                processResponse(activePurchase, data, isResume, listener);
            } else if (response.getCode() == 400) {
                if (listener != null) {
                    // Code 0 signals an unverified purchase, as in trackMultipleSubscriptions.
                    listener.onError(0, "Purchase with ID is not verified: " + activePurchase.getOrderId(), null);
                }
            } else if (response.getHttpResponse() != null) {
                try {
                    String errorBody = response.getHttpResponse().string();
                    if (AppUtils.isDebuggable()) {
                        Logger.error("AppPurchaseTracker", "Failed to track down subscription: " + errorBody);
                    }

                    if (listener != null) {
                        listener.onError(-1, "Failed to track down subscription: " + errorBody, null);
                    }
                } catch (IOException ex) {
                    if (AppUtils.isDebuggable()) {
                        Logger.errorWithThrowable("AppPurchaseTracker", "Failed to parse error body.", AppUtils.asException(ex));
                    }

                    if (listener != null) {
                        listener.onError(-1, "Failed to parse error body.", ex);
                    }
                }
            } else {
                if (listener != null) {
                    // Unlike the multi path, the real response code and any stored exception are
                    // passed on.
                    listener.onError(response.getCode(), "Response is not successful and error body is null. Message: " + response.getMessage(), response.getException());
                }
            }
        } finally {
            // Closes the label on every exit path.
            PerformanceUtils.stop("trackSubscription");
        }
    }

    /**
     * Caches the subscription data.
     *
     * @param activePurchase The purchase to cache.
     * @param usedSubscriptionInfo The subscription information to cache.
     */
    void cacheSubscription(Purchase activePurchase, SubscriptionEntitlement usedSubscriptionInfo) {
        // Either argument being null makes this a no-op.
        if (activePurchase == null || usedSubscriptionInfo == null) {
            return;
        }

        // A paused entitlement stays valid until its resume time; otherwise until its effective
        // expiry.
        Long compareExpiryTime = usedSubscriptionInfo.isPaused() ? usedSubscriptionInfo.getAutoResumeTimeMillis() : usedSubscriptionInfo.getEffectiveExpiry();
        Long currentTime = usedSubscriptionInfo.getCurrentTimeMillis();
        // Remaining server-side time: expiry 10000000 minus current 9400000 gives 600000 ms.
        long subscriptionExpiresIn = compareExpiryTime - currentTime;
        // Converts remaining time into a local deadline: with elapsed time 50000, the stored
        // expiry becomes 650000.
        long elapsedRealTime = SystemClock.elapsedRealtime();

        // Only cache the subscription if it has not expired yet.
        if (subscriptionExpiresIn > 0L) {
            // Both maps are written under the same order ID, so getCachedSubscription finds the
            // data and its deadline together.
            cachedSubscriptions.put(activePurchase.getOrderId(), usedSubscriptionInfo);
            expiryTimes.put(activePurchase.getOrderId(), subscriptionExpiresIn + elapsedRealTime);
        }
    }

    /**
     * Removes the cached subscription if it's in there.
     *
     * @param purchase The purchase to remove.
     */
    void removeCachedSubscription(Purchase purchase) {
        // Both maps are keyed by purchase.getOrderId(), so an entry is always removed from both together.
        if (cachedSubscriptions.containsKey(purchase.getOrderId()) || expiryTimes.containsKey(purchase.getOrderId())) {
            // Removing absent keys is harmless; the check only skips work when neither map has an
            // entry.
            cachedSubscriptions.remove(purchase.getOrderId());
            expiryTimes.remove(purchase.getOrderId());
        }
    }

    /**
     * Saves a subscription that could not be reached, unless it is saved already.
     * @param context The context to save the subscription in.
     * @param purchaseInfo The purchase info, to check against.
     */
    void saveNonReachedSubscription(@NonNull Context context, @NonNull PurchaseInfo purchaseInfo) {
        // Stores the info as a JSON list in preferences; malformed stored JSON throws
        // JsonSyntaxException, which is caught and leaves everything unchanged.
        try {
            // A missing or empty value starts a new list.
            String subscriptionsString = PurchasesManager.getPrefs(context).getString("com.sampledev.analyticsmodule.NON_REACHED_SUBSCRIPTIONS", null);
            List<PurchaseInfo> subscriptionInfos;

            if (TextUtils.isEmpty(subscriptionsString)) {
                subscriptionInfos = new ArrayList<>();
            } else {
                Type arrayType = new TypeToken<List<PurchaseInfo>>() {}.getType();
                // Gson returns null for a JSON null literal, which skips saving below.
                subscriptionInfos = JsonHelper.gson.fromJson(subscriptionsString, arrayType);
            }

            if (subscriptionInfos != null) {
                // The purchase info already exists, do not add it again.
                if (subscriptionInfos.contains(purchaseInfo)) return;

                // Duplicates are detected through PurchaseInfo.equals before this add.
                subscriptionInfos.add(purchaseInfo);

                // apply writes in the background, so a read straight after this call may not see
                // the new value in storage yet.
                PurchasesManager.getPrefs(context).edit()
                        .putString("com.sampledev.analyticsmodule.NON_REACHED_SUBSCRIPTIONS", JsonHelper.gson.toJson(subscriptionInfos))
                        .apply();
            }
        } catch (JsonSyntaxException ignore) { }
    }

    /**
     * Tracks the subscriptions of the backed up purchases.
     *
     * @param listener The listener to handle the tracking result.
     */
    void trackInactiveSubscriptions(@Nullable TrackingListener listener) {
        // Tracks backed-up purchases on the caller's thread; each purchase uses the cached
        // entitlement or the backup-source API response, and the collected results are processed
        // together.
        PerformanceUtils.start("trackInactiveSub");

        try {
            // false matches the backup source requested by getApiResponse(true).
            resetIfChanged(false);

            // Always BGNBackupAgent's stored list, whatever the billing client currently holds.
            List<Purchase> activePurchases = BGNBackupAgent.getSubscriptions();
            List<Purchase> processedInActivePurchases = new ArrayList<>();
            List<SubscriptionEntitlement> responses = new ArrayList<>();

            if (activePurchases.size() > 0) {
                for (Purchase purchase : activePurchases) {
                    // A cached entitlement skips the network for this purchase.
                    SubscriptionEntitlement response = getCachedSubscription(purchase);

                    if (response == null) {
                        Response subscriptionResponse;

                        try {
                            // true makes fetchApiResponse query with the backed-up purchases.
                            subscriptionResponse = getApiResponse(true);
                        } catch (IOException | IllegalArgumentException e) {
                            if (AppUtils.isDebuggable()) Logger.errorWithThrowable("AppPurchaseTracker", "Failed to get inactive subscription status.", AppUtils.asException(e));
                            if (listener != null) listener.onError(-1, "Failed to get inactive subscription status.");
                            // One exception ends the whole run with no onStatus call.
                            return;
                        }

                        if (subscriptionResponse.isSuccessful()) {
                            // Looked up by the first SKU; an empty getSkus list throws
                            // IndexOutOfBoundsException.
                            response = findSubscriptionBySku(purchase.getSkus().get(0), subscriptionResponse.getData());
                        } else if (subscriptionResponse.getCode() == 400) {
                            Logger.warn("AppPurchaseTracker", "Purchase not verified with order ID: " + purchase.getOrderId());
                            if (listener != null) listener.onError(subscriptionResponse.getCode(), "Purchase not verified with order ID: " + purchase.getOrderId());
                        } else if (subscriptionResponse.getCode() == 410) {
                            // A 410 drops any cached entitlement, and the purchase gets no
                            // response and is skipped.
                            removeCachedSubscription(purchase);
                        } else if (subscriptionResponse.getHttpResponse() != null) {
                            String errorBody;

                            try {
                                errorBody = subscriptionResponse.getHttpResponse().string();
                            } catch (IOException e) {
                                Logger.warnWithThrowable("AppPurchaseTracker", "Error while parsing error body.", e);
                                if (listener != null) listener.onException(e);
                                // Failing to read the error body also ends the run.
                                return;
                            }

                            Logger.warn("AppPurchaseTracker", "Unknown server error returned from server for purchase with ID: " + purchase.getOrderId() + ", error string: " + errorBody);
                            if (listener != null) listener.onError(subscriptionResponse.getCode(), "Unknown error: " + errorBody);
                        } else {
                            Logger.warn("AppPurchaseTracker", "Server neither returned a successful response or any kind of error string.");
                            if (listener != null) listener.onError(-1, "Nothing returned from server, literally.");
                        }
                    }

                    if (response != null) {
                        responses.add(response);
                        processedInActivePurchases.add(purchase);
                        // Cache hits are cached again, which works out the deadline again from the
                        // same server times.
                        cacheSubscription(purchase, response);
                    }
                }

                // When no purchase yields data, both lists are empty, processResponses returns
                // SUBSCRIBED, and onStatus gets the first backed-up purchase.
                if (processedInActivePurchases.size() == responses.size() && activePurchases.size() > 0) {
                    PurchaseState purchaseState = processResponses(processedInActivePurchases, responses);

                    if (listener != null) {
                        // States without a purchase fall back to the first backed-up purchase.
                        if (purchaseState.getPurchase() != null) {
                            listener.onStatus(purchaseState.getPurchase(), purchaseState);
                        } else {
                            listener.onStatus(activePurchases.get(0), purchaseState);
                        }
                    }
                }
            } else {
                // No backed-up purchases is reported as SUBSCRIBED with no purchase.
                if (listener != null) listener.onStatus(null, AnalyticsTracker.SUBSCRIBED);
            }
        } finally {
            PerformanceUtils.stop("trackInactiveSub");
        }
    }

    /**
     * Tracks multiple subscriptions.
     *
     * @param activePurchases The list of purchases to track.
     * @param listener The listener for tracking status.
     */
    void trackMultiple(List<Purchase> activePurchases, @Nullable MultiTrackingListener listener, @Nullable SubscriptionsCallback responseStatusListener) {
        // Read on the calling thread, before the work moves to the async runner.
        final String packageName = billingClient.getApplication().getPackageName();
        // All tracking, network and callbacks run inside AppUtils.runAsync.
        AppUtils.runAsync(() -> trackMultipleSubscriptions(activePurchases, packageName, listener, responseStatusListener));
    }

    /**
     * Tracks given subscription and notifies the listener after tracking has been completed.
     *
     * @param activePurchase The purchase to check.
     * @param findOnly Whether to only check if the subscription exists.
     * @param listener The listener for the tracking status.
     */
    void trackSubscriptionAsync(Purchase activePurchase, boolean findOnly, @Nullable SubscriptionTrackingListener listener, @Nullable SubscriptionsCallback subscriptionsCallback) {
        // findOnly becomes trackSubscription's isResume and then processResponse's foundOnly.
        AppUtils.runAsync(() -> trackSubscription(activePurchase, findOnly, listener, subscriptionsCallback));
    }

    /**
     * Validates an in-app subscription purchase.
     *
     * @param purchase The purchase object.
     */
    void verifyPurchase(@NonNull Purchase purchase, @NonNull VerificationListener listener) {
        // Checked on the calling thread so a null fails at once instead of inside the async task.
        Objects.requireNonNull(purchase, "Purchase cannot be null.");
        Objects.requireNonNull(listener, "Listener cannot be null.");
        // The check for a valid purchase and the API call both run in AppUtils.runAsync.
        AppUtils.runAsync(() -> verifyPurchaseNow(purchase, listener));
    }

    /**
     * Clears the purchase tracking API cache.
     */
    void clearCache() {
        // Resets the response, its timestamp and its source flag; lastQueryTime 0 makes
        // isCacheExpired report expired.
        this.cachedResponse = null;
        this.lastQueryTime = 0L;
        this.cachedWithPurchases = false;
        // Per-purchase entitlements and their deadlines are dropped as well.
        cachedSubscriptions.clear();
        expiryTimes.clear();
    }

    /**
     * Gets the temporarily cached subscription data.
     * @return The subscription data or null.
     */
    @Nullable
    SubscriptionEntitlement getCachedSubscription(Purchase activePurchase) {
        // A null purchase gives null, with no map access.
        if (activePurchase == null) {
            return null;
        }

        Long expiryTime = expiryTimes.get(activePurchase.getOrderId());

        // Entries past their local deadline are evicted when read, so the maps do not keep expired
        // data.
        if (expiryTime == null || SystemClock.elapsedRealtime() > expiryTime) {
            removeCachedSubscription(activePurchase);
            return null;
        }

        SubscriptionEntitlement subscriptionInfo = cachedSubscriptions.get(activePurchase.getOrderId());

        // Returns a new entitlement built from the cached one plus current SkuDetails for the
        // first SKU; null if only a deadline was stored.
        return subscriptionInfo != null ? new SubscriptionEntitlement(subscriptionInfo, billingClient.getSkuDetailsBySku(activePurchase.getSkus().get(0))) : null;
    }
}
