/*
 * Keeps one static landing base string that callers set and the popup reads as the prefix of its
 * analytics event names.
 */
package app.popup;

public class LandingConfig {

    private static String landingBase = "";

    public static void clearLandingBase() {
        landingBase = "";
    }

    public static void onAdShown() {
    }

    public static String getLandingBase() {
        return landingBase;
    }

    public static void setLandingBase(String packageName) {
        LandingConfig.landingBase = packageName;
    }


    public static void logAdError(String additional) {
    }

}
