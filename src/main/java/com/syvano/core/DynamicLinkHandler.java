/*
 * Resolves the dynamic link carried by a launch intent and passes the result to every registered
 * listener. fetchDeepLink first waits for analytics to initialise, then for a one-second delay. It
 * then queries FirebaseDynamicLinks on the main thread. Under the listeners lock it stores the
 * result or the error, marks the fetch as done, and takes a snapshot of the waiting listeners
 * before clearing them; the snapshot is then called back on the main thread. addDeepLinkListener
 * takes the same lock, so a listener is either queued before the result lands or answered at once
 * from the stored state.
 */
package com.syvano.core;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.syvano.analytics.AnalyticsTracker;
import com.syvano.analytics.CrashReporter;
import com.syvano.utils.AppUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import util.Callback;
import util.Logger;

/**
 * Utility class for handling the dynamic links.
 */
public class DynamicLinkHandler {
    /**
     * Listeners still waiting for the fetch result, called in insertion order. The set is also
     * used as the monitor that guards it and the three result fields below.
     */
    private static final Set<Callback<PendingDynamicLinkData>> listeners
            = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Result of the completed query. Read by addDeepLinkListener to answer late listeners straight
     * away.
     */
    private static PendingDynamicLinkData deepLinkData;
    /**
     * Exception from a failed task. It stays null after a successful one.
     */
    private static Exception deepLinkError;
    /**
     * Set once any query task completes, whether or not it succeeded. The name does not limit it
     * to failures.
     */
    private static boolean fetchFailed = false;

    /**
     * Adds a listener that will be called when dynamic link data has been resolved.
     * @param callback The listener to be added.
     */
    public static void addDeepLinkListener(Callback<PendingDynamicLinkData> callback) {
        // A null listener is rejected with a NullPointerException before any lock is taken.
        Objects.requireNonNull(callback, "Passed listener cannot be null.");
        // Holding the lock here means the completion handler cannot store a result between this
        // check and the add. A listener therefore cannot be queued after the queue has already
        // been drained.
        synchronized (listeners) {
            PendingDynamicLinkData data = deepLinkData;
            if (data != null) {
                callback.onSuccess(data);
            } else if (fetchFailed) {
                // Reached when the task completed but left no data: late listeners get onFailure
                // with the stored exception, which is null if that task had succeeded.
                callback.onFailure("Dynamic link data fetch was previously failed.", deepLinkError);
            } else {
                // No result yet, so the listener waits in the set until the completion handler
                // drains it.
                listeners.add(callback);
            }
        }
    }

    /**
     * Initiates the fetching for the dynamic link data if the activity passed as parameter is not
     * null.
     *
     * @param activity {@link BgnBaseActivity} The activity for which the data must be fetched.
     * @param data     {@link Intent} The intent that must be checked for dynamic link data.
     */
    static void fetchDeepLink(BgnBaseActivity activity, Intent data) {
        // Without an activity there is no Application to wait on, so nothing is fetched and queued
        // listeners keep waiting.
        if (activity == null || activity.getApplication() == null) return;
        Application application = activity.getApplication();
        if (application == null) return;
        // Start the deep link fetch asynchronously
        AppUtils.consumeIfNonNull(data, intent ->
                AnalyticsTracker.runWhenInitialized(application, () -> AppUtils.runAfterDelay(1000L, () -> {
                    try {
                        // The query itself has to be issued on the main thread, which is why it is
                        // posted there.
                        FirebaseDynamicLinks dynamicLinks = FirebaseDynamicLinks.getInstance();
                        if (dynamicLinks == null) return;
                        AppUtils.runOnMainThread(() -> dynamicLinks
                                .getDynamicLink(intent)
                                .addOnCompleteListener(task -> {
                                    Set<Callback<PendingDynamicLinkData>> listenersClone;
                                    // The result fields and the drained snapshot are written
                                    // together under the lock, so a concurrent addDeepLinkListener
                                    // sees either the old state or the complete new one.
                                    synchronized (listeners) {
                                        if (task.isSuccessful()) {
                                            // Deep link data is available for use.
                                            deepLinkData = (PendingDynamicLinkData) task.getResult();
                                        } else {
                                            deepLinkError = task.getException();
                                        }
                                        // Marks the fetch as finished for addDeepLinkListener,
                                        // whatever the task outcome.
                                        fetchFailed = true;
                                        // Copy, then clear, so each queued listener is called
                                        // exactly once. Any listener added afterwards is answered
                                        // directly from the stored fields.
                                        listenersClone = new LinkedHashSet<>(listeners);
                                        listeners.clear();
                                    }

                                    // From here on the code works only on the snapshot, outside
                                    // the lock, so the listener callbacks never run while the
                                    // monitor is held.
                                    if (task.isSuccessful()) {
                                        // Log the deep link data information.
                                        Logger.log("DynamicLinkHandler",
                                                "Deep link queried. Has info: " + (
                                                        deepLinkData != null &&
                                                                deepLinkData.getLink() != null &&
                                                                deepLinkData.getExtensions() != null
                                                                && deepLinkData.getExtensions().size() > 0));
                                        // The link and the extras bundle are logged separately
                                        // because either can be null on a successful result.
                                        if (deepLinkData != null) {
                                            if (deepLinkData.getExtensions() != null) {
                                                logBundle(deepLinkData.getExtensions());
                                            }
                                            if (deepLinkData.getLink() != null) {
                                                Logger.log("DynamicLinkHandler",
                                                        "Received link: " +
                                                                deepLinkData.getLink().toString());
                                            }
                                        }

                                        // Tell everyone that the data is ready for use.
                                        AppUtils.runOnMainThread(() -> AppUtils.forEachItem(listenersClone,
                                                listener -> listener.onSuccess((PendingDynamicLinkData) task.getResult())));
                                    } else {
                                        // Failed to fetch deep links.
                                        Logger.logFailure("DynamicLinkHandler",
                                                "Failed to fetch the deep link. " +
                                                        "Check cause for details.",
                                                task.getException());

                                        // Trigger the listeners failure callback.
                                        AppUtils.runOnMainThread(() -> AppUtils.forEachItem(listenersClone,
                                                listener -> listener.onFailure(
                                                        "Failed to fetch the deep link. " +
                                                                "Check cause for details.",
                                                        task.getException())));
                                    }
                                }));
                    } catch (Exception e) {
                        // An exception while starting the query lands here. It is logged and no
                        // listener is notified, so queued listeners stay in the set and
                        // fetchFailed stays false.
                        Logger.logError("DynamicLinkHandler",
                                "Error while trying to fetch the deep link.", e);
                        if (AppUtils.isDebuggable()) {
                            CrashReporter.recordException(e);
                        }
                    }
                })));
    }

    /**
     * Utility method that logs the values of a bundle recursively.
     * @param data The bundle that must be logged.
     */
    private static void logBundle(Bundle data) {
        // Walks every key of the bundle. For example, a key "utm" holding a nested bundle logs
        // "Logging inner bundle from key: utm" and then that bundle's own entries.
        Set<String> keys = data.keySet();
        AppUtils.forEachItem(keys, key -> {
            Object value = data.get(key);
            if (value instanceof Bundle) {
                Logger.log("DynamicLinkHandler",
                        "Logging inner bundle from key: " + key);
                // Recursion depth follows the nesting of the bundles.
                logBundle((Bundle) value);
            } else {
                if (value != null) {
                    Logger.log("DynamicLinkHandler",
                            "Key: " + key + ", value: " + value);
                } else {
                    Logger.log("DynamicLinkHandler",
                            "Key: " + key + ", value: " + "null");
                }
            }
        });
    }
}
