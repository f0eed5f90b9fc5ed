/*
 * Applies color, size and bold styling to phrases named in the ConsentText's style specs, and
 * returns a new spannable copy of the text.
 */
package com.syvano.consentmodule.parsers;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.core.content.res.ResourcesCompat;

import com.syvano.consentmodule.R;
import com.syvano.utils.ViewUtils;

import java.util.List;

import model.StyleSpec;
import model.ConsentText;

import ui.FontSpan;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class StyleSpanParser extends TextParser {
    @Override
    public CharSequence applyParsing(@NonNull Context context, @NonNull ConsentText consentText, @NonNull CharSequence textToParse) {
        List<StyleSpec> styleSpecs = consentText.getStyles();
        if (styleSpecs == null || styleSpecs.size() == 0) return textToParse;

        SpannableStringBuilder result = new SpannableStringBuilder(textToParse);
        String text = textToParse.toString();

        for (StyleSpec spanParam : styleSpecs) {
            // Only the first occurrence is styled. For example, spec text "terms" in "Read our
            // terms" gives begin 9 and end 14.
            int beginIndex = text.indexOf(spanParam.getText());

            if (beginIndex == -1) continue;
            int endIndex = beginIndex + spanParam.getText().length();

            // A color of 0 counts as unset, so no color span is added for it.
            if (spanParam.getColor() != 0)
                result.setSpan(new ForegroundColorSpan(spanParam.getColor()), beginIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The size is taken in dp and converted to pixels for this context before the span is
            // built; a size of 0 adds no size span.
            if (spanParam.getSize() != 0)
                result.setSpan(new AbsoluteSizeSpan(ViewUtils.dpToPx(context, spanParam.getSize())), beginIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            // Bold is applied by swapping in the bundled font resource through a FontSpan, not by
            // a bold style span.
            if (spanParam.isBold())
                result.setSpan(new FontSpan(ResourcesCompat.getFont(context, R.font.hkg)), beginIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return result;
    }
}
