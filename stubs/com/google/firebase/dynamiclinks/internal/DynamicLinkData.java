/* Stand-in for Firebase Dynamic Links' received-link data (not served here): the deep link, its extension bundle and
   the click time. */
package com.google.firebase.dynamiclinks.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DynamicLinkData {

    @Nullable
    private final String deepLink;
    @Nullable
    private final Bundle extensionBundle;
    private long clickTimestamp;

    public DynamicLinkData(@Nullable String deepLink, long clickTimestamp, @Nullable Bundle extensionBundle) {
        this.deepLink = deepLink;
        this.clickTimestamp = clickTimestamp;
        this.extensionBundle = extensionBundle;
    }

    @Nullable
    public String getDeepLink() {
        return deepLink;
    }

    public long getClickTimestamp() {
        return clickTimestamp;
    }

    public void setClickTimestamp(long clickTimestamp) {
        this.clickTimestamp = clickTimestamp;
    }

    @NonNull
    public Bundle getExtensionBundle() {
        return extensionBundle == null ? new Bundle() : extensionBundle;
    }
}
