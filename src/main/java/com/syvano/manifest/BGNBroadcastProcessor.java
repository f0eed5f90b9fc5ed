/*
 * Toggles two debug purchase overrides in PurchasesManager, forced premium and ignored purchases,
 * from intents whose data URI carries a numeric command code. Each override is kept as a marker
 * file in the app's files directory, and each change pushes a subscription state through
 * PurchasesManager.dispatchSubscriptionState. onReceive picks the application context, then does
 * the work inside AppUtils.runAsync and posts toasts through AppUtils.runOnMainThread. Commands
 * act only on emulators or debuggable builds; elsewhere a broadcast with data clears both flags
 * and deletes both marker files. sendDebugCommand feeds the enable or disable premium command into
 * the same path without a real broadcast.
 */
package com.syvano.manifest;

import toast.ToastMaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.RestrictTo;

import com.syvano.purchases.PurchasesManager;
import com.syvano.purchases.AnalyticsTracker;
import com.syvano.utils.AppUtils;

import java.io.File;
import java.io.IOException;

import util.DeviceUtils;
import util.Logger;

/**
 * This class processes broadcasts for testing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BGNBroadcastProcessor extends BroadcastReceiver {
    /**
     * Eagerly created shared instance returned by getInstance; it has no fields, so all state
     * lives in the PurchasesManager statics and the marker files.
     */
    private static final BGNBroadcastProcessor instance = new BGNBroadcastProcessor();

    public static BGNBroadcastProcessor getInstance() {
        return instance;
    }

    /**
     * Builds an intent whose data URI holds the enable-premium code when checkForPremium is true
     * and the disable-premium code otherwise, then calls onReceive directly, so the emulator or
     * debuggable-build check still applies.
     */
    public void sendDebugCommand(Context context, boolean checkForPremium) {
        if (checkForPremium)
            onReceive(context, new Intent().setData(Uri.parse("content://" + "246362253")));
        else
            onReceive(context, new Intent().setData(Uri.parse("content://" + "2463472253")));
    }

    /**
     * True dispatches AnalyticsTracker.NO_SUBSCRIPTIONS and false dispatches UNKNOWN; each caller
     * computes the flag by its own rule, for example enabling premium passes the negation of
     * ignorePurchases.
     */
    private void updateSubscriptionState(boolean enabled){
        PurchasesManager.dispatchSubscriptionState(enabled ? AnalyticsTracker.NO_SUBSCRIPTIONS
                : AnalyticsTracker.UNKNOWN);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Falls back to the given context when it is null or has no application context; the
        // application context is preferred because the queued work runs after this call returns.
        Context appContext = context;
        if (context != null && context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        }
        final Context finalAppContext = appContext;
        //noinspection Convert2Lambda
        AppUtils.runAsync(new Runnable() {
            private static final String TAG = "BGNBroadcastProcessor";

            // The toast helpers are reached only through AppUtils.runOnMainThread, which the run
            // method uses for every toast.
            private void showManualPremiumEnabledToast(Context context) {
                ToastMaker.makeText(context, "Manual premium is enabled for debug mode.", Toast.LENGTH_SHORT).show();
            }

            private void showManualPremiumFailedToast(Context context) {
                ToastMaker.makeText(context, "Manual premium is not enabled for debug mode, check logs.", Toast.LENGTH_SHORT).show();
            }

            private void showManualPremiumDisabledToast(Context context) {
                ToastMaker.makeText(context, "Manual premium is disabled for debug mode.", Toast.LENGTH_SHORT).show();
            }

            private void showIgnorePurchasesEnabledToast(Context context) {
                ToastMaker.makeText(context, "Ignore purchases is enabled.", Toast.LENGTH_SHORT).show();
            }

            private void showIgnorePurchasesFailedToast(Context context) {
                ToastMaker.makeText(context, "Ignore purchases is not enabled, check logs.", Toast.LENGTH_SHORT).show();
            }

            private void showIgnorePurchasesDisabledToast(Context context) {
                ToastMaker.makeText(context, "Ignore purchases is disabled.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void run() {
                // A null context leaves no files directory to work with, so nothing is done.
                if (finalAppContext == null) {
                    return;
                }

                // Intents without a data string carry no command and are dropped, so the
                // file-removal branch below also needs an intent with data.
                if (intent == null || intent.getDataString() == null)
                    return;

                // Commands are honoured only on emulators or debuggable builds; otherwise the marker files are removed.
                if (DeviceUtils.isEmulator() || (finalAppContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    String uri = intent.getDataString();
                    // Codes are matched with contains, so a code anywhere in the data string
                    // selects its branch; the else-if chain runs at most one branch and an unknown
                    // code does nothing.
                    if (uri.contains("246362253")) {
                        File activateRecordFile = new File(finalAppContext.getFilesDir(), "activatepurchasesforbgnapps");
                        try {
                            // An existing marker counts as success; otherwise the result of
                            // createNewFile decides, so forcePremium becomes false and no toast is
                            // shown if creation returns false without throwing.
                            PurchasesManager.forcePremium = activateRecordFile.exists() || activateRecordFile.createNewFile();
                            if (PurchasesManager.forcePremium)
                                AppUtils.runOnMainThread(() -> showManualPremiumEnabledToast(finalAppContext));
                            // With premium forced, the dispatched flag is true unless
                            // ignorePurchases is also set.
                            updateSubscriptionState(!PurchasesManager.ignorePurchases);
                        } catch (IOException e) {
                            // On IOException forcePremium keeps its previous value and no
                            // subscription state is dispatched.
                            Logger.error(TAG, "Manual premium is not enabled for debug mode, exception.", AppUtils.asException(e));
                            AppUtils.runOnMainThread(() -> showManualPremiumFailedToast(finalAppContext));
                        }
                    } else if (uri.contains("2463472253")) {
                        // The toast appears only if a marker existed and was deleted, but the flag
                        // is cleared and false is dispatched either way.
                        File activateRecordFile = new File(finalAppContext.getFilesDir(), "activatepurchasesforbgnapps");
                        if (activateRecordFile.exists())
                            if(activateRecordFile.delete())
                                AppUtils.runOnMainThread(() -> showManualPremiumDisabledToast(finalAppContext));
                        PurchasesManager.forcePremium = false;
                        updateSubscriptionState(false);
                    } else if (uri.contains("246446673")) {
                        // Enabling ignore-purchases mirrors enabling premium with its own marker
                        // file, except that false is always dispatched.
                        File activateRecordFile = new File(finalAppContext.getFilesDir(), "ignorepurchases");
                        try {
                            PurchasesManager.ignorePurchases = activateRecordFile.exists() || activateRecordFile.createNewFile();
                            if (PurchasesManager.ignorePurchases)
                                AppUtils.runOnMainThread(() -> showIgnorePurchasesEnabledToast(finalAppContext));
                            updateSubscriptionState(false);
                        } catch (IOException e) {
                            Logger.error(TAG, "Manual premium is not enabled for debug mode, exception.", AppUtils.asException(e));
                            AppUtils.runOnMainThread(() -> showIgnorePurchasesFailedToast(finalAppContext));
                        }
                    } else if (uri.contains("24686446673")) {
                        // After the ignore flag is cleared, the dispatched flag follows
                        // forcePremium, so a forced premium stays in effect.
                        PurchasesManager.ignorePurchases = false;
                        File activateRecordFile = new File(finalAppContext.getFilesDir(), "ignorepurchases");
                        if (activateRecordFile.exists())
                            if(activateRecordFile.delete())
                                AppUtils.runOnMainThread(() -> showIgnorePurchasesDisabledToast(finalAppContext));
                        updateSubscriptionState(PurchasesManager.forcePremium);
                    }
                } else {
                    // Clears both in-memory flags and deletes whichever marker files exist,
                    // without checking the delete results, dispatching a state or showing a toast.
                    Logger.debug(TAG, "Broadcast received on release build. Removing files.");
                    PurchasesManager.ignorePurchases = false;
                    PurchasesManager.forcePremium = false;
                    File activateRecordFile = new File(finalAppContext.getFilesDir(), "activatepurchasesforbgnapps");
                    if (activateRecordFile.exists())
                        activateRecordFile.delete();
                    activateRecordFile = new File(finalAppContext.getFilesDir(), "ignorepurchases");
                    if (activateRecordFile.exists())
                        activateRecordFile.delete();
                }
            }
        });
    }
}
