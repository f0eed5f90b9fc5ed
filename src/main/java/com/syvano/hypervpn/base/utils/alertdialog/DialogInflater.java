/*
 * Returns an inflater that uses the context as is when its theme is already Material, and
 * otherwise wraps it in the app's dialog style so Material views in dialog layouts have a Material
 * theme.
 */
package com.syvano.hypervpn.base.utils.alertdialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.syvano.hypervpn.R;
import com.google.android.material.internal.ThemeEnforcement;

public class DialogInflater {
    @SuppressLint("RestrictedApi")
    public static LayoutInflater getThemedInflater(Context context) {
        return ThemeEnforcement.isMaterialTheme(context) ? LayoutInflater.from(context) : LayoutInflater.from(new ContextThemeWrapper(context, R.style.Theme_Cappuccino_Dialog));
    }
}
