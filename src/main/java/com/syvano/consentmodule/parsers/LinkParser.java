/*
 * Turns named phrases in consent text into clickable links, as described by the ConsentText's link
 * specs. Each span opens its URL and then reports the link id to the optional LinkClickListener.
 */
package com.syvano.consentmodule.parsers;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.List;

import callback.LinkClickListener;

import model.ConsentText;
import model.LinkSpec;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class LinkParser extends TextParser {
    private final LinkClickListener listener;

    public LinkParser(LinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public CharSequence applyParsing(@NonNull Context context, @NonNull ConsentText consentText, @NonNull CharSequence textToParse) {
        List<LinkSpec> linkSpecs = consentText.getLinks();
        if (linkSpecs == null || linkSpecs.size() == 0) return textToParse;

        // Copying into a new builder keeps the existing spans and leaves the caller's text
        // untouched. No characters change, so offsets found in the plain string stay valid.
        SpannableStringBuilder result = new SpannableStringBuilder(textToParse);
        String text = textToParse.toString();

        for (LinkSpec link : linkSpecs) {
            String linkText = link.getText();
            String url = link.getUrl();

            // Only the first occurrence of each link text is linked; specs whose text is absent or
            // whose URL is empty are skipped.
            int beginIndex = text.indexOf(linkText);
            if (beginIndex == -1 || TextUtils.isEmpty(url)) continue;

            int endIndex = beginIndex + linkText.length();

            result.setSpan(new URLSpan(url) {
                @Override
                public void onClick(View view) {
                    // The base URLSpan opens the URL; the listener is then told the link id, but
                    // only when both the listener and the id are present.
                    super.onClick(view);

                    if (listener != null && !TextUtils.isEmpty(link.getId()))
                        listener.onLinkClick(link.getId());
                }
            }, beginIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return result;
    }
}
