/*
 * Handles a broadcast that toggles debug purchase overrides, using two marker files in the app's
 * external files directory. On a build that is neither debuggable nor running on an emulator, any
 * broadcast with a data string clears both BGNPurchaseManager flags and deletes both files.
 * Otherwise the data string is matched against four fixed numeric markers that turn the activate
 * or ignore override on or off. Each branch updates the flag, may show a toast and calls
 * BGNPurchaseManager.applyOverride. The work runs on a background thread and toasts are posted to
 * the main thread.
 */
package com.valsalor.analyticsmodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import com.valsalor.analyticsmodule.toast.ToastHelper;

import java.io.File;
import java.io.IOException;

public class BGNBroadcastProcessor extends BroadcastReceiver {

    /**
     * The first argument is always false; only force varies.
     */
    private void applyPurchaseOverride(boolean force) {
        BGNPurchaseManager.applyOverride(false, force);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Broadcasts without a data string are ignored in every build.
                if (context == null || intent == null || intent.getDataString() == null)
                    return;

                // An emulator counts as debuggable even when the build's debuggable flag is off.
                boolean debuggable = BGNMessagingService.isEmulator() || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                if (!debuggable) {
                    Logger.info("BGNBroadcastProcessor", "Broadcast received on release build. Removing files.");
                    BGNPurchaseManager.ignorePurchases = false;
                    BGNPurchaseManager.activatePurchases = false;

                    File setActivatePurchases = new File(context.getExternalFilesDir(null), "activatepurchasesforbgnapps");
                    if (setActivatePurchases.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        setActivatePurchases.delete();
                    }

                    File setIgnorePurchases = new File(context.getExternalFilesDir(null), "ignorepurchases");
                    if (setIgnorePurchases.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        setIgnorePurchases.delete();
                    }

                    return;
                }

                String dataString = intent.getDataString();

                // Markers are matched by substring, and only the first matching branch runs.
                if (dataString.contains("246362253")) {
                    File setActivatePurchases = new File(context.getExternalFilesDir(null), "activatepurchasesforbgnapps");
                    try {
                        // An existing file counts as enabled; otherwise the file is created. If
                        // createNewFile returns false because the file appeared meanwhile, the
                        // flag stays false.
                        BGNPurchaseManager.activatePurchases = setActivatePurchases.exists() || setActivatePurchases.createNewFile();
                        if (BGNPurchaseManager.activatePurchases) {
                            ThreadUtils.runOnMainThread(() ->
                                    ToastHelper.makeText(context, "Manual premium is enabled for debug mode.", Toast.LENGTH_SHORT).show());
                        }
                        // The override is forced only when ignoring purchases is not also on.
                        applyPurchaseOverride(!BGNPurchaseManager.ignorePurchases);
                    } catch (IOException e) {
                        Logger.debug("BGNBroadcastProcessor", "Manual premium is not enabled for debug mode, exception.", BGNMessagingService.toDebugException(e));
                        ThreadUtils.runOnMainThread(() ->
                                ToastHelper.makeText(context, "Manual premium is not enabled for debug mode, check logs.", Toast.LENGTH_SHORT).show());
                    }
                } else if (dataString.contains("2463472253")) {
                    File setActivatePurchases = new File(context.getExternalFilesDir(null), "activatepurchasesforbgnapps");
                    // The toast appears only when a file was actually deleted; the flag is cleared
                    // either way.
                    if (setActivatePurchases.exists() && setActivatePurchases.delete()) {
                        ThreadUtils.runOnMainThread(() ->
                                ToastHelper.makeText(context, "Manual premium is disabled for debug mode.", Toast.LENGTH_SHORT).show());
                    }
                    BGNPurchaseManager.activatePurchases = false;
                    applyPurchaseOverride(false);
                } else if (dataString.contains("246446673")) {
                    File setIgnorePurchases = new File(context.getExternalFilesDir(null), "ignorepurchases");
                    try {
                        // As with activation, an existing file or a successful create turns the
                        // ignore flag on.
                        BGNPurchaseManager.ignorePurchases = setIgnorePurchases.exists() || setIgnorePurchases.createNewFile();
                        if (BGNPurchaseManager.ignorePurchases) {
                            ThreadUtils.runOnMainThread(() ->
                                    ToastHelper.makeText(context, "Ignore purchases is enabled.", Toast.LENGTH_SHORT).show());
                        }
                        // Enabling ignore never forces the override.
                        applyPurchaseOverride(false);
                    } catch (IOException e) {
                        Logger.debug("BGNBroadcastProcessor", "Manual premium is not enabled for debug mode, exception.", BGNMessagingService.toDebugException(e));
                        ThreadUtils.runOnMainThread(() ->
                                ToastHelper.makeText(context, "Ignore purchases is not enabled, check logs.", Toast.LENGTH_SHORT).show());
                    }
                } else if (dataString.contains("24686446673")) {
                    // The flag is cleared before deletion is attempted, so the in-memory state is
                    // off even if the file remains.
                    BGNPurchaseManager.ignorePurchases = false;
                    File setIgnorePurchases = new File(context.getExternalFilesDir(null), "ignorepurchases");
                    if (setIgnorePurchases.exists() && setIgnorePurchases.delete()) {
                        ThreadUtils.runOnMainThread(() ->
                                ToastHelper.makeText(context, "Ignore purchases is disabled.", Toast.LENGTH_SHORT).show());
                    }
                    // Forces the override again only if the activate flag is still on.
                    applyPurchaseOverride(BGNPurchaseManager.activatePurchases);
                }
            }
        });
    }
}
