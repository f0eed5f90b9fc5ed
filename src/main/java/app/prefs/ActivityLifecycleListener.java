/*
 * Application.ActivityLifecycleCallbacks under this package's own type, adding no methods.
 */
package app.prefs;

import android.app.Application;

public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
}
