/*
 * Shows the bundled licenses text with both action bars hidden. The raw resource is read off the
 * main thread, and the text is set on the TextView back on the main thread. The screen then logs a
 * view event.
 */
package com.syvano.hypervpn.mobile.activities

import android.os.Bundle
import android.widget.TextView
import com.syvano.analytics.AnalyticsTracker
import com.syvano.core.BgnBaseActivity
import com.syvano.hypervpn.R
import com.syvano.utils.AppUtils
import streams.StreamUtils

class OpenSourceLicensesActivity : BgnBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_open_source_licenses)
        supportActionBar?.hide()
        actionBar?.hide()
        AppUtils.runAsync {
            val licensesText = resources
                .openRawResource(R.raw.licenses_text_only)
                .let { StreamUtils.readText(it) }
            AppUtils.runOnMainThread {
                // ?. skips the update if the view is missing when the read completes.
                findViewById<TextView>(R.id.open_source_licenses_text)?.text = licensesText
            }
        }

        AnalyticsTracker.createPrefixedEvent(this, "Open_source_licenses_show").log()
    }
}
