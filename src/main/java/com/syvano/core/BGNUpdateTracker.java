/*
 * Asks Google Play for an app update at most once per six-hour window and, when a flexible update
 * is available, opens the Play update flow once the activity is resumed. checkForUpdate queries
 * AppUpdateManager asynchronously, and handleUpdateInfo decides whether to schedule the popup.
 * Results go through notifyResult, which stamps the shared check time and posts the listener call
 * to the main thread. The checked flag and timestamp are volatile statics shared by all callers,
 * and reset() clears them so the next check ignores the window.
 */
package com.syvano.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.syvano.analytics.AnalyticsTracker;
import com.syvano.analytics.CrashReporter;
import com.syvano.utils.AppUtils;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import com.google.android.gms.tasks.OnFailureListener;

public class BGNUpdateTracker {

    /**
     * Both fields are written only by markChecked() and reset(). lastCheckMillis is on the
     * elapsedRealtime clock, which counts from boot, and -1 means no check yet.
     */
    private static volatile boolean checked;
    private static volatile long lastCheckMillis = -1;

    static void checkForUpdate(Activity activity, int updateRequestCode, @Nullable OnValueChangedListener callback) {
        // The cached shortcut needs a listener to answer, so with a null callback a recent check
        // is ignored and Play is queried again. The answer is false even if the earlier check
        // found an update.
        if (isRecentlyChecked() && callback != null) {
            AppUtils.runOnMainThread(() -> {
                if (callback != null) {
                    callback.onValueChanged(false);
                }
            });
            return;
        }

        try {
            Context appContext = activity.getApplicationContext();

            String versionName;
            PackageManager packageManager = appContext.getPackageManager();
            try {
                versionName = packageManager.getPackageInfo(appContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // The version name is used only as the app_version analytics parameter when the
                // popup is shown.
                versionName = "Unknown-01";
            }

            final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);

            String finalVersionName = versionName;
            appUpdateManager.getAppUpdateInfo()
                    .addOnSuccessListener(info -> handleUpdateInfo(
                            appUpdateManager, activity, updateRequestCode, finalVersionName, callback, info))
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed lookup still goes through notifyResult, so it counts as a
                            // check and blocks further checks for six hours.
                            notifyCallback(callback, false);
                        }
                    });
        } catch (Exception e) {
            // Unlike the other paths, this one answers synchronously on the calling thread and
            // records no check time.
            if (callback != null) {
                callback.onValueChanged(false);
            }
        }
    }

    public static boolean isUpdateAllowed(Context context) {
        if (context == null)
            return true;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Updates are refused only when the value under the first key equals this package's name
        // and a non-empty value is stored under the second key. A missing key allows updates.
        return !(context.getPackageName().equals(pref.getString("com.exampledev.analyticsmodule.NON_USED_APP", "")) &&
                !TextUtils.isEmpty(pref.getString("com.exampledev.analyticsmodule.NON_USED_TARGET_URL", "")));
    }

    public static boolean isRecentlyChecked() {
        // The window is 6*60*60*1000 = 21,600,000 ms, which fits in an int. For example, a check
        // stamped at 1,000,000 ms blocks further checks until elapsedRealtime reaches 22,600,000.
        return checked && lastCheckMillis > 0 && SystemClock.elapsedRealtime() < lastCheckMillis + 6 * 60 * 60 * 1000;
    }

    private static void showUpdatePopup(AppUpdateManager manager,
                                        AppUpdateInfo info,
                                        Activity activity,
                                        int updateRequestCode,
                                        String versionName) {
        try {
            // A FLEXIBLE update lets the user keep using the app during the download, and the
            // request code routes the flow's result to the activity's onActivityResult.
            manager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, updateRequestCode);
            // The event is logged only after the flow starts, so a failed start records the
            // exception instead of a view event.
            AnalyticsTracker.createPrefixedEvent(activity, "update_popup_view")
                    .addParam("app_version", versionName)
                    .log();
        } catch (Exception e) {
            CrashReporter.recordException(new Exception("Exception while calling update popup. Check cause for details.", e));
        }
    }

    private static void handleUpdateInfo(AppUpdateManager manager,
                                         Activity activity,
                                         int updateRequestCode,
                                         String versionName,
                                         OnValueChangedListener callback,
                                         AppUpdateInfo info) {
        int availability = info.updateAvailability();
        // Any other availability, including an update already in progress, counts as no update.
        boolean isNewVersion = availability == UpdateAvailability.UPDATE_AVAILABLE;
        boolean flexibleAllowed = info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);

        // Check what to do based on the availability of updates.
        if (isNewVersion && flexibleAllowed) {
            final Runnable updateAction = () -> showUpdatePopup(manager, info, activity, updateRequestCode, versionName);
            // Only these two activity types are handled, and any other activity gets no popup, no
            // listener call and no recorded check time.
            if (activity instanceof BgnBaseActivity) {
                BgnBaseActivity resumableActivity = (BgnBaseActivity) activity;
                if (resumableActivity.isInteractive()) {
                    // An interactive activity gets the popup queued at once, and the listener then
                    // hears true on the main thread.
                    resumableActivity.runWhenResumed(updateAction);
                    notifyCallback(callback, true);
                } else {
                    // For a non-interactive activity the listener runs first, and the popup is
                    // queued afterwards inside the same main-thread task.
                    notifyResult(callback, true, () -> runWhenResumed(resumableActivity, updateAction));
                }
            } else if (activity instanceof ComponentActivity) {
                ((ComponentActivity) activity).getLifecycle().addObserver(new ResumeObserver(updateAction));
                notifyCallback(callback, true);
            }
        } else {
            notifyCallback(callback, false);
        }
    }

    static void reset() {
        BGNUpdateTracker.checked = false;
        BGNUpdateTracker.lastCheckMillis = -1;
    }

    static void onUpdateChecked(Context context, boolean ignoreSession) {
    }

    private static void notifyCallback(OnValueChangedListener callback, boolean newUpdateExists) {
        notifyResult(callback, newUpdateExists, null);
    }

    private static void runWhenResumed(BgnBaseActivity resumableActivity, Runnable runnable) {
        resumableActivity.runWhenResumed(runnable);
    }

    @SuppressLint("ApplySharedPref")
    public static void checkForUpdateDeferred(BgnBaseActivity activity, int updateRequestCode, @Nullable OnValueChangedListener callback) {
        // The call moves to the main thread first, so the whole check, including the cached false
        // answer, starts from there.
        AppUtils.runOnMainThread(() -> checkForUpdateNow(activity, updateRequestCode, callback));
    }

    private static void checkForUpdateNow(BgnBaseActivity activity, int updateRequestCode, OnValueChangedListener callback) {
        BGNUpdateTracker.checkForUpdate(activity, updateRequestCode, callback);
    }

    private static void notifyResult(OnValueChangedListener callback, boolean newUpdateExists, Runnable postExecution) {
        // The time is stamped before posting, so a check that starts while the post is pending
        // already sees the new window.
        markChecked();
        // With neither a listener nor follow-up work, nothing is posted and only the timestamp
        // changes.
        if (callback != null || postExecution != null) {
            AppUtils.runOnMainThread(() -> {
                if (callback != null) {
                    callback.onValueChanged(newUpdateExists);
                }
                if (postExecution != null) {
                    postExecution.run();
                }
            });
        }
    }

    private static void markChecked() {
        checked = true;
        lastCheckMillis = SystemClock.elapsedRealtime();
    }
}
