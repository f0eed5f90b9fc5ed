/*
 * Keeps a free-connection time budget and the last VPN connection state in one multi-process
 * preference file, using a singleton with a cached reader and one shared editor. initPreferences
 * must run first. Until it does, isPreferenceReady is false, getSafePreference returns defaults,
 * and every editor call is skipped through the null-safe editor. Time reads prefer
 * OpenVPNTimerService's remaining time over the stored value. Writes are staged on the shared
 * editor and flushed only when a method passes async true, so staged changes wait for the next
 * flush; flushes made with syncListener then broadcast the file name to other processes.
 */
package app.consent

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.preference.PreferenceManager
import app.prefs.PrefWriteFailure
import app.prefs.MultiProcessBroadcastSender
import app.prefs.ProcessSafePreferences
import app.prefs.SharedPrefsEditor
import com.syvano.hypervpn.base.core.OpenVPNTimerService
import com.syvano.utils.AppUtils
import java.util.concurrent.TimeUnit
import util.Callback

object VpnTimerHandler {

    private const val PREFERENCE_FILE_NAME = "com.syvano.hypervpn_timer"
    private const val KEY_FREE_TIME = "ALLOWED_FREE_CONNECTION_TIME"
    private const val KEY_FREE_TIME_START = "ALLOWED_FREE_CONNECTION_TIME_START"
    private const val KEY_IS_CONNECTED = "IS_CONNECTED"
    private const val KEY_LAST_CONNECTED_LOCATION = "LAST_CONNECTED_LOCATION"
    private const val KEY_CONNECTION_START_TIME = "CONNECTION_START_TIME"
    private const val KEY_CONNECTION_END_TIME = "CONNECTION_END_TIME"

    /**
     * 600,000 ms. It is both the amount each tick adds and the unit that start values are rounded
     * up to.
     */
    private val TIME_STEP_MS = TimeUnit.MINUTES.toMillis(10)
    /**
     * 1,800,000 ms, added once by grantInitialFreeTime.
     */
    private val INITIAL_BONUS_MS = TimeUnit.MINUTES.toMillis(30)

    private var editor: SharedPrefsEditor? = null
    /**
     * elapsedRealtime of the last accepted tick. It starts at 0, so the first tick passes once the
     * clock exceeds 1000 ms.
     */
    private var lastUpdateElapsed = 0L

    /**
     * Passed as the commit callback. After a commit succeeds it broadcasts the file name so other
     * processes reload the file.
     */
    private val syncListener = object : Callback<Boolean> {
        override fun onSuccess(value: Boolean?) {
            super.onSuccess(value)
            MultiProcessBroadcastSender.getInstance().sendBroadcastNow(PREFERENCE_FILE_NAME)
        }
    }

    private var prefs: ProcessSafePreferences? = null

    /**
     * Does nothing once both prefs and editor are set. It uses the given context when
     * applicationContext is null.
     */
    fun initPreferences(context: Context) {
        if (prefs == null || editor == null) {
            val appContext = context.applicationContext ?: context
            // The cast throws ClassCastException if getSharedPreferences does not return a
            // ProcessSafePreferences.
            prefs = appContext.getSharedPreferences(
                PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS
            ) as ProcessSafePreferences
            editor = prefs!!.edit() as SharedPrefsEditor?

            if (!prefs!!.getBoolean("migrated", false)) {
                val defaultPrefs =
                    PreferenceManager.getDefaultSharedPreferences(appContext)
                defaultPrefs.edit()
                    .putLong(
                        KEY_FREE_TIME,
                        defaultPrefs.getLong(KEY_FREE_TIME, 0)
                    )
                    .putLong(
                        KEY_FREE_TIME_START,
                        defaultPrefs.getLong(KEY_FREE_TIME_START, 0)
                    )
                    .putLong(
                        "EARNED_TOTALLY_FREE_CONNECTION_TIME",
                        defaultPrefs.getLong("EARNED_TOTALLY_FREE_CONNECTION_TIME", 0)
                    )
                    .putBoolean("migrated", true)
                    .apply()
            }
        }
    }

    fun isPreferenceReady(): Boolean {
        return if (prefs == null || editor == null) {
            Log.i("VPNTimerHandler", "Preference is null.")
            false
        } else {
            true
        }
    }

    /**
     * Commits synchronously, then broadcasts through syncListener without checking the commit
     * result.
     */
    fun saveAllowedFreeTime(time: Long) {
        editor?.putLong(KEY_FREE_TIME, time)?.commit()
        syncListener.onSuccess(true)
    }

    /**
     * Example: with no service time and nothing stored, the result is 600,000. A stored value of
     * -5 is returned as 0.
     */
    fun getAllowedFreeTime(ignoreRemaining: Boolean = false): Long {
        val serviceTime = OpenVPNTimerService.getRemainingTime()
        val baseTime = if (!ignoreRemaining && serviceTime > 0) serviceTime else getSafePreference(KEY_FREE_TIME, TIME_STEP_MS)
        return if (baseTime >= 0) baseTime else 0
    }

    /**
     * If the stored start is below the service time, the unchanged stored start is committed again
     * and kept. Otherwise the larger value, which equals start, is used. A start of 0 falls back
     * to the allowed time: with start 0 and service time 300,000, the result is 300,000.
     */
    fun getFreeTimeStart(): Long {
        var start = getSafePreference(KEY_FREE_TIME_START, 0L)
        val serviceTime = OpenVPNTimerService.getRemainingTime()
        val maxValue = maxOf(start, serviceTime)
        if (start < maxValue) {
            putPreference(KEY_FREE_TIME_START, start, true, syncListener)
        } else {
            start = maxValue
        }
        return if (start == 0L) getAllowedFreeTime() else start
    }

    /**
     * Truncates the allowed/start ratio. Example: allowed 300,000 and start 600,000 gives 50.
     */
    fun getUsedPercent(): Int {
        val start = getFreeTimeStart()
        if (start == 0L) return 0
        val allowed = getAllowedFreeTime(ignoreRemaining = false).toDouble()
        return ((allowed / start.toDouble()) * 100).toInt()
    }

    /**
     * Only stages the value on the editor; it is saved with the next flush.
     */
    fun addToStartTime(delta: Long) {
        putPreference(KEY_FREE_TIME_START, getFreeTimeStart() + delta, false, null)
    }

    fun getTimeStepMillis(): Long = TIME_STEP_MS

    fun storeAllowedFreeTime(newTime: Long) {
        putPreference(KEY_FREE_TIME, if (newTime < 0) 0L else newTime, true, syncListener)
    }

    /**
     * Both values are staged, not flushed. The start becomes the larger of newTime and the current
     * start, rounded up to a step. Example: newTime 650,000 and start 600,000 gives 1,200,000.
     */
    fun setAllowedFreeTime(newTime: Long) {
        putPreference(KEY_FREE_TIME, newTime, false, syncListener)
        putPreference(
            KEY_FREE_TIME_START,
            roundUpToStep(maxOf(newTime, getFreeTimeStart())),
            false,
            syncListener
        )
    }

    fun storeFreeTimeStart() {
        putPreference(KEY_FREE_TIME_START, getAllowedFreeTime(), true, syncListener)
    }

    fun clearStartTime() {
        removePreference(KEY_FREE_TIME_START, true, syncListener)
    }

    /**
     * commit true writes through commitLocal; false uses applyAndNotify.
     */
    fun resetFreeTime(commit: Boolean) {
        editor?.putLong(KEY_FREE_TIME, 0)?.putLong(KEY_FREE_TIME_START, 0)
        if (commit) editor?.commitLocal() else editor?.applyAndNotify()
    }

    /**
     * Forwards commit as the async flag and never records a start time.
     */
    fun setConnectionState(connected: Boolean, location: String?, connectEndTime: Long, commit: Boolean) {
        updateConnectionState(connected, location, connectEndTime, commit, false)
    }

    /**
     * Returns before staging anything if the preferences are not ready. On disconnect, the
     * location and both times are removed, but IS_CONNECTED is kept as false.
     */
    fun updateConnectionState(
        connected: Boolean,
        location: String?,
        connectEndTime: Long,
        async: Boolean,
        saveStartTime: Boolean
    ) {
        if (!isPreferenceReady()) return
        editor?.putBoolean(KEY_IS_CONNECTED, connected)
        if (connected) {
            editor?.putString(KEY_LAST_CONNECTED_LOCATION, location ?: "Best Location")
                ?.putLong(KEY_CONNECTION_END_TIME, connectEndTime)
            if (saveStartTime) {
                // elapsedRealtime restarts at boot, so this value can only be compared within the
                // same boot.
                editor?.putLong(KEY_CONNECTION_START_TIME, SystemClock.elapsedRealtime())
            }
        } else {
            editor?.remove(KEY_LAST_CONNECTED_LOCATION)
                ?.remove(KEY_CONNECTION_START_TIME)
                ?.remove(KEY_CONNECTION_END_TIME)
        }

        // async runs commitLocal on a background task through AppUtils.runAsync; otherwise apply
        // is used.
        if (async) {
            AppUtils.runAsync { commitPendingEditor() }
        } else {
            editor?.apply()
        }
    }

    fun isConnected(): Boolean {
        return isPreferenceReady() && prefs?.getBoolean(KEY_IS_CONNECTED, false) == true
    }

    /**
     * -1 means the value was never stored, or the preferences are not initialised.
     */
    fun getConnectionStartTime(): Long {
        return prefs?.getLong(KEY_CONNECTION_START_TIME, -1) ?: -1L
    }

    fun getConnectionEndTime(): Long {
        return prefs?.getLong(KEY_CONNECTION_END_TIME, -1L) ?: -1L
    }

    /**
     * Seeds one step only when the key is absent, so an explicit 0 is kept.
     */
    fun ensureDefaultTime() {
        if (isPreferenceReady() && prefs?.contains(KEY_FREE_TIME) == false) {
            putPreference(KEY_FREE_TIME, TIME_STEP_MS, true, syncListener)
        }
    }

    /**
     * Calls within 1000 ms of the last accepted tick are ignored. If a start exists, it grows by
     * one step, then the allowed time grows by one step. Example: no service time and 600,000
     * stored gives 1,200,000.
     */
    fun tickFreeTime() {
        val now = SystemClock.elapsedRealtime()
        if (now < lastUpdateElapsed + 1000) return
        lastUpdateElapsed = now

        if (getSafePreference(KEY_FREE_TIME_START, 0L) != 0L) {
            addToStartTime(TIME_STEP_MS)
        }

        val serviceTime = OpenVPNTimerService.getRemainingTime()
        val currentTime = if (serviceTime > 0) serviceTime else getSafePreference(KEY_FREE_TIME, TIME_STEP_MS)
        // Flags the key in ProcessSafePreferences before the new value is written.
        ProcessSafePreferences.markPendingDelete(PREFERENCE_FILE_NAME, KEY_FREE_TIME)
        putPreference(KEY_FREE_TIME, currentTime + TIME_STEP_MS, true, syncListener)
    }

    /**
     * Not throttled. On a fresh file with no service time, the default is the bonus itself, so the
     * result is 1,800,000 + 1,800,000 = 3,600,000.
     */
    fun grantInitialFreeTime() {
        if (getSafePreference(KEY_FREE_TIME_START, 0L) != 0L) {
            addToStartTime(INITIAL_BONUS_MS)
        }
        val serviceTime = OpenVPNTimerService.getRemainingTime()
        val currentTime = if (serviceTime > 0) serviceTime else getSafePreference(KEY_FREE_TIME, INITIAL_BONUS_MS)
        ProcessSafePreferences.markPendingDelete(PREFERENCE_FILE_NAME, KEY_FREE_TIME)
        putPreference(KEY_FREE_TIME, currentTime + INITIAL_BONUS_MS, true, syncListener)
    }

    /**
     * Returns the smallest multiple of the step that is at least value; 0 or negative gives 0, and
     * 650,000 gives 1,200,000. The loop runs value/step times.
     */
    private fun roundUpToStep(value: Long): Long {
        var rounded = 0L
        while (rounded < value) {
            rounded += TIME_STEP_MS
        }
        return rounded
    }

    /**
     * Detaches the callback from the KEY_FREE_TIME listeners in ProcessSafePreferences.
     */
    fun observeAllowedTime(callback: AppUtils.ItemAction<PrefWriteFailure>) {
        ProcessSafePreferences.removeListener(KEY_FREE_TIME, callback)
    }

    /**
     * Marks a pending write, disables ProcessSafePreferences globally, then registers the
     * callback, in that order.
     */
    fun fetchFreeTime(callback: AppUtils.ItemAction<PrefWriteFailure>) {
        ProcessSafePreferences.markPendingWrite(PREFERENCE_FILE_NAME, KEY_FREE_TIME)
        ProcessSafePreferences.setEnabled(false)
        ProcessSafePreferences.addListener(KEY_FREE_TIME, callback)
    }

    private fun commitPendingEditor() {
        editor?.commitLocal()
    }

    fun <T> getSafePreference(key: String, defaultValue: T): T {
        return if (isPreferenceReady()) getPreference(key, defaultValue) else defaultValue
    }

    /**
     * The getter is chosen by the runtime type of defaultValue. Other types, including null,
     * return the default without any read. A ClassCastException from a stored value of another
     * type is passed on to the caller. If prefs is null, null is cast to T.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getPreference(key: String, defaultValue: T): T {
        return try {
            when (defaultValue) {
                is Int -> prefs?.getInt(key, defaultValue)
                is Float -> prefs?.getFloat(key, defaultValue)
                is Long -> prefs?.getLong(key, defaultValue)
                is String -> prefs?.getString(key, defaultValue)
                is Boolean -> prefs?.getBoolean(key, defaultValue)
                else -> return defaultValue
            } as T
        } catch (e: ClassCastException) {
            throw e
        }
    }

    /**
     * Values of other types are ignored without notice. async false only stages the value; async
     * true uses commitAsync when a callback is given, and apply otherwise.
     */
    fun <T> putPreference(key: String, value: T, async: Boolean, callback: Callback<Boolean>? = null) {
        when (value) {
            is Int -> editor?.putInt(key, value)
            is Float -> editor?.putFloat(key, value)
            is Long -> editor?.putLong(key, value)
            is String -> editor?.putString(key, value)
            is Boolean -> editor?.putBoolean(key, value)
        }
        if (async) {
            if (callback != null) editor?.commitAsync(callback) else editor?.apply()
        }
    }

    /**
     * Uses the same flush rule as putPreference.
     */
    fun removePreference(key: String, async: Boolean, callback: Callback<Boolean>?) {
        editor?.remove(key)
        if (async) {
            if (callback != null) editor?.commitAsync(callback) else editor?.apply()
        }
    }
}
