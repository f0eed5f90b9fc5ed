/*
 * Keeps one shared percent formatter for the locale that is the default when the class loads, set
 * to one to three integer digits and no fraction; in an English locale, 0.456 prints as 46%.
 */
package com.syvano.hypervpn.mobile.fragments.connectedview;

import java.text.NumberFormat;
import java.util.Locale;

public class PercentFormats {
    private static final NumberFormat percentFormat = NumberFormat.getPercentInstance(Locale.getDefault());

    static {
        percentFormat.setMaximumIntegerDigits(3);
        percentFormat.setMinimumIntegerDigits(1);
        percentFormat.setMaximumFractionDigits(0);
        percentFormat.setMinimumFractionDigits(0);
    }

    public static NumberFormat getPercentFormat() {
        return percentFormat;
    }
}
