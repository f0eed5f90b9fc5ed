/* Stand-in for Firebase Dynamic Links (not served here): hands out link builders; no backend is asked. A received
   link is read from the intent's data: a long link gives its deep link (its "link" parameter), a short link that this
   stand-in built gives the deep link of its long link; any other intent has no pending link. */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDynamicLinks {

    static final Map<Uri, Uri> shortLinks = new ConcurrentHashMap<>();

    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    @NonNull
    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    @NonNull
    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    @NonNull
    public Task<PendingDynamicLinkData> getDynamicLink(@Nullable Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null && shortLinks.containsKey(data)) data = shortLinks.get(data);
        String deepLink = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
        if (deepLink == null) return Tasks.forResult(null);
        return Tasks.forResult(new PendingDynamicLinkData(
                new DynamicLinkData(deepLink, System.currentTimeMillis(), null)));
    }
}
