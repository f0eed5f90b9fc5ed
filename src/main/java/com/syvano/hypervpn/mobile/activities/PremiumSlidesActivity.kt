/*
 * Runs a three-slide premium onboarding screen in which a ViewPager drives a shared Lottie
 * animation and a tab indicator, and reaching the last slide locks paging and reveals a skip
 * option. A purchase button, a skip text, a close icon and a privacy/terms line with tappable
 * links sit beside the pager, all wired in setupSlides from initViews. Purchase callbacks bind
 * price labels and finish the screen once the user is premium. A local broadcast receiver,
 * registered in onStart and unregistered in onStop, turns a trial-skip broadcast into a tap on the
 * close icon. Back presses are routed through that close icon, and a flag set there stops onStop
 * from posting the trial-skip notification.
 */
package com.syvano.hypervpn.mobile.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.SkuDetails
import com.syvano.analytics.AnalyticsTracker
import com.syvano.hypervpn.R
import com.syvano.hypervpn.mobile.views.ClickableFrameLayout
import com.syvano.hypervpn.mobile.views.CustomViewPager
import com.syvano.purchases.PriceTextViews
import com.syvano.purchases.Purchases
import com.syvano.purchases.AnalyticsTracker as TrialType
import com.google.android.material.tabs.TabLayout

import app.consent.TrialSkipHelper
import app.consent.SharedPrefsStore

import adapters.PremiumSlidesAdapter
import adapters.SlideItem

import app.activity.BaseActivity

class PremiumSlidesActivity : BaseActivity() {

    companion object {
        /**
         * Process-wide flag that the receiver sets to true on any delivery, even one with a null
         * context or intent, because it is set before the null check.
         */
        private var broadcastReceived = false

        fun isBroadcastReceived(): Boolean = broadcastReceived

        fun setBroadcastReceived(value: Boolean) {
            broadcastReceived = value
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private var adapter: PremiumSlidesAdapter? = null

    private var exitRequested: Boolean = false

    private var touchHeld: Boolean = false

    private var backPressed = false

    /**
     * On the trial-skip action this replaces the activity's intent with the broadcast intent and
     * simulates a tap on the close icon, so onCloseClick runs exactly as if the user pressed X.
     */
    private val activationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            setBroadcastReceived(true)
            if (context == null || intent == null)
                return
            if (intent.action != null && intent.action == TrialSkipHelper.getTrialSkipAction()) {
                this@PremiumSlidesActivity.intent = intent
                findViewById<AppCompatImageView>(R.id.l0)?.performClick()
            }
        }
    }

    /**
     * Records in touchHeld whether a finger is down or moving on the pager; returning false leaves
     * the event unconsumed, so the pager still swipes.
     */
    private val touchListener = View.OnTouchListener { _, event ->
        event?.let {
            val isTouched = event.action == MotionEvent.ACTION_DOWN ||
                    event.action == MotionEvent.ACTION_MOVE
            val btn = touchHeld
            touchHeld = isTouched
        }
        false
    }

    /**
     * Marks both the slides and scroll screens hidden in shared prefs before finishing; reached
     * only from onPurchasesUpdated once the user is premium.
     */
    private fun exitApp() {
        SharedPrefsStore.setSlidesScreenHidden()
        SharedPrefsStore.setScrollScreenHidden()
        finish()
    }

    /**
     * Finds the terms and privacy substrings inside the full sentence and, if either is missing,
     * returns the plain text with no links; otherwise each range gets a ClickableSpan plus an
     * UnderlineSpan, e.g. terms "Terms" at index 4 of "See Terms and Privacy" covers 4 to 9.
     */
    private fun buildPrivacyText(): SpannableStringBuilder {
        val base = getString(R.string.for_more_info_privacy_policy)
        val terms = getString(R.string.terms_of_use_spannable)
        val privacy = getString(R.string.privacy_policy_spannable)
        val termsStart = base.indexOf(terms)
        val privacyStart = base.indexOf(privacy)
        val res = SpannableStringBuilder(base)
        if (termsStart < 0 || privacyStart < 0)
            return res

        res.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy/")
                )
                // Starting the view intent only when some activity resolves it avoids a crash on
                // devices with no browser, while the analytics event is logged either way.
                val canOpenBrowser = intent.resolveActivity(widget.context.packageManager) != null
                if (canOpenBrowser)
                    startActivity(intent)
                AnalyticsTracker.createPrefixedEvent(this@PremiumSlidesActivity, "Welcome_Screen1_PrivacyPolicy_click").log()
            }
        }, privacyStart, privacyStart + privacy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        res.setSpan(
            UnderlineSpan(),
            privacyStart,
            privacyStart + privacy.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        res.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/terms.html")
                )
                val canOpenBrowser = intent.resolveActivity(widget.context.packageManager) != null
                if (canOpenBrowser)
                    startActivity(intent)
                AnalyticsTracker.createPrefixedEvent(this@PremiumSlidesActivity, "Welcome_Screen1_TermsOfUse_click").log()
            }
        }, termsStart, termsStart + terms.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        res.setSpan(
            UnderlineSpan(),
            termsStart,
            termsStart + terms.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return res
    }

    private fun setupSlides() {
        val handler = Handler(Looper.getMainLooper())

        val slides = arrayOf(
            SlideItem(R.raw.anim_security, R.string.slider_new_message_1, R.string.slider_new_message_2),
            SlideItem(R.raw.anim_lte, R.string.slider_text_3, R.string.slider_text_4),
            SlideItem(R.raw.anim_shop, R.string.slider_text_5, R.string.slider_text_6)
        )

        // The adapter is created only once, so a repeated call reuses the existing one instead of
        // building a new one.
        if (adapter == null)
            adapter = PremiumSlidesAdapter(this, *slides)


        // Sets and plays the first slide's animation up front, because onPageScrolled has not
        // fired yet when the screen first appears.
        findViewById<LottieAnimationView>(R.id.T)?.setAnimation(slides[0].animationRes)
        findViewById<LottieAnimationView>(R.id.T)?.playAnimation()

        findViewById<CustomViewPager>(R.id.n)?.setOnTouchListener(touchListener)
        findViewById<CustomViewPager>(R.id.n)?.adapter = adapter

        findViewById<CustomViewPager>(R.id.n)?.setCurrentItem(0, false)
        findViewById<CustomViewPager>(R.id.n)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // onPageScrolled fires many times during a drag, so the animation is re-set and
                // replayed on every callback; the modulo keeps the index within 0 to 2 for the
                // three slides.
                findViewById<LottieAnimationView>(R.id.T)?.setAnimation(slides[position % slides.count()].animationRes)
                findViewById<LottieAnimationView>(R.id.T)?.playAnimation()

                // With three slides this runs at position 2: paging is switched off, the tab dots
                // are hidden and the skip text is shown, and no shown code turns paging back on,
                // so the user cannot swipe back.
                if (position == slides.count() - 1) {
                    findViewById<CustomViewPager>(R.id.n)?.setPagingEnabled(false)
                    findViewById<TabLayout>(R.id.o)?.visibility = View.GONE
                    findViewById<TextView>(R.id.m)?.visibility = View.VISIBLE
                }
            }

            // Keeps the tab indicator on the same index as the selected page.
            override fun onPageSelected(position: Int) {
                findViewById<TabLayout>(R.id.o)?.let { tab ->
                    tab.selectTab(tab.getTabAt(position % slides.count()))
                }
            }

        })

        // The three tabs are hard-coded to match the three entries in slides, so adding a slide
        // also needs this count changed.
        findViewById<TabLayout>(R.id.o)?.let { tab ->
            repeat(3) {
                tab.addTab(tab.newTab())
            }

            tab.selectTab(tab.getTabAt(0))
        }

        // Each click removes the listener and reinstalls the same object three seconds later
        // through the main-looper handler; here `this` is the listener itself, which blocks
        // repeated purchase starts from fast taps.
        findViewById<ClickableFrameLayout>(R.id.l)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                Purchases.startPurchase(this@PremiumSlidesActivity)
                // Ignore further clicks for three seconds.
                v?.setOnClickListener(null)
                handler.postDelayed({ restoreClickListener(v, this)}, 3000)
                AnalyticsTracker.createPrefixedEvent(this@PremiumSlidesActivity, "Slider_Screen_trial_button_click")
                    .addParam("sku_name", Purchases.getSkuName())
                    .log()
            }
            private fun restoreClickListener(v: View?, listener: View.OnClickListener) {
                v?.setOnClickListener(listener)
            }
        })

        findViewById<TextView>(R.id.m)?.setOnClickListener {
            navigateAfterSkip(it)
        }

        findViewById<AppCompatImageView>(R.id.l0)?.setOnClickListener {
            onCloseClick(it)
        }

        findViewById<AppCompatTextView>(R.id.p)?.text = buildPrivacyText()
        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links
        // render but do nothing.
        findViewById<AppCompatTextView>(R.id.p)?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * createResultIntent always returns null here, so this always yields "trial_slides".
     */
    override fun getDefaultEventName(): String =
        if (createResultIntent() != null) "" else "trial_slides"

    override fun initViews() {
        setupSlides()
        AnalyticsTracker.createPrefixedEvent(this@PremiumSlidesActivity, "Slider_Screen_view").log()
    }

    override fun getLayoutResId(): Int =
        R.layout.activity_premium_slides

    override fun getTargetEventName(): String = ""

    override fun createResultIntent(): Intent? = null

    fun shouldShowAds(): Boolean = false

    /**
     * When this activity is the task root, MainActivity is started with CLEAR_TOP and SINGLE_TOP
     * so an existing instance is reused; otherwise finishing simply returns to the screen below.
     */
    private fun navigateAfterSkip(v: View?) {
        SharedPrefsStore.setSlidesScreenHidden()

        if (isTaskRoot) {
            AnalyticsTracker.createPrefixedEvent(this@PremiumSlidesActivity, "Slider_Screen_use_with_ads_click").log()
            startActivity(
                Intent(this@PremiumSlidesActivity, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            )
        } else
            finish()
    }

    /**
     * exitRequested is set only by onBackPressed, so a back press skips the X-click event and logs
     * only its own back-button event.
     */
    private fun onCloseClick(v: View?) {
        SharedPrefsStore.setSlidesScreenHidden()
        if (!exitRequested)
            AnalyticsTracker.createPrefixedEvent(this@PremiumSlidesActivity, "Welcome_Screen1_X_click").log()

        if (isTaskRoot) {
            startActivity(
                Intent(this@PremiumSlidesActivity, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            )
        } else
            finish()
    }

    private fun showTrialLabel() {
        // The non-null assertion throws if the layout lacks view M; this runs on every onResume.
        val freeWithAdsText: TextView = findViewById(R.id.M)!!
        freeWithAdsText.visibility = View.VISIBLE
    }

    override fun onPurchasesReady(purchases: List<SkuDetails>) {
        // Binds the price labels B0, C0 and M as the first, second and third views once SKU
        // details are available.
        Purchases.bindViews(this)
                .addListener(PriceTextViews
                        .builder()
                        .setSecondView(findViewById(R.id.C0))
                        .setFirstView(findViewById<AppCompatTextView>(R.id.B0))
                        .setThirdView(findViewById(R.id.M))
                        .build())
                .build()
    }

    override fun onPurchasesUpdated(hasNewPurchases: Boolean, successfulPurchases: Boolean) {
        // Logs trial activation only for an active purchase whose trial type is the free trial,
        // then exits only if the user is premium.
        if (Purchases.hasActivePurchase() && Purchases.getTrialType() === TrialType.FREE_TRIAL) {
            AnalyticsTracker.createPrefixedEvent(applicationContext, "Slider_Screen_start_trial_activated").log()
        }

        if (!Purchases.isPremium())
            return
        exitApp()
    }

    private fun registerActivationReceiver() {
        LocalBroadcastManager.getInstance(this@PremiumSlidesActivity)
            .registerReceiver(activationReceiver, IntentFilter(TrialSkipHelper.getTrialSkipAction()))
    }

    private fun unregisterActivationReceiver() {
        LocalBroadcastManager.getInstance(this@PremiumSlidesActivity)
            .unregisterReceiver(activationReceiver)
    }

    override fun onResume() {
        super.onResume()
        showTrialLabel()
    }

    /**
     * Back does not finish directly; it sets backPressed so onStop skips the notification, then
     * performs the close-icon tap to reuse its navigation.
     */
    override fun onBackPressed() {
        backPressed = true
        AnalyticsTracker.createPrefixedEvent(this@PremiumSlidesActivity, "Slider_Screen_BackButton_click").log()
        exitRequested = true
        findViewById<AppCompatImageView>(R.id.l0)?.performClick()
    }


    override fun onStart() {
        super.onStart()
        registerActivationReceiver()
        // Registers the receiver first, then finishes at once if prefs say the slides should no
        // longer be shown.
        if (!SharedPrefsStore.shouldShowSlidesScreen())
            finish()
    }



    override fun onStop() {
        // Leaving without a back press while the slides are still due posts the trial-skip
        // notification; backPressed is reset afterwards so the next stop decides again.
        if (!backPressed && SharedPrefsStore.shouldShowSlidesScreen()) {

            TrialSkipHelper.showTrialSkipNotification(this)
        }
        super.onStop()
        unregisterActivationReceiver()
        backPressed = false
    }


}
