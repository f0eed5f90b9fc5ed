/*
 * Flags computed once, when the class loads, by comparing the device's SDK_INT with each version
 * code.
 */
package util;

import android.os.Build;

/**
 * Android version checks, as constants.
 */
public final class SdkVersions {
    private SdkVersions() {}

    public static final boolean JELLY_BEAN_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public static final boolean JELLY_BEAN_MR2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * Simply the negation of JELLY_BEAN_MR2.
     */
    public static final boolean BEFORE_JELLY_BEAN_MR2 = !JELLY_BEAN_MR2;
    public static final boolean L = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    /**
     * Light status bar icons need API 23, so this reuses M.
     */
    public static final boolean LIGHT_STATUS_BAR_SUPPORTED = M;
    public static final boolean atLeastP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static final boolean S = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
}
