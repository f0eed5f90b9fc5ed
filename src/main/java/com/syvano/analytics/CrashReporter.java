package com.syvano.analytics;

import com.syvano.utils.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Unified class for supported crash reporters.
 */
public class CrashReporter {
    /**
     * One shared scheduler runs every delayed flush for the whole process.
     */
    private static final ScheduledExecutorService executor = AppUtils.createScheduler();
    private static Future<?> flushTask = null;

    /**
     * Log a single message with the supported crash reporters.
     *
     * @param message The message to be logged.
     */
    public static void log(String message) {
        // When the tracker is not initialized the message is dropped, not queued for later.
        if (!AnalyticsTracker.isInitialized()) return;
        AppUtils.runAsync(() -> logToCrashlytics(message));
    }

    private static void logToCrashlytics(String message) {
        FirebaseCrashlytics.getInstance().log(message);
        AppUtils.log("Log added to crashlytics: \"" + message + "\"");
    }

    private static void sendUnsentReports() {
        FirebaseCrashlytics.getInstance().sendUnsentReports();
    }

    /**
     * Each recorded exception pushes the flush back a full minute. A burst of exceptions therefore
     * leads to one flush, a minute after the last one.
     */
    private static void recordAndScheduleFlush(Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);

        // Restart the one minute delay before pending reports are flushed.
        if (flushTask != null) {
            // Passing false lets a flush that is already running finish without being interrupted.
            flushTask.cancel(false);
        }

        flushTask = executor.schedule(CrashReporter::sendUnsentReports, 1, TimeUnit.MINUTES);

        AppUtils.log("Exception recorded with the following message: \"" + t.getMessage() + "\"");
    }

    /**
     * Record an exception with the supported crash reporters.
     *
     * @param t The exception to be recorded.
     */
    @SuppressWarnings("WeakerAccess")
    public static void recordException(Throwable t) {
        // When the tracker is not initialized the exception is dropped, not queued.
        if (!AnalyticsTracker.isInitialized()) return;
        AppUtils.runAsync(() -> recordAndScheduleFlush(t));
    }
}
