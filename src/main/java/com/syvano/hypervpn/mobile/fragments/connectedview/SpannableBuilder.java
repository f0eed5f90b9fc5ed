/*
 * Callers build a heading with new Builder(text), an optional color call, then append(part).
 * append joins the two strings and colours only the appended part; the builder's text and colour
 * stay as they are.
 */
package com.syvano.hypervpn.mobile.fragments.connectedview;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorInt;

/**
 * Builds a card's heading: a plain text followed by a part drawn in a colour.
 */
public class SpannableBuilder {
    public static class Builder {
        private final String text;
        /**
         * Stays 0 until color is called.
         */
        @ColorInt
        private int color;

        public Builder(String text) {
            this.text = text;
        }

        public Builder color(@ColorInt int color) {
            this.color = color;
            return this;
        }

        public SpannableString append(String part) {
            SpannableString spannable = new SpannableString(text + part);
            // For text "Hi " and part "Bob", the span covers indices 3 to 6, which is only "Bob".
            spannable.setSpan(new ForegroundColorSpan(color), text.length(), text.length() + part.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        }
    }
}
