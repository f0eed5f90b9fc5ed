/*
 * Screen shown while the subscription is on hold, offering either a route to the subscription page
 * to fix payment or a way to continue free, and logging each choice. The intent action, if
 * present, is kept as the SKU name for the fix-payment event. The activity registers as the
 * purchase listener on every resume and closes itself once Purchases reports that the account is
 * no longer on hold.
 */
package com.syvano.hypervpn.mobile.activities

import android.content.Intent
import android.widget.FrameLayout
import app.activity.BaseActivity
import com.android.billingclient.api.SkuDetails
import com.syvano.analytics.AnalyticsTracker
import com.syvano.hypervpn.R
import com.syvano.purchases.Purchases
import app.consent.TrialSkipHelper

class AccountOnHoldActivity : BaseActivity() {
    private var skuName: String = ""

    private fun bindClickListeners() {

        // Both lookups use ?., so a layout missing either button leaves that option without a
        // listener.
        findViewById<FrameLayout>(R.id.account_hold_fix_payment)?.setOnClickListener {
            TrialSkipHelper.openSubscriptionPage(this)
            // skuName stays empty when the launching intent had no action.
            AnalyticsTracker.createPrefixedEvent(this, "AccountHold_Screen_FixPayment_click")
                .addParam("sku_name", skuName)
                .log()
            finish()
        }

        findViewById<FrameLayout>(R.id.account_hold_continue_free)?.setOnClickListener {
            finish()
            AnalyticsTracker.createPrefixedEvent(this, "AccountHold_Screen_ContinueFree_click").log()
        }
    }

    override fun getTargetEventName(): String { return "" }

    override fun getDefaultEventName(): String { return "" }

    override fun initViews() {
        intent?.let {
            it.action?.let { skuName -> setSkuName(skuName) }
        }
        bindClickListeners()
        AnalyticsTracker.createPrefixedEvent(this, "AccountHold_Screen_view").log()
    }

    override fun createResultIntent(): Intent? { return null }

    override fun getLayoutResId(): Int { return R.layout.activity_account_on_hold }

    override fun onPurchasesReady(skus: List<SkuDetails?>?) {
    }

    fun shouldShowNavigation(): Boolean {
        return false
    }

    override fun onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the hold screen is
        // still on top when the app returns.
        moveTaskToBack(true)
    }

    /**
     * Both parameters are ignored. The screen closes as soon as the account is no longer on hold.
     */
    override fun onPurchasesUpdated(premium: Boolean, local: Boolean) {
        if (!Purchases.isAccountOnHold()) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        Purchases.setPurchaseListener(this)
    }

    fun setSkuName(skuName: String) {
        this.skuName = skuName
    }
}
