/*
 * A CardView that gives itself pill-shaped ends by setting its corner radius to half its height,
 * but only when RemoteFlags.enabled is true at inflation. A one-shot pre-draw listener makes the
 * change once layout has given the card a height, and radiusApplied keeps it to a single time.
 * Ripple color is not supported: the getter returns null and the setter does nothing.
 */
package com.syvano.hypervpn.mobile.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;

import androidx.cardview.widget.CardView;

import config.RemoteFlags;

public class CrossPromRoundedCardView extends CardView implements RoundedCornerView {
    private boolean radiusApplied = false;

    public CrossPromRoundedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossPromRoundedCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Converts 60 dp to pixels for the current screen density, truncated to an int; at density 2.0
     * it returns 120.
     */
    private int getMagicHeightNumber() {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                60,
                r.getDisplayMetrics()
        );
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (RemoteFlags.enabled) {
            // Make the card fully rounded once its height is known.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (getViewTreeObserver().isAlive()) {
                        // The listener removes itself on its first call, so if the height is still
                        // 0 at that point the radius is left as it was.
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    if (!radiusApplied && getHeight() != 0 && (getHeight() / 2f) != getRadius()) {
                        setRadius(getHeight() / 2f);
                        radiusApplied = true;
                    }

                    // Returning true lets the current frame draw.
                    return true;
                }
            });
        }
    }

    public ColorStateList getRippleColor() {
        return null;
    }

    public void setRippleColor(ColorStateList rippleColor) {

    }
}
