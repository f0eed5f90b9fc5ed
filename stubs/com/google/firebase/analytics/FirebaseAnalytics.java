/* Stand-in for Firebase Analytics (not served here): keeps the events logged while collection is enabled, the user id, the user properties and the collection flag. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = new ArrayList<>();
    private boolean collectionEnabled = true;
    private final Map<String, String> userProperties = new HashMap<>();
    @Nullable
    private String userId;

    private FirebaseAnalytics() {
    }

    @NonNull
    public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(@NonNull String name, @Nullable Bundle params) {
        if (collectionEnabled) {
            events.add(new Pair<>(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setUserId(@Nullable String id) {
        userId = id;
    }

    public synchronized void setUserProperty(@NonNull String name, @Nullable String value) {
        userProperties.put(name, value);
    }

    /** Stand-in only: the events kept so far, oldest first. */
    @NonNull
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Stand-in only. */
    public synchronized boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    /** Stand-in only. */
    @Nullable
    public synchronized String getUserId() {
        return userId;
    }
}
