/*
 * Holds the home screen's in-memory session state and reads or writes app and user preferences for
 * it. markSessionStart and markResumeTime stamp elapsed-realtime clocks, which isStartDelayElapsed
 * and isResumeDelayElapsed compare against 10 s and 6 s. Both marks also refresh ad permissions
 * from premium status. reset and clearTimestamps undo separate parts: reset clears counters and
 * requests a persisted session reset, but it keeps the timestamps.
 */
package com.syvano.hypervpn.mobile.ui.home

import android.content.Context
import android.os.SystemClock
import android.util.Log
import base.BaseViewModel
import com.syvano.analytics.AnalyticsEvent
import com.syvano.hypervpn.mobile.data.model.RemoteServer
import consent.ConsentManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Locale
import javax.inject.Inject
import state.AppState

@HiltViewModel
class HomeViewModel @Inject constructor() : BaseViewModel() {

    var wasStarted: Boolean = false

    var wasResumed: Boolean = false

    var adsAllowed: Boolean = false

    var interstitialAllowed: Boolean = false

    var server: RemoteServer? = null

    var attempts: Int = 0

    var bannerShown: Boolean = false

    var resetPending: Boolean = false

    val shownIds: MutableSet<Int> = mutableSetOf()

    private var lastStartTime: Long = 0L

    private var lastCheckTime: Long = 0L

    fun markSessionStart() {
        lastStartTime = SystemClock.elapsedRealtime()
        wasStarted = true
        // This is recomputed on every start, so a change in premium status takes effect at the
        // next session.
        adsAllowed = !AppState.isPremium()
        server?.let { shownIds.add(it.id) }
    }

    fun markResumeTime() {
        lastCheckTime = SystemClock.elapsedRealtime()
        wasResumed = true
        interstitialAllowed = !AppState.isPremium()
    }

    fun clearTimestamps() {
        lastCheckTime = 0L
        lastStartTime = 0L
    }

    /**
     * adsAllowed, interstitialAllowed, wasResumed, bannerShown, server and both timestamps are
     * left as they are.
     */
    fun reset() {
        appPreferences().setSessionResetRequested(true)
        wasStarted = false
        attempts = 0
        resetPending = false
        shownIds.clear()
    }

    private fun savePersonalizedAds(context: Context, consent: ConsentManager) {
        AnalyticsEvent.setUserProperty(context, "personalized_ads_enable", consent.isPersonalizedAdsAllowed())
    }

    fun saveConsentPrefs(context: Context) {
        AnalyticsEvent.setUserProperty(context, "data_share_enable", userPreferences().isDataShareEnabled())
        // The data-share property is written at once, while the personalized-ads property waits
        // until ConsentManager runs this callback when ready.
        ConsentManager.instance().runWhenReady { savePersonalizedAds(context, it) }
    }

    fun trackInAppReach(context: Context) {
        // This uses the same main-reach flag as the notification path, so only the first of the
        // two to run logs the event.
        if (!appPreferences().isMainReachLogged() && !isSubscribed) {
            appPreferences().setMainReachLogged(true)
            AnalyticsEvent.newEvent(context, "main_reach").addParam("from", "in_app").logEvent()
        }
    }

    /**
     * For example, 3,725,000 ms is 1 h 2 min 5 s and shows as 01:02:05. 125,000 ms has zero hours
     * and shows 02:05. Hours wrap at 24, so 90,000,000 ms shows 01:00:00. Zero or negative input
     * shows 00:00.
     */
    fun formatRemainingTime(timeInMS: Long): String {
        return if (timeInMS > 0) {
            val secondsLeft = (timeInMS / 1000).toInt() % 60
            val minutesLeft = (timeInMS / (1000 * 60) % 60).toInt()
            val hoursLeft = (timeInMS / (1000 * 60 * 60) % 24).toInt()
            val hms = String.format(Locale.getDefault(), "%02d:%02d:%02d", hoursLeft, minutesLeft, secondsLeft)
            Log.i("HomeViewModel", "getRemainingTimeAsString: $hms")
            if (hoursLeft == 0) String.format(
                Locale.getDefault(),
                "%02d:%02d",
                minutesLeft,
                secondsLeft
            ) else hms
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", 0, 0)
        }
    }

    val isStartDelayElapsed: Boolean
        get() = SystemClock.elapsedRealtime() - lastStartTime > 10000L
    val isResumeDelayElapsed: Boolean
        get() = SystemClock.elapsedRealtime() - lastCheckTime > 6000L

    val isSubscribed: Boolean
        get() = userPreferences().isSubscribed()

    val shouldShowRate: Boolean
        get() = !appPreferences().isRateDialogShown() && appPreferences().isRateDialogEnabled()
    
    val isConnectionReady: Boolean
        get() = appPreferences().isConnectionReady()
    
    val isAutoConnect: Boolean
        get() = appPreferences().isAutoConnect()
    
    val isKillSwitchOn: Boolean
        get() = appPreferences().isKillSwitchOn()
    
    fun setDismissedFlag(value: Boolean) {
        appPreferences().setDismissedFlag(value)
    }
    
    fun setPromptedFlag(value: Boolean) {
        appPreferences().setPromptedFlag(value)
    }
    
    fun setStatsEnabled(value: Boolean) {
        appPreferences().setStatsEnabled(value)
    }
}
