/*
 * Coordinates the animators of several AnimationData objects bound to one activity. The manager
 * registers as each object's callback, and every reported animator is mapped back to its view and
 * data and gets the manager as listener. Once as many animators are known as there are views, the
 * manager counts as ready and runs the actions queued until then. The first start in a batch fixes
 * the direction and notifies the state listener; the end that completes one per view notifies the
 * end and resets the count. Destroying an activity of the bound class runs cleanup.
 */
package animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Choreographer;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import util.BoundedQueue;

public class AnimationManager implements Animator.AnimatorListener, ViewAnimatorCallback, ValueAnimator.AnimatorUpdateListener {
    /**
     * Filled by onAnimatorReady; its size decides readiness.
     */
    private final Map<Animator, View> animatorViews = new HashMap<>();
    /**
     * The builder's map itself; cleanup clears it.
     */
    private final Map<View, AnimationData> views;
    private final Map<Animator, AnimationData> animatorData = new HashMap<>();
    private final String activityName;
    private final Choreographer choreographer = Choreographer.getInstance();
    /**
     * Actions requested before readiness, drained by runPending once ready.
     */
    private final Queue<Runnable> pendingActions = new BoundedQueue<>(10);
    private AnimationStateListener stateListener;
    /**
     * True when the batch began with a non-reversed animator; picks the listener method for both
     * start and end.
     */
    private boolean forward = false;
    private boolean ready = false;
    /**
     * runningCount counts animations started but not yet ended; endedCount counts ends since the
     * last completed batch.
     */
    private int runningCount = 0, endedCount = 0;

    public AnimationManager(Activity bindActivity, Map<View, AnimationData> views) {
        this.views = views;
        // Kept as a class name, so the destroy check below matches any instance of the same
        // activity class.
        this.activityName = bindActivity.getClass().getName();
        bindActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private String activityNameOf(Activity activity) {
                return activity.getClass().getName();
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Unregistering before cleanup keeps this callback from acting on later destroys.
                if (mapIfNotNull(activity, "", this::activityNameOf).equals(activityName)) {
                    if (activity.getApplication() != null) {
                        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }

                    cleanup();
                }
            }
        });

        // Animators already built are reported at once by setCallback, so readiness may be reached
        // inside this loop.
        for (AnimationData animationData : views.values()) {
            animationData.setCallback(this);
        }
    }

    private void updateViews(long nanos) {
        // No rebuild happens while any animation runs.
        if (isAnimating()) return;
        // initWhenLaidOut builds a fresh animator per view, which reaches onAnimatorReady and gets
        // this manager as listener again.
        AppUtils.forEachEntry(views, AnimationManager::relayout);
    }

    private void scheduleUpdate() {
        // Runs updateViews on a frame about 300 ms later.
        Choreographer.getInstance().postFrameCallbackDelayed(this::updateViews, 300);
    }
    private void refreshAll() {
        for (AnimationData data : views.values()) {
            data.applyStartPosition();
        }
    }

    private interface ValueMapper<T, U> {
        U apply(@NonNull T value);
    }

    public static Builder builder(Activity activity) {
        return new Builder(activity);
    }
    private <T, U> U mapIfNotNull(T value, U defValue, ValueMapper<T, U> mapper) {
        U cast;
        if (value != null) {
            cast = mapper.apply(value);
        } else {
            cast = defValue;
        }

        return cast;
    }

    private boolean isAnimatorReversed(Animator animator) {
        // Unknown animators count as not reversed.
        return mapIfNotNull(animatorData.get(animator), false, (input) -> input.isReversed());
    }

    private void applyAnimatorVisibility(Animator animation, View value) {
        acceptIfNotNull(animatorData.get(animation), (input) -> {
            applyVisibility(value, input);
        });
    }

    private static void applyVisibility(View view, AnimationData animationData) {
        view.setVisibility(animationData.getVisibility());
    }

    private static void makeVisible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void relayout(View view, AnimationData animationData) {
        animationData.initWhenLaidOut();
    }

    public void postUpdate() {
        runWhenReady(this::scheduleUpdate);
    }
    private void removeListenerWhenIdle(Animator animation) {
        // Removal is deferred to a frame callback; if it throws, tryAccept reports false and the
        // callback is posted again for the next frame.
        choreographer.postFrameCallback(new Choreographer.FrameCallback() {
            private void removeListener(Animator animator) {
                animator.removeListener(AnimationManager.this);
            }

            @Override
            public void doFrame(long frameTimeNanos) {
                if (!tryAccept(animation, this::removeListener)) {
                    choreographer.postFrameCallback(this);
                }
            }
        });
    }

    /**
     * Returns true when there is nothing to do or the action succeeded, false when it threw; the
     * throwable is dropped.
     */
    private <T> boolean tryAccept(T value, ValueConsumer<T> action) {
        if (value == null) return true;

        try {
            action.accept(value);
            return true;
        } catch (Throwable ignored) {
        }

        return false;
    }
    private interface ValueConsumer<T> {
        void accept(@NonNull T value);
    }

    private <T> void acceptIfNotNull(T value, ValueConsumer<T> action) {
        if (value != null) {
            action.accept(value);
        }
    }
    private void toggleReverse(Animator animator) {
        // Flips the data's reversed flag after each end, so the flag alternates with every
        // completed run.
        if (animator instanceof ValueAnimator) {
            acceptIfNotNull(animatorData.get(animator), AnimationData::reverse);
        }
    }

    private void cancelAll() {
        for (AnimationData data : views.values()) {
            if (data.getAnimator() != null) {
                data.getAnimator().cancel();
            }
        }
    }
    public void postRefreshAll() {
        runWhenReady(this::refreshAll);
    }

    public void setStateListener(AnimationStateListener stateListener) {
        this.stateListener = stateListener;
    }

    private void notifyEnd() {
        if (this.stateListener != null) {
            // forward was fixed by the batch's first start, so the end reports the same direction
            // as the start.
            if (this.forward) {
                this.stateListener.onEnd();
            } else {
                this.stateListener.onEndReverse();
            }
        }
    }

    private void notifyStart() {
        if (this.stateListener != null) {
            if (this.forward) {
                this.stateListener.onStart();
            } else {
                this.stateListener.onStartReverse();
            }
        }
    }
    @Override
    public void onAnimationStart(Animator animation) {
        acceptIfNotNull(animatorViews.get(animation), AnimationManager::makeVisible);
        // Only the first of overlapping starts fixes the direction and notifies; later ones just
        // raise the count.
        if (++runningCount == 1) {
            forward = !isAnimatorReversed(animation);
            notifyStart();
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The flag flips first, so the check below reads the new state: after ALPHA's first run it
        // becomes true and getVisibilityFor(true) gives GONE; after its second run it is false and
        // visibility is left as it is.
        toggleReverse(animation);
        if (isAnimatorReversed(animation)) {
            acceptIfNotNull(animatorViews.get(animation), (input) -> {
                applyAnimatorVisibility(animation, input);
            });
        }
        removeListenerWhenIdle(animation);
        --runningCount;
        // With three views, the third end fires notifyEnd and restarts the count at zero.
        if (++endedCount == views.size()) {
            notifyEnd();
            endedCount = 0;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        new StringBuilder().append("Animating view with value: ").append(animation.getAnimatedValue());
    }

    @Override
    public void onAnimatorReady(View view, ValueAnimator animator) {
        // A view missing from the map still has its animator tracked and listened to, but gets no
        // data mapping.
        AnimationData animationData = views.get(view);
        animatorViews.remove(animator);
        animatorViews.put(animator, view);
        // Removing before adding keeps the manager from being attached twice when the same
        // animator is reported again.
        animator.removeListener(this);
        animator.addListener(this);
        if (animationData != null) {
            animatorData.remove(animator);
            animatorData.put(animator, animationData);
        }

        // Readiness is set once tracked animators reach the number of views and is not reset here.
        if (animatorViews.size() >= views.size()) {
            ready = true;
            runPending();
        }
    }

    private void runPending() {
        AppUtils.drainQueue(pendingActions, Runnable::run);
    }

    private void runWhenReady(Runnable runnable) {
        // Before readiness the action waits in pendingActions.
        if (ready) {
            runnable.run();
        } else {
            pendingActions.offer(runnable);
        }
    }

    public void cleanup() {
        for (AnimationData data : views.values()) {
            if (data.hasAnimator()) {
                // Listeners come off first, so the cancels below do not reach onAnimationEnd here.
                data.requireAnimator().removeAllListeners();
            }
        }

        cancelAll();
        // When ready, this applies start positions at once, while views is still filled.
        postRefreshAll();

        animatorViews.clear();
        views.clear();
        animatorData.clear();
    }

    public boolean isAnimating() {
        return runningCount > 0;
    }

    public static class Builder {
        private final Activity activity;
        private final Map<View, AnimationData> views = new HashMap<>();

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder addView(AnimationData animationData) {
            // A later entry for the same view replaces the earlier one.
            views.remove(animationData.getView());
            views.put(animationData.getView(), animationData);
            return this;
        }

        public AnimationManager build() {
            // The manager keeps this map, not a copy.
            return new AnimationManager(activity, views);
        }
    }
}
