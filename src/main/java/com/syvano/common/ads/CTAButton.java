/*
 * A Material button that styles itself as a call-to-action from theme attributes in both
 * constructors. Each colour, the corner radius and the pill flag come from a theme attribute. When
 * that attribute resolves to zero, the value falls back to the module's own colour, dimension or
 * boolean resource. A typeface is applied only when a font resource id is found.
 */
package com.syvano.common.ads;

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

import com.google.android.material.button.MaterialButton;
import com.syvano.utils.ViewUtils;

public class CTAButton extends MaterialButton {

    public CTAButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context);
    }

    public CTAButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle(context);
    }

    private void applyStyle(@NonNull Context context) {
        int backgroundColor = resolveColor(context, R.attr.ctaButtonBackgroundColor, ContextCompat.getColor(context, R.color.ctaButtonBackground));
        int rippleColor = resolveColor(context, R.attr.ctaButtonRippleColor, ContextCompat.getColor(context, R.color.ctaButtonRipple));
        // The radius reuses the zero-means-unset integer lookup, and the result is used as pixels.
        int cornerRadius = resolveColor(context, R.attr.ctaButtonCornerRadius, context.getResources().getDimensionPixelSize(R.dimen.ctaButtonCornerRadius));
        boolean pillShape = resolveBoolean(context, R.attr.ctaButtonPillShape, context.getResources().getBoolean(R.bool.ctaButtonPillShape));
        int font = ViewUtils.getAttrResId(context, R.attr.ctaButtonFont);
        if (font == 0)
            font = getFontAttrRes(context);

        Typeface typeface = null;
        if (font != 0)
            typeface = ResourcesCompat.getFont(context, font);

        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(backgroundColor));
        setRippleColor(ColorStateList.valueOf(rippleColor));
        // The pill shape replaces any resolved radius with a fixed 100dp converted to pixels for
        // this display.
        if (pillShape)
            setCornerRadius(ViewUtils.dpToPx(context, 100.0F));
        else
            setCornerRadius(cornerRadius);

        if (typeface != null)
            setTypeface(typeface);
    }

    private int getFontAttrRes(@NonNull Context context) {
        return ViewUtils.getAttrResId(context, R.attr.ctaButtonFont);
    }

    private int resolveColor(@NonNull Context context, @AttrRes int attr, int defColor) {
        int val = ViewUtils.getAttrInt(context, attr);
        // Zero stands for unset, so an attribute that really resolves to 0, such as transparent
        // black 0x00000000, still yields the default.
        if (val == 0)
            return defColor;
        return val;
    }

    private boolean resolveBoolean(@NonNull Context context, @AttrRes int attr, boolean defVal) {
        int val = ViewUtils.getAttrInt(context, attr);
        // Any non-zero integer counts as true, so the attribute can switch the pill shape on but
        // never off. With attribute 0 the resource default decides, and a default of true stays
        // true.
        if (val == 0)
            return defVal;
        return true;
    }
}
