/* Stand-in for Firebase Authentication (not served here): signInAnonymously signs in, in this process, an anonymous
   user whose uid is a random UUID, and keeps it as the current user. */
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    @Nullable
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    @NonNull
    public Task<AuthResult> signInAnonymously() {
        final FirebaseUser user;
        synchronized (this) {
            if (currentUser == null || !currentUser.isAnonymous()) {
                currentUser = new FirebaseUser(UUID.randomUUID().toString(), true);
            }
            user = currentUser;
        }
        return Tasks.forResult(() -> user);
    }
}
