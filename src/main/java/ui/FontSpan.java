package ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws the text it covers in the given typeface; a null typeface leaves the text as it is.
 */
public class FontSpan extends MetricAffectingSpan {
    @Nullable
    private final Typeface typeface;

    public FontSpan(@Nullable Typeface typeface) {
        this.typeface = typeface;
    }

    private void apply(Paint paint) {
        if (typeface != null) paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        apply(textPaint);
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint textPaint) {
        apply(textPaint);
    }
}
