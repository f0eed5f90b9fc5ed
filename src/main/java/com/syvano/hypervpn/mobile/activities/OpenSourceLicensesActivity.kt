package com.syvano.hypervpn.mobile.activities

import android.os.Bundle
import android.widget.TextView
import com.syvano.analytics.Analytics
import com.syvano.core.BaseActivity
import com.syvano.hypervpn.R
import com.syvano.utils.AdUtils
import streams.StreamUtils

class OpenSourceLicensesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_open_source_licenses)
        // Both action bars are hidden because which one exists depends on the base activity.
        supportActionBar?.hide()
        actionBar?.hide()
        // The raw resource is read off the main thread. The text is then set back on main, because
        // views may only be touched there.
        AdUtils.runInBackground {
            val licensesText = resources
                .openRawResource(R.raw.licenses_text_only)
                .let { StreamUtils.readText(it) }
            AdUtils.runOnMain {
                findViewById<TextView>(R.id.open_source_licenses_text)?.text = licensesText
            }
        }

        Analytics.logEvent(this, "Open_source_licenses_show").send()
    }
}
