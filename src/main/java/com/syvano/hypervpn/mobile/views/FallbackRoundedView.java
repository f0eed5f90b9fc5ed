/*
 * A FrameLayout that paints its own rounded background from XML attributes or setters, with an
 * optional pressed-state color standing in for a ripple. Every setter stores its value and calls
 * applyBackground. That method rebuilds the background drawable only when the radius, background
 * color or ripple color differ from the values it last saw. With auto radius on (the default), the
 * radius stays 0 until a one-shot pre-draw listener sets it to half the view's height.
 */
package com.syvano.hypervpn.mobile.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.hypervpn.R;

public class FallbackRoundedView extends FrameLayout implements RoundedCornerView {
    private int backgroundColor;
    private int rippleColor;
    private float radius;
    private boolean useAutoRadius;

    /**
     * Values from the previous applyBackground call. They start at 0, so a transparent,
     * zero-radius setup never triggers a rebuild.
     */
    private float lastRadius;
    private int lastBackgroundColor;
    private int lastRippleColor;

    public FallbackRoundedView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FallbackRoundedView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FallbackRoundedView);
        backgroundColor = typedArray.getColor(R.styleable.FallbackRoundedView_roundedBackgroundColor, Color.TRANSPARENT);
        rippleColor = typedArray.getColor(R.styleable.FallbackRoundedView_roundedRippleColor, Color.TRANSPARENT);
        radius = typedArray.getDimension(R.styleable.FallbackRoundedView_roundedCornerRadius, 0f);
        useAutoRadius = typedArray.getBoolean(R.styleable.FallbackRoundedView_roundedRadiusAuto, true);
        typedArray.recycle();

        if (useAutoRadius) {
            // Any radius read from XML is discarded when auto radius is on.
            radius = 0;

            // We'll execute this a bit later, as guessing fo the height is prone to error at this stage.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    // Runs once, on the first pre-draw pass; a height of 48 px gives a 24 px
                    // radius.
                    setRadius(getHeight() / 2f);
                    return true;
                }
            });
        } else {
            applyBackground();
        }
    }

    @ColorInt
    private static int blendOver(@ColorInt int bottomColor, @ColorInt int topColorTransparency) {
        int cleanTopColor = Color.argb(255,
                Color.red(bottomColor),
                Color.green(bottomColor),
                Color.blue(bottomColor)
        );
        float t = 1 - Color.alpha(bottomColor) / 255f;
        return blendColors(cleanTopColor, topColorTransparency, t);
    }

    @ColorInt
    private static int blendColors(@ColorInt int from, @ColorInt int to, @FloatRange(from = 0, to = 1) float ratio) {
        // The ratio is clamped to [0, 1]: 0 returns from and 1 returns to. Each channel is
        // interpolated linearly and truncated toward zero.
        if (ratio > 1f) ratio = 1f;
        else if (ratio < 0f) ratio = 0f;

        float iRatio = 1.0f - ratio;

        int a = (int) ((Color.alpha(from) * iRatio) + (Color.alpha(to) * ratio));
        int r = (int) ((Color.red(from) * iRatio) + (Color.red(to) * ratio));
        int g = (int) ((Color.green(from) * iRatio) + (Color.green(to) * ratio));
        int b = (int) ((Color.blue(from) * iRatio) + (Color.blue(to) * ratio));

        return a << 24 | r << 16 | g << 8 | b;
    }

    private void applyBackground() {
        if (radius != lastRadius || backgroundColor != lastBackgroundColor || rippleColor != lastRippleColor) {
            // Eight values, an x and a y radius for each of the four corners, as
            // GradientDrawable.setCornerRadii expects.
            final float[] corners = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            Drawable background = null;

            if (backgroundColor != Color.TRANSPARENT) {
                if (rippleColor != Color.TRANSPARENT) {
                    // In order to simulate the ripple effect, we're going to require additional work.
                    // Both clicked and normal drawable are required at the same time.
                    StateListDrawable stateListDrawable = new StateListDrawable();
                    background = stateListDrawable;

                    GradientDrawable clickedReceiver = new GradientDrawable();
                    clickedReceiver.setCornerRadii(corners);
                    clickedReceiver.setColor(blendOver(rippleColor, backgroundColor));

                    GradientDrawable normalReceiver = new GradientDrawable();
                    normalReceiver.setCornerRadii(corners);
                    normalReceiver.setColor(backgroundColor);

                    // A StateListDrawable uses its first matching entry, so the pressed state must
                    // come before the empty state set, which matches every state.
                    stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, clickedReceiver);
                    stateListDrawable.addState(new int[]{}, normalReceiver);
                } else {
                    // We have both corners and background color -- use a simple gradient drawable.
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    background = gradientDrawable;

                    gradientDrawable.setCornerRadii(corners);
                    gradientDrawable.setColor(backgroundColor);
                }
            } else if (rippleColor != Color.TRANSPARENT) {
                // A ripple color without a background color is rejected. The throw happens before
                // the last-seen fields are updated, so the next call checks and throws again.
                throw new IllegalArgumentException("Background color is required to have a " +
                        "ripple effect on the drawable.");
            }

            // With a transparent background color this sets a null background, clearing any
            // background set elsewhere, such as in XML.
            setBackground(background);
        }

        lastRadius = radius;
        lastBackgroundColor = backgroundColor;
        lastRippleColor = rippleColor;
    }

    public ColorStateList getCardBackgroundColor() {
        return ColorStateList.valueOf(backgroundColor);
    }

    public float getRadius() {
        return radius;
    }

    public ColorStateList getRippleColor() {
        return ColorStateList.valueOf(rippleColor);
    }

    public void setCardBackgroundColor(ColorStateList color) {
        // Only the default color is used; colors for other states in the list are ignored.
        setCardBackgroundColor(color.getDefaultColor());
    }

    public void setRadius(float radius) {
        this.radius = radius;
        applyBackground();
    }

    public void setRippleColor(ColorStateList rippleColor) {
        this.rippleColor = rippleColor.getDefaultColor();
        applyBackground();
    }

    @Override
    public void setCardBackgroundColor(@ColorInt int color) {
        this.backgroundColor = color;
        applyBackground();
    }
}
