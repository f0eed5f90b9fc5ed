/*
 * Headless entry point for the trial-skip action. When launched with that action, it starts a
 * purchase for users who are not subscribed, records the skip and tells in-process listeners
 * through a synchronous local broadcast. If PremiumSlidesActivity did not report receiving that
 * broadcast, MainActivity is started with the same action instead. The received flag is then reset
 * for the next time.
 */
package com.syvano.hypervpn.base.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.consent.TrialSkipHelper
import com.syvano.analytics.AnalyticsTracker
import com.syvano.hypervpn.mobile.activities.MainActivity
import com.syvano.hypervpn.mobile.activities.PremiumSlidesActivity
import com.syvano.purchases.Purchases

/**
 * Activity with no UI that handles the trial-skip action and always finishes in `onCreate`.
 */
class TrialSkipActivity : Activity() {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (intent != null && intent.action != null) {
            val actionName: String? = intent.action
            TrialSkipHelper.let {
                if (actionName == it.getTrialSkipAction()) {
                    if (!Purchases.isSubscribed()) {
                        Purchases.startPurchase(this@TrialSkipActivity)
                    }
                    TrialSkipHelper.setTrialSkipEnabled(false)
                    TrialSkipHelper.setTrialSkipped(true)
                    // sendBroadcastSync delivers to registered receivers before it returns, so the
                    // isBroadcastReceived check below sees any flag they set.
                    LocalBroadcastManager.getInstance(this).sendBroadcastSync(Intent(it.getTrialSkipAction()))
                    if (!PremiumSlidesActivity.isBroadcastReceived()) {
                        startActivity(Intent(this, MainActivity::class.java)
                            .addFlags(872448000)
                            .setAction(it.getTrialSkipAction()))
                    }
                    PremiumSlidesActivity.setBroadcastReceived(false)
                    AnalyticsTracker.createPrefixedEvent(
                        this,
                        "Slider_Screen_continue_notif_click")
                        .log()
                }
            }
        }
        finish()
    }
}
