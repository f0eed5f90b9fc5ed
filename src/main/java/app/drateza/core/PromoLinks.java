/*
 * Maps an app package name to a fixed promotion link with a string switch. Only the listed names
 * resolve; any other value throws IllegalArgumentException, and null throws NullPointerException
 * because a String switch calls hashCode on its argument.
 */
package app.drateza.core;

public class PromoLinks {

    public static String getPromoUrl(String appPackageName) {
        switch (appPackageName) {
            case "mobi.bgn.gamingvpn":
                return "https://gamingvpn.links.example";
            case "com.syvano.hypervpn":
                return "https://cyberguardvpn.links.example";
            case "com.valsalor.netoptimizer":
                return "https://nocrossprom.links.example";
            case "com.valsalor.dnschanger":
                return "https://dnschanger.links.example";
            case "com.valsalor.gamebooster3":
                return "https://gbcrossprom.links.example";
            case "com.martianmode.applock":
                return "https://applocker.links.example";
            case "mobi.bgn.launcher":
                return "https://launcher.links.example";
            default:
                throw new IllegalArgumentException("Unknown package name: " + appPackageName);
        }
    }
}
