package com.syvano.hypervpn.base.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The connection's state and log, shared by the service, the management interface and the
 * screens. State changes go to every VpnStateListener; log entries are kept in a buffer that
 * flush (or a full buffer) writes to logcat.
 */
public class VpnLogger {
    private static final String TAG = "VpnLogger";
    private static final int MAX_PENDING = 100;

    public interface VpnStateListener {
        void onStateChanged(String state, String msg, int resId, ConnectionStatus level, Intent intent);
    }

    public interface VpnEventListener {
        void updateTraffic(long in, long out, long diffIn, long diffOut);

        void onUnknownEvent(String event);
    }

    /**
     * A screen that takes log entries as they are written.
     */
    public interface LogListener {
        void onLog(LogItem item);
    }

    private static final Set<VpnStateListener> stateListeners = new CopyOnWriteArraySet<>();
    private static final Set<VpnEventListener> eventListeners = new CopyOnWriteArraySet<>();
    private static final List<LogItem> pending = new ArrayList<>();

    private static String state = "NOPROCESS";
    private static String stateMessage = "";
    private static int stateResId = 0;
    private static ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void logState(String newState, String msg, int resId, ConnectionStatus newLevel) {
        String message = msg != null ? msg : "";
        synchronized (VpnLogger.class) {
            state = newState;
            stateMessage = message;
            stateResId = resId;
            level = newLevel;
        }
        add(new LogItem(Log.DEBUG, "state " + newState + " " + message + " (" + newLevel + ")"));
        for (VpnStateListener listener : stateListeners) {
            listener.onStateChanged(newState, message, resId, newLevel, null);
        }
    }

    /**
     * The last state as the user reads it: its string resource (or its name when it has none or
     * the resource is missing), followed by its message.
     */
    public static synchronized String getStatusText(Context context) {
        String text = state;
        if (stateResId != 0) {
            try {
                text = context.getString(stateResId);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return TextUtils.isEmpty(stateMessage) ? text : text + ": " + stateMessage;
    }

    /**
     * The listener is told the current state at once.
     */
    public static void addListener(VpnStateListener listener) {
        String current;
        String msg;
        int resId;
        ConnectionStatus currentLevel;
        synchronized (VpnLogger.class) {
            current = state;
            msg = stateMessage;
            resId = stateResId;
            currentLevel = level;
        }
        if (stateListeners.add(listener)) {
            listener.onStateChanged(current, msg, resId, currentLevel, null);
        }
    }

    public static void addEventListener(VpnEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Removes the object from both listener sets.
     */
    public static void removeListener(Object listener) {
        stateListeners.remove(listener);
        eventListeners.remove(listener);
    }

    /**
     * Back to "no process": the state the next connection starts from.
     */
    public static synchronized void clearState(Context context) {
        state = "NOPROCESS";
        stateMessage = "";
        stateResId = 0;
        level = ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static void logProfile(String id) {
        logInfo("Using profile " + id);
    }

    public static void logInfo(String message) {
        add(new LogItem(Log.INFO, message));
    }

    public static void logDetail(String message) {
        add(new LogItem(Log.DEBUG, message));
    }

    public static void logWarning(String message) {
        add(new LogItem(Log.WARN, message));
    }

    public static void logError(String message) {
        add(new LogItem(Log.ERROR, message));
    }

    public static void logException(Exception e) {
        add(new LogItem(Log.ERROR, String.valueOf(e)));
    }

    public static void logFailure(String message, Exception e) {
        add(new LogItem(Log.ERROR, message + ": " + e));
    }

    public static void logStatus(int resId, Object... args) {
        add(new LogItem(Log.INFO, resId, args));
    }

    public static void logMessage(int resId, Object... args) {
        add(new LogItem(Log.INFO, resId, args));
    }

    public static void logResourceDetail(int resId, Object... args) {
        add(new LogItem(Log.DEBUG, resId, args));
    }

    public static void logWarningResource(int resId, Object... args) {
        add(new LogItem(Log.WARN, resId, args));
    }

    public static void logResourceError(int resId) {
        add(new LogItem(Log.ERROR, resId));
    }

    /**
     * Writes the buffered entries to logcat.
     */
    public static void flush() {
        List<LogItem> items;
        synchronized (VpnLogger.class) {
            items = new ArrayList<>(pending);
            pending.clear();
        }
        for (LogItem item : items) Log.println(item.priority, TAG, item.toString());
    }

    private static void add(LogItem item) {
        boolean full;
        synchronized (VpnLogger.class) {
            pending.add(item);
            full = pending.size() >= MAX_PENDING;
        }
        if (full) flush();
    }
}
