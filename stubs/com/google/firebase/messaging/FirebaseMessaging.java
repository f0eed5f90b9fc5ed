/* Stand-in for Firebase Cloud Messaging (not served here): keeps the auto-init flag. */
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

/**
 * Holds the auto-init flag only in memory, while Firebase persists it across app restarts.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private boolean autoInitEnabled = true;

    private FirebaseMessaging() {
    }

    @NonNull
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    public synchronized boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
