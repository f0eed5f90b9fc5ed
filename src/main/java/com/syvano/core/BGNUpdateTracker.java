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

import com.syvano.analytics.AnalyticsEvent;
import com.syvano.analytics.AnalyticsLogger;

import appupdate.AppUpdateInfo;
import appupdate.AppUpdateManager;
import appupdate.UpdateManagers;

import utils.ThreadUtils;

import tasks.OnFailureListener;

/**
 * Checks for an app update and starts the update flow when one is available and allowed. A
 * recorded result suppresses further checks for six hours.
 */
public class BGNUpdateTracker {

    /**
     * markChecked sets both fields together and reset clears them. They are volatile because
     * listener and main-thread callbacks write them.
     */
    private static volatile boolean checked;
    private static volatile long lastCheckMillis = -1;

    static void checkForUpdate(Activity activity, int updateRequestCode, @Nullable UpdateCallback callback) {
        // The early return needs a callback. With a null callback a recent check does not prevent
        // a new request.
        if (isRecentlyChecked() && callback != null) {
            ThreadUtils.runOnMain(() -> {
                if (callback != null) {
                    callback.onResult(false);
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
                // A missing package info does not stop the check. The fallback name only feeds the
                // analytics parameter.
                versionName = "Unknown-01";
            }

            final AppUpdateManager appUpdateManager = UpdateManagers.create(activity);

            String finalVersionName = versionName;
            appUpdateManager.requestInfo()
                    .addOnSuccessListener(info -> handleUpdateInfo(
                            appUpdateManager, activity, updateRequestCode, finalVersionName, callback, info))
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            notifyCallback(callback, false);
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown while starting the request report false directly, without marking
            // the check, so the next call tries again.
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Returns false only when this package is stored as the non-used app and a non-empty target
     * URL is also stored. A null context allows updates.
     */
    public static boolean isUpdateAllowed(Context context) {
        if (context == null)
            return true;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return !(context.getPackageName().equals(pref.getString("com.exampledev.analyticsmodule.NON_USED_APP", "")) &&
                !TextUtils.isEmpty(pref.getString("com.exampledev.analyticsmodule.NON_USED_TARGET_URL", "")));
    }

    public static boolean isRecentlyChecked() {
        // 6 * 60 * 60 * 1000 = 21,600,000 ms, six hours, which still fits in an int. It is
        // compared against elapsedRealtime, so wall-clock changes do not affect it.
        return checked && lastCheckMillis > 0 && SystemClock.elapsedRealtime() < lastCheckMillis + 6 * 60 * 60 * 1000;
    }

    private static void showUpdatePopup(AppUpdateManager manager,
                                        AppUpdateInfo info,
                                        Activity activity,
                                        int updateRequestCode,
                                        String versionName) {
        try {
            // The view event is tracked only after the flow starts without throwing. On an
            // exception only the error is logged.
            manager.startUpdateFlow(info, 0, activity, updateRequestCode);
            AnalyticsEvent.create(activity, "update_popup_view")
                    .param("app_version", versionName)
                    .track();
        } catch (Exception e) {
            AnalyticsLogger.logError(new Exception("Exception while calling update popup. Check cause for details.", e));
        }
    }

    private static void handleUpdateInfo(AppUpdateManager manager,
                                         Activity activity,
                                         int updateRequestCode,
                                         String versionName,
                                         UpdateCallback callback,
                                         AppUpdateInfo info) {
        int verdict = info.updateAvailability();
        boolean isNewVersion = verdict == 2;
        boolean r = info.isUpdateTypeAllowed(0);

        // Check what to do based on the availability of updates.
        if (isNewVersion && r) {
            final Runnable updateAction = () -> showUpdatePopup(manager, info, activity, updateRequestCode, versionName);
            if (activity instanceof ResumableActivity) {
                ResumableActivity resumableActivity = (ResumableActivity) activity;
                // If resumed, the popup runs now and the callback reports true. Otherwise the
                // callback reports true first and the popup is queued for the next resume in the
                // same main-thread task.
                if (resumableActivity.isResumed()) {
                    resumableActivity.runImmediately(updateAction);
                    notifyCallback(callback, true);
                } else {
                    notifyResult(callback, true, () -> runWhenResumed(resumableActivity, updateAction));
                }
            } else if (activity instanceof ComponentActivity) {
                ((ComponentActivity) activity).getLifecycle().addObserver(new ResumeObserver(updateAction));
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

    private static void notifyCallback(UpdateCallback callback, boolean newUpdateExists) {
        notifyResult(callback, newUpdateExists, null);
    }

    private static void runWhenResumed(ResumableActivity resumableActivity, Runnable runnable) {
        resumableActivity.addOnResumeAction(runnable);
    }

    @SuppressLint("ApplySharedPref")
    static void checkForUpdateDeferred(ResumableActivity activity, int updateRequestCode, @Nullable UpdateCallback callback) {
        ThreadUtils.runOnMain(() -> checkForUpdateNow(activity, updateRequestCode, callback));
    }

    private static void checkForUpdateNow(ResumableActivity activity, int updateRequestCode, UpdateCallback callback) {
        BGNUpdateTracker.checkForUpdate(activity, updateRequestCode, callback);
    }

    private static void notifyResult(UpdateCallback callback, boolean newUpdateExists, Runnable postExecution) {
        markChecked();
        // Every result path, including "no update" and request failures, marks the check, so any
        // of them suppresses checks for six hours.
        if (callback != null || postExecution != null) {
            // The callback always runs before postExecution, both on the main thread.
            ThreadUtils.runOnMain(() -> {
                if (callback != null) {
                    callback.onResult(newUpdateExists);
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
