/*
 * Sends the user to an app's store listing, and logs a one-time main-reach analytics event for
 * users who arrive from a notification. openRateStore prefers the Play Store app and falls back to
 * the web page, while trackNotificationReach reads and sets a stored flag.
 */
package com.syvano.hypervpn.mobile.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import base.BaseViewModel
import com.syvano.analytics.AnalyticsEvent
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class MainViewModel @Inject constructor() : BaseViewModel() {

    // Opens the store page in the Play Store app if present, otherwise in the browser.
    fun openRateStore(context: Context, packName: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packName"))
        var appStorePresent = false
        // Only an activity from the com.android.vending package is used, and pinning its component
        // skips any app chooser. The first match ends the loop.
        val apps = context.packageManager.queryIntentActivities(intent, 0)
        for (app in apps) {
            if (app.activityInfo.applicationInfo.packageName != "com.android.vending") continue
            val activityInfo = app.activityInfo
            val name = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            intent.component = name
            context.startActivity(intent)
            appStorePresent = true
            break
        }
        // Reached when no matching activity exists, including when the query returns an empty
        // list.
        if (!appStorePresent)
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packName")
                )
            )
    }

    fun trackNotificationReach(context: Context) {
        // The flag is set before the event is logged, so later calls skip it, and subscribers are
        // never counted.
        if (!appPreferences().isMainReachLogged() && !isSubscribed) {
            appPreferences().setMainReachLogged(
                true
            )
            AnalyticsEvent.newEvent(context, "main_reach")
                .addParam("from", "notification")
                .logEvent()
        }
    }

    val isSubscribed: Boolean
        get() = userPreferences().isSubscribed()
}
