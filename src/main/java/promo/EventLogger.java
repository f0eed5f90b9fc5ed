package promo;

import com.syvano.analytics.CrashReporter;

/**
 * Leaves the card events and the screen they happen on in the crash reporter's log, so a report
 * shows what the user last did.
 */
public class EventLogger {
    public static void logEvent(String eventName) {
        CrashReporter.log(eventName);
    }

    public static void logScreen(String screenName) {
        CrashReporter.log(screenName);
    }
}
