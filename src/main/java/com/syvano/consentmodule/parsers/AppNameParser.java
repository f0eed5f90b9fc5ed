/*
 * Replaces every $appName placeholder in consent text with the application name, and keeps spans
 * when the text is a SpannableStringBuilder.
 */
package com.syvano.consentmodule.parsers;

import android.content.Context;
import android.text.SpannableStringBuilder;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import model.ConsentText;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AppNameParser extends TextParser {
    private static final String appNamePlaceholder = "$appName";
    private static AppNameParser instance;
    private final String appName;

    private AppNameParser(String appName) {
        this.appName = appName;
    }

    /**
     * The first call fixes the name; later calls return that same instance and ignore their
     * argument.
     */
    public static AppNameParser getInstance(String appName) {
        if (instance == null)
            instance = new AppNameParser(appName);
        return instance;
    }

    @Override
    public CharSequence applyParsing(@NonNull Context context, @NonNull ConsentText consentText, @NonNull CharSequence textToParse) {
        String text = textToParse.toString();

        if (textToParse instanceof SpannableStringBuilder) {
            SpannableStringBuilder builder = (SpannableStringBuilder) textToParse;

            // For each case of $appName (if there are multiple appName params) apply editing for
            // that span, since the indexes are different.
            int beginIndex;
            // Each pass searches from the start again and replaces the first placeholder left. For
            // example, "$appName uses $appName" with name "Foo" becomes "Foo uses $appName", then
            // "Foo uses Foo". delete and insert change the caller's builder in place.
            while ((beginIndex = builder.toString().indexOf(appNamePlaceholder)) != -1) {
                int endIndex = beginIndex + appNamePlaceholder.length();
                if (beginIndex != -1)
                    builder = builder.delete(beginIndex, endIndex).insert(beginIndex, appName);
            }

            return builder;
        }

        // For plain text, String.replace substitutes all occurrences in one call.
        return text.replace(appNamePlaceholder, appName);
    }
}
