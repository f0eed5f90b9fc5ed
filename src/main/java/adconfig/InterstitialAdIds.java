package adconfig;

/**
 * The ad unit IDs of the interstitials shown on connect and on disconnect.
 */
public final class InterstitialAdIds {
    private InterstitialAdIds() {
    }

    public static String getConnectId() {
        return "connect_interstitial";
    }

    public static String getDisconnectId() {
        return "disconnect_interstitial";
    }
}
