/*
 * The static instance starts as a placeholder with no application, whose onLaunch does nothing;
 * start replaces it, and code holding the old instance keeps the placeholder. init sets the
 * enabled flag and an optional listener, and onLaunch counts the launch then runs the listener.
 */
package session;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Counts the app's launches. The application starts it with its key; until then, and while it is
 * not enabled through init, a launch is not counted.
 */
public final class SessionManager {
    private static SessionManager instance = new SessionManager(null, "");

    @Nullable
    private final Application application;
    private final String key;
    private boolean enabled;
    @Nullable
    private Runnable launchListener;

    private SessionManager(@Nullable Application application, String key) {
        this.application = application;
        this.key = key;
    }

    /**
     * Each call makes a fresh instance, so an earlier init is lost and counting stays off until
     * init is called again.
     */
    public static synchronized SessionManager start(Application application, String key) {
        instance = new SessionManager(application, key);
        return instance;
    }

    public static synchronized SessionManager getInstance() {
        return instance;
    }

    public void init(boolean enabled, @Nullable Runnable launchListener) {
        this.enabled = enabled;
        this.launchListener = launchListener;
    }

    public void onLaunch() {
        if (!enabled || application == null) return;
        SharedPreferences prefs = application.getSharedPreferences("session_" + key, Context.MODE_PRIVATE);
        // With key "main" the count lives in the "session_main" file, going 0 to 1 on the first
        // counted launch; apply writes it in the background.
        prefs.edit().putInt("launch_count", prefs.getInt("launch_count", 0) + 1).apply();
        if (launchListener != null) launchListener.run();
    }
}
