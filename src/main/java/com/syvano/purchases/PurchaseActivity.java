/*
 * Keeps event names registered in PurchasesManager while the activity is in the foreground and
 * hands its own event name to every activity it launches. onResume adds the incoming target event
 * plus either a pending event or the subclass's default event, and onPause removes the same names,
 * except when the pause comes from this activity starting another, which the start overrides
 * signal through launchingActivity. onStart registers with ActivityProvider and onDestroy
 * unregisters, first resetting PurchasesManager flags when this is the task root. Library code
 * delivers purchase outcomes through the dispatch methods, which call the abstract hooks.
 */
package com.syvano.purchases;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.android.billingclient.api.Purchase;
import com.syvano.core.BgnBaseActivity;

import java.util.List;

import activity.ActivityProvider;

import billing.PurchaseListener;
import billing.PurchaseState;

/**
 * Base activity that receives purchase callbacks and passes its target event on to the
 * activities it starts.
 */
public abstract class PurchaseActivity extends BgnBaseActivity implements PurchaseListener {
    /**
     * Event name received from the launching intent; stays empty when the extra is missing or
     * empty.
     */
    private String targetEvent = "";
    private String pendingEvent = "";
    /**
     * When true, pendingEvent is used instead of getDefaultEventName() on resume and pause;
     * clearPendingEvent drops it after the pause removal.
     */
    private boolean hasPendingEvent = false;
    /**
     * Set by each start override and cleared in onResume; while true, onPause leaves the tracking
     * events in place, so they stay registered while the launched activity is on top.
     */
    private boolean launchingActivity = false;

    private void readTargetEvent(Intent intent) {
        if (intent != null) {
            String eventName = intent.getStringExtra("com.example.analyticsmodule.TARGET_EVENT");
            if (!TextUtils.isEmpty(eventName)) {
                targetEvent = eventName;
            }
        }
    }

    private void clearPendingEvent() {
        hasPendingEvent = false;
        pendingEvent = "";
    }

    /**
     * The outgoing extra uses the key readTargetEvent reads, but carries this subclass's
     * getTargetEventName(), not the targetEvent it received.
     */
    private Intent putTargetEvent(Intent intent) {
        return intent.putExtra("com.example.analyticsmodule.TARGET_EVENT", getTargetEventName());
    }

    protected abstract String getTargetEventName();

    protected abstract String getDefaultEventName();

    protected abstract void onPurchaseUpdated(@Nullable Purchase purchase);

    protected abstract void onPurchaseCancelled(@Nullable Purchase purchase);

    protected abstract void onPurchaseFailed(@Nullable Purchase purchase);

    protected final void beginTracking() {
        PurchasesManager.setHoldDispatched(true);
    }

    protected final void endTracking() {
        PurchasesManager.setGraceDispatched(true);
    }

    /**
     * Override to return false to keep PurchasesManager flags when this activity is destroyed as
     * the task root.
     */
    protected boolean shouldEndTaskOnDestroy() {
        return true;
    }

    @Override
    public Context asContext() {
        return this;
    }

    @Override
    public boolean isListenAllChanges() {
        return PurchaseListener.super.isListenAllChanges();
    }

    @Override
    public boolean isRemoveAllInstances() {
        return PurchaseListener.super.isRemoveAllInstances();
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        readTargetEvent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Exceptions from the task-root check or the reset are swallowed so that unregistering and
        // super.onDestroy still run.
        try {
            if (isTaskRoot() && shouldEndTaskOnDestroy()) {
                PurchasesManager.resetFlags();
            }
        } catch (Exception ignored) {

        }

        ActivityProvider.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!launchingActivity) {
            PurchasesManager.removeTrackingEvent(targetEvent);
            if (hasPendingEvent) {
                PurchasesManager.removeTrackingEvent(pendingEvent);
                clearPendingEvent();
            } else {
                PurchasesManager.removeTrackingEvent(getDefaultEventName());
            }
        }
    }

    @Override
    public void onPurchaseStateChanged(PurchaseState purchaseState) {
        PurchaseListener.super.onPurchaseStateChanged(purchaseState);
    }

    @Override
    public void onPurchaseVerifyCallback(boolean connected) {
        PurchaseListener.super.onPurchaseVerifyCallback(connected);
    }

    @Override
    public void onPurchasesCheckFinished() {
        PurchaseListener.super.onPurchasesCheckFinished();
    }

    @Override
    public void onPurchasesUpdatedCallback(com.android.billingclient.api.BillingResult billingResult, List purchases) {
        PurchaseListener.super.onPurchasesUpdatedCallback(billingResult, purchases);
    }

    @Override
    protected void onResume() {
        super.onResume();
        launchingActivity = false;
        PurchasesManager.addTrackingEvent(targetEvent);
        if (hasPendingEvent) {
            PurchasesManager.addTrackingEvent(pendingEvent);
        } else {
            PurchasesManager.addTrackingEvent(getDefaultEventName());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityProvider.register(this);
    }

    @Override
    public boolean shouldInitializeBillingClient() {
        return true;
    }

    @Override
    @CallSuper
    public void startActivity(Intent intent) {
        // The flag is set before launching because starting an activity pauses this one, and
        // onPause must already see it.
        launchingActivity = true;
        super.startActivity(putTargetEvent(intent));
    }

    @Override
    @CallSuper
    public void startActivity(Intent intent, @Nullable Bundle options) {
        launchingActivity = true;
        super.startActivity(putTargetEvent(intent), options);
    }

    @Override
    @CallSuper
    public void startActivityForResult(Intent intent, int requestCode) {
        launchingActivity = true;
        super.startActivityForResult(putTargetEvent(intent), requestCode);
    }

    @Override
    @CallSuper
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        launchingActivity = true;
        super.startActivityForResult(putTargetEvent(intent), requestCode, options);
    }

    /**
     * Entry points for library code; each only forwards to the matching abstract hook, so
     * subclasses decide how to handle an update, a cancel or a failure.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void dispatchPurchaseUpdated(@Nullable Purchase purchase) {
        onPurchaseUpdated(purchase);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void dispatchPurchaseCancelled(@Nullable Purchase purchase) {
        onPurchaseCancelled(purchase);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void dispatchPurchaseFailed(@Nullable Purchase purchase) {
        onPurchaseFailed(purchase);
    }
}
