package app.consent

import android.content.Context
import android.content.SharedPreferences
import app.prefs.ProcessSafePreferences

/**
 * The user's privacy choices, kept in the app's process-safe preferences: whether the privacy
 * policy has been agreed to (the main screen's privacy note) and whether third-party SDKs may run
 * (the Settings switch).
 */
object ConsentPrefs {

    private const val PRIVACY_POLICY_AGREED = "consent_privacy_policy_agreed"
    private const val THIRD_PARTY_SDKS_ALLOWED = "consent_third_party_sdks_allowed"

    private var prefs: SharedPreferences? = null

    @JvmStatic
    fun init(context: Context) {
        prefs = ProcessSafePreferences.getPrefs(context)
    }

    @JvmStatic
    fun isPrivacyPolicyAgreed() = prefs?.getBoolean(PRIVACY_POLICY_AGREED, false) ?: false

    /**
     * Called when the user accepts the privacy note.
     */
    @JvmStatic
    fun markPrivacyPolicyAgreed() {
        prefs?.edit()?.putBoolean(PRIVACY_POLICY_AGREED, true)?.apply()
    }

    /**
     * True until the privacy note has been accepted: the main screen shows the note while it is,
     * and the splash ad and the first interstitial wait for the acceptance.
     */
    @JvmStatic
    fun isPrivacyNotePending() = !isPrivacyPolicyAgreed()

    /**
     * Ads may load once the privacy policy has been agreed to.
     */
    @JvmStatic
    fun shouldLoadAds() = isPrivacyPolicyAgreed()

    @JvmStatic
    fun isThirdPartySdksAllowed(context: Context) =
        ProcessSafePreferences.getPrefs(context).getBoolean(THIRD_PARTY_SDKS_ALLOWED, true)

    @JvmStatic
    fun setThirdPartySharingEnabled(context: Context, enabled: Boolean) {
        ProcessSafePreferences.getPrefs(context).edit().putBoolean(THIRD_PARTY_SDKS_ALLOWED, enabled).apply()
    }

    @JvmStatic
    fun isConsentGranted() = prefs?.getBoolean(THIRD_PARTY_SDKS_ALLOWED, true) ?: false
}
