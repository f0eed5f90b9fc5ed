package config;

/**
 * Switches expiry times from the device clock to elapsed time re-based on the server's time. Off.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
