/*
 * Checks that AppStateProvider reports foreground state from the activity lifecycle alone. A
 * started activity means foreground, stop means background and restart means foreground again.
 * Recreating an activity for a configuration change must not drop the app to background, even when
 * the old instance is destroyed. setUp makes ActivityManager list this process as cached, and
 * setUp and tearDown both null ForegroundTracker.instance, so each test starts without a tracker.
 */
package appstate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTrackerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Nothing but the activities keeps the process in the foreground: no foreground service.
        RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
        ForegroundTracker.instance = null;
    }

    @After
    public void tearDown() {
        ForegroundTracker.instance = null;
    }

    @Test
    public void reportsTheAppGoingToBackgroundAndBack() {
        // Before init, the provider reports background.
        assertFalse(AppStateProvider.getInstance().isInForeground());
        AppStateProvider.init(app);

        // Created and started but not resumed; a started activity is enough to count as
        // foreground.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(AppStateProvider.getInstance().isInForeground());
        screen.stop();
        assertFalse(AppStateProvider.getInstance().isInForeground());
        screen.restart();
        assertTrue(AppStateProvider.getInstance().isInForeground());
    }

    /** Records what the tracker reports once it has seen this activity destroyed. */
    public static class Probe extends Activity {
        /**
         * Static so the test can read it after Robolectric has replaced the destroyed instance.
         */
        static boolean foregroundWhenDestroyed;

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Read after super.onDestroy, so the tracker has already seen the destroy.
            foregroundWhenDestroyed = AppStateProvider.getInstance().isInForeground();
        }
    }

    @Test
    public void activityRecreatedForAConfigurationChangeKeepsTheAppInForeground() {
        AppStateProvider.init(app);
        ActivityController<Probe> screen = Robolectric.buildActivity(Probe.class).setup();
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Reset to false, so a true reading later proves onDestroy ran and saw foreground.
        Probe.foregroundWhenDestroyed = false;

        // The activity does not declare that it handles configuration changes, so Robolectric
        // destroys and recreates it here.
        screen.configurationChange(landscape);
        assertTrue(Probe.foregroundWhenDestroyed);
        assertTrue(AppStateProvider.getInstance().isInForeground());
    }
}
