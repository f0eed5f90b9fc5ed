/*
 * Builds and holds one ValueAnimator for a target view, moved or faded relative to an anchor view
 * according to its AnimationType. Construction waits until the views have a size, using one-shot
 * global layout listeners, before building. refresh then lifts parent clipping for slides and asks
 * the type for offsets and an animator. Each new non-null animator goes to the registered
 * ViewAnimatorCallback, whether the callback was set before or after the animator appeared. A
 * reversed flag, flipped only while an animator exists, selects which visibility the type reports.
 */
package animation;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import util.ResultCallable;

public class AnimationData {
    private final float[] offsets = new float[2];
    private final float[] swappedOffsets = new float[2];
    private final View targetView;
    private final View anchorView;
    @Nullable
    private ValueAnimator animator;
    @Nullable
    private ViewAnimatorCallback callback;
    private final AnimationType type;
    /**
     * Starts false; reverse() toggles it, and getVisibility passes it straight to the type.
     */
    private boolean reversed = false;

    /**
     * When both views are already sized, the animator is built here, before any callback can be
     * set; setCallback reports it later.
     */
    public AnimationData(View targetView, View anchorView, AnimationType type) {
        this.targetView = targetView;
        this.anchorView = anchorView;
        this.type = type;
        initWhenLaidOut();

    }

    public AnimationData(View targetView, View anchorView, AnimationType type, ResultCallable<Boolean> animateAtStart) {
        this.targetView = targetView;
        this.anchorView = anchorView;
        this.type = type;
        initWhenLaidOut();
    }

    /**
     * Returns true for an empty argument list; here it checks the two layout flags shared by the
     * slide listeners.
     */
    private boolean allTrue(AtomicBoolean... values) {
        for (AtomicBoolean value : values) {
            if (!value.get()) return false;
        }

        return true;
    }

    /**
     * A view counts as sized when either dimension is positive, so a 0 by 40 view passes; null
     * never does.
     */
    private boolean hasSize(View view) {
        return view != null && (view.getWidth() > 0 || view.getHeight() > 0);
    }

    private void initAnimator() {

        // The type returns {start, end}; for slides these depend on current window positions, so
        // this must run after layout.
        float[] computedOffsets = type.computeOffsets(targetView, anchorView);
        offsets[0] = computedOffsets[0];
        offsets[1] = computedOffsets[1];
        swappedOffsets[0] = computedOffsets[1];
        swappedOffsets[1] = computedOffsets[0];
        // setAnimator also hands the new animator to the callback, if one is set.
        setAnimator(type.createAnimator(targetView, computedOffsets));
    }

    private void refresh() {
        // Clipping is lifted before the animator is built, so a sliding view is not cut off by an
        // ancestor's bounds once it moves.
        disableParentClipping();
        initAnimator();
    }

    private void disableParentClipping() {
        // Only slide types move the view; fades leave ancestors untouched.
        if (!type.isSlide()) return;

        Object parent = targetView;
        // Climbs from the target through each ancestor View and turns clipping off on each
        // ViewGroup; it stops when getParent returns null or a parent that is not a View.
        while (parent instanceof View && (parent = ((View) parent).getParent()) != null) {
            if (parent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) parent;
                // getClipChildren exists only from API 18, so older levels set the flag without
                // reading it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (parentGroup.getClipChildren()) {
                        parentGroup.setClipChildren(false);
                    }
                } else {
                    parentGroup.setClipChildren(false);
                }

                // getClipToPadding exists only from API 21, so earlier levels set it
                // unconditionally.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (parentGroup.getClipToPadding()) {
                        parentGroup.setClipToPadding(false);
                    }
                } else {
                    parentGroup.setClipToPadding(false);
                }
            }
        }
    }

    @Nullable
    public ValueAnimator getAnimator() {
        return animator;
    }

    /**
     * Equality and hash use only the target view, so two instances for the same view are equal
     * whatever their anchor, type or state.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnimationData)) return false;

        AnimationData that = (AnimationData) o;
        return targetView != null ? targetView.equals(that.targetView) : that.targetView == null;
    }

    public int getVisibility() {
        return type.getVisibilityFor(isReversed());
    }

    public View getView() {
        return targetView;
    }

    @Override
    public int hashCode() {
        return targetView != null ? targetView.hashCode() : 0;
    }

    public boolean hasAnimator() {
        return animator != null;
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * Slides need both views sized, because their offsets come from window bounds. Other types
     * wait only for the anchor. When both views already have a size, the slide animator is rebuilt
     * at once, lifting parent clipping first. Otherwise the rebuild runs once, in whichever layout
     * listener sets the second flag.
     */
    protected void initWhenLaidOut() {
        if (type.isSlide()) {
            if (!hasSize(targetView) || !hasSize(anchorView)) {
                // AtomicBoolean serves as a mutable flag both anonymous listeners can share; each
                // starts as the view's current sized state, so an already sized view gets no
                // listener.
                final AtomicBoolean targetAtomic = new AtomicBoolean(hasSize(targetView));
                final AtomicBoolean container = new AtomicBoolean(hasSize(anchorView));
                if (!targetAtomic.get()) {
                    targetView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // removeOnGlobalLayoutListener throws on an observer that is no longer
                            // alive, hence the check; removing makes each listener fire once.
                            if (targetView.getViewTreeObserver().isAlive()) {
                                targetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                            targetAtomic.set(true);
                            // Whichever listener fires second sees both flags set and rebuilds;
                            // the first one returns without building.
                            if (allTrue(container, targetAtomic)) {
                                refresh();
                            }
                        }
                    });
                }

                if (!container.get()) {
                    anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (anchorView.getViewTreeObserver().isAlive()) {
                                anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                            container.set(true);
                            if (allTrue(container, targetAtomic)) {
                                refresh();
                            }
                        }
                    });
                }
            } else {
                refresh();
            }
        } else {
            // Fades get fixed offsets without reading positions, yet still wait for the anchor to
            // have a size.
            if (!hasSize(anchorView)) {
                anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (anchorView.getViewTreeObserver().isAlive()) {
                            anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        refresh();
                    }
                });
            } else {
                refresh();
            }
        }
    }

    /**
     * Throws NullPointerException until an animator has been built.
     */
    @NonNull
    public ValueAnimator requireAnimator() {
        return Objects.requireNonNull(animator);
    }

    /**
     * Moves the view to the first offset, e.g. translation 0 for a slide or alpha 1 for ALPHA; the
     * type skips alpha while the view is not shown.
     */
    public void applyStartPosition() {
        float[] computedOffsets = type.computeOffsets(targetView, anchorView);
        type.applyOffset(targetView, computedOffsets[0]);
    }

    /**
     * Does nothing while no animator exists.
     */
    public void reverse() {
        if (animator != null) {
            reversed = !reversed;
        }
    }

    /**
     * Replaces any earlier animator; null clears it without telling the callback.
     */
    public void setAnimator(@Nullable ValueAnimator animator) {
        this.animator = animator;
        if (animator != null && callback != null) {
            callback.onAnimatorReady(targetView, animator);
        }
    }

    /**
     * The callback is always stored and told by each later non-null setAnimator. If an animator
     * already exists, it is also told at once.
     */
    public void setCallback(@Nullable ViewAnimatorCallback callback) {
        this.callback = callback;
        if (hasAnimator() && callback != null) {
            callback.onAnimatorReady(targetView, animator);
        }
    }

    @Override
    public String toString() {
        return "AnimationData{" +
                "animationType=" + type +
                ", isReversed=" + reversed +
                '}';
    }
}
