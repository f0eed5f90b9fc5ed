/*
 * Static methods, one for each activity lifecycle stage, mirror
 * Application.ActivityLifecycleCallbacks. Each takes an ActivityLifecycleListener and the
 * activity, plus a Bundle for the create and save-state stages. The class is final and has only
 * static members.
 */
package app.prefs;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ActivityLifecycleDispatcher {

    public static void onActivityCreated(@NonNull ActivityLifecycleListener listener, @Nullable Activity activity, Bundle savedInstanceState) {

    }

    public static void onActivityStarted(@NonNull ActivityLifecycleListener listener, Activity activity) {

    }

    public static void onActivityResumed(@NonNull ActivityLifecycleListener listener, Activity activity) {

    }

    public static void onActivityPaused(@NonNull ActivityLifecycleListener listener, Activity activity) {

    }

    public static void onActivitySaveInstanceState(@NonNull ActivityLifecycleListener listener, @NonNull Activity activity, Bundle outState) {

    }

    public static void onActivityStopped(@NonNull ActivityLifecycleListener listener, Activity activity) {

    }

    public static void onActivityDestroyed(@NonNull ActivityLifecycleListener listener, Activity activity) {

    }
}
