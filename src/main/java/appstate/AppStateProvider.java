package appstate;

import android.app.Application;

/**
 * A class for determining the current app state.
 */
public final class AppStateProvider {
    /**
     * Retrieves the current app state.
     * @return The current app state.
     */
    public static AppState getInstance() {
        // Until init has run, a fixed state that always reports background is returned.
        return ForegroundTracker.instance != null
                ? ForegroundTracker.instance
                : BackgroundState.INSTANCE;
    }

    public static void init(Application application) {
        // Only the first call creates the tracker; later calls are ignored, even with a different
        // Application.
        if (ForegroundTracker.instance == null) {
            ForegroundTracker.instance = new ForegroundTracker(application);
        }
    }
}
