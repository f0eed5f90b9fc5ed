/*
 * Builds a styled string from a format resource. It finds the first occurrence of each part string
 * in it and applies every given span to each part's range. The last part receives the original
 * span objects. Earlier parts get copies, because a span object covers only one range at a time.
 * For three parts, parts 0 and 1 get copies and part 2 gets the originals.
 */
package com.syvano.hypervpn.base.utils.alertdialog;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

public class SpanFormatter {
    public static Spannable format(Context context,
                                   @StringRes int formatRes,
                                   @StringRes int[] formatParts,
                                   Object... spans) {
        String text = context.getString(formatRes);
        SpannableString spannableString = new SpannableString(text);
        for (int i = 0; i < formatParts.length; i++) {
            String partText = context.getString(formatParts[i]);
            // Only the first match is used. A part that is missing gives -1, and setSpan then
            // throws IndexOutOfBoundsException.
            int startIndex = text.indexOf(partText);

            for (Object span : spans) {
                Object partSpan = i < formatParts.length - 1 ? copyOf(span) : span;
                spannableString.setSpan(partSpan, startIndex, startIndex + partText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    /**
     * A span object covers one range only, so earlier parts get a copy with the same effect. A
     * wrapped ClickableSpan would no longer be clickable, so it is copied as one.
     */
    private static Object copyOf(Object span) {
        if (span instanceof ClickableSpan) {
            ClickableSpan clickable = (ClickableSpan) span;
            // Both clicks and drawing are forwarded, so tapping any part runs the same handler and
            // every part looks like the original.
            return new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    clickable.onClick(widget);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    clickable.updateDrawState(ds);
                }
            };
        }
        return span instanceof CharacterStyle ? CharacterStyle.wrap((CharacterStyle) span) : span;
    }
}
