/*
 * Holds one preferences instance and one editor for the process, and offers typed reads and writes
 * on them along with named flags: popup shown, rating bar, onboarding screens, watch-video dialog,
 * standard period and a connection count. initPrefs must run before any read or write, because
 * every access goes through those references; getPrefIfReady checks readiness and falls back to
 * the default. Every write stages its change on the same shared editor, so a write made without
 * commit is applied along with the next committed one.
 */
package app.consent

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Log
import app.prefs.MultiProcessBroadcastSender
import app.prefs.ProcessSafePreferences
import app.prefs.SharedPrefsEditor
import com.syvano.analytics.AnalyticsTracker
import util.Callback
import util.CallbackNotifier

class SharedPrefsStore {

    companion object {

        /**
         * Created once in initPrefs and reused by every putPref.
         */
        private var editor: SharedPreferences.Editor? = null
        private var prefsName: String? = ""
        private var prefs: SharedPreferences? = null

        private val editorListener: Callback<Boolean> = object : Callback<Boolean> {
            override fun onSuccess(result: Boolean) {
                CallbackNotifier.notifySuccess(this, result)
                MultiProcessBroadcastSender.getInstance()?.sendDefaultPrefsBroadcast()
            }

            override fun onCancel() {
                CallbackNotifier.notifyCancel(this)
            }

            override fun onFailure(message: String?, e: Exception?) {
                CallbackNotifier.notifyFailure(this, message, e)
            }
        }

        /**
         * Returns defValue without touching preferences until both prefs and editor exist.
         */
        fun <T> getPrefIfReady(key: String, defValue: T): T =
            if (isPrefsReady()) readPref(key, defValue) else defValue

        fun isEnabled(): Boolean {
            return true
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> readPref(key: String, defValue: T): T {
            return try {
                // Chooses the getter by the runtime type of defValue; only Int, Float, Long,
                // String and Boolean are read, and any other type returns defValue without a
                // lookup.
                when (defValue) {
                    is Int -> ((prefs?.getInt(key, defValue)) as T)
                    is Float -> ((prefs?.getFloat(key, defValue)) as T)
                    is Long -> ((prefs?.getLong(key, defValue)) as T)
                    is String -> ((prefs?.getString(key, defValue)) as T)
                    is Boolean -> ((prefs?.getBoolean(key, defValue)) as T)
                    else -> defValue
                }
            } catch (e: ClassCastException) {
                // The exception is rethrown unchanged, so a key stored under a different type
                // still reaches the caller.
                throw e
            }

        }

        fun incrementConnectedCount() {
            // Reads then writes the counter with commit, so a stored 2 becomes 3.
            val cnt = readPref<Int>("connected_count", 0)
            putPref("connected_count", cnt + 1, true)
        }

        fun initPrefs(context: Context) {
            // Sets up only when one of the three references is missing, so repeated calls after a
            // successful setup change nothing.
            if (prefs == null || editor == null || TextUtils.isEmpty(prefsName)) {
                MultiProcessBroadcastSender.init(context)
                prefs = ProcessSafePreferences.getPrefs(context)
                editor = prefs?.edit()
                prefsName = context.packageName + "_preferences"
                Log.i("SharedPrefsHelper", "Ad id: " + AnalyticsTracker.getAdvertisingId(context))
            }
        }

        /**
         * Checks only prefs and editor; prefsName plays no part in readiness.
         */
        fun isPrefsReady(): Boolean {
            if (prefs == null || editor == null) {
                Log.i("SharedPrefsHelper", "Shared preference helper is null.")
                return false
            }
            return true
        }

        fun isStandardPeriod() = readPref("STANDARD_PERIOD", false)

        fun hideRatingBar() {
            putPref("SHOULD_SHOW_CONNECTED_RATING_BAR", false, true)
        }

        fun markPopupShown() {
            putPref("popup_shown", true, true)
        }

        fun setScrollScreenHidden() {
            putPref("should_show_scroll_screen", false, true)
        }

        fun setSlidesScreenHidden() {
            putPref("should_show_slides_screen", false, true)
        }

        fun setStandardPeriod() {
            putPref("STANDARD_PERIOD", true, true)
        }

        fun clearReferralStatus() {
            // Writes false to the same STANDARD_PERIOD key that setStandardPeriod sets to true.
            putPref("STANDARD_PERIOD", false, true)
        }

        fun <T> putPref(
            key: String,
            value: T,
            commit: Boolean,
            callback: Callback<Boolean>? = null
        ) {
            // A value of any other type is not staged, yet commit still applies whatever is
            // already pending on the shared editor.
            if (value is Int) editor?.putInt(key, value)
            else if (value is Float) editor?.putFloat(key, value)
            else if (value is Long) editor?.putLong(key, value)
            else if (value is String) editor?.putString(key, value)
            else if (value is Boolean) editor?.putBoolean(key, value)
            // With commit false the change stays staged on the shared editor until a later
            // committed putPref applies it.
            if (commit) {
                // With a plain editor the change is applied and the callback is never invoked.
                if (callback != null) {
                    // Only the process-safe editor can report the result of the write.
                    if (editor != null && editor !is SharedPrefsEditor) editor?.apply()
                    else (editor as SharedPrefsEditor?)?.commitAsync(callback)
                } else {
                    editor?.apply()
                }
            }
        }

        fun hideWatchVideoDialog() {
            putPref("SHOW_WATCH_VIDEO_DIALOG", false, true)
        }

        fun shouldShowRatingBar() = readPref("SHOULD_SHOW_CONNECTED_RATING_BAR", true)

        /**
         * True only after at least one connection has been counted and before markPopupShown, e.g.
         * count 1 and popup_shown unset.
         */
        fun shouldShowPopup(): Boolean =
            !readPref("popup_shown", false) && readPref<Int>("connected_count", 0) >= 1


        /**
         * Defaults to true, so the slides screen shows until setSlidesScreenHidden writes false.
         */
        fun shouldShowSlidesScreen() = readPref("should_show_slides_screen", true)

        fun shouldShowWatchVideoDialog() = readPref("SHOW_WATCH_VIDEO_DIALOG", true)
    }
}
