/*
 * Styles a MaterialButton from theme attributes when it is built from XML: background tint, ripple
 * color, corner radius, pill shape and font each come from an attribute of the current theme, with
 * a color, dimension or boolean resource as fallback. Both constructors run applyStyle after the
 * superclass constructor, so these values replace what the superclass applied from the layout.
 */
package com.syvano.ads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.syvano.utils.ViewUtils;
import com.google.android.material.button.MaterialButton;

public class CTAButton extends MaterialButton {

    private int getFontResId(@NonNull Context context) {
        return ViewUtils.getAttrResId(context, R.attr.ctaButtonFont);
    }

    /**
     * Resolves every value before touching the view, then applies tint and ripple, then the
     * radius, and sets the font only if one resolved.
     */
    private void applyStyle(@NonNull Context context) {
        int bgColor = getAttrOrDefault(context, R.attr.ctaButtonBackgroundColor,
                ContextCompat.getColor(context, R.color.ctaButtonBackground));
        int rippleColor = getAttrOrDefault(context, R.attr.ctaButtonRippleColor,
                ContextCompat.getColor(context, R.color.ctaButtonRipple));
        // The fallback comes from getDimensionPixelSize, so the value is in pixels, which is the
        // unit setCornerRadius takes.
        int radiusDp = getAttrOrDefault(context, R.attr.ctaButtonCornerRadius,
                context.getResources().getDimensionPixelSize(R.dimen.ctaButtonCornerRadius));
        boolean isPillShape = getBooleanAttrOrDefault(context, R.attr.ctaButtonPillShape,
                context.getResources().getBoolean(R.bool.ctaButtonPillShape));

        int fontId = ViewUtils.getAttrResId(context, R.attr.ctaButtonFont);
        if (fontId == 0) {
            fontId = getFontResId(context);
        }

        Typeface typeface = null;
        if (fontId != 0) {
            typeface = ResourcesCompat.getFont(context, fontId);
        }

        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(bgColor));
        setRippleColor(ColorStateList.valueOf(rippleColor));

        // Setup radius (either use attr or pill-shape size);
        if (isPillShape) {
            // Pill shape ignores the resolved radius and uses 100dp converted to pixels.
            setCornerRadius(ViewUtils.dpToPx(context, 100F));
        } else {
            setCornerRadius(radiusDp);
        }

        // Setup font if something found.
        if(typeface != null){
            setTypeface(typeface);
        }
    }

    /**
     * A resolved value of 0 counts as unset, so an attribute set to 0 still yields the default.
     */
    private int getAttrOrDefault(@NonNull Context context, @AttrRes int attrId, int defaultValue) {
        int res = ViewUtils.getAttrInt(context, attrId);
        return res == 0 ? defaultValue : res;
    }

    private boolean getBooleanAttrOrDefault(@NonNull Context context, @AttrRes int attrId, boolean defaultValue) {
        int res = ViewUtils.getAttrInt(context, attrId);
        // Any nonzero value means true and 0 falls back to the default, so the result is false
        // only when the default is false.
        return res == 0 ? defaultValue : true;
    }

    public CTAButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context);
    }

    public CTAButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle(context);
    }
}
