/* Stand-in for Firebase Crashlytics (not served here): keeps the recorded exceptions, logs, user id and collection flag; sendUnsentReports empties the unsent queue. */
package com.google.firebase.crashlytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private final List<Throwable> recorded = new ArrayList<>();
    private final List<Throwable> unsent = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();
    private boolean collectionEnabled = true;
    @Nullable
    private String userId;

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void log(@NonNull String message) {
        logs.add(message);
    }

    public synchronized void recordException(@NonNull Throwable throwable) {
        recorded.add(throwable);
        unsent.add(throwable);
    }

    public synchronized void sendUnsentReports() {
        unsent.clear();
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setUserId(@NonNull String identifier) {
        userId = identifier;
    }

    /** Stand-in only: every exception recorded, oldest first. */
    @NonNull
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recorded);
    }

    /** Stand-in only: exceptions recorded since the last sendUnsentReports. */
    @NonNull
    public synchronized List<Throwable> getUnsentExceptions() {
        return new ArrayList<>(unsent);
    }

    /** Stand-in only. */
    @NonNull
    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    /** Stand-in only. */
    public synchronized boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }

    /** Stand-in only. */
    @Nullable
    public synchronized String getUserId() {
        return userId;
    }
}
