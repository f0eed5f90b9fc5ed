/*
 * Hosts the welcome fragment of the setup wizard, logging a consent-screen view and starting
 * TimerStats when it is created. Back sends the whole task to the background instead of leaving
 * the wizard.
 */
package com.syvano.hypervpn.mobile.activities

import android.os.Bundle
import android.util.Log

import com.syvano.analytics.Analytics
import com.syvano.core.BaseActivity
import com.syvano.hypervpn.R
import com.syvano.hypervpn.mobile.fragments.SetupWizardWelcomeFragment

import helpers.TimerStats

class SetupWizardWelcomeActivity : BaseActivity() {

    companion object

    override fun onBackPressed() {
        // moveTaskToBack keeps the activity alive, so the user cannot back out of the wizard.
        moveTaskToBack(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.event(this@SetupWizardWelcomeActivity, "Consent_Screen_view").send()

        setContentView(R.layout.activity_setup_wizard_welcome)
        Log.i(SetupWizardWelcomeActivity::class.java.simpleName, "onCreate: xd")

        TimerStats.start()

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // replace swaps whatever currently occupies flFragmentBoard for a new welcome fragment.
        transaction.replace(R.id.flFragmentBoard, SetupWizardWelcomeFragment())
        transaction.commit()
    }


    override fun shouldShowAds(): Boolean = false



}
