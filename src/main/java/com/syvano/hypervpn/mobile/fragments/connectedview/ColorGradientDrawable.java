/*
 * Subclass of GradientDrawable whose setColor(int) override only passes the color to the
 * superclass.
 */
package com.syvano.hypervpn.mobile.fragments.connectedview;

import android.graphics.drawable.GradientDrawable;

public class ColorGradientDrawable extends GradientDrawable {
    @Override
    public void setColor(int color) {
        super.setColor(color);
    }
}
