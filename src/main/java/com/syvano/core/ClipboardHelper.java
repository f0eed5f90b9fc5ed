/*
 * Keeps one process-wide helper that puts plain text on the system clipboard and logs each copy.
 */
package com.syvano.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import util.Logger;

public class ClipboardHelper {

    private Context context;
    private static ClipboardHelper instance;

    private ClipboardHelper(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is stored; context arguments on later calls have no effect.
     */
    public static ClipboardHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ClipboardHelper(context);
        }

        return instance;
    }

    public void copyToClipboard(String label, String textToCopy) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service the copy is silently skipped; the logged line includes the
        // full copied text.
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(label, textToCopy);
            clipboard.setPrimaryClip(clip);
            Logger.log("BGNClipboardHandler", "Copied the data to clipboard: " + textToCopy);
        }
    }
}
