/*
 * Keeps in-memory trial-skip flags for the process and builds helpers around them: a check on
 * whether OpenVPNService is running that sets whether trial skip is enabled, opening the
 * subscription management page, and posting a notification that launches TrialSkipActivity. The
 * flags live in the companion, so they start again from their initial values whenever the process
 * restarts. showTrialSkipNotification both reads and sets trialSkipped, so within one process it
 * posts once unless setTrialSkipped(false) is called in between.
 */
package app.consent

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.app.NotificationCompat
import app.prefs.PendingIntents
import com.syvano.analytics.AnalyticsTracker
import com.syvano.analytics.CrashReporter
import com.syvano.hypervpn.R
import com.syvano.hypervpn.base.core.OpenVPNService
import com.syvano.hypervpn.base.utils.TrialSkipActivity
import com.syvano.purchases.PurchasesManager

class TrialSkipHelper {

    companion object {

        /**
         * False until the notification has been posted or setTrialSkipped is called.
         */
        private var trialSkipped = false
        /**
         * Set as the action of the notification's intent, so the launched activity can tell that
         * it was opened from this notification.
         */
        private val trialSkipAction: String = "com.syvano.hypervpn.TRIAL_SKIP_ACTION"
        /**
         * Starts true; refreshVpnState overwrites it with the opposite of whether the VPN service
         * is running.
         */
        private var trialSkipEnabled: Boolean = true

        fun isTrialSkipped(): Boolean {
            return trialSkipped
        }

        fun isTrialSkipEnabled(): Boolean {
            return trialSkipEnabled
        }

        fun getTrialSkipAction(): String {
            return trialSkipAction
        }

        fun setTrialSkipped(trialSkipped: Boolean) {
            Companion.trialSkipped = trialSkipped
        }

        fun setTrialSkipEnabled(trialSkipEnabled: Boolean) {
            Companion.trialSkipEnabled = trialSkipEnabled
        }

        /**
         * Returns a VIEW [Intent] for the subscription management page, started as a new task.
         *
         * @param context The context.
         * @return A VIEW intent for the subscription manage page.
         */
        fun buildViewIntent(context: Context): Intent {
            // The new-task flag allows the intent to be started from a context that is not an
            // activity.
            return Intent(
                Intent.ACTION_VIEW,
                Uri.parse(PurchasesManager.getManageUrl(context))
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        /**
         * Checks whether the given [Service] is running.
         *
         * @param context The context used to get the [ActivityManager].
         * @param className The [Service] to check.
         * @return `true` if given [Service] is running, `false` otherwise.
         */
        fun isServiceRunning(context: Context, className: Class<out Service>): Boolean {
            // A missing ActivityManager or service list counts as not running; services are
            // matched by fully qualified class name, and since Android 8.0 the platform returns
            // only the caller's own services here.
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            return manager?.getRunningServices(Integer.MAX_VALUE)?.any {
                className.name == it.service.className
            } ?: false
        }

        fun refreshVpnState(context: Context) {
            // While the VPN service is running trial skip is disabled, and once it stops it is
            // enabled again.
            setTrialSkipEnabled(!isServiceRunning(context, OpenVPNService::class.java))
        }

        fun openSubscriptionPage(activity: Activity) {
            val intent = buildViewIntent(activity)

            // Before starting the activity, make sure there is a component that can handle the given intent.
            if (intent.resolveActivity(activity.packageManager) != null)
                activity.startActivity(intent)
            else {
                // With no handler, startActivity would throw ActivityNotFoundException, so the
                // user sees a toast instead and the case is recorded as a non-fatal exception.
                Toast.makeText(
                    activity.applicationContext,
                    R.string.manage_subscription_error,
                    Toast.LENGTH_LONG
                ).show()
                CrashReporter.recordException(RuntimeException("Account hold is detected but not shown to user because there was no component to handle."))
            }
        }

        fun showTrialSkipNotification(context: Context) {
            // The guard together with setTrialSkipped(true) at the end keeps repeat calls from
            // posting again.
            if (!isTrialSkipped()) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Construct the texts to display on the notification.
                val notificationTitle = context.getString(R.string.app_name)
                val notificationText = context.getString(R.string.notification_skip_trial_text)

                val notificationIntent = Intent(context, TrialSkipActivity::class.java).apply {
                    action = getTrialSkipAction()
                }

                // Request code 12 with FLAG_CANCEL_CURRENT asks that any existing matching
                // PendingIntent be cancelled and replaced by this one.
                val trialSkipIntent = PendingIntents.getActivity(
                    context,
                    12,
                    notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )

                // On Android 8.0 and later the notification appears only if a channel with the id
                // "hypervpn_userreq" has been created; auto-cancel removes it when tapped, and
                // BigTextStyle shows the full text when expanded.
                val notification = NotificationCompat.Builder(context, "hypervpn_userreq")
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_app)
                    .setColor(context.resources.getColor(R.color.colorWhite))
                    .setContentIntent(trialSkipIntent)
                    .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(notificationTitle).bigText(notificationText))
                    .build()

                // Posting again with the same id 124 replaces the earlier notification instead of
                // adding a second one.
                notificationManager.notify(124, notification)
                AnalyticsTracker.createPrefixedEvent(context, "Slider_Screen_continue_notif_view").log()
                // Set only after posting and logging, so later calls in this process return
                // without doing anything.
                setTrialSkipped(true)
            }
        }
    }
}
