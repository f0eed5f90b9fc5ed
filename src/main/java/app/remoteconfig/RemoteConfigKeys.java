/*
 * Supplies Remote Config parameter names and their in-app default values. Each name getter returns
 * the _test variant when the DebugFlags remote-config flag is on, so the flag switches to separate
 * parameters. defaults() builds a new map on every call, and getDefault looks a name up there and
 * rejects names the map lacks.
 */
package app.remoteconfig;

import com.syvano.core.debugpanel.DebugFlags;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigKeys {

    public static String getAppOpenAdPeriodKey() {
        return DebugFlags.isRemoteConfigEnabled() ? "app_open_ad_period_test" : "app_open_ad_period";
    }

    public static String getSplashAdsKey() {
        return DebugFlags.isRemoteConfigEnabled() ? "splash_ads_test" : "splash_ads";
    }

    public static String getAppOpenAdsKey() {
        return DebugFlags.isRemoteConfigEnabled() ? "app_open_ads_test" : "app_open_ads";
    }

    public static String getSplashAdPeriodKey() {
        return DebugFlags.isRemoteConfigEnabled() ? "splash_ad_period_test" : "splash_ad_period";
    }

    public static String getTrialScreenEnabledKey() {
        return DebugFlags.isRemoteConfigEnabled() ? "trial_screen_enabled_test" : "trial_screen_enabled";
    }

    /**
     * The unchecked cast requires the caller's T to match the stored type, and every default here
     * is an Integer.
     */
    public static <T> T getDefault(String key) {
        final Object value = defaults().get(key);
        if (value == null) {
            throw new IllegalArgumentException("Unknown key: " + key);
        }
        return (T) value;
    }

    /**
     * RemoteConfigHandler.getValue uses each default's type to convert the fetched value, so
     * changing a default to a Long or Double changes what getValue returns for that key.
     */
    public static Map<String, Object> defaults() {
        final Map<String, Object> defaults = new HashMap<>();
        defaults.put("splash_ads", 0);
        defaults.put("splash_ads_test", 1);
        defaults.put("splash_ad_period", 3);
        defaults.put("splash_ad_period_test", 1);
        defaults.put("app_open_ads", 0);
        defaults.put("app_open_ads_test", 1);
        defaults.put("app_open_ad_period", 3);
        defaults.put("app_open_ad_period_test", 1);
        defaults.put("adShowDelay", 1);
        defaults.put("adShowDelay_test", 1);
        defaults.put("trial_screen_enabled", -1);
        defaults.put("trial_screen_enabled_test", -1);
        return defaults;
    }
}
