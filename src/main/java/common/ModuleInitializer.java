package common;

import android.app.Application;

/**
 * Start-up hook of the shared module, run by analytics once Firebase is set up. Only the first
 * application given is kept.
 */
public final class ModuleInitializer {
    private static Application application;

    private ModuleInitializer() {
    }

    public static synchronized void initialize(Application app) {
        if (application == null) application = app;
    }
}
