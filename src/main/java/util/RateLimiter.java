package util;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the tasks running under each key; a key is exceeded once LIMIT of them run at once.
 */
public final class RateLimiter {
    private static final int LIMIT = 100;
    private static final Map<String, Integer> counts = new HashMap<>();

    private RateLimiter() {
    }

    public static synchronized boolean isExceeded(String key) {
        Integer count = counts.get(key);
        return count != null && count >= LIMIT;
    }

    public static synchronized void increment(String key) {
        Integer count = counts.get(key);
        counts.put(key, count == null ? 1 : count + 1);
    }

    public static synchronized void release(String key) {
        Integer count = counts.get(key);
        if (count == null) return;
        if (count <= 1) counts.remove(key);
        else counts.put(key, count - 1);
    }
}
