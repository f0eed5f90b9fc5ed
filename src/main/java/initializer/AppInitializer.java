package initializer;

import com.syvano.core.BaseApplication;

/**
 * Checked by the library's screens before they use the application's start-up.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void ensureInitialized() {
        if (BaseApplication.getInstance() == null)
            throw new IllegalStateException("The application has not been created yet.");
    }
}
