package adconfig;

/**
 * The ad unit IDs of the main screen's rewarded ad, of the native ads on the page shown after a
 * connect and after a disconnect, and of the server list's native ad.
 */
public final class AdUnitIds {
    private AdUnitIds() {
    }

    public static String getRewardedId() {
        return "main_rewarded";
    }

    public static String getConnectedNativeId() {
        return "connected_native";
    }

    public static String getDisconnectedNativeId() {
        return "disconnected_native";
    }

    public static String nativeAdUnitId() {
        return "server_list_native";
    }
}
