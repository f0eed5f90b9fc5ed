/*
 * A horizontal progress bar built from two inflated children: a background bar, and a progress bar
 * whose width follows progress, a fraction from 0 to 1. The progress bar's color is blended
 * between color stops, which are ascending fractions in stops paired with colors in stopColors.
 * These are read from attributes as percentages, or default to two stops. An ObjectAnimator drives
 * the progress property through setProgress, so changes can be animated. If the bars have no size
 * yet, setProgress sets any zero child height to this view's height and animates to the requested
 * value once both are laid out.
 */
package com.syvano.hypervpn.mobile.views;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.syvano.hypervpn.R;
import com.syvano.hypervpn.mobile.fragments.connectedview.ColorGradientDrawable;
import com.syvano.utils.AppUtils;

public class TintableHorizontalProgressView extends FrameLayout {
    private View backgroundView;
    private View progressView;
    private ColorGradientDrawable backgroundDrawable;
    private ColorGradientDrawable progressDrawable;
    /**
     * The fraction currently shown. Only setProgress changes it, and only while the bar has a
     * size; setProgressOnly also sets it.
     */
    private float progress;
    /**
     * The target held while setProgress waits for the bars to be measured. It is reset to 0 once
     * the deferred animation starts.
     */
    private float pendingProgress;
    private ValueAnimator progressAnimator;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Ascending stop positions as fractions, the same length as stopColors. Both paths of init
     * keep the lengths equal.
     */
    private float[] stops;
    private int[] stopColors;
    private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    private boolean cornersApplied = false;

    public TintableHorizontalProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TintableHorizontalProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Index of the last stop strictly below progress, or -1 if there is none. With stops {0, 0.5},
     * 0.3 gives 0, 0.7 gives 1 and 0 gives -1.
     */
    private int segmentIndexBelow(float progress) {
        for (int i = stops.length - 1; i >= 0; i--) {
            if (stops[i] < progress) return i;
        }

        return -1;
    }


    /**
     * True when either the width or the height is positive, so a bar with a height but zero width
     * still counts as sized.
     */
    private boolean hasSize(View view) {
        return view != null &&
                (view.getWidth() > 0 || view.getHeight() > 0);
    }

    /**
     * Index of the first stop strictly above progress. When there is none it returns stops.length
     * + 1, which callers treat as out of range. With stops {0, 0.5}, 0.3 gives 1 and 0.7 gives 3.
     */
    private int firstStopAbove(float progress) {
        for (int i = 0; i < stops.length; i++)
            if (stops[i] > progress) return i;

        return stops.length + 1;
    }

    private int resolveColor(@ColorRes int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }

    /**
     * Fraction 0 maps to the first color and 1 to the last. Other values take the color of the
     * last stop at or below them, with the first color as the fallback.
     */
    private int colorForFraction(float fraction) {
        // Takes a stop value, not an index. With stops {0, 0.5} and colors {A, B}, 0.5 gives B and
        // 0.3 gives A.
        if (fraction == 0f) {
            return stopColors[0];
        }

        if (fraction == 1f) {
            return stopColors[stopColors.length - 1];
        }

        for (int i = stopColors.length - 1; i >= 0; i--) {
            if (fraction >= stops[i]) {
                return stopColors[i];
            }
        }

        return stopColors[0];
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TintableHorizontalProgressView);
        int gaps = ta.getResourceId(R.styleable.TintableHorizontalProgressView_progressStops, 0);
        int colors = ta.getResourceId(R.styleable.TintableHorizontalProgressView_progressColors, 0);
        ta.recycle();

        // If either array is missing, both are ignored and the defaults are used without
        // validation: stops at 0 and 0.5 with the connect start and end colors.
        if ((colors == 0) || (gaps == 0)) {
            // An empty view is loaded, with the default stops.
            View.inflate(getContext(), R.layout.include_custom_horizontal_progress_view, this);

            backgroundView = getChildAt(0);
            progressView = getChildAt(1);
            // Apply drawables
            backgroundDrawable = new ColorGradientDrawable();
            backgroundDrawable.setColor(
                    ContextCompat.getColor(getContext(), R.color.cool_down_background)
            );

            backgroundView.setBackground(backgroundDrawable);
            progressDrawable = new ColorGradientDrawable();

            progressView.setBackground(progressDrawable);
            // Apply progress animator
            progressAnimator = ObjectAnimator.ofFloat(this, "progress", 0f, 1f).setDuration(1500);
            progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            stops = new float[]{0.0f, 0.5f};
            stopColors = new int[]{resolveColor(R.color.connect_start), resolveColor(R.color.connect_end)};
            return;
        }

        int[] gapInts = getResources().getIntArray(gaps);
        TypedArray typedArray = getResources().obtainTypedArray(colors);
        int gapsLength = gapInts.length, colorsLength = typedArray.length();
        // Both arrays must have the same length, and a pair of single entries is rejected;
        // typedArray is recycled before the throw. Two empty arrays pass this check and fall back
        // to the defaults below.
        if ((gapInts.length != typedArray.length()) || ((colorsLength == 1) && (gapsLength == 1))) {
            typedArray.recycle();
            throw new IllegalStateException(
                    "Found incorrect sizes of gaps and color arrays on passed attributes. " +
                            "They must contain minimum of 2 values. " +
                            "Either leave them blank or use arrays that have more than 2 sizes. " +
                            "Gaps: " + gapsLength + ", colors: " + colorsLength
            );
        }

        if ((gapsLength == 0) && (colorsLength == 0)) {
            stops = new float[]{0.0f, 0.5f};

            stopColors = new int[]{
                    resolveColor(R.color.connect_start),
                    resolveColor(R.color.connect_end)
            };
        } else {
            stopColors = new int[colorsLength];
            stops = new float[gapsLength];
            // Colors and stops are filled in one loop, which relies on the equal lengths checked
            // above; a gap of 25 becomes the fraction 0.25.
            for (int i = 0; i < colorsLength; i++) {
                // Convert colors to resolved integers
                stopColors[i] = resolveColor(typedArray.getResourceId(i, 0));

                // Convert gap percentages to fractions
                stops[i] = gapInts[i] / 100f;
            }
        }

        typedArray.recycle();

        // Stops must strictly increase, so equal or falling neighbors such as {0, 50, 50} throw.
        for (int i = 0; i < stops.length - 1; i++) {
            if (stops[i] >= stops[i + 1])
                throw new IllegalArgumentException("Progress percentages should be in ascending order with distinct values, e.g. 0, 1, 2, 3 as separate items.");
        }

        View.inflate(getContext(), R.layout.include_custom_horizontal_progress_view, this);

        // The inflated layout must put the background bar at child 0 and the progress bar at child
        // 1.
        backgroundView = getChildAt(0);
        progressView = getChildAt(1);
        // Apply drawables
        backgroundDrawable = new ColorGradientDrawable();
        backgroundDrawable.setColor(
                ContextCompat.getColor(getContext(), R.color.cool_down_background)
        );

        backgroundView.setBackground(backgroundDrawable);
        progressDrawable = new ColorGradientDrawable();

        progressView.setBackground(progressDrawable);
        // Apply progress animator
        progressAnimator = ObjectAnimator.ofFloat(this, "progress", 0f, 1f).setDuration(1500);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

    }

    private boolean isIndexInRange(float[] array, int position) {
        return isBetween(0, array.length - 1, position);
    }

    private boolean isBetween(int startIncluded, int endIncluded, int value) {
        return value >= startIncluded && value <= endIncluded;
    }

    private boolean animateTo(float progress) {
        // Animates from the current progress. It returns false, doing nothing, when there is no
        // animator or the progress bar has no size yet, so the caller can fall back.
        boolean shouldAnimate = progressAnimator != null && hasSize(progressView);
        if (shouldAnimate) {
            // Cancelling first means the new animation starts from the value the cancelled one had
            // reached.
            if (progressAnimator.isRunning()) progressAnimator.cancel();
            progressAnimator.setFloatValues(this.progress, progress);
            progressAnimator.start();
        }

        return shouldAnimate;
    }

    @Keep
    public float getProgress() {
        return progress;
    }

    public void addProgressListener(ValueAnimator.AnimatorUpdateListener listener) {
        progressAnimator.addUpdateListener(listener);
    }

    public void cancelAnimation(@Nullable ValueAnimator.AnimatorUpdateListener listener) {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
    }

    /**
     * Blends the colors of the stops on either side of progress, by the fraction of progress
     * between them.
     */
    public int colorAt(float progress) {
        // With stops {0, 0.5} and colors {A, B}, a progress of 0.25 lies between stops 0 and 0.5,
        // so A and B are mixed evenly. Above 0.5 the upper stop becomes 1.0 and both colors are B,
        // so the color stays B.
        float startStop = lowerStop(progress);
        float endStop = upperStop(progress);

        float indexBasedFraction = (float) AppUtils.inverseLerp(startStop, endStop, progress);
        int endColor = upperColor(progress);
        int startColor = lowerColor(progress);

        return (int) colorEvaluator.evaluate(indexBasedFraction, startColor, endColor);
    }

    public int getCurrentProgressColor() {
        return colorAt(progress);
    }

    public float lowerStop(float progress) {
        int lowerStopIndex = segmentIndexBelow(progress);
        // An index of -1 maps to 0.0, and any other out-of-range index maps to 1.0.
        return isIndexInRange(stops, lowerStopIndex) ?
                stops[lowerStopIndex] :
                (lowerStopIndex == -1 ? 0.0f : 1.0f);
    }

    public int lowerColor(float progress) {
        return colorForFraction(lowerStop(progress));
    }

    public float upperStop(float progress) {
        int upperStopIndex = firstStopAbove(progress);
        // The out-of-range index from firstStopAbove maps to 1.0, so past the last stop the
        // segment runs to the full length of the bar.
        return isIndexInRange(stops, upperStopIndex) ?
                stops[upperStopIndex] :
                (upperStopIndex >= stops.length ? 1.0f : 0.0f);
    }

    public int upperColor(float progress) {
        return colorForFraction(upperStop(progress));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clears the drawables' callbacks so they no longer refer to this view after detach.
        progressDrawable.setCallback(null);
        backgroundDrawable.setCallback(null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // We apply the corners once this element gets it's size
        if (!cornersApplied) {
            // Set once, from the first reported height; later height changes keep that first
            // radius. A height of 24 px gives 12 px on each corner.
            float halfRadius = h / 2f;
            float[] radii = new float[]{
                    halfRadius,
                    halfRadius,
                    halfRadius,
                    halfRadius,
                    halfRadius,
                    halfRadius,
                    halfRadius,
                    halfRadius,
            };

            backgroundDrawable.setCornerRadii(radii);
            progressDrawable.setCornerRadii(radii);
            cornersApplied = true;
        }
    }

    @Keep
    public void setProgress(float progress) {
        FrameLayout.LayoutParams progressParams = (LayoutParams) progressView.getLayoutParams();
        FrameLayout.LayoutParams backgroundParams = (LayoutParams) backgroundView.getLayoutParams();
        // Once the bar has a size, each call, including every animator frame, sets its width as
        // the progress share of the background's width and recolors it through colorAt.
        if (hasSize(progressView)) {
            this.progress = progress;
            progressParams.width = (int) AppUtils.lerp(0.0, backgroundView.getWidth(), progress);
            progressView.requestLayout();
            if (progressDrawable != null) {
                progressDrawable.setColor(colorAt(progress));
            }
        } else {
            // Wait until both bars have a height, then animate to the pending progress.
            progressView.post(new Runnable() {
                @Override
                public void run() {
                    boolean notifiedLayoutChange = false;
                    // A child with zero height gets this view's height and a relayout. The check
                    // repeats every 100 ms until both children report a height.
                    if (progressView.getHeight() == 0) {
                        notifiedLayoutChange = true;
                        progressParams.height = getHeight();
                        progressView.requestLayout();
                    }

                    if (backgroundView.getHeight() == 0) {
                        notifiedLayoutChange = true;
                        backgroundParams.height = getHeight();
                        backgroundView.requestLayout();
                    }

                    if (notifiedLayoutChange) {
                        progressView.postDelayed(this, 100);
                        return;
                    }

                    layoutListener = null;
                    // Animates only when the target differs from the progress already shown,
                    // starting from this.progress.
                    if (pendingProgress != TintableHorizontalProgressView.this.progress) {
                        animateTo(pendingProgress);
                        pendingProgress = 0f;
                    }
                }
            });

            // Stored after posting; the posted runnable runs later, so it reads this value.
            pendingProgress = progress;
        }
    }

    public void removeProgressListener(ValueAnimator.AnimatorUpdateListener listener) {
        progressAnimator.removeUpdateListener(listener);
    }

    public void setProgressOnly(float progress) {
        // Stores the value without resizing, recoloring or animating, and the next animation
        // starts from it.
        this.progress = progress;
    }

    public void setProgressAnimated(float progress, boolean animate) {
        // Falls back to an immediate setProgress when animation is off or animateTo cannot run. On
        // an unmeasured bar, that path defers and then animates anyway.
        if (!animate || !animateTo(progress)) {
            setProgress(progress);
        }
    }
}
