/* Stand-in for Firebase Realtime Database (not served here): a copy of the value at a location when it was read. */
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A snapshot keeps only a key and a raw value and holds no reference to its location, unlike the
 * SDK's DataSnapshot, which also offers getRef, getPriority and other child queries.
 */
public class DataSnapshot {

    @Nullable
    private final String key;
    @Nullable
    private final Object value;

    DataSnapshot(@Nullable String key, @Nullable Object value) {
        this.key = key;
        this.value = value;
    }

    @Nullable
    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        List<String> segments = FirebaseDatabase.split(path);
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1),
                FirebaseDatabase.getAt(value, segments));
    }

    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        if (!(value instanceof Map)) {
            return Collections.emptyList();
        }
        Map<?, ?> map = (Map<?, ?>) value;
        List<DataSnapshot> children = new ArrayList<>();
        for (String childKey : FirebaseDatabase.sortedKeys(map)) {
            children.add(new DataSnapshot(childKey, map.get(childKey)));
        }
        return children;
    }

    @Nullable
    public Object getValue() {
        return FirebaseDatabase.toJavaValue(value);
    }

    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        return FirebaseDatabase.convert(getValue(), valueType);
    }

    @NonNull
    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
