package adunits;

/**
 * The app's ad unit IDs: the splash's app-open ad and its interstitial.
 */
public enum AdUnits {
    DEFAULT("splash_app_open", "splash_interstitial");

    private final String fullscreenId;
    private final String interstitialId;

    AdUnits(String fullscreenId, String interstitialId) {
        this.fullscreenId = fullscreenId;
        this.interstitialId = interstitialId;
    }

    public String fullscreenId() {
        return fullscreenId;
    }

    public String interstitialId() {
        return interstitialId;
    }
}
