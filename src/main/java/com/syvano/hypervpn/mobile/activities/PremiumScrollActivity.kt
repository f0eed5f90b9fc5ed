/*
 * Runs a scrolling trial offer screen with two close buttons, two trial tiles and a
 * scroll-to-bottom event. onStart registers a local broadcast receiver and finishes the screen
 * when the user is not logged in. onResume wires the trial tiles once and refreshes both tiles.
 * The back press and the receiver both end up clicking the bottom close button, so every way of
 * leaving goes through one handler that sets the result and finishes. onStop may launch the
 * premium flow, then unregisters the receiver and resets the per-stop flags.
 */
package com.syvano.hypervpn.mobile.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.SkuDetails
import com.syvano.analytics.EventLogger
import com.syvano.hypervpn.R
import com.syvano.hypervpn.mobile.views.ClickableFrameLayout
import com.syvano.purchases.PurchaseHelper
import premium.ActionRegistry
import app.consent.SharedPrefsStore
import listeners.TrackedClickListener
import base.BaseActivity
import base.ResultCodes

class PremiumScrollActivity : BaseActivity() {
    private var welcomeShown = false
    private var viewLogged = true
    private var bottomSwiped = false
    private var launchedSlides = false
    private var backRequested = false
    private var backPressed = false
    private val viewCache = mutableMapOf<Int, View>()

    companion object {
        var flag = false

        // The bottom counts as reached when the child's bottom is no greater than the height plus
        // scrollY. For example, a child bottom of 2000 with a height of 800 and a scrollY of 1200
        // gives 2000 ≤ 2000, so the event is logged. bottomSwiped keeps it to one log per
        // instance.
        fun PremiumScrollActivity.checkScrollEnd() {
            findCachedView<ScrollView>(R.id.scrollContainer)?.let { scrollView ->
                if (scrollView.getChildAt(0).bottom <= scrollView.height + scrollView.scrollY) {
                    if (!bottomSwiped) {
                        bottomSwiped = true
                        EventLogger.create(this, "Welcome_Screen2_Bottom_swipe").log()
                    }
                }
            }
        }
    }

    /**
     * flag is set on every delivery, even when the context or intent is null.
     */
    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            flag = true
            if (context == null || intent == null)
                return

            when (intent.action) {
                ActionRegistry.instance.getActionName() -> {
                    // The broadcast intent replaces the activity's intent before the click, so the
                    // close handler sets it as the result data.
                    setIntent(intent)
                    val closeView = findCachedView<AppCompatImageView>(R.id.closeBottomButton)
                    closeView?.performClick()
                }
            }
        }
    }

    private fun setupTrialLayouts() {
        // onResume calls this each time, and the guard wires the listeners only on the first call.
        if (welcomeShown) return
        findCachedView<TextView>(R.id.trialText)!!.visibility = View.VISIBLE

        val handler = Handler(Looper.getMainLooper())
        findCachedView<ClickableFrameLayout>(R.id.topTrialLayout)?.setOnClickListener(object :
            TrackedClickListener(
                "top", "Wlcm_Scr2_TopTrl", PurchaseHelper.getTrackingId()
            ) {
            override fun onTrackedClick(v: View?) {
                PurchaseHelper.startTrial(this@PremiumScrollActivity)
                // The tile stays unclickable for 3000 ms so repeated taps cannot start the trial
                // again. Here `this` is the TrackedClickListener itself, so the same listener is
                // put back.
                v?.setOnClickListener(null)
                handler.postDelayed({
                    v?.setOnClickListener(this)
                }, 3000)
            }
        })

        findCachedView<ClickableFrameLayout>(R.id.bottomTrialLayout)?.setOnClickListener(object :
            TrackedClickListener(
                "bottom", "Wlcm_Scr2_BtmTrl", PurchaseHelper.getTrackingId()
            ) {
            override fun onTrackedClick(v: View?) {
                PurchaseHelper.startTrial(this@PremiumScrollActivity)
                v?.setOnClickListener(null)
                handler.postDelayed({
                    v?.setOnClickListener(this)
                }, 3000)
            }
        })

        // Set only after both tiles are wired.
        welcomeShown = true
    }

    private fun registerActionReceiver() {
        // Registered in onStart and unregistered in onStop, so the receiver is live only while the
        // screen is started.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(actionReceiver, IntentFilter(ActionRegistry.instance.getActionName()))
    }

    private fun unregisterActionReceiver() {
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(actionReceiver)
    }

    override fun getLayoutResId() = 2131558435

    override fun usesToolbar(): Boolean = false

    override fun getAnalyticsEventName(): String {
        // Calling createNextIntent here also sets launchedSlides when slides are enabled, which
        // onStop reads.
        return if (createNextIntent() == null) "trial_scroll" else ""
    }

    override fun getBackEventName(): String = ""

    override fun createNextIntent(): Intent? {
        // launchedSlides makes the next onStop skip launching premium.
        return if (SharedPrefsStore.isSlidesEnabled()) {
            launchedSlides = true
            Intent(this, PremiumSlidesActivity::class.java)
        } else null
    }

    override fun setupClickListeners() {
        class ViewClickHandler {
            fun onViewClicked(it: View) {
                SharedPrefsStore.markWelcomeSeen()

                // Only log the click event if there is no backRequested
                if (!backRequested) {
                    // The clicked view is compared with the cached bottom close button. Any other
                    // view, which here means the top close button, logs the top event.
                    EventLogger.create(this@PremiumScrollActivity, when(it) {
                        findCachedView<AppCompatImageView>(R.id.closeBottomButton) -> "Welcome_Screen2_X_bottom_click"
                        else -> "Welcome_Screen2_X_top_click"
                    }).log()
                }

                // Only when this screen is the root of its task, MainActivity is started with
                // CLEAR_TOP and SINGLE_TOP.
                if (isTaskRoot) {
                    startActivity(Intent(this@PremiumScrollActivity, MainActivity::class.java).setAction("mainActivity_FROM_STARTUP_ACTIVITY").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                }

                // The intent's action is rewritten before it is returned as the result data.
                intent?.action = "mainActivity_FROM_STARTUP_ACTIVITY"

                setResult(ResultCodes.okCode, intent)

                finish()
            }
        }

        class ScrollContainerViewHandler {
            fun registerScrollListener(scrollView: ScrollView) {
                scrollView.viewTreeObserver?.addOnScrollChangedListener { this@PremiumScrollActivity.checkScrollEnd() }
            }
        }

        val clickHandler = ViewClickHandler()

        findCachedView<AppCompatImageView>(R.id.closeBottomButton)?.setOnClickListener { clickHandler.onViewClicked(it) }
        findCachedView<AppCompatImageView>(R.id.closeTopButton)?.setOnClickListener { clickHandler.onViewClicked(it) }

        val scrollViewHandler = ScrollContainerViewHandler()

        findCachedView<ScrollView>(R.id.scrollContainer)?.let { scrollViewHandler.registerScrollListener(it) }
    }

    /**
     * backPressed stops onStop from launching premium, and backRequested skips the close-click
     * event for the rest of this instance. The exit then reuses the bottom close flow.
     */
    override fun onBackPressed() {
        backPressed = true
        EventLogger.create(this, "Welcome_Screen2_BackButton_click").log()
        backRequested = true
        findCachedView<AppCompatImageView>(R.id.closeBottomButton)?.performClick()
    }

    override fun onPurchasesReady(productDetails: List<SkuDetails>) {
    }

    /**
     * Both arguments are ignored. Only PurchaseHelper.isPremium() decides whether to mark the
     * welcome seen, reset it and finish.
     */
    override fun onPurchasesUpdated(isSubscribed: Boolean, isTrial: Boolean) {
        if (PurchaseHelper.isPremium()) {
            SharedPrefsStore.apply {
                markWelcomeSeen()
                resetWelcome()
            }

            finish()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // viewLogged starts true, so the view event is logged on the first restart only.
        if (viewLogged) {
            viewLogged = false
            EventLogger.create(this, "Welcome_Screen2_view").log()
        }
    }

    override fun onResume() {
        super.onResume()

        setupTrialLayouts()

        PurchaseHelper.refreshTrial("top")
        PurchaseHelper.refreshTrial("bottom")
    }

    override fun onStart() {
        super.onStart()
        registerActionReceiver()
        // Finishing here still goes through onStop, which unregisters the receiver registered
        // above.
        if (!SharedPrefsStore.isLoggedIn()) {
            finish()
        }
    }

    override fun onStop() {
        // Premium is launched on stop unless back was pressed, slides were launched, or the user
        // is logged out. Both flags are reset afterwards so that each stop is judged alone.
        if (!backPressed && !launchedSlides
            && SharedPrefsStore.isLoggedIn()) {
            ActionRegistry.instance.launchPremium(this)
        }
        super.onStop()
        unregisterActionReceiver()
        backPressed = false
        launchedSlides = false
    }

    // Looks up a view by id and caches it once found.
    private fun <T : View> findCachedView(id: Int): T? {
        val view = viewCache[id]
        // Missing ids are not cached, so each call looks them up again.
        if (view == null) {
            val foundView = findViewById<T>(id)
            if (foundView == null) {
                return null
            } else {
                viewCache[id] = foundView
                return foundView
            }
        }

        // The cast is unchecked, so a wrong T fails with a ClassCastException where the caller
        // uses the view.
        @Suppress("UNCHECKED_CAST")
        return view as T
    }
}
