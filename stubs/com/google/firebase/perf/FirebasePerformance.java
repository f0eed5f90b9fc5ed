/* Stand-in for Firebase Performance Monitoring (not served here): keeps the collection flag. */
package com.google.firebase.perf;

import androidx.annotation.NonNull;

/**
 * Holds the collection flag only in memory, while Firebase persists it across app restarts.
 */
public class FirebasePerformance {

    private static FirebasePerformance instance;

    private boolean collectionEnabled = true;

    private FirebasePerformance() {
    }

    @NonNull
    public static synchronized FirebasePerformance getInstance() {
        if (instance == null) {
            instance = new FirebasePerformance();
        }
        return instance;
    }

    public synchronized void setPerformanceCollectionEnabled(boolean enable) {
        collectionEnabled = enable;
    }

    public synchronized boolean isPerformanceCollectionEnabled() {
        return collectionEnabled;
    }
}
