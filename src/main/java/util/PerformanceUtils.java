/*
 * Named stopwatches kept in a shared static map.
 */
package util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Times named sections of work and logs how long each took.
 */
public final class PerformanceUtils {
    /**
     * Keyed by name, so starting a name that is already running restarts its clock; timers that
     * run at the same time need distinct names.
     */
    private static final Map<String, Long> started = new HashMap<>();

    private PerformanceUtils() {
    }

    public static void start(String name) {
        synchronized (started) {
            started.put(name, SystemClock.elapsedRealtime());
        }
    }

    public static void stop(String name) {
        final Long start;
        synchronized (started) {
            // The remove happens under the lock, while the logging happens outside it; stopping a
            // name that was never started logs nothing.
            start = started.remove(name);
        }
        if (start != null) Logger.debug("PerformanceUtils", name + " took " + (SystemClock.elapsedRealtime() - start) + " ms.");
    }

    /**
     * The finally block logs the time even if the work throws; for example, start at 1000 and stop
     * at 1250 logs "took 250 ms".
     */
    public static void measure(String name, Runnable work) {
        start(name);
        try {
            work.run();
        } finally {
            stop(name);
        }
    }
}
