/*
 * Two-step setup flow: first a welcome fragment with a shared bottom button, then a consent
 * fragment swapped in on the first click. consentPassed records which step is showing and survives
 * recreation through the saved-state bundle, so onCreate rebuilds the matching fragment and
 * button. A click after consent marks setup as done, starts analytics and returns a
 * PremiumSlidesActivity intent to the caller as the OK result before finishing.
 */
package com.syvano.hypervpn.mobile.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.syvano.analytics.AnalyticsTracker
import com.syvano.core.BgnBaseActivity
import com.syvano.hypervpn.R
import com.syvano.hypervpn.mobile.fragments.ConsentFragment
import com.syvano.hypervpn.mobile.fragments.SetupWizardWelcomeFragment
import com.syvano.utils.AppUtils
import com.syvano.utils.NullableChain
import helpers.SetupState

class NewSetupWizardActivity : BgnBaseActivity() {
    /**
     * False means the welcome step and true the consent step; the value is saved under
     * isFirstConsentPassed.
     */
    private var consentPassed = false
    private lateinit var fragmentContainer: FrameLayout

    fun onButtonClick(v: View) {
        if (!consentPassed) {
            // The switch to consent happens inside the block passed to runWhenResumed, so the
            // flag, the transaction and the button changes all run together.
            runWhenResumed {
                consentPassed = true
                NullableChain.ofNullable(fragmentContainer).ifPresent {
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                            R.anim.slide_in_horizontal,
                            R.anim.slide_out_horizontal,
                            R.anim.slide_in_horizontal,
                            R.anim.slide_out_horizontal
                        )
                        .replace(
                            it.id,
                            ConsentFragment(),
                            ConsentFragment::class.java.name
                        )
                        .commit()
                }
                AnalyticsTracker.createPrefixedEvent(this, "Consent_Screen_GetStarted_click").log()
                // The button stays disabled and dimmed after the switch; enableButton restores
                // full alpha, the agree text and clicks.
                v.isEnabled = false
                v.alpha = 0.7f
            }
        } else {
            AnalyticsTracker.createPrefixedEvent(this, "ConsentV2_agree_click").log()
            completeSetup()
        }
    }

    private fun completeSetup() {
        SetupState.markComplete()
        // Once the initializer reports completion, the listener posts
        // mainActivity_ANALYTICS_INITIALIZED as a local broadcast through
        // AppUtils.runOnMainThread.
        AnalyticsTracker.createInitializer(application, "", "HyperVPN").setListener {
            Log.w(
                "MainActivity",
                "performStartInternal: Analytics SDKs activated, sending broadcast."
            )
            AppUtils.runOnMainThread {
                LocalBroadcastManager.getInstance(application)
                    .sendBroadcast(Intent("mainActivity_ANALYTICS_INITIALIZED"))
            }
        }.start()
        AnalyticsTracker.setThirdPartyEnabled(application, true)
        // Replaces this activity's own intent and hands it back as result data. It is not started
        // here; only the caller that receives the result sees it.
        intent = Intent(this, PremiumSlidesActivity::class.java)
            .setAction("com.syvano.hypervpn.FROM_CONSENT")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewAsync(R.layout.activity_new_setup_wizard, true)
        // The !! throws NullPointerException if the container cannot be found right after the
        // content view call.
        fragmentContainer = findViewById<FrameLayout>(R.id.setupwizard_fragment_content)!!
        // A fresh start has no bundle and falls back to false, which is the welcome step.
        consentPassed =
            NullableChain.ofNullable(savedInstanceState)
                .map { bundle: Bundle ->
                    bundle.getBoolean(
                        "isFirstConsentPassed",
                        false
                    )
                }
                .orElse(false)
        if (!consentPassed) {
            // The welcome fragment is committed inside the same block as the button listener, so
            // both depend on the button lookup.
            AppUtils.consumeIfNonNull((findViewById<View>(R.id.setupwizard_button))) { view: View ->
                view.setOnClickListener { clicked: View -> onButtonClick(clicked) }
                val supportFragmentManager = supportFragmentManager
                val beginTransaction = supportFragmentManager.beginTransaction()
                beginTransaction.replace(
                    fragmentContainer.id,
                    SetupWizardWelcomeFragment(),
                    SetupWizardWelcomeFragment::class.java.name
                )
                beginTransaction.commit()
            }
        } else {
            // Restored into the consent step: the consent fragment replaces whatever the container
            // holds, and the button gets the agree text and stays enabled.
            val supportFragmentManager = supportFragmentManager
            val beginTransaction = supportFragmentManager.beginTransaction()
            beginTransaction.replace(
                fragmentContainer.id,
                ConsentFragment(),
                ConsentFragment::class.java.name
            )
            beginTransaction.commit()
            AppUtils.consumeIfInstance((findViewById<View>(R.id.setupwizard_button)), TextView::class.java) { textView: TextView ->
                textView.setOnClickListener {
                    clicked: View ->
                    onButtonClick(clicked)
                }
                textView.setText(R.string.agree_burron_text)
            }
        }
    }

    fun enableButton() {
        val button = findViewById<View>(R.id.setupwizard_button)!!
        AppUtils.consumeIfInstance(button, TextView::class.java) { textView: TextView ->
            textView.setText(R.string.agree_burron_text)
        }
        button.alpha = 1.0f
        button.isEnabled = true
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putBoolean("isFirstConsentPassed", consentPassed)
    }
}
