package initializer;

import android.app.Application;

/**
 * The application attaches itself here in its main process at start-up; the library's screens
 * check that it has before they use the application's start-up.
 */
public final class AppInitializer {
    private static Application application;

    private AppInitializer() {
    }

    public static void attach(Application app) {
        application = app;
    }

    public static void ensureInitialized() {
        if (application == null)
            throw new IllegalStateException("The application has not been attached yet.");
    }
}
