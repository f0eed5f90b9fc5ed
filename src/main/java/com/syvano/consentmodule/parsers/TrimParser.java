/*
 * Strips leading and trailing whitespace. The result is always a plain String, so any spans on the
 * input are dropped.
 */
package com.syvano.consentmodule.parsers;

import android.content.Context;

import androidx.annotation.NonNull;

import model.ConsentText;

public class TrimParser extends TextParser {
    @Override
    public CharSequence applyParsing(@NonNull Context context, @NonNull ConsentText consentText, @NonNull CharSequence textToParse) {
        return textToParse.toString().trim();
    }
}
