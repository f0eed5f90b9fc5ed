/* Stand-in for Firebase Dynamic Links (not served here): a received link, its deep link and its extensions. */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

public class PendingDynamicLinkData {

    private final DynamicLinkData data;

    public PendingDynamicLinkData(DynamicLinkData data) {
        this.data = data;
    }

    @Nullable
    public Uri getLink() {
        String link = data.getDeepLink();
        return link == null ? null : Uri.parse(link);
    }

    @Nullable
    public Bundle getExtensions() {
        return data.getExtensionBundle();
    }
}
