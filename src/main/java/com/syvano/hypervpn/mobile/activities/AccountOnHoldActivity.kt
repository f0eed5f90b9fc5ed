package com.syvano.hypervpn.mobile.activities

import android.content.Intent
import android.widget.FrameLayout
import common.PurchaseActivity
import com.android.billingclient.api.SkuDetails
import com.syvano.analytics.Analytics
import com.syvano.hypervpn.R
import com.syvano.purchases.Purchases
import helpers.Actions

/**
 * Account-hold screen. The launching intent's action carries the SKU name that is logged with the
 * fix-payment click.
 */
class AccountOnHoldActivity : PurchaseActivity() {
    private var skuName: String = ""

    private fun bindClickListeners() {

        findViewById<FrameLayout>(R.id.account_hold_fix_payment)?.setOnClickListener {
            Actions.Config.openPaymentFix(this)
            Analytics.logEvent(this, "AccountHold_Screen_FixPayment_click")
                .withParam("sku_name", skuName)
                .send()
            finish()
        }

        findViewById<FrameLayout>(R.id.account_hold_continue_free)?.setOnClickListener {
            finish()
            Analytics.logEvent(this, "AccountHold_Screen_ContinueFree_click").send()
        }
    }

    override val subtitle: String
        get() { return "" }

    override val titleText: String
        get() { return "" }

    override fun onCreateContent() {
        intent?.let {
            // With no action, `skuName` stays empty.
            it.action?.let { skuName -> setSkuName(skuName) }
        }
        bindClickListeners()
        Analytics.logEvent(this, "AccountHold_Screen_view").send()
    }

    override val parentIntent: Intent?
        get() { return null }

    override fun getLayoutId(): Int { return R.layout.activity_account_on_hold }

    override fun onPurchasesReady(skus: List<SkuDetails?>?) {
    }

    override fun shouldShowNavigation(): Boolean {
        return false
    }

    /**
     * Back sends the task to the background instead of closing, so the screen stays until one of
     * the two buttons is chosen.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    /**
     * Both parameters are ignored. The screen closes as soon as `Purchases.isPremium()` reports
     * false.
     */
    override fun onPurchasesUpdated(premium: Boolean, local: Boolean) {
        if (!Purchases.isPremium()) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered again on every resume.
        Purchases.setPurchaseListener(this)
    }

    fun setSkuName(skuName: String) {
        this.skuName = skuName
    }
}
