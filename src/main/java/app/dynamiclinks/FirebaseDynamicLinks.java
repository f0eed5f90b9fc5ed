/*
 * Abstract entry point for dynamic links, obtained as a component registered on a FirebaseApp,
 * which is the default app when none is given. Implementations read link data from an incoming
 * Intent as an asynchronous Task and start builders for new links.
 */
package app.dynamiclinks;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.DynamicLink;

public abstract class FirebaseDynamicLinks {
    @NonNull
    public static synchronized FirebaseDynamicLinks getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    @NonNull
    public static synchronized FirebaseDynamicLinks getInstance(@NonNull FirebaseApp firebaseApp) {
        return firebaseApp.get(FirebaseDynamicLinks.class);
    }

    @NonNull
    public abstract Task<PendingDynamicLinkData> getDynamicLink(@Nullable Intent paramIntent);

    @NonNull
    public abstract DynamicLink.Builder createDynamicLink();
}
