/*
 * Decides whether the app is in the foreground by counting started activities through the
 * application's lifecycle callbacks, and notifies registered listeners when that state flips. Each
 * start and stop recomputes the state; a change calls dispatchStateChange, which notifies
 * listeners and hands the tasks queued for the new state to a single-thread executor. Going to the
 * background also schedules a delayed re-check, which a later return to the foreground cancels. An
 * activity recreated for a configuration change is remembered by class name so its brief
 * stop-then-start still counts as foreground.
 */
package appstate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.prefs.ActivityLifecycleDispatcher;
import app.prefs.ActivityLifecycleListener;

import com.syvano.utils.AppUtils;
import com.syvano.utils.TrackingThreadPoolExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import util.BoundedQueue;

public class ForegroundTracker implements AppState, ActivityLifecycleListener {
    private final Application application;
    /**
     * One core thread over an unbounded queue, so drained tasks run one at a time in the order
     * they were queued.
     */
    private final TrackingThreadPoolExecutor executor
            = new TrackingThreadPoolExecutor(1, 1,
            0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    /**
     * Posted 500 ms after a background transition; it fires onBackgroundCheck only if the app
     * still reads as background at that point.
     */
    private final Runnable backgroundCheck = () -> notifyBackgroundListeners();
    private final List<StateListener> listeners = new ArrayList<>(3);
    /**
     * Class names of activities stopped or destroyed while changing configuration; an entry is
     * removed when an activity of that class is created or started.
     */
    private final Set<String> configChangingActivities = new HashSet<>(0);
    /**
     * Tasks waiting for the next foreground or background transition, capped at five entries each
     * and emptied when that transition is dispatched.
     */
    private final Queue<Runnable> foregroundTasks = new BoundedQueue<>(5);
    private final Queue<Runnable> backgroundTasks = new BoundedQueue<>(5);
    private boolean inForeground = false;
    private int createdCount = 0;
    private int startedCount = 0;

    static ForegroundTracker instance;

    public ForegroundTracker(Application app) {
        this.application = app;
        this.application.registerActivityLifecycleCallbacks(this);
        // After 200 ms the state is read from process visibility and dispatched, even if it
        // matches the default false.
        AppUtils.runAfterDelay(200L, () -> checkInitialState(app));
    }

    private void updateForegroundState() {
        final boolean hasStartedActivities = startedCount > 0;
        final boolean hasConfigurationChange = configChangingActivities.size() > 0;

        final boolean newInForegroundState = hasStartedActivities || hasConfigurationChange;
        if (newInForegroundState != inForeground) {
            inForeground = newInForegroundState;
            dispatchStateChange();
        }
    }

    private void notifyBackgroundListeners() {
        // isInForeground also consults process importance, so a foreground-service or perceptible
        // process suppresses the callback.
        if (!isInForeground()) {
            AppUtils.forEachItem(listeners, StateListener::onBackgroundCheck);
        }
    }

    private void checkInitialState(Application app) {
        inForeground = ProcessUtils.isAppVisible(app);
        dispatchStateChange();
    }

    private void dispatchStateChange() {
        if (inForeground) {
            // Cancelling first stops a pending background check from firing after the app has
            // returned to the foreground.
            AppUtils.cancelTask(backgroundCheck);
            AppUtils.forEachItem(listeners, StateListener::onForeground);
            AppUtils.drainQueue(foregroundTasks, executor::execute);
        } else {
            AppUtils.forEachItem(listeners, StateListener::onBackground);
            AppUtils.drainQueue(backgroundTasks, executor::execute);
            AppUtils.runAfterDelay(500L, backgroundCheck);
        }
    }

    @Override
    public boolean isInForeground() {
        // Broader than the inForeground field: it also answers true when the process importance is
        // foreground, foreground service or perceptible, even with no activity started.
        return hasActiveActivities()
                || configChangingActivities.size() > 0
                || ProcessUtils.isAppForeground(application);
    }

    public boolean hasActiveActivities() {
        return startedCount > 0 || configChangingActivities.size() > 0;
    }

    @Override
    protected void finalize() throws Throwable {
        this.application.unregisterActivityLifecycleCallbacks(this);
        super.finalize();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        createdCount += 1;
        configChangingActivities.remove(activity.getClass().getName());
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (activity.isChangingConfigurations()) {
            configChangingActivities.add(activity.getClass().getName());
        }

        createdCount = Math.max(0, createdCount - 1);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityLifecycleDispatcher.onActivityPaused(this, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityLifecycleDispatcher.onActivityResumed(this, activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ActivityLifecycleDispatcher.onActivitySaveInstanceState(this, activity, outState);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedCount += 1;
        configChangingActivities.remove(activity.getClass().getName());
        updateForegroundState();
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Keeps the count from going below zero on a stop with no matching start.
        if (startedCount > 0) startedCount -= 1;

        // Marking before recomputing keeps a rotation reading as foreground: one started activity
        // stopping takes the count from 1 to 0, but the marked class keeps the state true until
        // its replacement starts.
        if (activity.isChangingConfigurations()) {
            configChangingActivities.add(activity.getClass().getName());
        }

        updateForegroundState();
    }
}
