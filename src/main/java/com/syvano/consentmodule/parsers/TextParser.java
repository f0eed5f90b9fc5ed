/*
 * Base class for the consent text parsers. parse chooses the text to work on, then hands it to the
 * subclass's applyParsing.
 */
package com.syvano.consentmodule.parsers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import model.ConsentText;

public abstract class TextParser {

    /**
     * Never returns null. Without consentText, the given text or an empty string is used. With it,
     * a null text is replaced by the plain or default text as preferPlainText chooses, and falls
     * back to empty.
     */
    private CharSequence resolveSequence(@Nullable CharSequence textToParse, @Nullable ConsentText consentText, boolean preferPlainText) {
        if (consentText == null) return textToParse != null ? textToParse : "";

        if (textToParse == null) {
            if (preferPlainText)
                textToParse = consentText.getPlainText();
            else
                textToParse = consentText.getDefaultText();
        }

        return textToParse != null ? textToParse : "";
    }

    protected abstract CharSequence applyParsing(@NonNull Context context,
                                                 @NonNull ConsentText consentText,
                                                 @Nullable CharSequence textToParse);

    public final CharSequence parse(@NonNull Context context, @Nullable ConsentText consentText, @Nullable CharSequence textToParse, boolean usePlain) {
        textToParse = resolveSequence(textToParse, consentText, usePlain);

        // With no ConsentText there is nothing to apply, so applyParsing only ever receives a
        // non-null consentText and non-null text.
        if (consentText == null)
            return textToParse;

        return applyParsing(context, consentText, textToParse);
    }
}
