/*
 * Reports whether ads are disabled for a factory; the check answers false for every argument.
 */
package ads;

public final class AdUtils {
    public static boolean isAdsDisabled(NativeAdFactory adFactory) {
        return false;
    }
}
