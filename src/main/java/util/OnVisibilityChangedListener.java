package util;

import android.view.View;

/**
 * Told a view and its new visibility by ViewUtils.
 */
public interface OnVisibilityChangedListener {
    void onVisibilityChanged(View view, int visibility);
}
