package com.syvano.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleableRes;
import androidx.core.view.ViewCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import util.OnVisibilityChangedListener;
import util.SdkVersions;

/**
 * Static view helpers: running code once a view attaches or detaches, changing visibility, margins
 * and system UI flags, fading views, and reading theme attributes. The maps are static and keyed
 * by View, so an entry, and the view it holds, stays until its event fires.
 */
public class ViewUtils {

    /** Holds info callers wanted to know when view became available. */
    private static final Map<View, DeferredAction<View.OnAttachStateChangeListener>>
            attachListeners = new HashMap<>(0);

    /** Holds info callers wanted to know when detached from window. */
    private static final Map<View, DeferredAction<View.OnAttachStateChangeListener>>
            detachListeners = new HashMap<>(0);

    /** Holds all added visibility listeners to each registered view. */
    private static final Map<View, Set<OnVisibilityChangedListener>> viewActions;

    static {
        viewActions = new HashMap<>(0);
    }

    /**
     * Transforms the given typed value into resource ID. Used in {@link #getAttrResId(Context, int)}
     * to convert resolved attribute into resource ID.
     *
     * @param value the value to extract the resource ID from.
     * @return the parsed resource ID.
     */
    private static Integer getResourceId(@NonNull TypedValue value) {
        // This is 0 when the resolved value is not a resource reference.
        return value.resourceId;
    }

    /**
     * Transforms the given typed value into raw data. Used in {@link #getAttrInt(Context, int)} to
     * convert resolved attribute into raw data.
     *
     * @param value the value to extract the data from.
     * @return the parsed data.
     */
    private static Integer getData(@NonNull TypedValue value) {
        return value.data;
    }

    /**
     * Creates empty deffered action to be used as a mapping function in {@link
     * #runWhenAttached(View, Runnable)}.
     *
     * @return the created deferred action.
     */
    private static DeferredAction<View.OnAttachStateChangeListener> newAttachDeferred() {
        return new DeferredAction<>();
    }

    /**
     * Adds the given attach state listener to the specified view. Used as
     * an action to add attach listeners in {@link #runWhenAttached(View, Runnable)}.
     *
     * @param target the target to attach the listener to.
     * @param listener the listener to attach to the target.
     */
    private static void addAttachListener(View target, View.OnAttachStateChangeListener listener) {
        target.addOnAttachStateChangeListener(listener);
    }

    /**
     * Creates an empty deferred action to be used as a mapping function in {@link
     * #runWhenDetached(View, boolean, Runnable)}.
     *
     * @return the created deferred action.
     */
    private static DeferredAction<View.OnAttachStateChangeListener> newDetachDeferred() {
        return new DeferredAction<>();
    }

    /**
     * Adds the given attach state listener to the specified view. Used as
     * an action to add detach listeners in {@link #runWhenDetached(View, boolean, Runnable)}.
     *
     * @param target the target to attach the listener to.
     * @param listener the listener to attach to the target.
     */
    private static void addDetachListener(View target, View.OnAttachStateChangeListener listener) {
        target.addOnAttachStateChangeListener(listener);
    }

    /**
     * Sets the left margin to the given view if its layout params are margin layout params.
     *
     * @param target the view to set margin to.
     * @param marginLeft the left margin to be set.
     */
    private static void setLeftMarginNow(View target, final int marginLeft) {
        // Views whose layout params are not MarginLayoutParams have no margins, so the call leaves
        // them unchanged.
        if (target.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) target.getLayoutParams()).leftMargin = marginLeft;
            // The params were changed in place, so a layout pass is needed for the new margin to
            // take effect.
            target.requestLayout();
        }
    }

    /**
     * Sets the right margin to the given view if its layout params are margin layout params.
     *
     * @param target the view to set margin to.
     * @param marginRight the right margin to be set.
     */
    private static void setRightMarginNow(View target, final int marginRight) {
        // Views whose layout params are not MarginLayoutParams have no margins, so the call leaves
        // them unchanged.
        if (target.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) target.getLayoutParams()).rightMargin = marginRight;
            target.requestLayout();
        }
    }

    /**
     * Sets the visibility to the given view. Used as an action to set visibility in {@link
     * #setVisibilityIfChanged(View, int)}.
     *
     * @param target the view to set the visibility to.
     * @param visibility the new visibility.
     */
    private static void setVisibilityNow(View target, final int visibility) {
        target.setVisibility(visibility);
        // Listeners are notified after the change, on the same thread that made it.
        notifyVisibilityListeners(target, visibility);
    }

    /**
     * Notifies the corresponding listeners that the visibility of the given view has changed.
     *
     * @param target the view whose visibility has changed.
     * @param visibility the new visibility.
     */
    private static void notifyVisibilityListeners(@NonNull View target, int visibility) {
        // No entry means no listener is registered for this view.
        Set<OnVisibilityChangedListener> listeners = viewActions.get(target);
        if (listeners != null) {
            AppUtils.forEachItem(listeners,
                    listener -> notifyVisibility(target, visibility, listener));
        }
    }

    /**
     * Just notifies listener for given visibility.
     *
     * @param target the target whose visibility changed.
     * @param visibility the new visibility.
     * @param listener the listener to be notified.
     */
    private static void notifyVisibility(View target, int visibility, OnVisibilityChangedListener listener) {
        listener.onVisibilityChanged(target, visibility);
    }

    public static void withStyledAttributes(@NonNull Context context, @Nullable AttributeSet attrs,
                                            @StyleableRes int[] toExtract,
                                            @NonNull AppUtils.ItemAction<TypedArray> onExtract) {
        // The array is recycled as soon as onExtract returns, so onExtract must not keep the array
        // or read it later.
        TypedArray array = context.obtainStyledAttributes(attrs, toExtract);
        onExtract.consume(array);
        array.recycle();
    }


    /**
     * Flags are cleared only when all of them are set. For example, current 0x6 with flags 0x2
     * gives 0x4, but current 0x2 with flags 0x6 stays 0x2.
     */
    public static void removeSystemUiFlags(@Nullable View target, int flags) {
        if (target == null) return;

        // Remove flags -> view system ui without them
        if ((target.getSystemUiVisibility() & flags) == flags) {
            target.setSystemUiVisibility(target.getSystemUiVisibility() & ~flags);
        }
    }

    /**
     * Runs the given runnable when the specified view is attached to the window. When the view is
     * attached, the runnable is run. If that's not the case, attaches a listener to the specified
     * view and waits for the view to get attached to the window.
     *
     * @param target the target to wait until get attached to window.
     * @param runnable the runnable to run when the target gets attached to the window.
     */
    public static void runWhenAttached(@Nullable final View target, @NonNull final Runnable runnable) {
        if (target == null) return;

        // If the view is already attached, the runnable runs now and nothing is queued or
        // registered.
        if (ViewCompat.isAttachedToWindow(target)) {
            runnable.run();
            return;
        }

        // Obtain deffered calls for the current view.
        final DeferredAction<View.OnAttachStateChangeListener> deferred =
                AppUtils.getOrCreate(attachListeners, target, ViewUtils::newAttachDeferred);

        // A new listener is built on every call, but it is only added to the view when none is
        // registered yet. Later calls only queue their runnables.
        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Deliver runnables, mark state and remove listener.
                AppUtils.forEachItem(deferred.getPending(), Runnable::run);
                // Queued runnables run before markReady, in the order they were added.
                deferred.markReady();
                // Removes the listener that deliver registered, and clears consumed.
                deferred.retract(l -> target.removeOnAttachStateChangeListener(l));

                // Remove deferred calls for the current target.
                ViewUtils.attachListeners.remove(target);
            }


            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        };

        // Ready: run now. Not consumed: queue the runnable and register the listener. Consumed:
        // the listener is already registered, so just queue.
        if (deferred.isReady()) {
            runnable.run();
        } else if (!deferred.isConsumed()) {
            // Not delivered yet.
            deferred.addOrRun(runnable);
            // The value must be set before deliver, which passes it to the add action.
            deferred.setValue(listener);
            // This sets consumed, so further calls before attach only queue.
            deferred.deliver(l -> addAttachListener(target, l));
        } else {
            // Delivered, not ready.
            deferred.addOrRun(runnable);
        }
    }

    /**
     * If the view is not attached and forceDefer is false, the runnable runs at once. With
     * forceDefer true it always waits for the next detach, even on a view that is not attached
     * now.
     */
    public static void runWhenDetached(@Nullable final View target, boolean forceDefer,
                                       @NonNull final Runnable runnable) {
        if (target == null) return;

        if (!forceDefer && !ViewCompat.isAttachedToWindow(target)) {
            runnable.run();
            return;
        }

        // Obtain deferred calls for the current view.
        final DeferredAction<View.OnAttachStateChangeListener> deferred =
                AppUtils.getOrCreate(detachListeners, target, ViewUtils::newDetachDeferred);

        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }


            @Override
            public void onViewDetachedFromWindow(View v) {
                // Deliver runnables, mark state and remove listener.
                AppUtils.forEachItem(deferred.getPending(), Runnable::run);
                // Queued runnables run before markReady, in the order they were added.
                deferred.markReady();
                // Removes the listener that deliver registered, and clears consumed.
                deferred.retract(l -> target.removeOnAttachStateChangeListener(l));

                // Remove deferred calls for the current view.
                ViewUtils.detachListeners.remove(target);
            }
        };

        // Ready: run now. Not consumed: queue the runnable and register the listener. Consumed:
        // the listener is already registered, so just queue.
        if (deferred.isReady()) {
            runnable.run();
        } else if (!deferred.isConsumed()) {
            // Not delivered yet.
            deferred.addOrRun(runnable);
            // The value must be set before deliver, which passes it to the add action.
            deferred.setValue(listener);
            // This sets consumed, so further calls before detach only queue.
            deferred.deliver(l -> addDetachListener(target, l));
        } else {
            // Delivered, not ready.
            deferred.addOrRun(runnable);
        }
    }

    /**
     * Sets the {@link View#setVisibility(int)} of {@code target} to {@link View#GONE} if its
     * visibility is different than its desired value
     *
     * @param target the target to set the visibility to {@link View#GONE}
     */
    public static void setGone(@Nullable final View target) {
        setVisibilityIfChanged(target, View.GONE);
    }

    /**
     * Sets the {@link View#setVisibility(int)} of {@code target} to {@link View#INVISIBLE} if its
     * visibility is different than its desired value
     *
     * @param target the target to set the visibility to {@link View#INVISIBLE}
     */
    public static void setInvisible(@Nullable final View target) {
        setVisibilityIfChanged(target, View.INVISIBLE);
    }

    /**
     * Sets the {@link ViewGroup.MarginLayoutParams#leftMargin} of {@code target}  after it is
     * attached to the {@link android.view.Window} to {@code marginLeft}.
     *
     * @param target the target to set margin to
     * @param marginLeft the margin left to set on the target
     * @see #runWhenAttached(View, Runnable)
     */
    public static void setLeftMarginWhenAttached(@Nullable final View target, final int marginLeft) {
        if (target == null) return;

        // On a view that is not attached, the margin is applied in onViewAttachedToWindow. On an
        // attached view it is applied immediately.
        runWhenAttached(target, () -> setLeftMarginNow(target, marginLeft));
    }

    /**
     * Sets the {@link ViewGroup.MarginLayoutParams#rightMargin} of {@code target}  after it is
     * attached to the {@link android.view.Window} to {@code marginRight}.
     *
     * @param target the target to set margin to
     * @param marginRight the margin right to set on the target
     * @see #runWhenAttached(View, Runnable)
     */
    public static void setRightMarginWhenAttached(@Nullable final View target, final int marginRight) {
        if (target == null) return;

        // On a view that is not attached, the margin is applied in onViewAttachedToWindow. On an
        // attached view it is applied immediately.
        runWhenAttached(target, () -> setRightMarginNow(target, marginRight));
    }

    /**
     * Sets the status bar light mode on devices supporting it.
     * @param target a view which is part of the view hierarchy which hosts the activity window.
     * @param lightMode whether to set light mode or to remove it.
     */
    public static void setLightStatusBar(@Nullable View target, boolean lightMode) {

        // The support check comes before the null check, so on unsupported versions target is
        // never touched.
        final boolean lightStatusBarSupported = SdkVersions.LIGHT_STATUS_BAR_SUPPORTED;

        // Make sure light status bar is supported.
        if (!lightStatusBarSupported) return;

        // Get root view
        if (target == null) return;
        // System UI flags are set on the root of the hierarchy that contains target, not on target
        // itself.
        final View statusBar = target.getRootView();

        // System ui visibility.
        if (lightMode) {
            addSystemUiFlags(statusBar, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            removeSystemUiFlags(statusBar, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Sets the visibility of {@code target} to {@code desiredVisibility} only if its visibility is
     * different. Works only for {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}.
     *
     * @param target the target to set the visibility to
     * @param desiredVisibility the visibility to set
     */
    public static void setVisibilityIfChanged(@Nullable View target, int desiredVisibility) {
        // Only change the visibility when it differs from the current one.
        if (target != null && target.getVisibility() != desiredVisibility) {
            // The current visibility is read on the calling thread, but the change and the
            // listener calls go through runOnMainThread.
            runOnMainThread(() -> setVisibilityNow(target, desiredVisibility));
        }
    }

    /**
     * Simple method for setting visibility to visible.
     * see {@link #setVisibilityIfChanged(View, int)}
     *
     * @param target the view to be set visible
     */
    public static void setVisible(@Nullable View target) {
        setVisibilityIfChanged(target, View.VISIBLE);
    }

    public static boolean isVisible(@Nullable View target) {
        // A null view counts as not visible.
        return target != null && target.getVisibility() == View.VISIBLE;
    }

    /**
     * Converts the given quantity in sp to px using the given context.
     *
     * @param context the context to use metrics to.
     * @param sp the sp to convert to pixels.
     * @return the converted value.
     */
    public static int spToPx(@NonNull Context context, float sp) {
        // The cast truncates toward zero. For example, 10 sp at a scaled density of 2.75 is 27.5
        // px and returns 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Converts the given quantity in dp to px using the given context.
     *
     * @param context the context to use metrics to.
     * @param dp the dp to convert to pixels.
     * @return the converted value.
     */
    public static int dpToPx(@NonNull Context context, float dp) {
        // The cast truncates toward zero. For example, 3 dp at a density of 2.625 is 7.875 px and
        // returns 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Adds padding to the top of the given view keeping the left and right padding intact.
     *
     * @param target the target to add padding to.
     * @param toAdd the padding to add to the top.
     */
    public static void addPaddingTop(@Nullable View target, int toAdd) {
        // toAdd may be negative. For example, a top padding of 8 with toAdd -3 gives 5.
        if (target == null) return;

        // Keep left and right padding intact.
        target.setPadding(target.getPaddingLeft(), target.getPaddingTop() + toAdd,
                target.getPaddingRight(), target.getPaddingBottom());
    }

    /**
     * Appends the given system ui flags to the current system ui flags if they weren't present.
     *
     * @param target the target to append the flags to.
     * @param flags the flags to append.
     */
    public static void addSystemUiFlags(@Nullable View target, int flags) {
        // Make sure it's applicable.
        if (target == null) return;

        // Keep flags if they are already present.
        if ((target.getSystemUiVisibility() & flags) == flags) return;

        // Add flags.
        target.setSystemUiVisibility(target.getSystemUiVisibility() | flags);
    }

    /**
     * Visits depth first: a view comes before its children, and children go in index order.
     * Recursion depth equals tree depth, and a null view is skipped.
     */
    public static void forEachDescendant(View x, AppUtils.ItemAction<View> action) {
        if (x == null) return;

        // Self.
        action.consume(x);

        if (x instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) x).getChildCount(); i++) {
                forEachDescendant(((ViewGroup) x).getChildAt(i), action);
            }
        }
    }

    /**
     * AlphaAnimation only changes how the view is drawn, not its alpha property. That is why the
     * final state is set through visibility when the animation ends.
     */
    private static void startFadeOut(@NonNull View target, int duration,
                                     @Nullable AnimationListener listener, int destinationVisibility) {
        // Starts from the current alpha, so a view that is partly transparent does not jump to
        // fully opaque first.
        AlphaAnimation animation = new AlphaAnimation(target.getAlpha(), 0f);
        animation.setDuration(duration);
        AnimationListener alphaListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is made visible at the start so the fade can be seen even if it was
                // hidden.
                setVisible(target);
                if (listener != null)
                    listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Any other value adds no change, so the view stays visible from the start
                // callback.
                switch (destinationVisibility) {
                    case View.VISIBLE:
                        setVisible(target);
                        break;
                    case View.INVISIBLE:
                        setInvisible(target);
                        break;
                    case View.GONE:
                        setGone(target);
                        break;
                }

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }
        };
        animation.setAnimationListener(alphaListener);
        target.startAnimation(animation);
    }

    /**
     * duration comes first here, unlike startFadeOut.
     */
    private static void startFadeIn(int duration, @NonNull View target, @Nullable AnimationListener listener) {
        // Always starts from 0, whatever the current alpha is.
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setVisible(target);
                if (listener != null)
                    listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null)
                    listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null)
                    listener.onAnimationRepeat(animation);
            }
        });
        target.startAnimation(animation);
    }

    public static void fadeIn(@NonNull View target, int duration) {
        fadeInWithListener(target, duration, null);
    }

    public static void fadeInWithListener(@NonNull View target, int duration,
                                          @Nullable AnimationListener listener) {
        // The parameter is marked @NonNull, yet a null view is still accepted and ignored.
        if (target == null) {
            return;
        }
        // A visible view with alpha 0.95 is left alone. A visible view with alpha 0.5 fades in
        // starting from 0.
        if (target.getAlpha() >= 0.9f && isVisible(target)) {
            // Already shown
            return;
        }
        runOnMainThread(() -> startFadeIn(duration, target, listener));
    }

    public static void fadeOut(@NonNull View target) {
        // Fades over 300 ms and ends GONE.
        fadeOutWithDuration(target, 300, View.GONE);
    }

    public static void fadeOutWithDuration(@NonNull View target, int duration, int destinationVisibility) {
        fadeOutWithDurationAndListener(target, duration, destinationVisibility, null);
    }

    public static void fadeOutWithDurationAndListener(@NonNull View target, int duration, int destinationVisibility,
                                                      @Nullable AnimationListener listener) {
        // The parameter is marked @NonNull, yet a null view is still accepted and ignored.
        if (target == null) {
            return;
        }
        // Alpha below 0.9 counts as already faded out. For example, 0.5 returns without animating,
        // while an INVISIBLE view with alpha 1 is still animated.
        if (target.getAlpha() < 0.9f) {
            // Already faded out
            return;
        }
        if (target.getVisibility() == View.GONE) {
            // Already gone
            return;
        }
        runOnMainThread(() -> startFadeOut(target, duration, listener, destinationVisibility));
    }

    /**
     * Extracts the value of the attribute resource id. When the attributes is not found, returns
     * {@code 0}
     *
     * @param context the attribute resources.
     * @param attrInt the attribute int reference to lookup.
     * @return the extracted resource id or {@code 0}.
     */
    public static int getAttrResId(Context context, @AttrRes int attrInt) {
        // 0 is also what a failed lookup returns, so callers cannot tell a real 0 from an
        // unresolved attribute.
        if (context == null || attrInt == 0) {
            return 0;
        }

        return resolveAttrValue(context, attrInt, 0, ViewUtils::getResourceId);
    }

    /**
     * Extracts raw data of given attribute. When the attribute is not found, returns {@code 0}.
     *
     * @param context the context resources to be looked up in.
     * @param attrInt the attribute int to be looked up.
     * @return the looked up data or {@code 0} if none.
     */
    public static int getAttrInt(Context context, @AttrRes int attrInt) {
        // 0 is also what a failed lookup returns, so callers cannot tell a real data value of 0
        // from an unresolved attribute.
        if (context == null || attrInt == 0) {
            return 0;
        }

        return resolveAttrValue(context, attrInt, 0, ViewUtils::getData);
    }

    /**
     * Checks whether the given attribute can be resolved in the theme of the given context.
     *
     * @param context the context whose theme is looked up.
     * @param attrInt the attribute int reference to lookup.
     * @return {@code true} if the attribute is resolved, {@code false} otherwise.
     */
    public static boolean hasAttribute(Context context, @AttrRes int attrInt) {
        if (context == null || attrInt == 0) {
            return false;
        }

        // With resolveRefs true, a reference to another attribute is followed to its final value.
        return context.getTheme().resolveAttribute(attrInt, new TypedValue(), true);
    }

    /**
     * Tries to resolve the attribute value from the given context. When the attribute value is not
     * found, the {@code defValue} is returned.
     *
     * @param context the context resources to be looked up in.
     * @param attrInt the attribute int to be looked up.
     * @param defValue the default value.
     * @param resolver the mapping from the resolved value to expected value.
     * @param <T> the type of the returned value.
     * @return the looked up value or {@code defValue}.
     */
    private static <T> T resolveAttrValue(@NonNull Context context,
                                          @AttrRes int attrInt,
                                          @Nullable T defValue,
                                          AppUtils.Mapper<TypedValue, T> resolver) {
        TypedValue typedValue = new TypedValue();
        boolean resolved = context.getTheme().resolveAttribute(attrInt, typedValue, true);
        if (resolved) {
            // The resolver chooses which field of the resolved value is returned, such as
            // resourceId or data.
            return resolver.apply(typedValue);
        }

        String resName = "getResourceIdOfAttribute: Failed to resolve attribute "
                + context.getResources().getResourceEntryName(attrInt);
        // defValue may be null. Both callers pass 0, which is unboxed to int.
        return defValue;
    }

    private static void runOnMainThread(Runnable toRun) {
        // The runnable may run later rather than inline, so callers must not rely on its effects
        // right after this returns.
        AppUtils.runOnMainThread(toRun);
    }

}
