package config;

/**
 * Flags the views read: enabled makes cross-promotion cards fully rounded.
 */
public final class RemoteFlags {
    private RemoteFlags() {}

    public static boolean enabled;
}
