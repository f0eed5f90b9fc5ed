/*
 * Shows a trial offer screen at startup, behind a splash ad that the launch action can suppress.
 * onSetup reads the intent action into action and then starts or skips the ad. If PurchaseHelper
 * already reports a purchase, the screen finishes at once; otherwise the buttons are wired and the
 * close button is placed on a random side. Views come through findCachedView, and product text is
 * bound when SKU details arrive. A purchase made while the ad runs sets purchased, so the
 * ad-finished callback closes the screen instead of logging a view.
 */
package com.syvano.hypervpn.mobile.activities

import ads.SplashAdController
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import base.BasePurchaseActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.syvano.analytics.EventLogger
import com.syvano.hypervpn.R
import com.syvano.hypervpn.mobile.views.ClickableFrameLayout
import com.syvano.purchases.PurchaseCardBuilder
import com.syvano.purchases.PurchaseHelper
import com.syvano.purchases.PurchaseViewBuilder
import kotlin.random.Random
import app.consent.SharedPrefsStore
import tracking.TrackedClickListener

class StartupActivity : BasePurchaseActivity() {
    /**
     * Maps view ids to views already found; only non-null lookups are stored.
     */
    val viewCache = mutableMapOf<Int, View>()

    /**
     * Holds the latest intent action, which drives ad suppression, notification click events and
     * getPurchaseSource.
     */
    var action = ""

    private lateinit var splashAdShowMechanism: SplashAdController

    /**
     * Set by onPurchased and read when the splash ad finishes.
     */
    private var purchased = false

    private fun setupClickListeners() {
        val uiRefreshHandler = Handler(Looper.getMainLooper())

        findCachedView<ClickableFrameLayout>(R.id.start_trial_button)?.setOnClickListener(object : TrackedClickListener(
            "trial_screen", "Trl_Scr_StrtTrial", PurchaseHelper.getTrialSku()
        ) {
            override fun onTrackedClick(v: View?) {
                EventLogger.event(this@StartupActivity, "Trial_Screen_StartTrial_click")
                    .param("sku_name", PurchaseHelper.getTrialSku())
                    .log()
                PurchaseHelper.startTrial(this@StartupActivity)

                // Detaches the listener for 3000 ms so repeated taps cannot start several trial
                // flows; this is the TrackedClickListener object, so the same tracked listener is
                // put back.
                v?.setOnClickListener(null)
                uiRefreshHandler.postDelayed({
                    v?.setOnClickListener(this)
                }, 3000L)
            }
        })

        // Setup trial close button.
        findCachedView<ImageView>(R.id.close_button)?.setOnClickListener { v ->
            EventLogger.event(this, "Trial_Screen_X_click").log()
            SharedPrefsStore.putPref("main_screen_clicked", true, true)
            // Handle the close button (navigate to main screen when clicking and finish this activity).
            if (isTaskRoot) {
                // As task root nothing sits behind this activity, so MainActivity is started
                // explicitly; SINGLE_TOP with CLEAR_TOP reuses an existing instance rather than
                // stacking a new one.
                val goingBackToMainIntent = Intent(this, MainActivity::class.java)
                        .setAction("mainActivity_FROM_STARTUP_ACTIVITY")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

                startActivity(goingBackToMainIntent)
            }

            intent?.action = "mainActivity_FROM_STARTUP_ACTIVITY"
            finish()
        }
    }

    override fun getPurchaseSource(): String? = action

    /**
     * Looks up a view by id, caching the views that were found.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(@IdRes i: Int): T? {
        // A miss is not cached, so an absent id is looked up again on every call; the cast below
        // is unchecked, so a wrong T fails only where the caller uses the view.
        var view = viewCache[i]
        if (view == null) {
            view = findViewById(i)
            if (view != null) {
                viewCache[i] = view
            }
        }
        return view as T?
    }

    override fun getLayoutResId(): Int = R.layout.activity_startup

    override fun getScreenName(): String = "trial_screen"

    override fun onPurchased(purchase: Purchase?) {
        purchased = true
    }

    override fun getNextIntent(): Intent? = null

    override fun onSetup() {
        handleLaunchAction()


        // Created before the purchase check, so the early return still leaves this lateinit field
        // set for onBackPressed.
        splashAdShowMechanism = SplashAdController(this, findCachedView<FrameLayout>(R.id.splash_ad_container))

        // Only these two actions skip the ad; any other value, including the empty default, shows
        // it.
        if ("notif_tryfaster" == action || "skip_splash_ads" == action) {
            // Suppress ad.
            splashAdShowMechanism.skipAd()
        } else {
            splashAdShowMechanism.showAd()
        }


        if (PurchaseHelper.isPurchased()) {
            finish()
            return
        }

        handleNotificationIntent(intent)

        intent?.getBooleanExtra("SHOULD_SUPPRESS_MOVE_TASK_TO_BACK", false)

        alignLogoOnAttach()
        setupClickListeners()

        // If a purchase arrived during the ad, the screen closes; otherwise the trial screen is
        // logged as viewed only once the ad is done.
        splashAdShowMechanism.setOnAdFinishedListener { adFinished ->
            if (purchased) finish() else EventLogger.event(this, "Trial_Screen_view").log()
        }
    }

    private fun alignLogoOnAttach() {
        // The close button is placed on a random side: 3 is LEFT and 5 is RIGHT.
        val logoGravity = if (Random(System.currentTimeMillis()).nextInt() % 2 == 0) {
            Gravity.LEFT
        } else {
            Gravity.RIGHT
        }

        findCachedView<ImageView>(R.id.close_button)?.let { logoView ->
            val alignLogo: () -> Unit = {
                findCachedView<ImageView>(R.id.close_button)?.layoutParams?.let { layoutParams ->
                    (layoutParams as LinearLayout.LayoutParams).gravity = logoGravity
                    logoView.requestLayout()
                }
            }
            // Gravity is applied immediately when the view is attached, otherwise deferred to its
            // first attach.
            if (ViewCompat.isAttachedToWindow(logoView)) {
                alignLogo()
            } else {
                logoView.addOnAttachStateChangeListener(WindowAttachListener(alignLogo))
            }
        }
    }

    override fun onPurchasesReady(skuDetailsList: List<SkuDetails>?) {
        // Binds the title and description with price and period, plus a price card for the primary
        // and secondary SKUs that shows trial days but no discount.
        PurchaseHelper.viewBinder(this).addTextBinding(PurchaseViewBuilder.newBuilder()
                .setTitleView(findCachedView(R.id.trial_title_text))
                .setDescriptionView(findCachedView(R.id.trial_info_text))
                .setShowPrice(true)
                .setShowPeriod(true)
                .build())
        .addCardBinding(PurchaseCardBuilder.create(this,
                findCachedView<AppCompatTextView>(R.id.trial_price_text),
                PurchaseHelper.getPrimarySku(),
                PurchaseHelper.getSecondarySku())
                .setShowTrialDays(true)
                .setShowPrice(true)
                .setShowDiscount(false)
                .setBoldPrice(false)
                .build())
                .bind()
    }

    override fun onPurchasesUpdated(
        purchasedByUserInThisOrPastSessions: Boolean,
        purchasedThisSession: Boolean
    ) {
        // Both flags are ignored; the screen closes whenever PurchaseHelper reports any purchase.
        if (PurchaseHelper.isPurchased()) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        handleNotificationIntent(intent)
        super.onNewIntent(intent)
    }

    private fun handleLaunchAction() {
        intent?.action?.let { action = it }
    }

    /**
     * Handles the notification action.
     */
    private fun handleNotificationIntent(i: Intent?) {
        // A null action keeps the previous one, so an action-less intent after a "notif_tryfaster"
        // launch logs "Notification_TryFasterConnection_click" again; unlisted actions return
        // without logging.
        i?.action?.let { action = it }
        val eventName = when (action) {
            "notif_active" -> "Notification_click"
            "notif_tryfaster" -> "Notification_TryFasterConnection_click"
            "notif_ended" -> "Connection_over_notification_click"
            else -> return
        }
        EventLogger.event(this, eventName).log()
    }

    private fun showSkipButton() {
        // The !! requires trial_info_text in the layout; without it onResume throws.
        findCachedView<TextView>(R.id.trial_info_text)!!.visibility = View.VISIBLE
    }


    class WindowAttachListener(private val callback: () -> Unit): View.OnAttachStateChangeListener {
        /**
         * Runs the callback once and then removes itself, so later reattachments do not realign
         * the view.
         */
        override fun onViewAttachedToWindow(v: View?) {
            callback()
            v?.removeOnAttachStateChangeListener(this)
        }

        override fun onViewDetachedFromWindow(v: View?) {
            // Nothing to do
        }
    }

    override fun onBackPressed() {
        // Gives the ad controller the back press before the default handling.
        splashAdShowMechanism.handleBackPressed()
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()

        showSkipButton()
    }

    companion object
}
