/* Stand-in for Firebase Remote Config (not served here): keeps the defaults the code sets; fetch reads the in-process
   SERVER_VALUES map (empty unless a test fills it; the next FAILING_FETCHES fetches fail, as with no network), activate
   makes the fetched values the active ones, and every value is answered from the active values, then the defaults, then
   the static ones. Tasks complete at once, so the listeners the code attaches run on the main thread. */
package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Fetched, active and default values live only in memory and every task is already complete.
 * Firebase, by contrast, keeps activated values across restarts and completes fetches when its
 * backend answers.
 */
public class FirebaseRemoteConfig {

    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    public static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = 12 * 60 * 60;

    /** Stand-in only: what a fetch gets from the "server". Values are turned into strings as defaults are. */
    public static final Map<String, Object> SERVER_VALUES = new ConcurrentHashMap<>();
    /** Stand-in only: how many of the next fetches fail, as with no network. */
    public static final AtomicInteger FAILING_FETCHES = new AtomicInteger();

    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_REGEX = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    @NonNull
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    @NonNull
    public Task<Void> setConfigSettingsAsync(@NonNull FirebaseRemoteConfigSettings settings) {
        synchronized (this) {
            this.settings = settings;
        }
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> setDefaultsAsync(@NonNull Map<String, Object> defaultsMap) {
        synchronized (this) {
            defaults.clear();
            defaults.putAll(toStrings(defaultsMap));
        }
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> fetch() {
        return fetch(settings.getMinimumFetchIntervalInSeconds());
    }

    /**
     * The interval is ignored and every fetch reads SERVER_VALUES anew, whereas Firebase reuses
     * its cached fetch when the last one is younger than the interval.
     */
    @NonNull
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        if (FAILING_FETCHES.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            // Firebase reports a failed network fetch with a FirebaseRemoteConfigClientException,
            // not an IOException.
            return Tasks.forException(new IOException("The fetch failed."));
        }
        synchronized (this) {
            fetched = toStrings(SERVER_VALUES);
        }
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Boolean> activate() {
        synchronized (this) {
            if (fetched == null) {
                return Tasks.forResult(false);
            }
            active.clear();
            active.putAll(fetched);
            fetched = null;
        }
        return Tasks.forResult(true);
    }

    @NonNull
    public Task<Boolean> fetchAndActivate() {
        Task<Void> fetch = fetch();
        if (!fetch.isSuccessful()) {
            return Tasks.forException(fetch.getException());
        }
        return activate();
    }

    @NonNull
    public synchronized FirebaseRemoteConfigValue getValue(@NonNull String key) {
        if (active.containsKey(key)) {
            return new Value(active.get(key), VALUE_SOURCE_REMOTE);
        }
        if (defaults.containsKey(key)) {
            return new Value(defaults.get(key), VALUE_SOURCE_DEFAULT);
        }
        return new Value("", VALUE_SOURCE_STATIC);
    }

    @NonNull
    public String getString(@NonNull String key) {
        return getValue(key).asString();
    }

    public long getLong(@NonNull String key) {
        return getValue(key).asLong();
    }

    public double getDouble(@NonNull String key) {
        return getValue(key).asDouble();
    }

    public boolean getBoolean(@NonNull String key) {
        return getValue(key).asBoolean();
    }

    @NonNull
    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : defaults.keySet()) {
            all.put(key, getValue(key));
        }
        for (String key : active.keySet()) {
            all.put(key, getValue(key));
        }
        return all;
    }

    private static Map<String, String> toStrings(Map<String, Object> values) {
        Map<String, String> strings = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            strings.put(entry.getKey(), value instanceof byte[]
                    ? new String((byte[]) value, StandardCharsets.UTF_8)
                    : String.valueOf(value));
        }
        return strings;
    }

    private static final class Value implements FirebaseRemoteConfigValue {

        private final String value;
        private final int source;

        Value(String value, int source) {
            this.value = value;
            this.source = source;
        }

        @Override
        public long asLong() {
            if (source == VALUE_SOURCE_STATIC) return 0L;
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.", e);
            }
        }

        @Override
        public double asDouble() {
            if (source == VALUE_SOURCE_STATIC) return 0D;
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a double.", e);
            }
        }

        @NonNull
        @Override
        public String asString() {
            return value;
        }

        @Override
        public boolean asBoolean() {
            if (source == VALUE_SOURCE_STATIC) return false;
            String trimmed = value.trim();
            if (TRUE_REGEX.matcher(trimmed).matches()) return true;
            if (FALSE_REGEX.matcher(trimmed).matches()) return false;
            throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a boolean.");
        }

        @Override
        public int getSource() {
            return source;
        }
    }
}
