package com.syvano.consentmodule.parsers;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import consent.ConsentRules;

import model.ConditionalPart;
import model.ConditionalText;
import model.ConsentText;

/**
 * Automatically parses conditional text from the {@link ConsentText} object.
 */
public class ConditionalTextParser extends TextParser {
    /**
     * Each conditional key becomes its allowed parts joined by the separator, plus the suffix. For
     * example, parts "A", "B", "C" with B not allowed, separator ", " and suffix "." give "A, C.".
     */
    @Override
    public CharSequence applyParsing(@NonNull Context context, @NonNull ConsentText consentText, @NonNull CharSequence textToParse) {
        if (consentText.getConditionals() == null || consentText.getConditionals().size() == 0)
            return textToParse;

        Map<String, String> conditionals = new HashMap<>();
        StringBuilder builder = new StringBuilder();

        for (ConditionalText conditional : consentText.getConditionals()) {
            // The builder is reused for every conditional, so it must be cleared first.
            builder.setLength(0);
            List<ConditionalPart> parts = conditional.getParts();

            if (parts == null || parts.size() == 0)
                continue;

            String separator = conditional.getSeparator();
            String suffix = conditional.getSuffix();

            // Build parts
            boolean isAppended = false;
            for (int idx = 0, size = parts.size(); idx < size; ++idx) {
                ConditionalPart part = parts.get(idx);
                // A part that is not allowed is dropped completely, and no separator is added for
                // it.
                if (!ConsentRules.getInstance().isAllowed(context, part.getComponentType()))
                    continue;

                String text = part.getText();

                // Build part based on isAppended status (appended before).
                if (isAppended && !TextUtils.isEmpty(separator))
                    builder.append(separator);
                builder.append(text);
                isAppended = true;
            }

            // Append the suffix unless the text already ends with its first character.
            if (builder.length() > 0 && suffix != null && suffix.length() > 0 && suffix.charAt(0) != builder.charAt(builder.length() - 1))
                builder.append(suffix);

            // Store the built text, or an empty text when no part was appended.
            if (isAppended)
                conditionals.put(conditional.getKey(), builder.toString());
            else
                conditionals.put(conditional.getKey(), "");
        }

        // The map is empty only when every conditional had no parts.
        if (conditionals.size() == 0)
            return textToParse;

        // A SpannableStringBuilder is edited in place so its spans survive. Both branches
        // replace every occurrence of each key.
        if (textToParse instanceof SpannableStringBuilder) {
            SpannableStringBuilder normalizedText = (SpannableStringBuilder) textToParse;
            // HashMap order is unspecified, so the result depends on order if one value contains
            // another key.
            for (Map.Entry<String, String> entry : conditionals.entrySet()) {
                String key = entry.getKey(), value = entry.getValue();

                // Replace the key with its value
                int index = normalizedText.toString().indexOf(key);
                while (index != -1) {
                    normalizedText = normalizedText
                            .delete(index, index + key.length())
                            .insert(index, value);
                    index = normalizedText.toString().indexOf(key, index + value.length());
                }
            }
            return normalizedText;
        } else {
            // Any other CharSequence is handled as plain text.
            String normalizedText = textToParse.toString();
            for (Map.Entry<String, String> entry : conditionals.entrySet())
                normalizedText = normalizedText.replace(entry.getKey(), entry.getValue());
            return normalizedText;
        }

    }
}
