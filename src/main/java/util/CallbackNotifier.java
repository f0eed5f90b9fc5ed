/*
 * Logs the outcome for each Callback default method, naming the callback by its toString.
 */
package util;

/**
 * The default bodies of Callback's methods: they only log the outcome.
 */
public final class CallbackNotifier {
    private static final String TAG = "Callback";

    private CallbackNotifier() {}

    public static <T> void notifySuccess(Callback<T> callback, T result) {
        Logger.log(TAG, "Success for " + callback + ": " + result);
    }

    public static void notifyCancel(Callback<?> callback) {
        Logger.log(TAG, "Cancelled: " + callback);
    }

    public static void notifyFailure(Callback<?> callback, String message, Exception e) {
        // Logs at debug level, with the exception's stack trace when it is non-null.
        Logger.logWithThrowable(TAG, "Failure for " + callback + ": " + message, e);
    }
}
