package app.remoteconfig;

/**
 * Told once, when the splash is over, whether an ad was shown.
 */
public interface ResultCallback {
    void onResult(boolean adShown);
}
