/* Stand-in for Firebase Realtime Database (not served here): a path in the in-memory tree of FirebaseDatabase. */
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes change the in-memory tree at once and return a finished task, with no server to wait for.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    @NonNull
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        database.setValue(path, value);
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        database.updateChildren(path, update);
        return Tasks.forResult(null);
    }

    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @NonNull
    @Override
    public String toString() {
        // Firebase returns the full database URL here, but this stub returns only the path, such
        // as "/" for the root.
        return "/" + String.join("/", path);
    }
}
