/*
 * Drives a subscription status display from the purchase state held by PurchasesManager. It writes
 * the state text to the two text views, pushes the state into an optional SubscriptionViewBinder
 * and notifies registered callbacks. Each refresh either starts a one-second tick or posts a
 * one-shot delayed re-check for when the remaining time runs out. The tick is carried by handler
 * messages with what 3 whose callback is this object, so run re-enters refresh(true). Expired
 * states start a purchase query, and triggerName keeps the tick from repeating that query while
 * the state name stays the same. Lifecycle callbacks pause, resume and tear down this scheduling.
 */
package com.syvano.purchases;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.syvano.core.LifecycleBinder;
import com.syvano.utils.AppUtils;
import com.syvano.webservice.responses.SubscriptionPurchase;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import foreground.ForegroundCallback;
import foreground.ForegroundListener;
import billing.PurchaseListener;
import billing.PurchaseState;
import util.Logger;
import util.TimeFormatter;

public class SubscriptionStateManager implements PurchaseListener, ForegroundListener, Runnable {
    /**
     * Copy-on-write, so the set can change while refresh iterates over it to notify the callbacks.
     */
    private final Set<ForegroundCallback> subStateListeners = new CopyOnWriteArraySet<>();
    private final Context context;
    private LifecycleBinder subscription;
    private PurchaseState state = PurchasesManager.getCurrentState();
    /**
     * Name of the state whose expiry last started a purchase query from a tick; empty means none.
     * It is cleared when the state name changes or a purchase state update arrives, so the next
     * expired tick queries again.
     */
    private String triggerName = "";
    private @Nullable Purchase purchase = state.getPurchase();
    @Nullable
    private final SubscriptionViewBinder viewBinder;
    private final Handler handler;
    private final Message delayedMessage;
    private final TextView statusView, detailView;
    private final Context appContext;
    /**
     * scheduled means the one-second tick is wanted, delivering means a tick message is in flight,
     * and delayedPosted means delayedRunnable is waiting on the handler.
     */
    private boolean scheduled = false, delivering = false, delayedPosted = false;
    /**
     * Set only during onResume, so the state-change path keeps an already posted delayedRunnable
     * instead of cancelling it.
     */
    private boolean suppressRefresh = false;
    private final boolean parenthesizeDetail;
    /**
     * One-shot re-check posted by scheduleRefresh after the remaining time has passed. It
     * acknowledges the current purchase, then resets the manager state if a query started and the
     * state carries no purchase info.
     */
    private final Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            delayedPosted = false;

            if (appContext instanceof Application) {
                if (purchase != null) {
                    PurchasesManager.acknowledge(purchase);
                }
                if (PurchasesManager.queryPurchasesDefault((Application) appContext, false, null) && !state.isIncludesPurchaseInfo()) {
                    PurchasesManager.resetState();
                }
            }
        }
    };

    SubscriptionStateManager(LifecycleBinder subscription, @Nullable SubscriptionViewBinder viewBinder,
                             TextView subStatusView, TextView subStateDetail, boolean parenthesizeDetail) {
        // The handler binds to the calling thread's looper, so ticks and view updates run on the
        // thread that constructs this object.
        AppUtils.ensureMainThread();

        this.handler = new Handler();
        this.subscription = subscription.setCallback(this);
        this.statusView = subStatusView;
        this.detailView = subStateDetail;
        this.viewBinder = viewBinder;
        this.parenthesizeDetail = parenthesizeDetail;

        // Template only: its target is handler and its callback is this, so every copy made by
        // newMessage makes the handler call run. The what value of 3 lets hasMessages and
        // removeMessages find the queued tick.
        this.delayedMessage = Message.obtain(handler, this);
        this.delayedMessage.what = 3;

        if (detailView == null) {
            throw new IllegalArgumentException("The state text view is required. If it is not implemented in the current design, please contact the developer.");
        }

        this.context = detailView.getContext();
        // Prefer the application context when it is available
        if (context.getApplicationContext() != null) {
            this.appContext = context.getApplicationContext();
        } else {
            this.appContext = context;
        }

        // Registers before the first refresh so later state updates are received; refresh(false)
        // then fills the views right away.
        PurchasesManager.addStateListener(this);

        refresh(false);

        if (viewBinder != null) {
            viewBinder.addListenersToAll(this::onButtonClick);
        }
    }

    private void cancelScheduled() {
        log("Canceled future posted message.");
        handler.removeCallbacks(delayedRunnable);
        delayedPosted = false;
    }

    /**
     * Drops the queued tick only while one is wanted; a posted delayedRunnable is left for
     * cancelScheduled.
     */
    private void cancelQueued() {
        if (!scheduled) return;
        scheduled = delivering = false;
        handler.removeMessages(3);
    }

    /**
     * A new copy is needed for each send because a message cannot be queued twice.
     */
    private Message newMessage() {
        return Message.obtain(delayedMessage);
    }

    private boolean isActive(PurchaseState state) {
        return state != null && state.isIncludesPurchaseInfo();
    }

    private void log(String s) {
        if (AppUtils.isDebuggable()) {
            Logger.log("BGNSubStateManager", s);
        }
    }

    /**
     * Stops the in-flight tick before handing the subscription lifecycle to PurchasesManager;
     * scheduled stays true so onResume can restart the tick.
     */
    private void onButtonClick(View v) {
        cancelPending();
        PurchasesManager.registerLifecycle(subscription.getLifecycle());
    }

    private void cancelPending() {
        // Removes queued messages whose callback is this, which are the tick messages, and leaves
        // scheduled set.
        if (delivering && scheduled) {
            delivering = false;
            handler.removeCallbacks(this);
        }
    }

    private void refresh(boolean fromTrigger) {
        if (!fromTrigger) {
            log("State change called.");
        }

        refreshState();

        // When the subscription is not restoring, or no state is known, both timers are dropped
        // and the views stay as they are.
        if (!subscription.isRestoring()) {
            cancelQueued();
            cancelScheduled();
            return;
        }

        if (state == null) {
            cancelQueued();
            cancelScheduled();
            return;
        }

        if (viewBinder != null) {
            viewBinder.updateState(state);
        }

        SubscriptionPurchase purchaseResponse = PurchasesManager.getPurchaseResponse(purchase);

        String stateMessage = state.getDescription(context);
        // Time until the next state change; null means there is nothing to wait for, so no tick or
        // delayed re-check is posted below.
        Long timeLeft = state.getRemainingMillis(purchaseResponse, !state.isIncludesPurchaseInfo());
        final boolean isExpired = state.isPurchaseExpired();

        log("Purchase state: " + state + ", delay: " + TimeFormatter.formatHms(timeLeft) + ", expired: " + isExpired);

        boolean queryStarted = true;
        if (isExpired && appContext instanceof Application) {
            // A tick for a state that already started a query is skipped, so an unchanged expired
            // state queries once rather than every second. Calls that do not come from a tick
            // always query.
            if (triggerName.equals(state.name()) && fromTrigger) {
                log("Skipping query purchases trigger for state: " + triggerName + ", already triggered with same state.");
            } else {
                PurchasesManager.acknowledge(purchase);
                if (!state.isIncludesPurchaseInfo()) {
                    PurchasesManager.resetState();
                }
                // Because queryStarted starts as true, skipping the query branch above also keeps
                // the tick below from being queued.
                queryStarted = PurchasesManager.queryPurchasesDefault((Application) appContext, true, null);
                if (queryStarted) {
                    if (fromTrigger) {
                        triggerName = state.name();
                        log("Set last trigger name to: " + triggerName);
                    }
                    log("Query purchases trigger activated.");
                } else {
                    log("Query purchases is not activated.");
                }
            }
        } else {
            queryStarted = false;
        }

        if (statusView != null) {
            statusView.setText(stateMessage);
            com.syvano.utils.ViewUtils.setVisible(statusView);
        }

        if (state.hasDetailMessage()) {
            com.syvano.utils.ViewUtils.setVisible(detailView);
            String msg = parenthesizeDetail ? "(" + state.getMessage(context, purchase, purchaseResponse) + ")" :
                    state.getMessage(context, purchase, purchaseResponse);
            detailView.setText(msg);
        } else {
            com.syvano.utils.ViewUtils.setGone(detailView);
        }

        AppUtils.forEachItem(subStateListeners, ForegroundCallback::onForeground);

        // With purchase info, the display counts down with a one-second tick, but only when there
        // is a remaining time and no query just started. Without purchase info, the tick stops and
        // a single re-check is posted for when the time runs out.
        if (isActive(state)) {
            syncScheduled();

            if (scheduled && subscription.canRestore()) {
                if (timeLeft != null && !queryStarted) {
                    scheduleUpdate();
                }
            }
        } else {
            cancelQueued();
            if (timeLeft != null) {
                scheduleRefresh(timeLeft);
            }
        }
    }

    /**
     * Keeps at most one delayedRunnable posted at a time.
     */
    private void scheduleRefresh(long delayMillis) {
        // Skip if a refresh is already posted
        if (delayedPosted) return;

        log("Posting message with delay: " + delayMillis + " (" + TimeFormatter.formatHms(delayMillis) + ")");

        // A negative delay means the time has already passed, so the check runs at once instead of
        // being posted.
        if (delayMillis >= 0) {
            // Adds five seconds past the remaining time; for example, 60000 ms left posts the
            // runnable at 65000 ms.
            handler.postDelayed(delayedRunnable, delayMillis + 5000L);
            delayedPosted = true;
        } else if (appContext instanceof Application) {
            if (PurchasesManager.queryPurchasesDefault((Application) appContext, false, null) && !state.isIncludesPurchaseInfo()) {
                PurchasesManager.resetState();
            }
        }
    }

    /**
     * Marks the tick as wanted and in flight, then queues a copy one second out unless one is
     * already queued, so repeated refreshes never stack ticks.
     */
    private void scheduleUpdate() {
        scheduled = delivering = true;

        if (!handler.hasMessages(3)) {
            handler.sendMessageDelayed(newMessage(), 1000);
        }
    }

    /**
     * After resume, restarts the tick right away when it is wanted but nothing is in flight.
     */
    private void flushPending() {
        if (!scheduled || delivering) {
            return;
        }

        delivering = true;
        if (!handler.hasMessages(3)) {
            // While the subscription is active and the purchase has no server response yet, no
            // message is sent, yet delivering stays true.
            if (subscription.isActive() && purchase != null && PurchasesManager.getPurchaseResponse(purchase) == null) {
                return;
            }
            handler.sendMessage(newMessage());
        }
    }

    /**
     * Takes the manager's current state only when it is known and carries a purchase; otherwise
     * the last state taken is kept.
     */
    private void refreshState() {
        PurchaseState currentPurchase = PurchasesManager.getCurrentState();
        if (currentPurchase != AnalyticsTracker.UNKNOWN && currentPurchase.getPurchase() != null) {
            state = currentPurchase;
            purchase = state.getPurchase();

            // Reset trigger on subscription state change
            if (!TextUtils.isEmpty(triggerName) && !triggerName.equals(state.name())) {
                log("Subscription state changed, reset trigger name.");
                triggerName = "";
            }
        }
    }

    /**
     * Undoes everything set up here: it recycles the binder, detaches from the subscription,
     * removes every queued message and runnable, clears the flags and unregisters, so no further
     * refresh runs.
     */
    void reset() {
        cancelQueued();
        if (viewBinder != null) {
            viewBinder.recycle();
        }
        subscription.detach();
        subStateListeners.clear();
        handler.removeCallbacksAndMessages(null);
        suppressRefresh = delayedPosted = delivering = scheduled = false;
        PurchasesManager.removeStateListener(this);
        log("Cleared the subscription state manager.");
    }

    private void syncScheduled() {
        scheduled = subscription.isRestoring();
    }

    @Override
    public void onPurchaseStateChanged(PurchaseState currentState) {
        // Once the subscription stops restoring, the manager unregisters itself and no longer
        // follows state changes.
        if (!subscription.isRestoring()) {
            PurchasesManager.removeStateListener(this);
            return;
        }

        // Reset trigger on purchase state change
        if (!TextUtils.isEmpty(triggerName)) {
            log("Reset last trigger name from onPurchasesUpdated, was: " + triggerName);
            triggerName = "";
        }

        state = currentState;
        purchase = state.getPurchase();

        // A normal state change drops the posted delayedRunnable so refresh can post one for the
        // new remaining time.
        if (!suppressRefresh) {
            cancelScheduled();
        }
        refresh(false);
    }

    @Override
    public void onRelease() {
        reset();
    }

    @Override
    public void onPause() {
        // Stops the tick; scheduled keeps its value so onResume can choose to restart it.
        cancelPending();
    }

    @Override
    public void onResume() {
        // Resume either restarts the tick or replays the current state as a state change, with
        // suppressRefresh keeping any posted delayedRunnable.
        if (scheduled) {
            flushPending();
        } else {
            suppressRefresh = true;
            onPurchaseStateChanged(PurchasesManager.getCurrentState());
            suppressRefresh = false;
        }
    }

    @Override
    public void onPurchasesUpdated(boolean autoRestored, boolean isHistoryRecord) {
        refresh(false);
    }

    @Override
    public void run() {
        refresh(true);
    }
}
