package helpers

import app.consent.SharedPrefsStore
import consent.ConsentHelper

/**
 * Whether the first-run setup (the setup wizard's consent) has been completed, kept in the app's
 * preferences.
 */
object SetupState {
    private const val KEY_SETUP_COMPLETED = "setup_completed"

    /**
     * The consent screens registered with ConsentHelper are told that the setup is complete.
     */
    @JvmStatic
    fun markComplete() {
        SharedPrefsStore.putPref(KEY_SETUP_COMPLETED, true, true)
        ConsentHelper.notifySetupComplete()
    }

    @JvmStatic
    fun isSetupCompleted(): Boolean = SharedPrefsStore.getPrefIfReady(KEY_SETUP_COMPLETED, false)
}
