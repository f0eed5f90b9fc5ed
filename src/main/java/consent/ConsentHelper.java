package consent;

import androidx.annotation.Nullable;

import com.syvano.analytics.CrashReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import util.Logger;

/**
 * Keeps the screens registered for the end of the setup (weakly: a screen left without agreeing
 * goes with its host), and reports consent errors.
 */
public final class ConsentHelper {
    private static final Set<ConsentCallbacks> registered =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private ConsentHelper() {
    }

    public static void register(ConsentCallbacks callbacks) {
        registered.add(callbacks);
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
        ArrayList<ConsentCallbacks> screens;
        synchronized (registered) {
            screens = new ArrayList<>(registered);
        }
        for (ConsentCallbacks callbacks : screens) callbacks.onSetupComplete();
    }
}
