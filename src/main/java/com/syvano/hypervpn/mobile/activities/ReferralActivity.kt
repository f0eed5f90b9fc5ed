/*
 * Shows an invite link passed in the launch intent and lets the user copy it to the clipboard or
 * share it through the system chooser, and fills a monthly price label once purchase details
 * arrive. onCreate reads the extra before initViews binds the views and listeners. The click
 * handlers sit in the companion and take the activity as a parameter. Back via key or button logs
 * its events before closing.
 */
package com.syvano.hypervpn.mobile.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.syvano.analytics.AnalyticsTracker
import com.syvano.hypervpn.R
import com.syvano.purchases.PurchaseActivity
import com.syvano.purchases.Purchases

class ReferralActivity : PurchaseActivity() {

    private var launchIntent: Intent? = null

    private var inviteLink: String? = null

    private var closeButton: ImageView? = null

    private var priceView: TextView? = null

    private var linkView: TextView? = null

    private var copyButton: TextView? = null

    private var shareLayout: LinearLayout? = null

    /**
     * Companion functions cannot reach instance members directly, so each handler takes the
     * activity explicitly.
     */
    private companion object {

        private fun onCloseClicked(activity: ReferralActivity, v: View) {
            AnalyticsTracker.createPrefixedEvent(activity.applicationContext, "Referral_Screen_Close_click").log()
            activity.onBackPressed()
        }

        private fun onCopyClicked(activity: ReferralActivity, v: View) {
            AnalyticsTracker.createPrefixedEvent(activity.applicationContext, "Referral_Screen_Copy_click").log()
            // Copies the text currently shown in linkView, not the inviteLink field, and the toast
            // appears before the clipboard write.
            Toast.makeText(activity, "Your invite link copied", Toast.LENGTH_SHORT).show()
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip =
                ClipData.newPlainText("Invite Link", activity.linkView?.text.toString())
            clipboard.setPrimaryClip(clip)
        }

        private fun onShareClicked(activity: ReferralActivity, v: View) {
            AnalyticsTracker.createPrefixedEvent(activity.applicationContext, "Referral_Screen_Share_click").log()
            // A plain-text ACTION_SEND wrapped in a chooser; inviteLink is null if the launch
            // intent had no "referralShortLink" extra.
            val shareIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, activity.inviteLink)
            }
            val sendIntent = Intent.createChooser(shareIntent, "Invite Friend")
            activity.startActivity(sendIntent)
        }
    }

    private fun setupClickListeners() {
        // closeButton and shareLayout are asserted non-null and throw if missing from the layout,
        // while copyButton is optional.
        closeButton!!.setOnClickListener { onCloseClicked(this@ReferralActivity, it) }
        copyButton?.setOnClickListener { onCopyClicked(this@ReferralActivity, it) }
        shareLayout!!.setOnClickListener { onShareClicked(this@ReferralActivity, it) }
    }

    private fun initViews() {
        priceView = findViewById(R.id.tvSubPrice)
        linkView = findViewById(R.id.tvInviteLink)
        copyButton = findViewById(R.id.tvCopy)
        shareLayout = findViewById(R.id.llShare)
        closeButton = findViewById(R.id.ivCloseRef)
        // The link is filled in only when onCreate captured a launch intent.
        if (launchIntent != null)
            linkView!!.text = inviteLink


        setupClickListeners()
    }

    override fun getDefaultEventName(): String = "referral"

    override fun onBackPressed() {
        AnalyticsTracker.createPrefixedEvent(applicationContext, "Referral_Screen_close").log()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_referral)

        if (intent != null) {
            launchIntent = intent

            inviteLink = intent.getStringExtra("referralShortLink")
        }

        AnalyticsTracker.createPrefixedEvent(applicationContext, "Referral_Screen_view").log()


        initViews()
    }

    /**
     * Back is intercepted here to log Back_click, then onBackPressed logs its close event and
     * finishes; returning true stops the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AnalyticsTracker.createPrefixedEvent(applicationContext, "Referral_Screen_Back_click").log()
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPurchasesReady(skuDetails: MutableList<SkuDetails>) {
        val binder = Purchases.bindViews(this)
        // priceView is asserted non-null, so this relies on initViews having run in onCreate
        // first.
        binder.setMonthlyPriceView(priceView!!).build()
    }

    override fun onPurchasesUpdated(hasNewPurchases: Boolean, successfulPurchases: Boolean) {}

    override fun getTargetEventName(): String = ""

    override fun onPurchaseUpdated(purchase: Purchase?) {}

    override fun onPurchaseCancelled(purchase: Purchase?) {}

    override fun onPurchaseFailed(purchase: Purchase?) {}
}
