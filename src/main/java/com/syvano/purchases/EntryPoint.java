package com.syvano.purchases;

import android.content.Context;

import androidx.annotation.StringRes;

/**
 * Entry point types, each with a label and a hint text.
 */
public enum EntryPoint {

    /**
     * Represents the navigation drawer entry point.
     */
    DRAWER(R.string.o0, R.string.m0, R.string.q0),
    /**
     * Represents the settings page entry point.
     */
    SETTINGS(R.string.p0, R.string.n0, R.string.r0);

    /**
     * Only resource ids are stored. The strings are resolved per call against the given context.
     */
    @StringRes
    private final int labelRes, hintRes;

    EntryPoint(@StringRes int labelRes, @StringRes int hintRes, @StringRes int screenNameRes) {
        this.labelRes = labelRes;
        this.hintRes = hintRes;
    }

    /**
     * Both getters return an empty string for a null context instead of failing.
     */
    public String getHint(Context context) {
        return context == null ? "" : context.getString(hintRes);
    }

    public String getLabel(Context context) {
        return context == null ? "" : context.getString(labelRes);
    }
}
