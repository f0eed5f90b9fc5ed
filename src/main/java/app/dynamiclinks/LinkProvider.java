/*
 * Supplies a link as an Android Uri, which may be null.
 */
package app.dynamiclinks;

import android.net.Uri;

import androidx.annotation.Nullable;

public interface LinkProvider {
    @Nullable
    Uri getUri();
}
