package com.syvano.hypervpn.base.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.syvano.analytics.Analytics
import com.syvano.hypervpn.mobile.activities.MainActivity
import com.syvano.hypervpn.mobile.activities.PremiumSlidesActivity
import helpers.Actions
import helpers.SubscriptionState

/**
 * Activity with no UI that handles the `Actions.Config` action and always finishes in `onCreate`.
 */
class TrialSkipActivity : Activity() {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (intent != null && intent.action != null) {
            val actionName: String? = intent.action
            Actions.Config.let {
                if (actionName == it.actionName) {
                    SubscriptionState.Manager.apply {
                        if (!isSubscribed) {
                            promptPurchase(this@TrialSkipActivity)
                        }
                        clearPending()
                        markShown()
                    }
                    // The send is synchronous, so registered receivers run before
                    // `isBroadcastReceived` is read below.
                    LocalBroadcastManager.getInstance(this).sendBroadcastSync(Intent(it.actionName))
                    // MainActivity is opened only when no receiver flagged the broadcast as
                    // handled.
                    if (!PremiumSlidesActivity.isBroadcastReceived) {
                        startActivity(Intent(this, MainActivity::class.java)
                            .addFlags(872448000)
                            .setAction(Actions.Config.actionName))
                    }
                    // The flag is reset so the next notification click starts from false.
                    PremiumSlidesActivity.isBroadcastReceived = false
                    Analytics.logEvent(
                        this,
                        "Slider_Screen_continue_notif_click")
                        .send()
                }
            }
        }
        finish()
    }
}
