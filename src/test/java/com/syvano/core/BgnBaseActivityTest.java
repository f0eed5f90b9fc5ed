/*
 * Tests BgnBaseActivity: lifecycle callback dispatch, dropping main-thread work once the activity
 * finishes, back-press routing to fragments, LifecycleTasks holding fragment work until the host
 * is resumed, and process-safe preferences. HostActivity, which other test classes reuse, supplies
 * a FrameLayout with id android.R.id.custom as a container for fragments. BackFragment and
 * Recorder count back presses and record the dispatched lifecycle steps for the assertions.
 */
package com.syvano.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.drateza.core.LifecycleTasks;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class BgnBaseActivityTest {

    public static class HostActivity extends BgnBaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // Fragments in these tests are added into this container id.
            root.setId(android.R.id.custom);
            setContentView(root);
        }
    }

    public static class BackFragment extends BaseFragment2 {
        boolean takesBack;
        int backPresses;

        @Override
        public boolean onBackPressed() {
            backPresses++;
            // True means the fragment consumed the back press, so the activity should not handle
            // it.
            return takesBack;
        }
    }

    /** Records each event under the name of the lifecycle step the dispatch gives it. */
    static class Recorder implements LifecycleCallbacks<BgnBaseActivity> {
        final List<String> events = new ArrayList<>();

        @Override public void onHostCreate(@NonNull BgnBaseActivity a, Bundle state) { events.add("create"); }
        @Override public void onHostStart(@NonNull BgnBaseActivity a) { events.add("start"); }
        @Override public void onHostResume(@NonNull BgnBaseActivity a) { events.add("resume"); }
        @Override public void onHostPause(@NonNull BgnBaseActivity a) { events.add("pause"); }
        @Override public void onHostStop(@NonNull BgnBaseActivity a) { events.add("stop"); }
        @Override public void onHostDestroy(@NonNull BgnBaseActivity a) { events.add("destroy"); }
        @Override public void onHostBackPressed(@NonNull BgnBaseActivity a) { events.add("back"); }
    }

    @Test
    public void lifecycleCallbacksReceiveEachEventUnderTheDispatchedName() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class);
        Recorder recorder = new Recorder();
        // The recorder is registered before setup, so the create step is recorded too.
        controller.get().addLifecycleCallbacks(recorder);

        controller.setup().pause().stop().destroy();

        // Exactly these six steps arrive in order; no back step is dispatched without a back
        // press.
        assertEquals(List.of("create", "start", "resume", "pause", "stop", "destroy"), recorder.events);
    }

    @Test
    public void mainThreadWorkOfAFinishingActivityIsDropped() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        List<String> ran = new ArrayList<>();
        // This post comes before finish and still must not run, even though its 100 ms delay
        // elapses within the idled second.
        activity.postDelayedOnMainThread(() -> ran.add("before"), 100);

        activity.finish();
        activity.postOnMainThread(() -> ran.add("after"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // Neither task ran: work posted before finishing and work posted after it are both
        // dropped.
        assertTrue(ran.isEmpty());
    }

    @Test
    public void backPressGoesToTheFragmentThatTakesIt() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Recorder recorder = new Recorder();
        activity.addLifecycleCallbacks(recorder);
        BackFragment fragment = new BackFragment();
        fragment.takesBack = true;
        // commitNow attaches the fragment synchronously, so it is in place for the back press that
        // follows.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, fragment).commitNow();

        activity.onBackPressed();
        assertEquals(1, fragment.backPresses);
        assertFalse(activity.isFinishing());
        // When the fragment takes the press, the activity neither finishes nor dispatches the back
        // callback.
        assertFalse(recorder.events.contains("back"));

        fragment.takesBack = false;
        activity.onBackPressed();
        assertEquals(2, fragment.backPresses);
        // When the fragment declines, it is still asked first (count 2); then the activity
        // finishes and the callback receives back.
        assertTrue(activity.isFinishing());
        assertTrue(recorder.events.contains("back"));
    }

    @Test
    public void fragmentTransactionWaitsUntilTheHostIsResumed() {
        // Created and started but not resumed, so scheduled work must wait.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).create().start();
        LifecycleTasks tasks = new LifecycleTasks(controller.get());
        List<Integer> ran = new ArrayList<>();

        tasks.scheduleWhenSafe(fm -> ran.add(1));
        assertTrue(ran.isEmpty());
        controller.resume();
        // Resuming runs the held task.
        assertEquals(List.of(1), ran);

        tasks.scheduleWhenSafe(fm -> ran.add(2));
        // Once the host is resumed, work scheduled afterwards runs at once.
        assertEquals(List.of(1, 2), ran);
    }

    @Test
    public void preferencesOfActivitiesAreTheApplicationsProcessSafeOnes() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        android.content.SharedPreferences fromApp = activity.getApplication()
                .getSharedPreferences("core_test", android.content.Context.MODE_PRIVATE);

        assertTrue(fromApp instanceof app.prefs.ProcessSafePreferences);
        // The activity returns the same instance the application holds for that file, not a
        // separate wrapper.
        assertSame(fromApp, activity.getSharedPreferences("core_test", android.content.Context.MODE_PRIVATE));
    }
}
