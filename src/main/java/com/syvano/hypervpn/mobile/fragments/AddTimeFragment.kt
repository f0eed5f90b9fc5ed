/*
 * Lets a non-premium user watch a rewarded ad for free VPN time, open the premium screen, or
 * close. Tapping watch shows an already cached ad at once. Otherwise a non-cancelable loading
 * dialog appears, an ad is requested, and the listener shows it on load while dialogShowing is
 * still set. A 12-second hideDialogRunnable on the main-thread handler closes a stalled dialog,
 * and the load callbacks cancel it. When the ad closes, a delayed step credits time if a reward
 * arrived, logs an event, leaves the screen and preloads the next ad.
 */
package com.syvano.hypervpn.mobile.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import ads.AdDisplayListener
import ads.AdRequests
import adconfig.AdUnitIds
import app.activity.DrawerBaseActivity
import app.consent.VpnTimerHandler
import com.syvano.analytics.AnalyticsTracker
import com.syvano.hypervpn.R
import com.syvano.hypervpn.base.abstracts.BaseFragment
import com.syvano.hypervpn.mobile.activities.PremiumActivity
import com.syvano.purchases.Purchases

class AddTimeFragment : BaseFragment() {

    /**
     * Views looked up by id through cachedView. clearViews empties it so views from a destroyed
     * layout are not reused.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * True while the loading dialog is up and an ad is awaited. onAdLoaded only shows the ad when
     * this is set, and clears it afterwards either way.
     */
    private var dialogShowing = false

    private var dialog: Dialog? = null
    /**
     * Main-looper handler. onAdLoaded and onAdFailedToLoad call removeCallbacksAndMessages(null),
     * which drops every pending post on it, not only the dismiss timeout.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideDialogRunnable = Runnable { dismissDialog() }

    /**
     * Read in onAdClosed: the closed-without-reward event is only logged while this is false.
     */
    private var dismissRequested = false

    /**
     * Listener passed to every rewarded-ad request. Its flags persist across requests and are
     * reset at the end of each delayed close step.
     */
    private val rewardedAdListener = object : AdDisplayListener() {
        private var rewardEarned = false
        // Marks that one retry after a show failure is in progress, so a second failure in a row
        // dismisses instead of retrying again.
        private var showFailed = false
        // Set only by onReward. It gates the actual free-time credit, unlike rewardEarned, which
        // failures also set.
        private var rewardPending = false

        override fun onAdLoaded(adUnit: String?) {
            Log.i(className, "Rewarded ad loaded.")
            // The ad is shown only if the user is still waiting on the loading dialog. An ad that
            // finishes loading as a preload is left for the next tap.
            if (dialogShowing) {
                if (!AdRequests.isInterstitialLoaded(AdUnitIds.getRewardedId()) && activity is DrawerBaseActivity) {
                    val mainActivity = activity as DrawerBaseActivity
                    if (mainActivity.isAlive()) {
                        AdRequests.showRewardedAd(activity as DrawerBaseActivity, AdUnitIds.getRewardedId())
                        handler.removeCallbacks(hideDialogRunnable)
                        // Clearing all callbacks stops the 12-second timeout from firing after the
                        // ad has started. onAdShown dismisses the dialog instead.
                        handler.removeCallbacksAndMessages(null)
                    }
                }
            }
            dialogShowing = false
        }

        override fun onAdFailedToLoad(error: String?) {
            Log.e(className, "Rewarded ad failed to load: $error")
            // Read before dismissDialog so the code knows whether the user was waiting.
            val wasShowing = dialog?.isShowing == true
            showFailed = false
            dismissDialog()
            handler.removeCallbacks(hideDialogRunnable)
            handler.removeCallbacksAndMessages(null)
            // If the user was waiting, a load failure is treated as earned: onAdClosed runs with
            // rewardEarned true and the screen is left. rewardPending stays false, so no time is
            // credited.
            if (wasShowing) {
                rewardEarned = true
                onAdClosed()
            }
        }

        override fun onAdFailedToShow(error: String?) {
            Log.e(className, "Rewarded ad failed to show: $error")
            // Forcing rewardEarned makes the scheduled close step leave the screen.
            rewardEarned = true
            onAdClosed()

            // On the first failure, the loading dialog is shown (or kept) and a fresh ad is
            // requested with true passed through, marking it awaited. A second failure in a row,
            // or a dialog that cannot be shown, resets the flag and dismisses.
            if (!showFailed && showLoadingDialog()) {
                showFailed = true
                loadRewardedAd(true)
                dialogShowing = true
            } else {
                showFailed = false
                dismissDialog()
                verifyActivity()
            }
        }

        override fun onAdShown() {
            Log.i(className, "Rewarded ad shown.")
            showFailed = false
            dismissDialog()
        }

        override fun onAdClosed() {
            // The flags are read when this runnable runs, so an onReward arriving within the 500
            // ms delay is still seen.
            val runnable = Runnable {
                Log.i(className, "Rewarded ad hidden. Is completed: $rewardEarned")
                if (rewardPending) {
                    VpnTimerHandler.tickFreeTime()
                }
                if (rewardEarned) {
                    AnalyticsTracker.createPrefixedEvent(activity, "AddTime_screen_EarnedFreeTime").log()
                    goBack()
                } else {
                    if (!dismissRequested && context != null) {
                        AnalyticsTracker.createPrefixedEvent(context, "AddTime_Screen_Rewarded_closed").log()
                    }
                }
                // Preloads the next ad with false passed through. Unless a loading dialog is
                // awaiting it again, dialogShowing is false, so onAdLoaded will not show it.
                loadRewardedAd(false)
                // Both flags are reset after use so the next ad starts with no reward.
                rewardEarned = false
                rewardPending = false
            }
            // Run right away if the delayed post could not be queued
            if (!Handler().postDelayed(runnable, 500)) {
                runnable.run()
            }
        }

        override fun onReward(reward: Any?) {
            rewardEarned = true
            rewardPending = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AnalyticsTracker.createPrefixedEvent(activity, "AddTime_screen_view").log()
        return inflater.inflate(layoutId, container, false)
    }

    override val layoutId: Int
        get() = R.layout.fragment_add_time


    override fun onResume() {
        super.onResume()
        setupClickListeners()
    }

    private fun setupClickListeners() {
        // Listeners are set again on every onResume, and each call replaces the previous listener.
        cachedView<LinearLayout>(R.id.watch_ad_button).setOnClickListener(::onWatchAdClick)
        cachedView<LinearLayout>(R.id.get_premium_button).setOnClickListener(::onGetPremiumClick)
        cachedView<ImageView>(R.id.close_image).setOnClickListener(::onCloseClick)
    }

    private fun onCloseClick(view: View) {
        AnalyticsTracker.createPrefixedEvent(activity, "AddTime_screen_Close_click").log()
        // Close goes through the activity's back handling rather than removing the fragment
        // directly.
        activity?.onBackPressed()
    }

    private fun onGetPremiumClick(view: View) {
        AnalyticsTracker.createPrefixedEvent(activity, "AddTime_screen_GetPremium_click").log()
        startActivity(Intent(activity, PremiumActivity::class.java))
    }

    private fun onWatchAdClick(view: View) {
        AnalyticsTracker.createPrefixedEvent(activity, "AddTime_screen_watch_ad_button_click").log()
        requestRewardedAd()
    }

    private fun onDialogDismissed(dialogInterface: DialogInterface) {

    }

    private fun verifyActivity() {
    }

    /**
     * Dismisses only when the dialog is showing and its window is still attached to a live
     * activity, because dismissing a dialog whose window is detached throws. dialogShowing is
     * cleared either way.
     */
    private fun dismissDialog() {
        dialog?.run {
            if (isShowing && activity?.isFinishing == false && window != null &&
                ViewCompat.isAttachedToWindow(window!!.decorView)) {
                dismiss()
            }
        }
        dialogShowing = false
    }

    private fun requestRewardedAd() {
        if (!Purchases.isPremium()) {
            // A cached ad is shown directly with no dialog. Otherwise the dialog is shown and a
            // load is requested, or nothing happens if the dialog could not be shown.
            if (activity != null && AdRequests.hasRewardedAd(activity, AdUnitIds.getRewardedId())) {
                AdRequests.showRewardedAd(activity as DrawerBaseActivity, AdUnitIds.getRewardedId())
            } else if (!showLoadingDialog()) {
                    return
            } else {
                dialogShowing = true
                loadRewardedAd(false)
            }
        }
    }

    private fun showLoadingDialog(): Boolean {
        if (activity == null) return false
        // An already visible dialog is reused without restarting the timeout.
        if (dialog?.isShowing == true) {
            dialogShowing = true
            return true
        }
        val localDialog = Dialog(requireActivity())
        dialog = localDialog
        localDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Non-cancelable, so back presses and outside taps cannot close it. It closes only through
        // dismissDialog, the timeout or onDestroyView.
        localDialog.setCancelable(false)
        localDialog.setCanceledOnTouchOutside(false)
        localDialog.setContentView(R.layout.dialog_loading)
        localDialog.setOnDismissListener(::onDialogDismissed)
        try {
            // Any failure finding the text view or showing the dialog returns false. In that case
            // dialog still holds the new instance.
            val loadingTextView = localDialog.findViewById<View>(R.id.tv_dialog_message) as TextView
            loadingTextView.setText(R.string.loading)
            localDialog.show()
            val window = localDialog.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Timeout that dismisses a dialog still waiting after 12000 ms.
            handler.postDelayed(hideDialogRunnable, 12000)
            dialogShowing = true
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * The perserve flag is passed through unchanged. Nothing is requested for premium users or
     * when the fragment is detached.
     */
    fun loadRewardedAd(perserve: Boolean) {
        if (!Purchases.isPremium() && activity != null) {
            AdRequests.requestRewardedAd(activity, AdUnitIds.getRewardedId(), rewardedAdListener, perserve)
        }
    }

    /**
     * Each id is looked up once and then cached. A missing view makes the cast to View throw, and
     * a wrong type fails where the result is used as T.
     */
    fun <T : View> cachedView(id: Int): T {
        return viewCache.getOrPut(id) { view?.findViewById<View>(id) as View } as T
    }

    override fun clearViews() {
        viewCache.clear()
    }

    /**
     * The timeout is removed and the dialog dismissed before the view goes, so neither outlives
     * it. The cache is cleared last.
     */
    override fun onDestroyView() {
        handler.removeCallbacks(hideDialogRunnable)
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
        dialog = null
        dialogShowing = false
        super.onDestroyView()
        clearViews()
    }

}
