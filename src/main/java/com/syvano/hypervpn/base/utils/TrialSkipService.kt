/*
 * Handles a start request carrying the skip-trial action: it makes sure TrialSession is started,
 * clears and persists it, and notifies local receivers. It then relaunches MainActivity unless a
 * premium screen flag says otherwise, resets both premium flags and sends an analytics event.
 * Every request, matching or not, ends with the service stopping itself.
 */
package com.syvano.hypervpn.base.utils

import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.syvano.hypervpn.mobile.activities.MainActivity
import com.syvano.hypervpn.mobile.activities.PremiumScrollActivity
import com.syvano.hypervpn.mobile.activities.PremiumSlidesActivity
import com.valsalor.analyticsmodule.AnalyticsEvents

/**
 * The service that will skip the trial feature for user.
 */
class TrialSkipService : Service() {
    /**
     * Returns null, so clients cannot bind and the service only reacts to start requests.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.run {
            if (action != null && action == ServiceActions.skipTrialAction) {
                TrialSession.run {
                    // Start the trial session if it is not started
                    if (!isRunning()) start(this@TrialSkipService)

                    clear()
                    persist()
                    // sendBroadcastSync delivers to receivers before returning, so they see the
                    // persisted, cleared session before MainActivity is launched.
                    LocalBroadcastManager.getInstance(this@TrialSkipService)
                            .sendBroadcastSync(Intent(ServiceActions.skipTrialAction))
                }

                // Start the main activity if the activity is not shown
                if (!PremiumScrollActivity.isSkipped() &&
                        !PremiumSlidesActivity.isShown()) {
                    // NEW_TASK with CLEAR_TASK replaces the existing task with a fresh
                    // MainActivity.
                    startActivity(Intent(this@TrialSkipService, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .setAction(ServiceActions.skipTrialAction))
                }

                // Clear the activity states
                PremiumSlidesActivity.isShown(false)
                PremiumScrollActivity.isSkipped(false)

                AnalyticsEvents.createEvent(this@TrialSkipService, "Slider_Screen_continue_notif_click").send()
            }
        }
        // Stop self.
        stopSelf()
        // With NOT_STICKY, the system does not recreate the service if it is killed.
        return START_NOT_STICKY
    }
}
