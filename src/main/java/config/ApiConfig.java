package config;

import android.content.Context;

/**
 * Holds the application context for the app's network set-up; BaseApplication sets it at start.
 */
public final class ApiConfig {
    private static Context appContext;

    private ApiConfig() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
