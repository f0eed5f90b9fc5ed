/*
 * Thin wrappers over android.util.Log, with several aliases for each level. Every method passes
 * the tag, message and optional throwable straight through.
 */
package util;

import android.util.Log;

/**
 * Log helpers under the names the tree calls them by. Each takes a tag and a message, and some a
 * throwable, which may be null.
 */
public final class Logger {
    private Logger() {}

    /**
     * log, d, debug and logWithThrowable all write at debug level.
     */
    public static void log(String tag, String message) { Log.d(tag, message); }

    public static void d(String tag, String message, Throwable t) { Log.d(tag, message, t); }

    public static void debug(String tag, String message) { Log.d(tag, message); }

    public static void debug(String tag, String message, Throwable t) { Log.d(tag, message, t); }

    public static void logWithThrowable(String tag, String message, Throwable t) { Log.d(tag, message, t); }

    /**
     * info and logInfo write at info level.
     */
    public static void info(String tag, String message) { Log.i(tag, message); }

    public static void info(String tag, String message, Throwable t) { Log.i(tag, message, t); }

    public static void logInfo(String tag, String message) { Log.i(tag, message); }

    /**
     * warn, warning, logWarning and warnWithThrowable write at warn level.
     */
    public static void warn(String tag, String message) { Log.w(tag, message); }

    public static void warn(String tag, String message, Throwable t) { Log.w(tag, message, t); }

    public static void warning(String tag, String message) { Log.w(tag, message); }

    public static void warning(String tag, String message, Throwable t) { Log.w(tag, message, t); }

    public static void logWarning(String tag, String message) { Log.w(tag, message); }

    public static void warnWithThrowable(String tag, String message, Throwable t) { Log.w(tag, message, t); }

    /**
     * The error aliases from here down all write at error level; only error has a form without a
     * throwable.
     */
    public static void error(String tag, String message) { Log.e(tag, message); }

    public static void error(String tag, String message, Throwable t) { Log.e(tag, message, t); }

    public static void logError(String tag, String message, Throwable t) { Log.e(tag, message, t); }

    /**
     * Same as logError, logFailure, errorWithCause and errorWithThrowable: Log.e with the
     * throwable.
     */
    public static void logException(String tag, String message, Throwable t) { Log.e(tag, message, t); }

    public static void logFailure(String tag, String message, Throwable t) { Log.e(tag, message, t); }

    public static void errorWithCause(String tag, String message, Throwable t) { Log.e(tag, message, t); }

    public static void errorWithThrowable(String tag, String message, Throwable t) { Log.e(tag, message, t); }
}
