package util;

import android.view.View;

/**
 * Told the view and a value; ViewUtils uses it for a view's new visibility.
 */
public interface OnItemClickListener {
    void onItemClick(View view, int value);
}
