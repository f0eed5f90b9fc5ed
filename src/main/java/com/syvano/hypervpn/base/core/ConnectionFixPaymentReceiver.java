/*
 * Handles the fix-payment notification broadcast by opening the screen built by TrialSkipHelper
 * and logging a click event.
 */
package com.syvano.hypervpn.base.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvano.analytics.AnalyticsTracker;

import app.consent.TrialSkipHelper;

public class ConnectionFixPaymentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context, intent or action becomes an empty string, which matches no action, so
        // such broadcasts are ignored.
        String action = context == null || intent == null || intent.getAction() == null ?
                "" : intent.getAction();

        if ("com.syvano.hypervpn.FIX_PAYMENT_BROADCAST_ACTION".equals(action)) {
            try {
                Intent startIntent = TrialSkipHelper.Companion.buildViewIntent(context);
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity; if building or starting fails, the exception is swallowed and the
                // event is not logged.
                context.startActivity(startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                AnalyticsTracker
                        .createPrefixedEvent(context, "Con_over_fix_payment_notif_click")
                        .log();
            } catch (Exception ignored) {
            }
        }
    }
}
