/*
 * Stores the context's default SharedPreferences in a static field once initPreferences runs.
 */
package com.syvano.core.debugpanel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

@SuppressWarnings({"unused"})
public class PanelPreferences {
    private static SharedPreferences preferences;

    public static void initPreferences(Context context) {
        // A later call replaces the previously stored instance.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void prepare() {
    }
}
