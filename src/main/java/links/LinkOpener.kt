package links

import android.app.Activity
import com.syvano.analytics.AnalyticsTracker
import com.syvano.utils.AppUtils

/**
 * Opens a web link from a screen and logs the click under the given event name.
 */
object LinkOpener {
    @JvmStatic
    fun open(activity: Activity, url: String, eventId: String) {
        AnalyticsTracker.createPrefixedEvent(activity, eventId).log()
        AppUtils.openLink(activity, url, false)
    }
}
