/* Stand-in for Firebase Performance Monitoring's URLConnection wrapper (not served here): hands the connection back unwrapped. */
package com.google.firebase.perf.network;

import androidx.annotation.NonNull;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    @NonNull
    public static Object instrument(@NonNull Object connection) {
        return connection;
    }
}
