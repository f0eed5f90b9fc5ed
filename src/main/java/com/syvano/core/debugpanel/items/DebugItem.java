package com.syvano.core.debugpanel.items;

import android.content.SharedPreferences;
import android.view.ViewGroup;

/**
 * A row of the debug panel; it adds its view to the panel's item container and reads and writes
 * its value in the debug preferences.
 */
public interface DebugItem<T> {
    void bindView(ViewGroup container, SharedPreferences preferences);
}
