/*
 * Watches the application's activity lifecycle to report which activities and support-library
 * fragments come to the foreground. A single instance is registered with the Application. On each
 * resume of an AppCompatActivity, a shared fragment callback is attached so resumed fragments go
 * to AnalyticsTracker.trackFragment, and the activity itself goes to
 * AnalyticsTracker.trackActivity. Created, started, paused, stopped and save-state events are
 * forwarded to ActivityLifecycleDispatcher, while destroy only detaches the fragment callback.
 */
package com.syvano.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.prefs.ActivityLifecycleDispatcher;
import app.prefs.ActivityLifecycleListener;

class ActivityLifecycleTracker implements ActivityLifecycleListener {
    /**
     * Sole instance; register uses its registered flag to avoid adding it to the Application
     * twice.
     */
    private static final ActivityLifecycleTracker instance = new ActivityLifecycleTracker();

    /**
     * Holds no state, so one static object can be attached to every activity's fragment manager.
     */
    private static final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
            super.onFragmentDestroyed(fm, f);
        }

        @Override
        public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
            super.onFragmentResumed(fm, f);
            AnalyticsTracker.trackFragment(f);
        }
    };

    private boolean registered = false;

    public static void register(Application app) {
        // Don't allow multiple registrations.
        if (instance.registered) return;

        app.registerActivityLifecycleCallbacks(instance);
        instance.registered = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ActivityLifecycleDispatcher.onActivityCreated(this, activity, savedInstanceState);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity imActivity = (AppCompatActivity) activity;
            // Detaching first keeps at most one copy attached when the same activity resumes
            // again, so each fragment resume is tracked once; false leaves out nested child
            // fragments.
            imActivity.getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
            imActivity.getSupportFragmentManager()
                    .registerFragmentLifecycleCallbacks(fragmentCallbacks, false);
        }

        AnalyticsTracker.trackActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityLifecycleDispatcher.onActivityStarted(this, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityLifecycleDispatcher.onActivityPaused(this, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityLifecycleDispatcher.onActivityStopped(this, activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ActivityLifecycleDispatcher.onActivitySaveInstanceState(this, activity, outState);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Undoes the attach done in onActivityResumed, so this manager stops calling the shared
        // callback.
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).getSupportFragmentManager()
                    .unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
        }
    }
}
