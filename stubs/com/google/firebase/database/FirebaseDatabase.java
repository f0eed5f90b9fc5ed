/* Stand-in for Firebase Realtime Database (not served here): one in-memory JSON-like tree for the process. Writes keep
   what the code sets under each path (objects become maps, as Gson sees their fields; numbers become Long or Double);
   reads answer from the tree, and value listeners get their callbacks posted on the main Looper. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The whole tree lives in process memory and each write applies at once under the instance lock.
 * Listeners get onDataChange posted to the main Looper but never onCancelled, unlike Firebase,
 * which calls onCancelled when a read is refused.
 */
public class FirebaseDatabase {

    private static final Gson GSON = new Gson();

    private static FirebaseDatabase instance;

    @Nullable
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private int pushCounter;

    private FirebaseDatabase() {
    }

    @NonNull
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    @NonNull
    public DatabaseReference getReference(@NonNull String path) {
        return new DatabaseReference(this, split(path));
    }

    void setValue(List<String> path, @Nullable Object value) {
        Object plain = toPlain(value);
        synchronized (this) {
            root = setAt(root, path, 0, plain);
            dispatchChanges();
        }
    }

    void updateChildren(List<String> path, Map<String, Object> update) {
        Map<List<String>, Object> writes = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(split(entry.getKey()));
            writes.put(childPath, toPlain(entry.getValue()));
        }
        synchronized (this) {
            // Entries are applied in HashMap order, so overlapping paths such as "a" and "a/b"
            // give an order-dependent result. Firebase instead rejects an update in which one path
            // is an ancestor of another.
            for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
                root = setAt(root, write.getKey(), 0, write.getValue());
            }
            dispatchChanges();
        }
    }

    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            pushCounter++;
        } else {
            lastPushTime = now;
            pushCounter = 0;
        }
        // The key is "-", the 13-digit millisecond time and a 4-digit counter, 18 characters in
        // all. Firebase push IDs are 20 characters, ending in random characters, and come from no
        // shared counter.
        return String.format(Locale.ROOT, "-%013d%04d", now, pushCounter);
    }

    synchronized void addListener(List<String> path, ValueEventListener listener, boolean single) {
        Registration registration = new Registration(path, listener, single);
        if (!single) {
            registrations.add(registration);
        }
        deliver(registration, copy(getAt(root, path)));
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                iterator.remove();
            }
        }
    }

    private void dispatchChanges() {
        for (Registration registration : registrations) {
            Object current = getAt(root, registration.path);
            if (!Objects.equals(current, registration.lastValue)) {
                deliver(registration, copy(current));
            }
        }
    }

    private void deliver(Registration registration, @Nullable Object value) {
        registration.lastValue = value;
        String key = registration.path.isEmpty() ? null : registration.path.get(registration.path.size() - 1);
        DataSnapshot snapshot = new DataSnapshot(key, value);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registration.single || registration.active) {
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    /**
     * Segments are not checked here, while Firebase throws a DatabaseException for paths
     * containing '.', '#', '$', '[' or ']'.
     */
    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    @Nullable
    static Object getAt(@Nullable Object node, List<String> path) {
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static Object setAt(@Nullable Object node, List<String> path, int index, @Nullable Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
        String key = path.get(index);
        Object child = setAt(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    @Nullable
    private static Object copy(@Nullable Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    static List<String> sortedKeys(Map<?, ?> map) {
        List<String> keys = new ArrayList<>();
        for (Object key : map.keySet()) {
            keys.add((String) key);
        }
        keys.sort((a, b) -> {
            Integer first = asIndex(a);
            Integer second = asIndex(b);
            if (first != null && second != null) return Integer.compare(first, second);
            if (first != null) return -1;
            if (second != null) return 1;
            return a.compareTo(b);
        });
        return keys;
    }

    @Nullable
    private static Integer asIndex(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Turns what the code writes into the tree's own form: maps, String, Boolean, Long and Double. */
    @Nullable
    private static Object toPlain(@Nullable Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return toNumber((Number) value);
        }
        if (value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toPlain(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            Map<String, Object> map = new HashMap<>();
            int index = 0;
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    putIndexed(map, index++, item);
                }
            } else {
                for (; index < Array.getLength(value); index++) {
                    putIndexed(map, index, Array.get(value, index));
                }
            }
            return map.isEmpty() ? null : map;
        }
        return fromJson(GSON.toJsonTree(value));
    }

    private static void putIndexed(Map<String, Object> map, int index, Object item) {
        Object child = toPlain(item);
        if (child != null) {
            map.put(String.valueOf(index), child);
        }
    }

    @Nullable
    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            if (primitive.isNumber()) return toNumber(primitive.getAsNumber());
            return primitive.getAsString();
        }
        if (element.isJsonArray()) {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < element.getAsJsonArray().size(); i++) {
                Object child = fromJson(element.getAsJsonArray().get(i));
                if (child != null) {
                    map.put(String.valueOf(i), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            Object child = fromJson(entry.getValue());
            if (child != null) {
                map.put(entry.getKey(), child);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static Object toNumber(Number number) {
        double asDouble = number.doubleValue();
        if (asDouble == Math.rint(asDouble) && Math.abs(asDouble) < 9.007199254740992E15) {
            return number.longValue();
        }
        return asDouble;
    }

    /** The value handed to the code: maps whose keys are 0..n-1 come back as lists, as the database does. */
    @Nullable
    static Object toJavaValue(@Nullable Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        List<String> keys = sortedKeys(map);
        // Only keys exactly 0..n-1 give a list here. Firebase also gives a list, with nulls in the
        // gaps, when every key is an integer and more than half of the indices up to the largest
        // are present: keys 0, 1 and 3 become a four-item list there but stay a map here.
        boolean isList = true;
        for (int i = 0; i < keys.size(); i++) {
            if (!String.valueOf(i).equals(keys.get(i))) {
                isList = false;
                break;
            }
        }
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (String key : keys) {
                list.add(toJavaValue(map.get(key)));
            }
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (String key : keys) {
            result.put(key, toJavaValue(map.get(key)));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    static <T> T convert(@Nullable Object value, Class<T> valueType) {
        if (value == null) {
            return null;
        }
        if (valueType.isInstance(value)) {
            return (T) value;
        }
        return GSON.fromJson(GSON.toJsonTree(value), valueType);
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean single;
        boolean active = true;
        @Nullable
        Object lastValue;

        Registration(List<String> path, ValueEventListener listener, boolean single) {
            this.path = path;
            this.listener = listener;
            this.single = single;
        }
    }
}
