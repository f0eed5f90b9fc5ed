/* Stand-in for Firebase Dynamic Links (not served here): a built short link. */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import androidx.annotation.Nullable;

public interface ShortDynamicLink {

    @Nullable
    Uri getShortLink();
}
