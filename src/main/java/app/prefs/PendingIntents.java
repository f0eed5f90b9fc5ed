package app.prefs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.syvano.utils.AppUtils;

import util.SdkVersions;

public class PendingIntents {
    /**
     * This is zero below API 31, so adding it there changes nothing.
     */
    private static final int FLAG_MUTABLE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_MUTABLE
            : 0);

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        int compatFlags = applyMutabilityFlags(flags);
        return PendingIntent.getActivity(context, requestCode, intent, compatFlags);
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        int compatFlags = applyMutabilityFlags(flags);
        return PendingIntent.getBroadcast(context, requestCode, intent, compatFlags);
    }

    /**
     * Bits are only added, so mutability bits the caller already set are kept. For example, on API
     * 31 or higher FLAG_UPDATE_CURRENT gains FLAG_MUTABLE, and flags of 0 gain FLAG_IMMUTABLE.
     */
    private static int applyMutabilityFlags(int flags) {
        // Flags pass through unchanged when SdkVersions.S is false.
        if (!SdkVersions.S) {
            return flags;
        }

        // Updatable intents are marked mutable, all others immutable from API 23 on.
        if (AppUtils.hasFlags(flags, PendingIntent.FLAG_UPDATE_CURRENT)) {
            flags |= FLAG_MUTABLE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        } else {
            return flags;
        }

        return flags;
    }
}
