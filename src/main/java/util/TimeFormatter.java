package util;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Durations as text: hours, minutes and seconds, with the days in front when there are any.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @return "HH:MM:SS" (days in front when any), or "-" for null.
     */
    public static String formatHms(@Nullable Long millis) {
        if (millis == null) return "-";
        final long abs = Math.abs(millis);
        final long days = TimeUnit.MILLISECONDS.toDays(abs);
        final String hms = String.format(Locale.US, "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(abs) % 24,
                TimeUnit.MILLISECONDS.toMinutes(abs) % 60, TimeUnit.MILLISECONDS.toSeconds(abs) % 60);
        return (millis < 0 ? "-" : "") + (days > 0 ? days + "d " + hms : hms);
    }

    /**
     * @param relativeTime Whether endTime is on the elapsed-realtime clock instead of the wall clock.
     * @param withSign     Whether a passed end time keeps its minus sign instead of showing zero.
     * @param endTime      When the period ends.
     * @return The time left until endTime.
     */
    public static String formatRemaining(Context context, boolean relativeTime, boolean withSign, long endTime) {
        final long now = relativeTime ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
        final long remaining = endTime - now;
        return formatHms(withSign ? remaining : Math.max(0L, remaining));
    }
}
