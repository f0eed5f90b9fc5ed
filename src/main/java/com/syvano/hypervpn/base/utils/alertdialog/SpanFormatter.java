package com.syvano.hypervpn.base.utils.alertdialog;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

import androidx.annotation.StringRes;

public class SpanFormatter {
    public static Spannable format(Context context,
                                   @StringRes int formatRes,
                                   @StringRes int[] formatParts,
                                   Object... spans) {
        // Each part's text must occur in the format text. Only its first occurrence gets the
        // spans, and a missing part gives index -1, which setSpan rejects.
        String text = context.getString(formatRes);
        SpannableString spannableString = new SpannableString(text);
        for (int part : formatParts) {
            String partText = context.getString(part);
            int startIndex = text.indexOf(partText);

            for (Object span : spans) {
                spannableString.setSpan(span, startIndex, startIndex + partText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }
}
