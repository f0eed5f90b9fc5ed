package com.syvano.hypervpn.base.core;

import java.util.Arrays;
import java.util.Locale;

/**
 * One entry of the connection log: its android.util.Log priority and either a text or a string
 * resource with its format arguments.
 */
public class LogItem {
    final int priority;
    private final String message;
    private final int resId;
    private final Object[] args;

    LogItem(int priority, String message) {
        this.priority = priority;
        this.message = message;
        this.resId = 0;
        this.args = null;
    }

    LogItem(int priority, int resId, Object... args) {
        this.priority = priority;
        this.message = null;
        this.resId = resId;
        this.args = args;
    }

    @Override
    public String toString() {
        if (message != null) return message;
        String text = String.format(Locale.US, "string 0x%08x", resId);
        return args == null || args.length == 0 ? text : text + " " + Arrays.toString(args);
    }
}
