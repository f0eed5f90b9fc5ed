/*
 * Connects the RevenueCat Purchases SDK to the app's AppState contract, so the rest of the billing
 * code can read sku data, purchases and readiness from one place. getInstance configures the SDK
 * once, and initialize() then syncs purchases and queues a purchase query. loadOfferings fetches
 * offerings through the task executor with retries, and parseOfferingPackage files each package's
 * SkuDetails into maps keyed by integer slot and by sku. queryPurchases blocks a background caller
 * up to 10 s while processPurchaserInfo decides between in-app activation and trackSubscriptions,
 * which in turn picks a grace-period, multi-purchase or account-hold check on PurchaseTracker.
 * Purchases made through purchaseProduct go through onPurchasesCompleted to handleActivePurchases,
 * which verifies them with the server and dispatches state; atomic flags keep overlapping checks
 * from running and record the init state.
 */
package com.syvano.purchases;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.analytics.CrashReporter;
import com.syvano.utils.AppUtils;
import com.syvano.utils.BillingTask;
import com.syvano.webservice.responses.SubscriptionPurchase;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PackageType;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.task.QueuedTaskExecutor;
import app.task.TaskExecutor;
import billing.SubscriptionEntitlement;
import billing.PurchaseState;
import model.PurchaseInfo;
import state.AppState;
import types.SkuType;
import util.DeviceUtils;
import util.Logger;
import util.PerformanceUtils;
import util.ValueHolder;

@SuppressLint("RestrictedApi")
public class PurchaseModule implements AppState {
    private static final String TAG = "BGNPurchaseModule";

    /**
     * Set lazily by getInstance; once created, later calls return it and ignore their arguments.
     */
    private static PurchaseModule instance = null;

    @NonNull
    private final Application application;
    /**
     * True on debuggable builds or emulators; gates the Log calls here and the SDK debug logging
     * switched on in initialize.
     */
    private final boolean debugLogs;
    /**
     * Executor for background, main-thread and direct runs; exposed through getTaskExecutor and
     * used for every deferred step in this class.
     */
    private final TaskExecutor taskRunner;
    @NonNull
    private final Purchases purchases;
    /**
     * Server-side helper: verifies purchases, runs grace-period, multi-purchase and
     * inactive-subscription checks, and holds the cached subscription records read by
     * getSubscriptionPurchase.
     */
    @NonNull
    private final PurchaseTracker purchaseVerifier;
    /**
     * Verification dialog, shared with the billing client handler; shows warning, error and retry
     * messages and runs a callback when dismissed.
     */
    @NonNull
    private final VerifyDialogController verifyPopup;
    /**
     * Billing client wrapper that supplies getActivePurchases through queryPurchasesSync and whose
     * listener buyProduct enables or disables.
     */
    @NonNull
    private final BillingClientHandler purchaseTracker;

    // Purchase state related.
    private final Map<Integer, SkuDetails> skuDetailsByType = Collections.synchronizedMap(new HashMap<>(0));
    /**
     * Same integer slots as skuDetailsByType, mapped to the sku string; getSkuType reverses this
     * lookup and getSkuName reads it forward.
     */
    private final Map<Integer, String> skuNamesByType = Collections.synchronizedMap(new HashMap<>(0));
    /**
     * Keyed by product sku and filled for every parsed package, including UNKNOWN and unparsable
     * CUSTOM ones that get no slot; its size drives skuDetailsLoaded.
     */
    private final Map<String, SkuDetails> skuDetailsBySku = Collections.synchronizedMap(new HashMap<>(0));
    /**
     * Plain ArrayList; parseOfferingPackage removes before adding so each sku appears once, moved
     * to the end on re-parse.
     */
    private final List<String> subscriptionSkuIds = new ArrayList<>(0);
    /**
     * Holds skus filed under slot 8: LIFETIME packages and CUSTOM packages whose period maps to 8;
     * processPurchaserInfo uses it to tell in-app purchases apart.
     */
    private final List<String> inAppSkuIds = new ArrayList<>(0);

    /**
     * Guards checkMultiplePurchases so only one trackMultiple call is in flight; reset in its
     * onSuccess callback.
     */
    private final AtomicBoolean checkingPurchases = new AtomicBoolean(false);
    /**
     * Guards checkGracePeriod; reset by either the error or the tracked callback.
     */
    private final AtomicBoolean purchaseCheckRunning = new AtomicBoolean(false);
    /**
     * Guards checkAccountHold; each of its three callbacks resets it.
     */
    private final AtomicBoolean accountHoldCheckRunning = new AtomicBoolean(false);
    /**
     * Set after processPurchaserInfo finishes its body without throwing.
     */
    private final AtomicBoolean purchasesQueried = new AtomicBoolean(false);
    /**
     * Cleared at the start of every offerings fetch attempt and set by loadOfferings after its
     * fourth consecutive error.
     */
    private final AtomicBoolean offeringsFetchFailed = new AtomicBoolean(false);
    /**
     * Claimed by compareAndSet in initialize so setup runs once; error paths clear it so a later
     * initialize can run setup again.
     */
    private final AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * Latches true once any sku details have been parsed; getSkuDetailsBySku polls it from
     * background threads.
     */
    private final AtomicBoolean skuDetailsLoaded = new AtomicBoolean(false);
    /**
     * Starts true, so isInitialized and isAvailable report true before initialize runs;
     * purchaser-info and offerings errors set it false.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(true);

    /**
     * Passed to getPurchaserInfo in setUpPurchases; an error clears both init flags so initialize
     * can retry, and any received info drops the tracker's cached subscriptions.
     */
    private final ReceivePurchaserInfoListener purchaserInfoListener = new ReceivePurchaserInfoListener() {
        @Override
        public void onError(@NonNull PurchasesError error) {
            if (debugLogs) Log.w(TAG, "onError: Error received from callback: " + error);
            initialized.set(false);
            initializing.set(false);
        }

        @Override
        public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
            clearCache();
        }
    };

    /**
     * Current offerings task, null until the first fetch; fetchOfferings checks it with the
     * executor before replacing it, and fetchSkuDetails waits on it.
     */
    private BillingTask offeringsTask;

    /**
     * Purchases is configured before PurchaseTracker is built because the tracker takes the SDK's
     * app user ID, and verifyPopup is created before the BillingClientHandler that receives it.
     */
    private PurchaseModule(@NonNull Application app, @NonNull String apiKey) {
        AppUtils.initDebuggable(app);
        debugLogs = AppUtils.checkDebuggable(app) || DeviceUtils.isEmulator();
        application = app;
        taskRunner = new QueuedTaskExecutor(this);
        purchases = Purchases.configure(app, apiKey);
        purchaseVerifier = new PurchaseTracker(this, purchases.getAppUserID(), apiKey);
        verifyPopup = new VerifyDialogController(app);
        purchaseTracker = new BillingClientHandler(verifyPopup, this);
    }

    /**
     * Used by trackSubscriptions for exactly one active purchase. If premium is off and the list
     * holds a pending purchase that is not all known, the subscription is activated before the
     * server answers; the server check then runs in the background, and its result map is cached
     * through applyPurchaseResults.
     */
    private void checkGracePeriod(List<Purchase> purchases) {
        if (!PurchasesManager.isPremiumActive() && PurchasesManager.hasPendingPurchase(purchases) && !PurchasesManager.containsAllKnown(purchases))
            PurchasesManager.activateSubscription();

        // compareAndSet drops calls that arrive while a previous tracking request has not answered
        // yet.
        if (purchaseCheckRunning.compareAndSet(false, true)) {
            for (Purchase purchase : purchases) {
                purchaseVerifier.trackSubscriptionAsync(purchase, false, new PurchaseTracker.SubscriptionTrackingListener() {
                    @Override
                    public void onError(int code, String message, @Nullable Exception error) {
                        Logger.error(TAG, "Error response returned from web server. Code: " + code + ", message: " + message, error);
                        purchaseCheckRunning.set(false);
                    }

                    @Override
                    public void onPurchaseFound(Purchase purchase, boolean isPremium) {
                        // Defers to the interface's default handling.
                        PurchaseTracker.SubscriptionTrackingListener.super.onPurchaseFound(purchase, isPremium);
                    }

                    @Override
                    public void onPurchaseTracked(@Nullable Purchase purchase, boolean gracePeriod, boolean paid) {
                        Logger.debug(TAG, "Grace period check finished. Is in grace period: " + gracePeriod);
                        purchaseCheckRunning.set(false);
                        // Activates only when the server reports the purchase as paid and
                        // addPendingToken returns true for its token.
                        if (paid && purchase != null && PurchasesManager.addPendingToken(purchase.getPurchaseToken()))
                            PurchasesManager.activateSubscription();
                    }
                }, map -> applyPurchaseResults(map));
            }
        }
    }

    /**
     * Used when the billing client reports no active purchases; asks the server about inactive
     * subscriptions and dispatches the state it returns.
     */
    private void checkAccountHold() {
        if (accountHoldCheckRunning.compareAndSet(false, true)) {
            purchaseVerifier.trackInactiveSubscriptions(new PurchaseTracker.TrackingListener() {
                @Override
                public void onError(int code, @NonNull String message) {
                    Logger.warn(TAG, "Web server returned an error while checking inactive sub status. Code: " + code + ", message: " + message);
                    accountHoldCheckRunning.set(false);

                    // An error code of -1 still dispatches the SUBSCRIBED state; any other code
                    // only logs and resets the guard.
                    if (code == -1)
                        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.SUBSCRIBED);
                }

                @Override
                public void onException(@Nullable Exception exception) {
                    Logger.logException(TAG, "Error while checking account hold status.", exception);
                    accountHoldCheckRunning.set(false);
                }

                @Override
                public void onStatus(@Nullable Purchase purchase, PurchaseState state) {
                    Logger.debug(TAG, "Inactive subscription type response is successful. State: " + state);
                    accountHoldCheckRunning.set(false);

                    // Attaches the purchase to the state before dispatch when the server returned
                    // one.
                    if (purchase != null)
                        state.withPurchase(purchase);
                    PurchasesManager.dispatchSubscriptionState(state);
                }
            });
        }
    }

    /**
     * Used for two or more active purchases. The optimistic activation here does not require a
     * pending purchase, unlike checkGracePeriod, and the whole list goes to trackMultiple in one
     * request.
     */
    private void checkMultiplePurchases(List<Purchase> purchases) {
        if (!PurchasesManager.isPremiumActive() && !PurchasesManager.containsAllKnown(purchases))
            PurchasesManager.activateSubscription();

        if (checkingPurchases.compareAndSet(false, true)) {
            purchaseVerifier.trackMultiple(purchases, new PurchaseTracker.MultiTrackingListener() {
                @Override
                public void onError(int code, String message, @Nullable Exception error) {
                    Logger.info(TAG, "Error while checking purchase. Code: " + code + ", message: " + message, error);
                }

                @Override
                public void onSuccess(PurchaseState finalState) {
                    checkingPurchases.set(false);
                    Logger.debug(TAG, "Subscription status from multiple purchases determined: " + finalState);
                }
            }, map -> applyPurchaseResults(map));
        }
    }

    /**
     * Wraps getOfferings in BillingTask 1001 so only one fetch runs at a time; if the previous
     * task is still busy or active, the call returns without starting a fetch and the listener is
     * not called.
     */
    private void fetchOfferings(@NonNull ReceiveOfferingsListener listener) {
        if (!getTaskExecutor().isBusy(offeringsTask) && !getTaskExecutor().isActive(offeringsTask)) {
            offeringsTask = new BillingTask(1001, true) {
                @Override
                public void execute() {
                    PerformanceUtils.start("fetchOfferings");
                    // Cleared per attempt so the flag reflects only the outcome of the current
                    // retry chain.
                    offeringsFetchFailed.set(false);

                    purchases.getOfferings(new ReceiveOfferingsListener() {
                        @Override
                        public void onError(@NonNull PurchasesError error) {
                            PerformanceUtils.stop("fetchOfferings");
                            // Clears both init flags before handing the error to the listener,
                            // then finishes the task so the executor releases it.
                            initializing.set(false);
                            initialized.set(false);
                            listener.onError(error);
                            finish();
                        }

                        @Override
                        public void onReceived(@NonNull Offerings offerings) {
                            PerformanceUtils.stop("fetchOfferings");
                            PerformanceUtils.start("parseOfferings");
                            // finish() follows the listener, so the task counts as active while
                            // the listener runs; the two timers measure network fetch and parse
                            // separately.
                            listener.onReceived(offerings);
                            finish();
                            PerformanceUtils.stop("parseOfferings");
                        }
                    });
                }
            };

            // Passes true as the first runDirect argument, the same value trackSubscriptions
            // receives through dispatchNow.
            getTaskExecutor().runDirect(true, offeringsTask);
        }
    }

    /**
     * Unsynchronized lazy singleton; the first caller's Application and API key configure the SDK.
     */
    public static PurchaseModule getInstance(Application app, String apiKey) {
        if (instance == null)
            instance = new PurchaseModule(app, apiKey);
        return instance;
    }

    /**
     * Runs on the main thread through purchaseProduct. Returns false when the slot has no
     * SkuDetails; otherwise it starts the SDK purchase flow, and the result is handled in the
     * listener.
     */
    private Boolean buyProduct(int skuType, @NonNull Activity activity) {
        final SkuDetails skuDetails = getSkuDetails(skuType);

        if (skuDetails == null) {
            if (debugLogs)
                Log.w(TAG, "buy: Sku details of type " + SkuType.getName(skuType) + " not found.");
            return false;
        }

        final ValueHolder<Boolean> listenerEnabled = new ValueHolder<>();

        purchases.purchaseProduct(activity, skuDetails, new MakePurchaseListener() {
            @Override
            public void onCompleted(@NonNull Purchase purchase, @NonNull PurchaserInfo info) {
                // Order on success: acknowledge, drop cached server data so later lookups refetch,
                // ask the dialog to verify, then pass the purchase as a one-element list to
                // onPurchasesCompleted.
                PurchasesManager.onPurchaseAcknowledged(purchase);

                // Clear the cache once a purchase is made.
                clearCache();

                verifyPopup.requestVerification();
                onPurchasesCompleted(Collections.singletonList(purchase));
            }

            @Override
            public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                // A user cancel is tracked as a "click" redirect and any other error as "fail".
                if (userCancelled) PurchasesManager.trackRedirect(activity, "click", false);
                else PurchasesManager.trackRedirect(activity, "fail", false);
            }
        });

        // Defaults to true when the holder is empty; the same value enables the billing client
        // handler's listener and is returned to the caller.
        final boolean listenerEnabledValue = listenerEnabled.hasValue() ? listenerEnabled.getValue() : true;
        purchaseTracker.setListenerEnabled(listenerEnabledValue);
        return listenerEnabledValue;
    }

    /**
     * Order: collect device identifiers, sync store purchases, request purchaser info (whose
     * listener resets init flags on error), restore subscriptions, then queue a purchase query
     * with both flags true.
     */
    private void setUpPurchases(Purchases purchases) {
        purchases.collectDeviceIdentifiers();
        purchases.syncPurchases();
        purchases.getPurchaserInfo(purchaserInfoListener);

        PurchasesManager.restoreSubscriptions(application);
        PurchasesManager.queueQuery(true, true);
    }

    // region Parsing offers
    private void parseOfferingPackage(@NonNull com.revenuecat.purchases.Package offerPackage) {
        // Files one package. It is always stored under its sku in skuDetailsBySku and then placed
        // into a slot by identifier or type; for example an ANNUAL package with sku "s" ends up as
        // slot 4 → "s" and joins subscriptionSkuIds.
        final String offeringId = offerPackage.getIdentifier();
        final String sku = offerPackage.getProduct().getSku();
        final SkuDetails skuDetails = offerPackage.getProduct();
        final PackageType packageType = offerPackage.getPackageType();
        // Slot 16 is shared by packages whose identifier contains "trial" and by CUSTOM packages
        // whose free-trial length is not 1 day.
        final Integer trialSkuFlag = 16;

        // Put the sku details by the sku name.
        skuDetailsBySku.put(sku, skuDetails);

        // The identifier check comes before the package type, so a "trial" ANNUAL package goes to
        // slot 16, not 4; a later trial package overwrites the earlier slot entry.
        if (offeringId.contains("trial")) {
            skuDetailsByType.put(trialSkuFlag, skuDetails);
            skuNamesByType.put(trialSkuFlag, sku);
            // Remove then add keeps the sku unique in the list.
            subscriptionSkuIds.remove(sku);
            subscriptionSkuIds.add(sku);
        } else {
            // Mapping: LIFETIME→8 (in-app), WEEKLY/MONTHLY→1, TWO_MONTH/THREE_MONTH→2,
            // SIX_MONTH/ANNUAL→4. Two packages in one slot overwrite each other, so with both
            // WEEKLY and MONTHLY present the one parsed last is kept.
            switch (packageType) {
                case LIFETIME:
                    skuDetailsByType.put(8, skuDetails);
                    skuNamesByType.put(8, sku);
                    inAppSkuIds.remove(sku);
                    inAppSkuIds.add(sku);
                    break;
                case WEEKLY:
                case MONTHLY:
                    skuDetailsByType.put(1, skuDetails);
                    skuNamesByType.put(1, sku);
                    subscriptionSkuIds.remove(sku);
                    subscriptionSkuIds.add(sku);
                    break;
                case TWO_MONTH:
                case THREE_MONTH:
                    skuDetailsByType.put(2, skuDetails);
                    skuNamesByType.put(2, sku);
                    subscriptionSkuIds.remove(sku);
                    subscriptionSkuIds.add(sku);
                    break;
                case SIX_MONTH:
                case ANNUAL:
                    skuDetailsByType.put(4, skuDetails);
                    skuNamesByType.put(4, sku);
                    subscriptionSkuIds.remove(sku);
                    subscriptionSkuIds.add(sku);
                    break;
                case CUSTOM:
                    if (debugLogs)
                        Log.w(TAG, "parseOfferings: Custom type sku is received. Parsing the details and putting accordingly.");
                    // The free-trial period is converted to days and the subscription period to a
                    // slot. When the trial length is 1, the period's slot is used (8 goes to the
                    // in-app list, others to subscriptions), and -1 leaves the package only in
                    // skuDetailsBySku; any other trial length files it under slot 16.
                    final int periodDays = PurchasesManager.getPeriodDaysFromSku(skuDetails.getFreeTrialPeriod());
                    final int skuFlag = PurchasesManager.getSkuTypeFlag(skuDetails.getSubscriptionPeriod());
                    if (periodDays == 1) {
                        if (skuFlag != -1) {
                            skuDetailsByType.put(skuFlag, skuDetails);
                            skuNamesByType.put(skuFlag, sku);
                            if (skuFlag == 8) {
                                inAppSkuIds.remove(sku);
                                inAppSkuIds.add(sku);
                            } else {
                                subscriptionSkuIds.remove(sku);
                                subscriptionSkuIds.add(sku);
                            }
                        } else if (debugLogs) {
                            Log.e(TAG, "parseOfferings: Custom type sku period could not be parsed. Offering: " + offerPackage.getOffering());
                        }
                    } else {
                        skuDetailsByType.put(trialSkuFlag, skuDetails);
                        skuNamesByType.put(trialSkuFlag, sku);
                        subscriptionSkuIds.remove(sku);
                        subscriptionSkuIds.add(sku);
                    }

                    break;
                // Only logged; the sku still sits in skuDetailsBySku but has no slot and is in
                // neither sku list.
                case UNKNOWN:
                    if (debugLogs) {
                        Log.w(TAG, "parseOfferings: Offering with unknown type received: " + offerPackage.getOffering());
                    }
                    break;
            }
        }
    }
    // endregion

    private void queryPurchasesAsync(BillingTask billingTask) {
        // Target of the re-post that queryPurchases makes when it is called on the main thread.
        queryPurchases(billingTask);
    }

    /**
     * Runs in the background from onPurchasesCompleted. It records an "activated" redirect and
     * classifies the list as subscription and/or in-app, then verifies each purchase with the
     * server, dispatching analytics state and reconciling the premium flag in the callbacks.
     */
    private void handleActivePurchases(List<Purchase> purchaseList) {
        PurchasesManager.trackRedirect(application, "activated", true);

        // Verify purchases.
        final boolean isSubscription = PurchasesManager.countAcknowledged(purchaseList) > 0;
        final boolean isInAppPurchase = PurchasesManager.countOwnedPurchases(purchaseList) > 0;
        final boolean isPurchased = isSubscription || isInAppPurchase;
        final boolean isPremiumActive = PurchasesManager.hasSubscriptionFlag();

        // When both kinds are present, every purchase's JSON goes to the log and the crash
        // reporter, an IllegalStateException is recorded, and nothing is verified.
        if (isSubscription && isInAppPurchase) {
            Logger.warn(TAG, "Both in app purchases and subscriptions are detected. Logging to Fabric while dumping state.");
            for (Purchase purchase : purchaseList) {
                final String message = "Purchase count: 1, purchase JSON: " + purchase.getOriginalJson();
                Logger.warn(TAG, message);
                CrashReporter.log(message);
            }
            CrashReporter.recordException(new IllegalStateException("A purchase cannot be both a subscription and an in app purchase. Something is wrong. Check logs for details."));
            return;
        }

        for (Purchase purchase : purchaseList) {
            getSkuType(purchase.getSkus().get(0));

            purchaseVerifier.verifyPurchase(purchase, new PurchaseTracker.VerificationListener() {
                private void logNotVerified(String errorMessage) {
                    Logger.warn(TAG, "Purchase is not verified. Message: " + errorMessage);
                    verifyPopup.showErrorMessage();
                }

                // Acts only when purchased and premium differ, and subscription wins over in-app;
                // for example purchased=true, premium=false and isSubscription=true call
                // activateSubscription.
                private static void dispatchStateChange(boolean purchasedBefore, boolean premiumActive,
                                                        boolean isSubscription, boolean isInAppPurchase) {
                    if (purchasedBefore != premiumActive) {
                        if (isSubscription) PurchasesManager.activateSubscription();
                        else if (isInAppPurchase) PurchasesManager.activateInAppPremium();
                        else {
                            Logger.warn(TAG, "One of \"isSubscription\" or \"isInAppPurchase\" should be true. There is something wrong.");
                        }
                    }
                }

                // Moves the premium reconciliation off the main thread, where runWhenVerified's
                // dismissal callback runs.
                private void runStateChange(boolean purchasedBefore, boolean premiumActive,
                                            boolean isSubscription, boolean isInAppPurchase) {
                    getTaskExecutor().runInBackground(() -> dispatchStateChange(purchasedBefore, premiumActive, isSubscription, isInAppPurchase));
                }

                // The dismissal action is registered before the warning is shown so that it is
                // tied to this display.
                private void showVerifyPopup(Runnable onDismiss) {
                    Logger.debug(TAG, "Showing verify purchase popup.");
                    verifyPopup.runWhenReady(onDismiss);
                    verifyPopup.showWarningMessage();
                }

                // Posts the warning dialog to the main thread; the given action runs only once the
                // dialog is dismissed.
                private void runWhenVerified(Runnable onDismiss) {
                    getTaskExecutor().runOnMainThread(() -> showVerifyPopup(onDismiss));
                }

                @Override
                public void onVerified(@NonNull Purchase purchase, boolean isTestPurchase, boolean isFreeTrial) {
                    handleVerified(purchase, null, isTestPurchase, isFreeTrial, false);
                }

                @Override
                public void onNotVerified(@NonNull Purchase purchase, @NonNull String errorMessage) {
                    // A purchase the server rejects only logs and shows the error dialog; premium
                    // state is left unchanged.
                    getTaskExecutor().runOnMainThread(() -> logNotVerified(errorMessage));
                }

                @Override
                public void onFailure(@Nullable Exception ex, PurchaseInfo failedPurchaseInfo) {
                    // On failure a subscription is still handled as verified, with periodReached
                    // true so the failed info gets saved; an in-app purchase only runs
                    // handleMismatch after the dialog.
                    if (isSubscription) handleVerified(purchase, failedPurchaseInfo, false, false, true);
                    else runWhenVerified(this::handleMismatch);
                }

                @Override
                public void onException(Exception e) {
                    PurchaseTracker.VerificationListener.super.onException(e);
                }

                @Override
                public void onError(int code, @NonNull String message) {
                    // For subscriptions a server error only shows the error dialog; for in-app
                    // purchases the dialog is followed by handleMismatch.
                    if (isSubscription) {
                        verifyPopup.showErrorMessage();
                        Logger.warn(TAG, "Server returned an error. Code: " + code + ", message: " + message);
                    } else runWhenVerified(this::handleMismatch); // Make sure to reflect the state if needed.
                }

                // Dispatches analytics state by kind: in-app purchases send IN_APP_PURCHASE;
                // others send FREE_TRIAL or NO_SUBSCRIPTIONS based on the cached server record.
                // Then it logs events in a task, clears pending tokens and shows the dialog whose
                // dismissal reconciles premium state.
                public void handleVerified(@NonNull Purchase purchase, @Nullable PurchaseInfo failedPurchaseInfo, boolean isTestPurchase, boolean isFreeTrial, boolean periodReached) {
                    Logger.debug(TAG, "Purchase is verified." + "\nIs test purchase: " + isTestPurchase + "\nIs trial purchase: " + isFreeTrial + "\nIs subscription: " + isSubscription + "\nIs in app purchase: " + isInAppPurchase);
                    if (PurchasesManager.isInAppPurchase(purchase)) {
                        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.IN_APP_PURCHASE.withPurchase(purchase));
                    } else {
                        // Falls back to false when no cached SubscriptionPurchase exists, which
                        // yields NO_SUBSCRIPTIONS.
                        final boolean isFreeTrialCached = AppUtils.mapIfNotNull(getSubscriptionPurchase(purchase), false, SubscriptionPurchase::isFreeTrial);
                        if (isFreeTrialCached)
                            PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.FREE_TRIAL.withPurchase(purchase));
                        else
                            PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.NO_SUBSCRIPTIONS.withPurchase(purchase));
                    }

                    // Events: a trial logs a trial event, and a paid purchase logs a purchase
                    // event only when periodReached is false, each named by redirect mode. When
                    // periodReached is true no purchase event is sent, and the failed info is
                    // saved if present.
                    getTaskExecutor().executeTaskNow(false, new BillingTask() {
                        @Override
                        public void execute() {
                            Logger.debug(TAG, "Purchase acknowledged. Is test purchase: " + isTestPurchase);
                            if (isFreeTrial) {
                                if (PurchasesManager.isRedirectMode()) {
                                    com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(application, "trial_period_start")
                                            .addParam("redirect_from", PurchasesManager.getTrackingKey())
                                            .log();
                                } else {
                                    com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(application, "start_trial_activated")
                                            .addParam("sku_name", purchase.getSkus().get(0))
                                            .log();
                                }
                            } else if (!periodReached) {
                                if (PurchasesManager.isRedirectMode()) {
                                    com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(application, "purchase_success")
                                            .addParam("redirect_from", PurchasesManager.getTrackingKey())
                                            .addParam("sku_type", SkuType.getAnalyticsName(getSkuType(purchase.getSkus().get(0))))
                                            .log();
                                } else {
                                    com.syvano.analytics.AnalyticsTracker.createPrefixedEvent(application, "app_store_subscription_direct")
                                            .addParam("sku_name", purchase.getSkus().get(0))
                                            .log();
                                }
                            }

                            if (periodReached && failedPurchaseInfo != null)
                                purchaseVerifier.saveNonReachedSubscription(application, failedPurchaseInfo);
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            Logger.logException(TAG, "Exception while processing acknowledgement.", e);
                        }
                    });

                    // Any verified purchase clears every pending token, not just this purchase's.
                    PurchasesManager.clearPendingTokens();
                    Logger.debug(TAG, "Purchase verified. Is test purchase: " + isTestPurchase);

                    // Run sync needed action on main thread.
                    runWhenVerified(() -> runStateChange(isPurchased, isPremiumActive, isSubscription, isInAppPurchase));
                }

                // Only in-app premium is activated here; when purchased and premium differ without
                // an in-app purchase, it just warns.
                private void handleMismatch() {
                    if (isPurchased != isPremiumActive) {
                        if (isInAppPurchase) {
                            PurchasesManager.activateInAppPremium();
                        } else {
                            Logger.warn(TAG, "One of \"isSubscription\" or \"isInAppPurchase\" should be true. There is something wrong.");
                        }
                    }
                }
            });
        }
    }

    // region Offering details callbacks
    private void parseOfferings(@NonNull Offerings offerings) {
        // Needs a current offering; without one it logs and returns, leaving the maps and
        // skuDetailsLoaded unchanged.
        if (offerings.getCurrent() == null) {
            Log.e(TAG, "parseOfferings: No purchases found configured in the Revenuecat dashboard.");
            return;
        }

        AppUtils.forEachItem(offerings.getCurrent().getAvailablePackages(), this::parseOfferingPackage);
        // Ored with the old value so the flag never drops back to false. It can turn true while
        // every slot is empty, for example when all packages are UNKNOWN, in which case the ready
        // event below is not sent.
        skuDetailsLoaded.set(skuDetailsLoaded.get() || skuDetailsBySku.size() > 0);

        if (hasAnySkuDetails()) PurchasesManager.dispatchPurchasesReady();
    }
    // endregion

    private void applyPurchaseResults(Map<Purchase, SubscriptionEntitlement> results) {
        // Caches each purchase with its entitlement in the tracker; entries with a null key or
        // value are skipped.
        for (final Map.Entry<Purchase, SubscriptionEntitlement> entry : results.entrySet()) {
            final Purchase purchase = entry.getKey();
            final SubscriptionEntitlement entitlement = entry.getValue();
            if (purchase != null && entitlement != null) {
                purchaseVerifier.cacheSubscription(purchase, entitlement);
            }
        }
    }

    /**
     * BillingTask 1002: one active purchase → grace-period check, several → multi-purchase check,
     * none → account-hold check.
     */
    private void trackSubscriptions(List<Purchase> activePurchases, boolean dispatchNow) {
        getTaskExecutor().runDirect(dispatchNow, new BillingTask(1002) {
            @Override
            public void execute() {
                PerformanceUtils.start("trackSubscriptions");
                try {
                    if (activePurchases.size() > 0) {
                        if (activePurchases.size() == 1) checkGracePeriod(activePurchases);
                        else checkMultiplePurchases(activePurchases);
                    } else checkAccountHold();

                    // Runs right after the chosen check has been started, before its asynchronous
                    // callbacks report back.
                    PurchasesManager.dispatchPurchasesFinishedNow();
                } finally {
                    PerformanceUtils.stop("trackSubscriptions");
                }
            }
        });
    }

    /**
     * Schedules the pending-subscription worker and removes the purchases from the pending set
     * before any verification starts.
     */
    private void onPurchasesCompleted(List<Purchase> purchaseList) {
        int purchaseCount = purchaseList.size();
        BGNPendingSubscriptionWorker.scheduleWorker(application);
        PurchasesManager.removePendingPurchases(purchaseList);

        // A non-empty list is verified on a background thread; an empty one shows the error
        // message on the main thread.
        if (purchaseList.size() > 0) getTaskExecutor().runInBackground(() -> handleActivePurchases(purchaseList));
        else if (purchaseCount > 0) getTaskExecutor().runOnMainThread(verifyPopup::showRetryMessage);
        else getTaskExecutor().runOnMainThread(verifyPopup::showErrorMessage);
    }

    @Override
    public void onStarted() {
    }

    @Nullable
    @Override
    public SkuDetails getSkuDetailsBySku(String sku) {
        // Off the main thread and before sku details load, it polls every 500 ms for up to 15 s
        // and then returns whatever the map holds, null for an absent sku. On the main thread it
        // never waits; for example details landing at 1.2 s are returned after the second poll,
        // about 1 s later.
        if (!AppUtils.isMainThread() && !skuDetailsLoaded.get()) {
            // Wait for the sku details to be fetched.
            if (AppUtils.isDebuggable())
                Log.i(TAG, "getSkuDetailsBySku: Waiting for sku details to be fetched...");

            long elapsed = 0;
            long startTime = SystemClock.elapsedRealtime();

            while (!skuDetailsLoaded.get() && elapsed < 15000) {
                AppUtils.sleepIfBackground(500);
                // Uses elapsedRealtime so wall-clock changes do not shorten or extend the 15 s
                // limit.
                elapsed = SystemClock.elapsedRealtime() - startTime;

                if (AppUtils.isDebuggable())
                    Log.i(TAG, "getSkuDetailsBySku: Waiting for sku details to be fetched. Elapsed: " + elapsed + " ms.");
            }
        }

        return skuDetailsBySku.get(sku);
    }

    @NonNull
    @Override
    public List<String> getInAppSkuIds() {
        // Returns the live list, so callers see later offering parses.
        return inAppSkuIds;
    }

    @NonNull
    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public boolean isTestMode() {
        return false;
    }

    @Override
    public boolean hasPurchases() {
        // On the main thread it returns false, and in debuggable builds it throws first; off the
        // main thread it asks the billing client synchronously.
        if (AppUtils.isMainThread()) {
            if (debugLogs) Log.w(TAG, "hasPurchasesInClient: Called from main thread, not returning purchases.");
            if (AppUtils.isDebuggable()) throw new IllegalStateException("hasPurchasesInClient has been called from main thread.");
            return false;
        }

        return getActivePurchases().size() > 0;
    }

    @NonNull
    @Override
    public Map<String, SkuDetails> getSkuDetailsMap() {
        // Returns the live synchronized map, not a snapshot.
        return skuDetailsBySku;
    }

    @Override
    public void queryPurchases(@NonNull BillingTask task) {
        // On the main thread the query re-posts itself through the executor and returns at once.
        // Otherwise it syncs, requests purchaser info and blocks this thread until
        // processPurchaserInfo finishes or 10 s pass.
        if (AppUtils.logIfMainThreadWithTask(TAG, "queryPurchases called from main thread.", task)) {
            getTaskExecutor().runDirect(true, () -> queryPurchasesAsync(task));
            return;
        }

        PerformanceUtils.start("queryPurchases");
        // The lock and flag are shared with the callbacks; completed is set before notifyAll, so a
        // result that arrives before this thread reaches wait() is not waited for again.
        final Object waitLock = new Object();
        final AtomicBoolean completed = new AtomicBoolean(false);

        final ReceivePurchaserInfoListener syncListener = new ReceivePurchaserInfoListener() {
            // Returns false, which stops the caller's loop, when the purchase is null or its first
            // sku equals an entitlement's product id; a match also sets hasSync. Returns true to
            // continue.
            private static boolean matchesEntitlement(Collection<EntitlementInfo> entitlements, ValueHolder<Boolean> hasSync, Purchase purchase) {
                if (purchase == null) return false;

                for (EntitlementInfo entitlement : entitlements) {
                    if (entitlement.getProductIdentifier().equals(purchase.getSkus().get(0))) {
                        // Confirm cache is synced since we have at least one entitlement.
                        hasSync.setValue(true);
                        return false;
                    }
                }

                return true;
            }

            // Runs on the executor, not the SDK callback thread. It first checks whether any
            // billing-client purchase appears in the entitlements (logging only), then gathers
            // in-app purchases by first sku and decides between in-app activation and subscription
            // tracking.
            private void processPurchaserInfo(PurchaserInfo info, AtomicBoolean completed, Object waitLock, BillingTask task) {
                try {
                    final List<Purchase> activePurchases = getActivePurchases();
                    final Map<String, EntitlementInfo> entitlements = info.getEntitlements().getAll();
                    final Collection<EntitlementInfo> entitlementsValues = entitlements.values();
                    final ValueHolder<Boolean> hasCacheSync = new ValueHolder<>(false);
                    for (Purchase purchase : activePurchases) if (!matchesEntitlement(entitlementsValues, hasCacheSync, purchase)) break;
                    if (!hasCacheSync.getValue() && AppUtils.isDebuggable())
                        Log.w(TAG, "Could not find the purchase from the billing client in revenuecat's cache. Purchases: " + TextUtils.join("\n", activePurchases));

                    boolean hasInApp = false;
                    final List<Purchase> activeInApp = new ArrayList<>();
                    for (Purchase purchase : activePurchases) {
                        if (inAppSkuIds.contains(purchase.getSkus().get(0))) {
                            activeInApp.add(purchase);
                        }
                    }
                    // If cache is not synced, verify in app purchases from the entitlements list.
                    if (activePurchases.size() == 0 && entitlements.size() > 0) {
                        for (EntitlementInfo entitlementInfo : entitlements.values()) {
                            if (entitlementInfo != null && inAppSkuIds.contains(entitlementInfo.getProductIdentifier())) {
                                hasInApp = true;
                                break;
                            }
                        }
                    }

                    // With in-app skus configured, no in-app purchase or entitlement leads to
                    // subscription tracking; otherwise the in-app flag is saved and dispatched
                    // unless it is already set, in which case nothing happens. Without in-app
                    // skus, subscription tracking always runs.
                    final boolean isInAppPurchase = PurchasesManager.hasInAppPremium();
                    if (inAppSkuIds.size() > 0) {
                        // If this app has in app purchases, check if it's an in app sku.
                        if (!hasInApp && activeInApp.size() <= 0) trackSubscriptions(activePurchases, true);
                        else if (!isInAppPurchase) {
                            // If there are active in app purchases but premium is not activated.
                            // Activate it.
                            PurchasesManager.saveInAppFlag(true);
                            PurchasesManager.dispatchPurchasesUpdatedWithState(false, true);
                            PurchasesManager.dispatchPurchasesFinishedNow();
                        }
                    } else {
                        // This app does not have in app purchases. Run subscription check.
                        trackSubscriptions(activePurchases, true);
                    }

                    purchasesQueried.set(true);
                } finally {
                    // The finally block wakes the waiting query thread and finishes the task even
                    // if processing throws.
                    completed.set(true);
                    synchronized (waitLock) {
                        waitLock.notifyAll();
                    }
                    task.finish();
                    PerformanceUtils.stop("queryPurchases");
                }
            }

            @Override
            public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
                getTaskExecutor().runDirect(true, () -> processPurchaserInfo(purchaserInfo, completed, waitLock, task));
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                // Wakes the waiter and finishes the task without processing anything; completed
                // stays false.
                if (debugLogs) Log.e(TAG, "Error while querying purchases: " + error);
                synchronized (waitLock) {
                    waitLock.notifyAll();
                }

                task.finish();
                PerformanceUtils.stop("queryPurchases");
            }
        };

        // Syncs with the store before fetching purchaser info.
        purchases.syncPurchases();
        purchases.getPurchaserInfo(syncListener);

        synchronized (waitLock) {
            // Skip waiting if the listener already finished.
            if (!completed.get()) {
                // The wait lasts at most 10,000 ms; an interrupt ends it silently and the method
                // returns.
                try {
                    // Wait for listener to finish.
                    waitLock.wait(1000 * 10);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    @Override
    public boolean isReadyForPurchase() {
        // Needs the initialized flag and at least one filled slot, not just skuDetailsBySku
        // entries.
        return isAvailable() && hasAnySkuDetails();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public int getSkuType(String sku) {
        // Reverse lookup from sku to slot, -1 when absent; for example a sku stored under slot 2
        // returns 2.
        return AppUtils.coalesceNullable(AppUtils.findKeyByValue(skuNamesByType, sku), -1);
    }

    @Override
    @NonNull
    public TaskExecutor getTaskExecutor() {
        return taskRunner;
    }

    @Override
    public void initialize() {
        // The first caller marks the module initialized, turns off purchase info and detail
        // override on the PAUSED tracker, sets SDK logging and runs setUpPurchases; later calls
        // skip this until an error clears initializing.
        if (initializing.compareAndSet(false, true)) {
            initialized.set(true);
            AnalyticsTracker.PAUSED.setIncludesPurchaseInfo(false);
            AnalyticsTracker.PAUSED.setHasDetailOverride(false);
            Purchases.setDebugLogsEnabled(debugLogs);
            AppUtils.consumeIfNonNull(purchases, this::setUpPurchases);
        }

        // Runs on every call, whether or not setup ran.
        PurchasesManager.dispatchAcknowledgements();
    }

    @Override
    public boolean isInitialized() {
        return initialized.get();
    }

    @Override
    public boolean isAvailable() {
        return isInitialized();
    }

    @Override
    public boolean hasSkuDetails() {
        // Same check as hasAnySkuDetails.
        return skuDetailsByType.size() > 0;
    }

    @Override
    public boolean hasSkuNames() {
        return skuNamesByType.size() > 0;
    }

    @Override
    public void clearCache() {
        purchaseVerifier.clearCache();
    }

    @Override
    public boolean hasAnySkuDetails() {
        return skuDetailsByType.size() > 0;
    }

    @Nullable
    @Override
    public String getSkuName(int skuType) {
        // Returns an empty string for a slot with no sku.
        return AppUtils.getOrDefault(skuNamesByType, skuType, "");
    }

    @Override
    public boolean isOfferingsFetchFailed() {
        return offeringsFetchFailed.get();
    }

    @NonNull
    List<Purchase> getActivePurchases() {
        // Blocking billing-client query; hasPurchases only calls it off the main thread.
        return purchaseTracker.queryPurchasesSync();
    }

    @Override
    public boolean purchaseProduct(Activity activity, int skuType) {
        // Runs buyProduct on the main thread; false is the fallback value passed to
        // callOnMainThread.
        return AppUtils.callOnMainThread(false, () -> buyProduct(skuType, activity));
    }

    @Nullable
    @Override
    public SkuDetails getSkuDetails(int skuType) {
        // Null for a slot that no package filled.
        return AppUtils.getOrDefault(skuDetailsByType, skuType, null);
    }

    @Override
    public void loadOfferings(@NonNull BillingTask task) {
        // The failures counter lives in this listener, which retries by passing itself back to
        // fetchOfferings; errors one to three retry, the fourth sets the failed flag, clears init
        // flags and finishes the task. A success resets the counter.
        fetchOfferings(new ReceiveOfferingsListener() {
            private int failures = 0;

            private void handleOfferings(Offerings offerings, BillingTask task) {
                // Parses first so the maps are filled before PurchasesManager fetches sku details,
                // then finishes the caller's task.
                parseOfferings(offerings);
                PurchasesManager.fetchSkuDetails(application);
                task.finish();
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                // No offerings received.
                if (debugLogs) Log.e(TAG, "onError: " + error);
                failures++;

                if (failures > 3) {
                    // After 3 retries, do not retry further.
                    if (debugLogs) Log.e(TAG, "onError: Giving up to try fetching offerings for now.");
                    offeringsFetchFailed.set(true);
                    initialized.set(false);
                    initializing.set(false);
                    task.finish();
                } else {
                    // Retry on failure.
                    fetchOfferings(this);
                }
            }

            @Override
            public void onReceived(@NonNull Offerings offerings) {
                failures = 0;
                // Moves parsing onto the executor, off the SDK callback.
                getTaskExecutor().runDirect(true, () -> handleOfferings(offerings, task));
            }
        });
    }

    @Override
    public void removePurchase(Purchase purchase) {
        // Drops the tracker's cached server record for this purchase.
        purchaseVerifier.removeCachedSubscription(purchase);
    }

    @Nullable
    @Override
    public SubscriptionPurchase getSubscriptionPurchase(Purchase purchase) {
        // Cached server record for the purchase, or null when none is held.
        return purchaseVerifier.getCachedSubscription(purchase);
    }

    @Override
    public boolean isSubscriptionSku(String sku) {
        return subscriptionSkuIds.contains(sku);
    }

    @Override
    public void onStopped() {
    }

    @NonNull
    @Override
    public List<String> getSubscriptionSkuIds() {
        return subscriptionSkuIds;
    }

    @Override
    public void fetchSkuDetails(@NonNull BillingTask taskExecutable) {
        // Off the main thread it blocks while the offerings task is queued or running so the sku
        // maps are filled; on the main thread it only logs. Either way it then finishes the task
        // and runs a synchronous purchase query.
        if (!AppUtils.isMainThread()) {
            if (getTaskExecutor().isBusy(offeringsTask) || getTaskExecutor().isExecuting(offeringsTask)) {
                offeringsTask.waitWhileExecuting();
            }
        } else {
            if (debugLogs) Log.w(TAG, "fetchSkuDetails: Called from main thread, maybe marking the executable as executed wrongly.");
        }

        taskExecutable.finish();
        PurchasesManager.queryPurchasesSync(true);
    }

    @Override
    public boolean isInAppSku(String sku) {
        // Matches only skus filed under slot 8 by parseOfferingPackage.
        return inAppSkuIds.contains(sku);
    }
}
