/*
 * Runs the screen where a user can earn or buy free VPN time: it shows the remaining time, two
 * purchase buttons, a rewarded-ad tile, a native ad and a cross-promotion tile. onCreate and
 * onResume both go through initViews, which binds views, starts or fills in the countdown label,
 * registers for timer ticks and posts the native ad load. Tapping the watch-ad tile either shows a
 * ready rewarded ad or opens a loading dialog and requests one. The ad callback object,
 * dismissDialog and showAdLoadingDialog share the dialogShowing flag to decide whether a newly
 * loaded ad may still be shown. Purchase taps go through Purchases, and the screen closes once a
 * subscription is detected.
 */
package com.syvano.hypervpn.mobile.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.syvano.analytics.AnalyticsTracker
import com.syvano.hypervpn.HyperVPN
import com.syvano.hypervpn.R
import com.syvano.hypervpn.base.core.OpenVPNTimerService
import com.syvano.hypervpn.base.core.TimerCallback
import com.syvano.hypervpn.mobile.crosspromotion.Data
import com.syvano.purchases.Purchases
import com.syvano.purchases.SavingsTextUpdater
import com.syvano.utils.ViewUtils
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import app.activity.DrawerBaseActivity
import adconfig.AdUnitIds
import app.consent.VpnTimerHandler
import app.popup.PopupHelper
import ads.AdLoadCallback
import ads.AdRequests
import ads.AdDisplayListener
import ads.AdUtils
import billing.PurchaseListener

import java.util.concurrent.TimeUnit

/**
 * Implements TimerCallback so OpenVPNTimerService can push ticks into onTimerTick once registered
 * in initViews.
 */
class EarnFreeTimeActivity : DrawerBaseActivity(), TimerCallback {

    /**
     * Main-thread handler for the once-per-second countdown refresh, the deferred native ad load
     * and the delayed re-enabling of the purchase buttons.
     */
    private var timerHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Carries the loading-dialog timeout; the ad callbacks clear all of its messages when an ad
     * loads or fails to load.
     */
    private var adHandler: Handler = Handler(Looper.getMainLooper())
    private var loadingDialog: Dialog? = null
    /**
     * True while the user is waiting on the loading dialog for a rewarded ad; onAdLoaded shows the
     * ad only while this is set, so an ad arriving after the dialog closed is kept, not shown.
     */
    private var dialogShowing = false
    private var adClosed = false
    /**
     * Native ad view once it has been taken from the loader and placed in adLayout; while
     * non-null, loadNativeAd does nothing, and onDestroy detaches it.
     */
    private var adContainer: ViewGroup? = null
    private var adLayout: FrameLayout? = null
    private var shortPeriodButton: Button? = null
    private var longPeriodButton: Button? = null
    /**
     * Posted 12,000 ms after the loading dialog appears; dismissDialog also clears dialogShowing,
     * so an ad that loads later is not shown on top of the screen.
     */
    private val adTimeoutRunnable = Runnable {
        dismissDialog()
    }

    /**
     * Reads the remaining time from the timer service and reposts itself every 1000 ms on
     * timerHandler, so the label refreshes each second, e.g. 90,000 ms shows as "01:30".
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            runOnUiThread {
                findViewById<TextView>(R.id.remaining_time_text)!!.text = formatDuration(OpenVPNTimerService.getRemainingTime())
            }
            timerHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Starts the short-period purchase, blocks both buttons for 3 s, logs the click and registers
     * a listener that handles only the next purchase update.
     */
    private val shortPeriodListener = View.OnClickListener {
        Purchases.purchaseShortPeriod(this@EarnFreeTimeActivity)
        resetButtonListeners()
        AnalyticsTracker.createPrefixedEvent(this@EarnFreeTimeActivity, "EarnTime_Screen_ShortPeriod_click")
                .addParam("sku_name", Purchases.getShortPeriodSku())
                .log()
        Purchases.addListener(object : PurchaseListener {

            override fun onPurchasesUpdatedCallback(
                billingResult: BillingResult?,
                purchases: MutableList<Purchase>?
            ) {
                super.onPurchasesUpdatedCallback(billingResult, purchases)
                // A null result counts as neither case; any other response code logs nothing, but
                // the listener is still removed below.
                val onDismiss = billingResult != null && billingResult.responseCode == BillingResponseCode.USER_CANCELED
                val onSuccess = billingResult != null && billingResult.responseCode == BillingResponseCode.OK

                if (onDismiss || onSuccess) {
                    AnalyticsTracker.createPrefixedEvent(this@EarnFreeTimeActivity, "Earn_Scr_ShortPer_PurchaseDialog_view")
                            .addParam("sku_name", Purchases.getShortPeriodSku())
                            .log()
                }
                // Unregistering from inside the callback makes each click's listener fire once, so
                // repeated clicks do not leave listeners behind after their first update.
                Purchases.removeListener(this)
            }

        })
    }

    /**
     * Same flow as the short-period listener, using the long-period SKU and event names.
     */
    private val longPeriodListener = View.OnClickListener {
        Purchases.purchaseLongPeriod(this@EarnFreeTimeActivity)
        resetButtonListeners()
        AnalyticsTracker.createPrefixedEvent(this@EarnFreeTimeActivity, "EarnTime_Screen_LongPeriod_click")
                .addParam("sku_name", Purchases.getLongPeriodSku())
                .log()
        Purchases.addListener(object : PurchaseListener {

            override fun onPurchasesUpdatedCallback(
                    billingResult: BillingResult?,
                    purchases: MutableList<Purchase>?
            ) {
                super.onPurchasesUpdatedCallback(billingResult, purchases)
                val onDismiss = billingResult != null && billingResult.responseCode == BillingResponseCode.USER_CANCELED
                val onSuccess = billingResult != null && billingResult.responseCode == BillingResponseCode.OK

                if (onDismiss || onSuccess) {
                    AnalyticsTracker.createPrefixedEvent(this@EarnFreeTimeActivity, "Earn_Scr_LongPer_PurchaseDialog_view")
                            .addParam("sku_name", Purchases.getLongPeriodSku())
                            .log()
                }
                Purchases.removeListener(this)
            }
        })
    }

    override fun onContentReady() {
        AnalyticsTracker.createPrefixedEvent(this@EarnFreeTimeActivity, "EarnFreeTime_Screen_view").log()
    }

    override fun getLayoutId() = R.layout.activity_earnfreetime

    override fun getDefaultEventName() = ""

    override fun getTargetEventName() = ""

    override fun createResultIntent(): Intent? = null

    /**
     * Logs the screen view before binding views; onResume calls initViews again afterwards.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsTracker.createPrefixedEvent(applicationContext, "EarnTime_screen_view").log()
        initViews()
    }

    private fun initViews() {
        shortPeriodButton = findViewById(R.id.rbtn_oneTime_youtube)
        longPeriodButton = findViewById(R.id.rbtn_oneTime_general)
        // Promotes the first of the two apps that is not installed, gaming VPN before DNS changer;
        // if both are installed the tile is hidden, so its click handler never runs.
        if (!isPackageInstalled(applicationContext, "mobi.bgn.gamingvpn")) {
            findViewById<ImageView>(R.id.promo_app_icon)!!.apply {
                setImageResource(R.drawable.icon_gaming)
            }
            findViewById<TextView>(R.id.promo_app_title)!!.apply {
                text = getString(R.string.text_gaming_vpn)
            }
        } else if (!isPackageInstalled(applicationContext, "com.example.dnschanger")) {
            findViewById<ImageView>(R.id.promo_app_icon)!!.apply {
                setImageResource(R.drawable.dns_icon)
            }
            findViewById<TextView>(R.id.promo_app_title)!!.apply {
                text = getString(R.string.title_dns_changer)
            }
        } else {
            findViewById<RelativeLayout>(R.id.promo_app_layout)!!.visibility = View.GONE
        }
        adLayout = findViewById(R.id.native_add_frame)
        // A remaining time of -1 is treated as no running timer: the allowed free time is shown
        // once and the per-second loop is not started.
        if (OpenVPNTimerService.getRemainingTime() == -1L) {
            findViewById<TextView>(R.id.remaining_time_text)!!.text = formatDuration(VpnTimerHandler.getAllowedFreeTime())
        } else timerRunnable.run()
        // After registration, onTimerTick keeps the label current while the timer service runs.
        OpenVPNTimerService.registerCallback(this)
        setupClickListeners()
        // Posted so the native ad load runs after the current setup finishes; ad-free users never
        // load it.
        timerHandler.post {
            if(!Purchases.isAdFree())
                loadNativeAd()
        }
    }

    private fun setupClickListeners() {
        shortPeriodButton?.setOnClickListener(shortPeriodListener)
        longPeriodButton?.setOnClickListener(longPeriodListener)
        findViewById<ImageView>(R.id.back_button)?.setOnClickListener {
            onBackPressed()
        }
        findViewById<RelativeLayout>(R.id.promo_app_layout)?.setOnClickListener {
            // Uses the same install check as initViews, so the popup matches the app the tile
            // shows.
            if (!isPackageInstalled(applicationContext, "mobi.bgn.gamingvpn")) {
                AnalyticsTracker.createPrefixedEvent(applicationContext, "EarnTime_screen_GamingVPN_click").log()
                PopupHelper.showAdPopup(this.supportFragmentManager,
                    buildGamingVpnData(this), android.R.id.content, true, false
                )
            } else {
                AnalyticsTracker.createPrefixedEvent(applicationContext, "EarnTime_screen_DNSChanger_click").log()
                PopupHelper.showAdPopup(
                    this.supportFragmentManager, buildDnsChangerData(this),
                    android.R.id.content, true, false
                )
            }
        }
        // The tile's click leads to showRewardedAd, which either plays a ready ad or starts the
        // loading-dialog flow.
        findViewById<RelativeLayout>(R.id.watch_ad_layout)?.setOnClickListener {
            AnalyticsTracker.createPrefixedEvent(applicationContext, "EarnTime_screen_watch_ad_button_click").log()
            showRewardedAd()
        }
    }

    /**
     * Once SKU details arrive, the short button gets the monthly price and the long button gets
     * savings text comparing the long SKU against the short one, with the price included.
     */
    override fun onPurchasesReady(skuDetails: List<SkuDetails>) {
        Purchases.priceSetup(this)
                .setMonthlyPriceView(shortPeriodButton)
                .addListener(
                        SavingsTextUpdater.builder(this, longPeriodButton, Purchases.getLongPeriodSku(), Purchases.getShortPeriodSku())
                                .setShowPrice(true)
                                .build()
                )
                .build()
    }

    /**
     * Leaves the screen as soon as any purchase update shows an active subscription.
     */
    override fun onPurchasesUpdated(hasPurchases: Boolean, hasChanges: Boolean) {
        if (Purchases.isSubscribed())
            finish()
    }

    /**
     * Removes both click listeners for 3000 ms so extra taps while the billing flow opens do not
     * start more purchases or register more listeners, then restores them.
     */
    private fun resetButtonListeners() {
        shortPeriodButton?.setOnClickListener(null)
        longPeriodButton?.setOnClickListener(null)
        timerHandler.postDelayed({
            shortPeriodButton?.setOnClickListener(shortPeriodListener)
            longPeriodButton?.setOnClickListener(longPeriodListener)
        }, 3000)
    }

    /**
     * Rebinds views and listeners each time the screen returns; subscribers see both purchase
     * buttons hidden.
     */
    override fun onResume() {
        super.onResume()
        initViews()
        setupClickListeners()
        if (!Purchases.isSubscribed()) {
            Log.i(className, "onRewardedAdClosed: ${VpnTimerHandler.getAllowedFreeTime()}")
        } else {
            shortPeriodButton!!.visibility = View.GONE
            longPeriodButton!!.visibility = View.GONE
        }
    }

    /**
     * Routes the label update through runOnUiThread so it works whichever thread delivers the
     * tick.
     */
    override fun onTimerTick(elapsedTime: Long, remainingTime: Long) {
        super.onTimerTick(elapsedTime, remainingTime)
        runOnUiThread {
            findViewById<TextView>(R.id.remaining_time_text)!!.text = formatDuration(remainingTime)
        }
    }

    /**
     * Drops the hour field when it is zero: 125,000 ms gives "02:05", and 3,725,000 ms (1 h, 2
     * min, 5 s) gives "01:02:05".
     */
    @SuppressLint("DefaultLocale")
    private fun formatDuration(millis: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
        val milliseconds = TimeUnit.MILLISECONDS.toMillis(millis) % 1000
        return if (hours == 0L) {
            String.format("%02d:%02d", minutes, seconds)
        } else {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        }
    }

    /**
     * Handles the rewarded ad events of this screen.
     */
    private val rewardedAdCallback = object : AdDisplayListener() {

        /**
         * The flag to indicate the completion status.
         */
        private var isCompleted = false

        /**
         * The flag to indicate that a failure to display the rewarded ad was already handled.
         */
        private var showFailureHandled = false

        /**
         * The flag to indicate that time stats should be reset in [onAdHidden].
         */
        private var shouldResetOnHide = false

        // If the user was waiting on the dialog, the failed load is handled through onAdClosed
        // with isCompleted set, which logs the earned event, refreshes the label and requests the
        // next ad; shouldResetOnHide stays false, so tickFreeTime is not called.
        override fun onAdFailedToLoad(errorMessage: String?) {
            Log.e(className, "Rewarded ad failed to load: $errorMessage")
            // Read before dismissDialog, which would otherwise hide whether the user was waiting.
            val wasShowing = loadingDialog?.isShowing == true
            showFailureHandled = false
            dismissDialog()
            adHandler.removeCallbacks(adTimeoutRunnable)
            // Clears every pending message on adHandler, including the 12 s timeout, so the dialog
            // is not dismissed a second time later.
            adHandler.removeCallbacksAndMessages(null)
            if (wasShowing) {
                isCompleted = true
                onAdClosed()
            }
        }

        override fun onAdLoaded(placementId: String?) {
            Log.i(className, "Rewarded ad loaded.")
            // Shows the ad only if the user is still waiting, the activity is alive and
            // isInterstitialLoaded returns false for the rewarded id; then the timeout is
            // cancelled.
            if (dialogShowing && !AdRequests.isInterstitialLoaded(AdUnitIds.getRewardedId()) && isAlive()) {
                AdRequests.showRewardedAd(this@EarnFreeTimeActivity, AdUnitIds.getRewardedId())
                adHandler.removeCallbacks(adTimeoutRunnable)
                adHandler.removeCallbacksAndMessages(null)
            }
            // Cleared in every case, so later background loads never show an ad without a fresh
            // tap.
            dialogShowing = false
        }

        // Showing the ad ends the wait and resets the retry flag, so a later show failure gets its
        // own retry.
        override fun onAdShown() {
            Log.i(className, "Rewarded ad shown.")
            showFailureHandled = false
            dismissDialog()
        }

        override fun onAdFailedToShow(errorMessage: String?) {
            Log.e(className, "Rewarded ad failed to show: $errorMessage")
            // Runs the close path first, so the failure is logged and the next ad is requested
            // before any retry. On the first failure the dialog is shown again and the request
            // asks for showOnLoad; on the second failure the flag resets and onAdUnavailable runs.
            isCompleted = true
            onAdClosed()

            // If this is the first time handling the failure, retry it once.
            // Otherwise fire the failure callback.
            if (!showFailureHandled && showAdLoadingDialog()) {
                // Raise the failure handled flag
                showFailureHandled = true
                // Passes showOnLoad as true to AdRequests for the retry, unlike the normal request
                // made after a close.
                requestRewardedAd(true)
                dialogShowing = true
            } else {
                showFailureHandled = false
                dismissDialog()
                onAdUnavailable()
            }
        }

        // Credits free time only when onReward set shouldResetOnHide; isCompleted alone, as set by
        // the failure paths, only logs the earned event and refreshes the label. It then requests
        // the next ad without auto-show and resets both flags.
        override fun onAdClosed() {
            val runnableCallback = Runnable {
                Log.i(className, "Rewarded ad hidden. Is completed: $isCompleted")

                if (shouldResetOnHide) {
                    // Called only after a real reward, not after a failed load or show.
                    VpnTimerHandler.tickFreeTime()
                }

                if (isCompleted) {
                    AnalyticsTracker.createPrefixedEvent(applicationContext, "EarnTime_screen_EarnedFreeTime").log()
                    // Shows the allowed free time after the reward, which can differ from the live
                    // countdown value.
                    findViewById<TextView>(R.id.remaining_time_text)!!.text = formatDuration(VpnTimerHandler.getAllowedFreeTime())
                    AnalyticsTracker.createPrefixedEvent(this@EarnFreeTimeActivity, "EarnTime_Screen_EarnedFreeTime")
                            .log()
                } else if(!adClosed) {
                    // Logs a closed-without-reward event when the ad finished without a reward.
                    AnalyticsTracker.createPrefixedEvent(this@EarnFreeTimeActivity, "EarnTime_Screen_Rewarded_closed")
                            .log()
                }

                // Load the next rewarded ad.
                requestRewardedAd(false)

                // Resetting here keeps a reward from one ad from carrying over to the next.
                isCompleted = false
                shouldResetOnHide = false
            }

            // Handle the hidden ad 500ms later, or right away if it cannot be posted.
            if (!Handler().postDelayed(runnableCallback, 500)) {
                runnableCallback.run()
            }
        }

        // Only marks the reward; the free time is applied when the ad closes, in onAdClosed.
        override fun onReward(reward: Any?) {
            isCompleted = true
            shouldResetOnHide = true
        }
    }

    /**
     * Does nothing for ad-free users; otherwise it hands rewardedAdCallback and the showOnLoad
     * value to AdRequests.
     */
    fun requestRewardedAd(showOnLoad: Boolean) {
        if(!Purchases.isAdFree())
            AdRequests.requestRewardedAd(this, AdUnitIds.getRewardedId(), rewardedAdCallback, showOnLoad)
    }

    /**
     * While paused, null is registered as the rewarded listener for this unit id; later requests
     * pass rewardedAdCallback again.
     */
    override fun onPause() {
        super.onPause()
        if(!Purchases.isAdFree())
            AdRequests.addRewardedListener(AdUnitIds.getRewardedId(), null)
    }

    /**
     * Runs only if a native ad was placed: it detaches the view from its parent, ignoring any
     * error, then destroys the native ad for the unit. adLayout is cleared first so a late
     * onAdLoaded does not place a view.
     */
    override fun onDestroy() {
        super.onDestroy()
        adLayout = null
        if (adContainer != null) {
            try {
                val parent = adContainer?.parent as ViewGroup?
                parent?.removeView(adContainer!!)
            } catch (e: Exception) {
            }
            AdRequests.destroyNativeAd(AdUnitIds.nativeAdUnitId())
        }
    }

    /**
     * Dismisses only a dialog that is showing, whose activity is not finishing and whose decor
     * view is attached. dialogShowing is cleared even when nothing was dismissed.
     */
    private fun dismissDialog() {
        if (loadingDialog != null) {
            if (loadingDialog!!.isShowing && !isFinishing) {
                if (loadingDialog!!.window != null && ViewCompat.isAttachedToWindow(loadingDialog!!.window!!.decorView))
                    loadingDialog!!.dismiss()
            }
        }
        dialogShowing = false
    }

    /**
     * Returns true if the dialog is already up (no new timeout is posted) or was shown now;
     * returns false if setting up or showing the window throws, and callers then make no request.
     */
    private fun showAdLoadingDialog(): Boolean {
        // Check if the loading dialog is visible
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            dialogShowing = true
            return true
        }

        // Create the instance
        loadingDialog = Dialog(this)

        // Request the dialog to not have a title
        loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Setting the content of the dialog.
        loadingDialog!!.setCancelable(false)
        // The dialog cannot be dismissed by the user; only the timeout, a shown ad or the failure
        // paths close it.
        loadingDialog!!.setCanceledOnTouchOutside(false)
        loadingDialog!!.setContentView(R.layout.dialog_loading)

        // On success, dialogShowing is set and the 12 s timeout starts.
        return try {
            (loadingDialog!!.findViewById<View>(R.id.tv_dialog_message) as TextView).setText(R.string.ad_loading_message)
            loadingDialog!!.show()

            // Make the window background transparent.
            if (loadingDialog!!.window != null) {
                loadingDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            // Start counting to dismissal of the dialog on timeout.
            adHandler.postDelayed(adTimeoutRunnable, 12000)

            // Return a successfully shown event.
            dialogShowing = true
            true
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Ad-free users get no action from the tap.
     */
    private fun showRewardedAd() {
        if(!Purchases.isAdFree()) {
            // Show the rewarded ad if it is ready. Otherwise show the loading dialog and
            // request the ad; it is shown once it has loaded.
            if (AdRequests.hasRewardedAd(this, AdUnitIds.getRewardedId())) {
                AdRequests.showRewardedAd(this, AdUnitIds.getRewardedId())
            } else {
                if (showAdLoadingDialog()) {
                    // Requests without auto-show; because dialogShowing is set, onAdLoaded shows
                    // the ad when it arrives within the timeout.
                    dialogShowing = true
                    requestRewardedAd(false)
                }
            }
        }
    }

    /**
     * Called when an ad is not available for playing.
     */
    private fun onAdUnavailable() {

    }

    /**
     * Works only when no native ad has been placed yet and ads are not disabled. An ad already
     * held by the loader is placed at once; otherwise one is loaded and placed from onAdLoaded.
     * Ad-free users get the frame hidden instead.
     */
    private fun loadNativeAd() {
        val adUnitId = AdUnitIds.nativeAdUnitId()
        if (adContainer == null && !AdUtils.isAdsDisabled(null)) {
            if (adLayout != null) {
                HyperVPN.nativeLoaderFor(this)?.let { loader ->
                    if(Purchases.isAdFree())
                        ViewUtils.setGone(adLayout)
                    else
                        if (loader.hasNativeAd(adUnitId)) {
                            // takeNativeAdView yields an optional entry; its value is cast to
                            // NativeAdView, and an empty result leaves adContainer null and the
                            // frame unchanged.
                            adContainer = loader.takeNativeAdView(applicationContext, adUnitId)
                                    .map {
                                        it.value as NativeAdView
                                    }
                                    .orElse(null)
                            if (adContainer != null) {
                                adLayout?.removeAllViews()
                                adLayout?.addView(adContainer)
                                ViewUtils.setVisible(adLayout)
                            }
                        } else {
                            loader.loadNativeAd(applicationContext, adUnitId, object : AdLoadCallback<NativeAd>() {
                                override fun onAdError(errorMessage: String?) {
                                    Log.w("CountriesFragment", "Failed to load native ad: $errorMessage")
                                }

                                override fun onAdLoaded(item: NativeAd?) {
                                    // adLayout is null after onDestroy, so a load that finishes
                                    // late does not place the view.
                                    if (adLayout != null) {
                                        adContainer = loader.takeNativeAdView(applicationContext, adUnitId)
                                                .map {
                                                    it.value as NativeAdView
                                                }
                                                .orElse(null)
                                        if (adContainer != null) {
                                            adLayout?.removeAllViews()
                                            adLayout?.addView(adContainer)
                                            ViewUtils.setVisible(adLayout)
                                        }
                                    }
                                }

                                override fun onAdLoadStarted() {
                                    // Do nothing
                                }

                            })
                        }
                }
            } else {
                // Logs when the activity's layout has no native ad frame.
                Log.i(className, "showNativeAd: GG")
            }
        }
    }

    /**
     * Builds the cross-promotion popup data for the DNS changer; the installed flag is read when
     * the data is built, so it reflects the device state at click time.
     */
    fun buildDnsChangerData(context: Context) : Data {
        val gradientStartColor = Color.parseColor("#7e57c2")
        return Data(
            R.drawable.dns_icon, -1, gradientStartColor, -1, null,
            R.string.message_dns_changer,null, null, null, null, "com.example.dnschanger",
            "https://dns-app.example",
            isPackageInstalled(context, "com.example.dnschanger"),
            false, null)
    }

    /**
     * Same as buildDnsChangerData but for the gaming VPN package and its icon and message.
     */
    fun buildGamingVpnData(context: Context) : Data{
        val gradientStartColor = Color.parseColor("#7e57c2")
        return Data(
            R.drawable.icon_gaming, -1, gradientStartColor, -1, null,
            R.string.message_gaming_vpn,null, null, null, null, "mobi.bgn.gamingvpn",
            "https://gaming-app.example",
            isPackageInstalled(context, "mobi.bgn.gamingvpn"),
            false, null)
    }

    /**
     * A package counts as installed only if the package manager returns a launch intent for it; a
     * null context, a null package manager or any exception counts as not installed.
     */
    private fun isPackageInstalled(context: Context?, packageName: String): Boolean {
        return if (context == null || context.packageManager == null) return false else try {
            context.packageManager.getLaunchIntentForPackage(packageName) != null
        } catch (e: Exception) {
            false
        }
    }

}
