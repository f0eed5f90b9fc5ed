/*
 * Answers whether the app's process counts as foreground or as visible by scanning the running
 * processes that ActivityManager reports for a name starting with the package name. The two scans
 * differ only in which importance levels count: foreground, foreground service and perceptible for
 * one, foreground and visible for the other. The Context overloads look up the service and the
 * package name and delegate.
 */
package appstate;

import android.app.ActivityManager;
import android.content.Context;

import androidx.annotation.RestrictTo;

import java.util.List;

import util.Logger;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ProcessUtils {
    private static final String TAG = "a";

    static {
        new ActivityManager.MemoryInfo();
    }

    public static boolean isProcessForeground(ActivityManager mgr, String processName) {
        // A missing manager or process list reads as not foreground.
        if (mgr == null) return false;

        List<ActivityManager.RunningAppProcessInfo> currentProcesses = mgr.getRunningAppProcesses();
        if (currentProcesses == null) return false;

        for (ActivityManager.RunningAppProcessInfo runningProcess : currentProcesses) {
            // Prefix matching also accepts sub-processes such as the package name followed by
            // ":remote"; the first matching entry decides the result and later ones are never
            // examined.
            if (runningProcess.processName.startsWith(processName)) {
                switch (runningProcess.importance) {
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26:
                        // App is in foreground, return true.
                        return true;

                    // Any other importance, such as service or cached, is logged and gives false.
                    default:
                        Logger.log(TAG, "isAppOnForeground: Returning false for value: " + runningProcess.importance);
                        return false;
                }
            }
        }

        return false;
    }

    public static boolean isAppForeground(Context context) {
        if (context == null) return false;

        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The package name doubles as the process name prefix.
        return isProcessForeground(mgr, context.getPackageName());
    }

    public static boolean isProcessVisible(ActivityManager manager, String processName) {
        if (manager == null) return false;

        List<ActivityManager.RunningAppProcessInfo> currentProcesses = manager.getRunningAppProcesses();
        if (currentProcesses == null) return false;

        for (ActivityManager.RunningAppProcessInfo runningProcess : currentProcesses) {
            // Same first-match rule as isProcessForeground, but a process whose importance is
            // foreground service alone does not count as visible.
            if (runningProcess.processName.startsWith(processName)) {
                switch (runningProcess.importance) {
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                        // App is visible, return true.
                        return true;

                    default:
                        Logger.log(TAG, "isAppOnForeground: Returning false for value: " + runningProcess.importance);
                        return false;
                }
            }
        }

        return false;
    }

    public static boolean isAppVisible(Context context) {
        if (context == null) return false;

        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return isProcessVisible(mgr, context.getPackageName());
    }
}
