/*
 * Wraps a possibly null DynamicLinkData from a received dynamic link. Construction fills in a
 * missing click timestamp, and the getters expose the extension bundle and the deep link as a Uri.
 */
package app.dynamiclinks;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

public class PendingDynamicLinkData {
    @Nullable
    private final DynamicLinkData data;

    @KeepForSdk
    @VisibleForTesting
    public PendingDynamicLinkData(DynamicLinkData data) {
        if (data == null) {
            this.data = null;
        } else {
            // A zero from getClickTimestamp() is replaced, through setClickTimestamp, with the current
            // wall-clock milliseconds before the data is kept.
            if (data.getClickTimestamp() == 0L) {
                data.setClickTimestamp(DefaultClock.getInstance().currentTimeMillis());
            }
            this.data = data;
        }
    }

    @Nullable
    @KeepForSdk
    public Bundle getExtensions() {
        // With no data, an empty Bundle is returned instead of null.
        return this.data == null ? new Bundle() : this.data.getExtensionBundle();
    }

    @Nullable
    public Uri getLink() {
        if (this.data == null) {
            return null;
        }
        String s = this.data.getDeepLink();
        // A null wrapper or a null deep-link string both give null; otherwise the string goes
        // through Uri.parse.
        return s != null ? Uri.parse(s) : null;
    }
}
