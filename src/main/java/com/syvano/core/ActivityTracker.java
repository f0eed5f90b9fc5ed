/*
 * Keeps a reference to the most recent BgnBaseActivity reported as created, started or resumed, so
 * other code can ask which one is current. It drops that reference when the same instance is
 * destroyed, or is paused or stopped while it is closing; activities of other types never replace
 * it.
 */
package com.syvano.core;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.prefs.ActivityLifecycleDispatcher;
import app.prefs.ActivityLifecycleListener;
import util.SdkVersions;

class ActivityTracker implements ActivityLifecycleListener {
    private BgnBaseActivity currentActivity;

    /**
     * A BgnBaseActivity answers through its own isDestroyed override; other activities use the
     * platform check when the JELLY_BEAN_MR1 flag is set, and otherwise fall back to isFinishing.
     */
    private boolean isActivityDestroyed(@NonNull Activity activity) {
        if (activity instanceof BgnBaseActivity)
            return ((BgnBaseActivity) activity).isDestroyed();
        if (SdkVersions.JELLY_BEAN_MR1)
            return activity.isDestroyed();

        return activity.isFinishing();
    }

    private boolean isBaseActivity(@NonNull Activity activity) {
        return activity instanceof BgnBaseActivity;
    }

    private boolean isActivityClosed(@NonNull Activity activity) {
        return activity.isFinishing() || isActivityDestroyed(activity);
    }

    @Nullable
    BgnBaseActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        if (isBaseActivity(activity)) {
            currentActivity = (BgnBaseActivity) activity;
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // The identity comparison means only the tracked instance clears the field: destroying an
        // older activity after a newer one took over leaves the newer one in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // A pause that is not part of closing, such as another activity covering this one, keeps
        // the reference.
        if (currentActivity == activity && isActivityClosed(activity)) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (isBaseActivity(activity)) {
            currentActivity = (BgnBaseActivity) activity;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Only forwarded; the tracker keeps no saved state of its own.
        ActivityLifecycleDispatcher.onActivitySaveInstanceState(this, activity, outState);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (isBaseActivity(activity)) {
            currentActivity = (BgnBaseActivity) activity;
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (currentActivity == activity && isActivityClosed(activity)) {
            currentActivity = null;
        }
    }
}
