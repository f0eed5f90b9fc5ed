package tools;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Named guards against re-entering work: a key runs from start until finish, or until the given
 * number of seconds has passed, so a start that is never finished does not block for good.
 */
public final class LoadGuard {
    private static final Map<String, Long> deadlines = new HashMap<>();

    private LoadGuard() {
    }

    public static synchronized boolean isRunning(String key) {
        Long deadline = deadlines.get(key);
        return deadline != null && SystemClock.elapsedRealtime() < deadline;
    }

    public static synchronized void start(String key, int seconds) {
        deadlines.put(key, SystemClock.elapsedRealtime() + seconds * 1000L);
    }

    public static synchronized void finish(String key) {
        deadlines.remove(key);
    }
}
