package consent;

import androidx.annotation.Nullable;

import com.syvano.analytics.CrashReporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.Logger;

/**
 * Keeps the screens registered for the end of the setup, and reports consent errors.
 */
public final class ConsentHelper {
    private static final List<ConsentCallbacks> registered = new CopyOnWriteArrayList<>();

    private ConsentHelper() {
    }

    public static void register(ConsentCallbacks callbacks) {
        if (!registered.contains(callbacks)) registered.add(callbacks);
    }

    public static void finish(ConsentCallbacks callbacks) {
        registered.remove(callbacks);
    }

    public static void reportError(ConsentCallbacks callbacks, @Nullable String errorMessage,
                                   @Nullable Throwable t) {
        Logger.warn("ConsentHelper", "Consent error in " + callbacks + ": " + errorMessage, t);
        CrashReporter.recordException(t != null ? t : new IllegalStateException(errorMessage));
    }

    /**
     * Tells every registered screen that the setup is complete.
     */
    public static void notifySetupComplete() {
        for (ConsentCallbacks callbacks : registered) callbacks.onSetupComplete();
    }
}
