/*
 * Keeps a Play Billing client connected and collects the purchases it holds. The constructor
 * builds the client and starts connecting; a lost connection or a failed setup reconnects, with
 * failed setups capped by a retry count. queryPurchasesAsync posts the query to the main thread,
 * where the subscription and in-app queries run side by side and are merged into one list.
 * queryPurchasesSync blocks a background thread until that callback arrives or ten seconds pass.
 * Purchase updates go to PurchasesManager first, may ask the listener for verification, and then
 * start a fresh purchase query.
 */
package com.syvano.purchases;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.syvano.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import util.Callback;
import util.ValueHolder;

class BillingClientHandler implements PurchasesUpdatedListener, BillingClientStateListener {
    private final Application application;
    private final BillingClient billingClient;
    private final VerifyDialogController listener;
    /**
     * Set when startConnection is called and cleared in onBillingSetupFinished, so at most one
     * connection attempt is in flight at a time.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);

    // Enables notifying the listener about updated purchases.
    // It's turned off again when a purchase update fails.
    private boolean listenerEnabled = false;

    /**
     * Counts setup failures in a row and is reset to 0 on the first successful setup.
     */
    private int retryCount = 0;

    BillingClientHandler(VerifyDialogController listener, PurchaseModule purchaseModule) {
        this.application = purchaseModule.getApplication();
        this.listener = listener;
        billingClient = BillingClient.newBuilder(application)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // The client must already be built here, because connect reads billingClient.
        connect();
    }

    /**
     * Queries subscription and in-app purchases. The callback receives the combined
     * list once both queries succeeded, or is cancelled if the client is not ready.
     * @param onComplete When the data is ready.
     */
    private void queryPurchases(Callback<List<Purchase>> onComplete) {
        if (billingClient.isReady()) {
            try {
                List<Purchase> fullPurchaseList = new ArrayList<>();
                // The two listeners share these flags and fullPurchaseList, so success is reported
                // only after both queries have returned OK.
                ValueHolder<Boolean> subsDispatched = new ValueHolder<>(false);
                ValueHolder<Boolean> inAppDispatched = new ValueHolder<>(false);

                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            fullPurchaseList.addAll(list);
                            // Drops any null entries from the merged list before it is handed on.
                            AppUtils.removeMatchingSafely(fullPurchaseList, Objects::isNull);
                            subsDispatched.setValue(true);
                            if (inAppDispatched.orElse(false) && subsDispatched.orElse(false)) {
                                // Example: the subscription query returns 2 purchases first and
                                // sets its flag, but the in-app flag is still false, so nothing is
                                // sent. The in-app query then adds 1, both flags are true, and
                                // onSuccess runs once, through runAsync, with 3 purchases.
                                AppUtils.runAsync(() -> onComplete.onSuccess(fullPurchaseList));
                            }

                        } else {
                            // A failing query reports straight away and does not wait for the
                            // other query.
                            onComplete.onFailure(billingResult.getDebugMessage(), null);
                        }
                    }
                });
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            fullPurchaseList.addAll(list);
                            AppUtils.removeMatchingSafely(fullPurchaseList, Objects::isNull);
                            inAppDispatched.setValue(true);
                            if (inAppDispatched.orElse(false) && subsDispatched.orElse(false)) {
                                AppUtils.runAsync(() -> onComplete.onSuccess(fullPurchaseList));
                            }
                        } else {
                            onComplete.onFailure(billingResult.getDebugMessage(), null);
                        }
                    }
                });
            } catch (Exception e) {
                onComplete.onFailure("Failed to query purchases.", e);
            }
        } else {
            // A client that isn't ready cancels the query; this path doesn't call connect.
            onComplete.onCancel();
        }
    }

    private void connect() {
        try {
            // compareAndSet starts a connection only when the client isn't ready and no other
            // attempt has claimed the flag.
            if (!billingClient.isReady() && connecting.compareAndSet(false, true)) {
                billingClient.startConnection(this);
            }
        } catch (Exception ignore) {

        }
    }

    void queryPurchasesAsync(@NonNull Callback<List<Purchase>> purchaseCallback) {
        AppUtils.runOnMainThread(() -> queryPurchases(purchaseCallback));
    }

    @NonNull
    List<Purchase> queryPurchasesSync() {
        // The query is posted to the main thread, so waiting on the main thread would hold up that
        // query; an empty list is returned instead.
        if (AppUtils.logIfMainThread("BillingClientHandler", "queryPurchasesSync called from main thread."))
            return Collections.emptyList();
        ValueHolder<List<Purchase>> result = new ValueHolder<>();
        final Object queryLock = new Object();
        queryPurchasesAsync(new Callback<List<Purchase>>() {
            @Override
            public void onCancel() {
                wake();
            }

            @Override
            public void onFailure(@NonNull String errorMsg, @Nullable Exception exception) {
                wake();
            }

            @Override
            public void onSuccess(@Nullable List<Purchase> list) {
                result.setValue(list);
                wake();
            }

            private void wake() {
                synchronized (queryLock) {
                    queryLock.notifyAll();
                }
            }

        });
        // Wait for result.
        if (!result.hasValue()) {
            // The second check under the lock covers a callback that already fired between the
            // first check and the synchronized block, whose notifyAll would otherwise be missed.
            synchronized (queryLock) {
                if (!result.hasValue()) {
                    try {
                        // On a timeout, cancel, failure or interrupt, no value is set and the
                        // caller gets an empty list.
                        queryLock.wait(10000L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
        return result.orElse(Collections.emptyList());
    }

    public void setListenerEnabled(boolean listenerEnabled) {
        this.listenerEnabled = listenerEnabled;
    }

    @Override
    public void onBillingServiceDisconnected() {
        connect();
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Cleared before any retry, so the compareAndSet in connect can succeed again.
        connecting.set(false);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            retryCount = 0;
        } else {
            // Pre-increment: failures 1 to 4 retry, and the fifth failure in a row logs an error
            // and stops.
            if (++retryCount < 5) {
                connect();
            } else {
                Log.e("BillingClientHandler", "Failed to connect to billing client.");
            }
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> list) {
        // Runs for every result, including failures, before the listener flag is checked.
        PurchasesManager.dispatchPurchasesUpdatedFromBilling(billingResult, list);

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (list != null && list.size() > 0 && listenerEnabled) {
                listener.requestVerification();
            }
            // Re-queries purchases after every OK update, even when the list is empty.
            PurchasesManager.queryPurchases(application,true, true, null);
        } else {
            // Once disabled here, the listener stays off until setListenerEnabled turns it back
            // on.
            listenerEnabled = false;
        }
    }
}
