/*
 * Defers fragment transactions on a host activity until they can run without hitting saved state.
 * scheduleWhenSafe runs an action at once when the host is interactive and its state is not saved;
 * otherwise it parks either a main-looper retry runnable or a host lifecycle callback in one of
 * two maps, keyed by the action. When the host resumes, the callback unregisters itself and the
 * whole check runs again, while cancelAll undoes everything still parked. The maps are
 * unsynchronized HashMaps that main-looper callbacks also modify.
 */
package app.drateza.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.syvano.core.BgnBaseActivity;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class LifecycleTasks {
    private final BgnBaseActivity host;

    private final FragmentManager fragmentManager;
    /**
     * One pending retry per action, compared by the action's equals, so scheduling the same action
     * again replaces its earlier retry instead of adding a second one.
     */
    private final Map<FragmentAction, Runnable> pendingRunnables = new HashMap<>(0);
    /**
     * Callbacks waiting for the host to resume, one per action, under the same
     * replace-on-reschedule rule as the retries.
     */
    private final Map<FragmentAction, LifecycleCallbacks<BgnBaseActivity>> pendingCallbacks = new HashMap<>(0);
    /**
     * Bound to the main looper, so retries run on the UI thread in the order they were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LifecycleTasks(BgnBaseActivity host) {
        this.host = host;
        this.fragmentManager = host.getSupportFragmentManager();
    }

    public interface FragmentAction {
        void execute(FragmentManager fragmentManager);
    }

    private void removeCallbacks(FragmentAction action, Runnable callback) {
        handler.removeCallbacks(callback);
    }

    private void removeLifecycleCallback(FragmentAction action, LifecycleCallbacks<BgnBaseActivity> callback) {
        host.removeLifecycleCallbacks(callback);
    }

    /**
     * Each parked retry and resume callback is unregistered before the maps are cleared, because
     * the maps hold the only references needed to remove them.
     */
    public void cancelAll() {
        AppUtils.forEachEntry(pendingRunnables, this::removeCallbacks);
        AppUtils.forEachEntry(pendingCallbacks, this::removeLifecycleCallback);

        pendingRunnables.clear();
        pendingCallbacks.clear();
    }

    /**
     * Executes the action when the host activity is both interactive and state isn't saved.
     *
     * @param action The action to execute.
     */
    public void scheduleWhenSafe(FragmentAction action) {
        // A destroyed fragment manager can never take the action, so it is dropped without being
        // parked.
        if (fragmentManager.isDestroyed())
            return;

        if (host.isInteractive()) {
            if (fragmentManager.isStateSaved()) {
                // Captured once, so the one-second window counts from this call and not from each
                // repost.
                long startTime = SystemClock.elapsedRealtime();
                // Retries until the state is restored, giving up after one second.
                Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        // Once state is no longer saved, the action runs and its entry is
                        // released; if the window has passed, nothing is reposted and the action
                        // never executes.
                        if (!fragmentManager.isStateSaved()) {
                            action.execute(fragmentManager);
                            pendingRunnables.remove(action);
                        } else if ((SystemClock.elapsedRealtime() - startTime < 1000)) {
                            handler.post(this);
                        }
                    }
                };

                // put returns any retry left by an earlier call with the same action, and removing
                // it from the handler keeps one live retry chain, so two calls while state is
                // saved leave only one runnable posted.
                Runnable previous = pendingRunnables.put(action, callback);
                if (previous != null)
                    handler.removeCallbacks(previous);
                handler.post(callback);
                return;
            }

            // Interactive and not saved, so the action runs synchronously on the caller's thread.
            action.execute(fragmentManager);
        } else {
            // Not interactive: wait for the host to resume, then run the whole check again.
            LifecycleCallbacks<BgnBaseActivity> callback =
                    new LifecycleCallbacks<BgnBaseActivity>() {
                        @Override
                        public void onHostPause(@NonNull BgnBaseActivity host) {
                            // Clears every message on this handler, which drops the pending
                            // retries of all actions when the host pauses.
                            handler.removeCallbacksAndMessages(null);
                        }

                        @Override
                        public void onHostResume(@NonNull BgnBaseActivity host) {
                            // Removal comes first so this callback fires only once; the recursive
                            // call then re-checks destruction, interactivity and saved state from
                            // the start.
                            LifecycleTasks.this.host.removeLifecycleCallbacks(this);
                            pendingCallbacks.remove(action);
                            scheduleWhenSafe(action);
                        }
                    };

            // A callback left by an earlier call for the same action is unregistered, so a resume
            // runs the action once.
            LifecycleCallbacks<BgnBaseActivity> previous = pendingCallbacks.put(action, callback);
            if (previous != null)
                host.removeLifecycleCallbacks(previous);
            host.addLifecycleCallbacks(callback);
        }
    }
}
