/*
 * Shows a list of app entries in a RecyclerView with a pair of looping Lottie animations over it
 * that fade away once the user scrolls, and runs a rewarded-ad flow behind a timed loading dialog.
 * onViewCreated binds the views and starts the animations, then loadData builds the entries on a
 * background thread and hands them to setupAdapter on the main thread. About 150 ms later
 * onListLaidOut fires the one-shot ready callback. The shared adCallback listener and the
 * dialogShowing flag tie requestRewardedAd, the loading dialog and ad events together. Purchase
 * changes are routed through runWhenResumed so the ad section can be dropped for premium users.
 */
package com.syvano.hypervpn.mobile.fragments.connectedview

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.SkuDetails
import com.syvano.analytics.AnalyticsTracker
import com.syvano.hypervpn.HyperVPN
import com.syvano.hypervpn.R
import com.syvano.hypervpn.base.abstracts.BaseFragment
import com.syvano.purchases.Purchases
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.auth.FirebaseUser

import app.activity.DrawerBaseActivity
import app.consent.SharedPrefsStore
import app.consent.VpnTimerHandler
import app.drateza.core.ThreadHelper

import ads.AdDisplayListener
import ads.AdRequests

import billing.PurchaseListener

import adconfig.AdUnitIds

import java.util.ConcurrentModificationException
import java.util.concurrent.LinkedBlockingQueue

/**
 * Implements PurchaseListener so billing changes reach onPurchasesUpdated, which may strip the ad
 * section from the adapter.
 */
class ConnectedFragment : BaseFragment(), PurchaseListener {
    private var nativeAd: NativeAd? = null
    private var recyclerView: RecyclerView? = null
    private var loadingDialog: Dialog? = null
    /**
     * True while a rewarded ad is awaited behind the loading dialog; onAdLoaded only tries to show
     * the ad when this is set, and always clears it afterwards.
     */
    private var dialogShowing = false
    private var rewardGranted = false

    private var adapter: ConnectedRecyclerViewAdapter? = null
    private var firebaseUser: FirebaseUser? = null

    /**
     * Stays null until onViewCreated reads the argument; bindViews applies the connect state only
     * when it is non-null.
     */
    private var isAfterConnect: Boolean? = null

    private var application: Application? = null

    /**
     * One-shot: onListLaidOut invokes it and then clears it, so onReady runs at most once per
     * instance.
     */
    private var readyCallback: ReadyCallback? = null

    /**
     * Together with fadeOutStarted, makes starting and fading the animations happen at most once
     * per fragment instance.
     */
    private var idleAnimationsStarted = false
    private var fadeOutStarted = false
    private var progressAnimation: LottieAnimationView? = null
    private var pulseAnimation: LottieAnimationView? = null
    private var animationContainer: ViewGroup? = null

    /**
     * Handed to the adapter on the first setupAdapter call, then reset to 0.
     */
    private var pendingPosition: Int = 0
    private var compactMode: Boolean = false

    /**
     * Bound to the main looper, so the dialog timeout runs on the UI thread;
     * removeCallbacksAndMessages(null) elsewhere clears every pending post on this handler, not
     * only the timeout.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Receives actions that runWhenResumed is given while the fragment is not resumed.
     */
    private val pendingActions = LinkedBlockingQueue<Runnable>()

    /**
     * Called on an existing instance, but configures and returns a separate new fragment; if the
     * user is already premium at this point the native ad is dropped.
     */
    fun newInstance(
        viewPosition: Int,
        mCompactMode: Boolean,
        mNativeAd: NativeAd?,
        readyCallback: ReadyCallback?
    ): ConnectedFragment {
        val fragment = ConnectedFragment()
        fragment.pendingPosition = viewPosition
        fragment.compactMode = mCompactMode
        fragment.readyCallback = readyCallback
        Log.i(className, "getInstance: $mNativeAd")
        // Avoid attaching an ad when user has premium
        fragment.nativeAd = if (Purchases.isPremium()) null else mNativeAd
        return fragment
    }

    interface ReadyCallback {
        fun onReady()
    }

    /**
     * Runs on the background thread started by loadData; with no attached activity nothing is
     * built and the ready callback never fires.
     */
    private fun collectAppData() {
        activity?.let {
            val dataList: MutableList<Data> = mutableListOf(
                DataLayout.createGamingVpnData(it, null),
                DataLayout.createNetOptimizerData(it, null),
                DataLayout.createDnsChangerData(it),
                DataLayout.createLauncherData(it),
                DataLayout.createGameBoosterData(it),
                DataLayout.createAppLockData(it)
            )

            Log.i("getInstance", "initData: $nativeAd")

            // The adapter and RecyclerView must be touched on the UI thread, so the built list is
            // handed over there.
            ThreadHelper.runOnMainThread {
                setupAdapter(dataList, it)
            }

        }
    }

    /**
     * Does nothing if the view has been destroyed between the background work and this main-thread
     * post; the host activity must be a BgnBaseActivity, or the cast throws.
     */
    private fun setupAdapter(applicationData: List<Data>, context: Activity) {
        if (recyclerView != null) {
            if (compactMode) {
                AdUnitIds.getConnectedNativeId()
            } else {
                AdUnitIds.getDisconnectedNativeId()
            }
            // compactMode is mapped to the adapter's screen state through fromConnected.
            adapter = ConnectedRecyclerViewAdapter(
                context as com.syvano.core.BgnBaseActivity,
                compactMode.let { ConnectedRecyclerViewAdapter.ScreenState.fromConnected(it) },
                SharedPrefsStore.shouldShowRatingBar(),
                pendingPosition,
                nativeAd,
                applicationData
            )
            recyclerView?.setHasFixedSize(true)
            // Replaces the layout manager that bindViews installed with one bound to the same
            // activity.
            recyclerView?.layoutManager = LinearLayoutManager(context)
            recyclerView?.adapter = adapter

            // The 150 ms delay gives the list time to lay out before its scrollability is checked.
            recyclerView?.postDelayed({ onListLaidOut() }, 150)

            pendingPosition = 0
        }
    }

    /**
     * If the list fits on screen and cannot scroll either way, no scroll event will ever trigger
     * the fade, so the animations are hidden at once.
     */
    private fun onListLaidOut() {
        readyCallback?.onReady()
        readyCallback = null

        recyclerView?.let { rv ->
            if (!rv.canScrollVertically(-1) && !rv.canScrollVertically(1)) {
                hideAnimations()
            }
        }
    }

    private fun initLayout() {
    }

    private fun showConnectedState() {
    }

    private fun showDisconnectedState() {
    }

    private fun onConnectStateChanged(connected: Boolean) {
    }

    /**
     * Fades the container from alpha 1 to 0 over 300 ms, then cancels both Lottie views and
     * removes the container from layout; the flag is set right after start so later onScrolled
     * calls during the fade do not restart it.
     */
    private fun fadeOutAnimations() {
        if (!fadeOutStarted) {
            val fadeOut = ObjectAnimator.ofFloat(animationContainer, "alpha", 1f, 0f).apply {
                duration = 300
                interpolator = AccelerateDecelerateInterpolator()
                addListener(object : android.animation.AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        super.onAnimationEnd(animation)
                        progressAnimation!!.cancelAnimation()
                        pulseAnimation!!.cancelAnimation()
                        animationContainer!!.visibility = View.GONE
                    }
                })
            }
            fadeOut.start()
            fadeOutStarted = true
        }
    }

    private fun startAnimations() {
        if (!idleAnimationsStarted) {
            // Requires bindViews to have found both animation views; a layout without them throws
            // here.
            progressAnimation!!.playAnimation()
            pulseAnimation!!.playAnimation()
            idleAnimationsStarted = true
        }
    }

    /**
     * Unlike fadeOutAnimations this hides instantly and is null-safe, so it is usable before or
     * after views are bound.
     */
    private fun hideAnimations() {
        progressAnimation?.cancelAnimation()
        pulseAnimation?.cancelAnimation()
        animationContainer?.visibility = View.GONE
    }

    /**
     * Remembers the last scroll state so that onScrolled can tell a real scroll from a layout
     * pass.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        private var scrollState = RecyclerView.SCROLL_STATE_IDLE
        override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
            super.onScrollStateChanged(rv, newState)
            scrollState = newState
        }

        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(rv, dx, dy)
            // RecyclerView calls onScrolled(0, 0) after layout changes; with the state idle and
            // both deltas 0 that call is ignored, while dragging, settling or any nonzero delta
            // starts the fade.
            if (scrollState != RecyclerView.SCROLL_STATE_IDLE || dx != 0 || dy != 0) {
                fadeOutAnimations()
            }
        }
    }

    private fun updateConnectState(connected: Boolean) {
        if (connected) showConnectedState() else showDisconnectedState()
        // The connect-state callback is reached only for users who are not premium.
        if (!Purchases.isPremium()) onConnectStateChanged(connected)
    }

    /**
     * Views must be looked up before startAnimations, which dereferences the animation views
     * without null checks.
     */
    private fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.rv_apps)
        animationContainer = view.findViewById(R.id.animation_container)
        progressAnimation = view.findViewById(R.id.progress_animation)
        pulseAnimation = view.findViewById(R.id.pulse_animation)

        Purchases.refreshPurchases()
        isAfterConnect?.let { updateConnectState(it) }
        initLayout()

        // Ensure a LinearLayoutManager like in setupAdapter
        recyclerView!!.layoutManager = LinearLayoutManager(activity)

        // Removed again in onDestroyView so the listener does not outlive the view.
        recyclerView!!.addOnScrollListener(scrollListener)

        // The idle animations are started once per fragment instance.
        startAnimations()
    }

    private fun runWhenResumed(r: Runnable) {
        // When the fragment is resumed the action runs at once on the calling thread; otherwise it
        // is queued.
        if (isResumed) r.run() else pendingActions.offer(r)
    }

    private fun refreshAdapter() {
        // Only ever removes the ad section, once the user is premium; it is never added back here.
        if (Purchases.isPremium()) adapter?.removeAdSection()
    }

    /**
     * Requires an attached activity and an arguments bundle; requireArguments throws without one.
     */
    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)
        AnalyticsTracker.createPrefixedEvent(context, "Connected_Screen_view").log()

        application = activity?.application as HyperVPN
        firebaseUser = (application as HyperVPN).firebaseUser
        Log.i("ConnectedFragment", "onCreate: $firebaseUser")

        // getBoolean returns false when the key is absent.
        isAfterConnect = requireArguments().getBoolean("isAfterConnect")

        // bindViews runs before loadData so recyclerView is set by the time setupAdapter checks
        // it.
        bindViews(root)
        loadData()
    }

    override val layoutId: Int
        get() = R.layout.fragment_connected

    /**
     * Returns true when a dialog is newly shown or already showing, and false when there is no
     * activity or showing throws; each new dialog posts its own 12-second auto-dismiss.
     */
    private fun showLoadingDialog(): Boolean {
        activity?.let { it ->
            if (loadingDialog == null || !loadingDialog!!.isShowing) {
                val loadingDialog = Dialog(requireActivity())
                this.loadingDialog = loadingDialog
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                loadingDialog.setCancelable(false)
                loadingDialog.setCanceledOnTouchOutside(false)
                loadingDialog.setContentView(R.layout.fragment_loading)
                loadingDialog.setOnDismissListener { }
                return try {
                    val textView = loadingDialog.findViewById<TextView>(
                        R.id.tv_text
                    )!!
                    textView.setText(R.string.loadingAds)
                    loadingDialog.show()
                    if (loadingDialog.window != null) {
                        loadingDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    }
                    mainHandler.postDelayed(dismissRunnable, 12000)
                    dialogShowing = true
                    true
                } catch (ignored: Exception) {
                    false
                }
            } else {
                dialogShowing = true
                return true
            }
        }
        return false
    }

    private val dismissRunnable = Runnable {
        // This runs on the main thread via Handler
        dismissLoadingDialog()
    }

    /**
     * Dismisses only a showing dialog whose activity is present and not finishing and whose decor
     * view is still attached, while dialogShowing is cleared in every case.
     */
    private fun dismissLoadingDialog() {
        loadingDialog?.let { dialog ->
            if (dialog.isShowing && activity?.isFinishing == false) {
                val window = dialog.window
                if (window != null && ViewCompat.isAttachedToWindow(window.decorView)) {
                    dialog.dismiss()
                }
            }
        }
        dialogShowing = false
    }

    /**
     * One listener instance is reused for every request, so completed, shouldStopTimer and handled
     * carry over between ads until onAdClosed resets them.
     */
    private val adCallback = object : AdDisplayListener() {
        private var completed = false
        private var shouldStopTimer = false
        private var handled = false

        override fun onAdFailedToLoad(reason: String?) {
            Log.e(className, "Rewarded ad failed to load: $reason")
            // Read before dismissing: if the user was waiting on the dialog, the failure is
            // treated as a completed close, which re-requests an ad after the close delay.
            val wasShowing = loadingDialog?.isShowing == true
            handled = false
            dismissLoadingDialog()
            mainHandler.removeCallbacks(dismissRunnable)
            mainHandler.removeCallbacksAndMessages(null)
            if (wasShowing) {
                completed = true
                onAdClosed()
            }
        }

        override fun onAdFailedToShow(reason: String?) {
            Log.e(className, "Rewarded ad failed to show: $reason")
            completed = true
            // The close path runs first and schedules a fresh request; then a single retry is
            // made. Example: first failure with handled false retries and sets handled true; a
            // second failure takes the else branch and resets handled to false.
            onAdClosed()
            // Retry once while the loading dialog is shown
            if (!handled && showLoadingDialog()) {
                handled = true
                requestRewardedAd(true)
                dialogShowing = true
            } else {
                handled = false
                dismissLoadingDialog()
                onAdFailure()
            }
        }

        override fun onAdLoaded(tag: String?) {
            Log.i(className, "Rewarded ad loaded.")
            if (dialogShowing) {
                if (!AdRequests.isInterstitialLoaded(AdUnitIds.getRewardedId()) && activity is DrawerBaseActivity) {
                    val host: DrawerBaseActivity = activity as DrawerBaseActivity
                    if (host.isAlive()) {
                        AdRequests.showRewardedAd(host, AdUnitIds.getRewardedId())
                        // Cancel the pending dialog timeout
                        mainHandler.removeCallbacks(dismissRunnable)
                        mainHandler.removeCallbacksAndMessages(null)
                    }
                }
            }

            // Cleared whether or not the ad was shown, so a later load without the dialog does not
            // pop an ad.
            dialogShowing = false
        }

        override fun onAdShown() {
            Log.i(className, "Rewarded ad shown.")
            // A successful show resets the retry guard used by onAdFailedToShow.
            handled = false
            dismissLoadingDialog()
        }

        override fun onReward(reward: Any?) {
            // Marks the ad as finished with a reward, so the close path ticks free time and logs
            // the earned event.
            completed = true
            shouldStopTimer = true
        }

        // Work is deferred 500 ms; Handler() binds to the calling thread's looper, and if
        // postDelayed returns false the work runs immediately instead.
        override fun onAdClosed() {
            val delayMs = 500L
            val runnable = Runnable {
                Log.i(className, "Rewarded ad hidden. Is completed: $completed")
                if (shouldStopTimer) {
                    VpnTimerHandler.tickFreeTime()
                }
                if (completed) {
                    Log.i(className, "onRewardedAdClosed: ${VpnTimerHandler.getAllowedFreeTime()}")
                    AnalyticsTracker.createPrefixedEvent(context, "Connected_Screen_EarnedFreeTime").log()
                    activity?.apply {}
                } else {
                    if (!rewardGranted) {
                        if (context != null) AnalyticsTracker.createPrefixedEvent(
                            context,
                            "Connected_Screen_Rewarded_closed"
                        ).log()
                    }
                }
                // Each close preloads the next rewarded ad, then clears the per-ad flags.
                requestRewardedAd(false)
                completed = false
                shouldStopTimer = false
            }
            if (!Handler().postDelayed(runnable, delayMs)) runnable.run()
        }
    }

    private fun loadData() {
        ThreadHelper.runInBackground { collectAppData() }
    }

    fun requestRewardedAd(suppressLoadingDialog: Boolean) {
        // Requests are skipped for premium users and when detached, because requireActivity would
        // throw.
        if (!Purchases.isPremium() && activity != null) {
            AdRequests.requestRewardedAd(requireActivity(), AdUnitIds.getRewardedId(), adCallback, suppressLoadingDialog)
        }
    }

    private fun onAdFailure() {
    }

    /**
     * The timeout is removed and the dialog dismissed before super so no callback touches a dead
     * window.
     */
    override fun onDestroyView() {
        mainHandler.removeCallbacks(dismissRunnable)
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
        loadingDialog = null
        dialogShowing = false
        super.onDestroyView()
        recyclerView?.let {
            try {
                it.removeOnScrollListener(scrollListener)
            } catch (_: ConcurrentModificationException) {
            }
            // Detaching the adapter and listener keeps the RecyclerView from holding references
            // into this fragment.
            it.adapter = null
        }
        recyclerView = null

        nativeAd?.let { adValue ->
            try {
                // The native ad is destroyed here and any error is swallowed so teardown
                // continues.
                adValue.destroy()
            } catch (_: Exception) {
            }
        }
        nativeAd = null
    }

    override fun onPurchasesUpdated(inAppStatusChange: Boolean, subscriptionsStatusChange: Boolean) {
        // Which purchase kind changed is ignored; any change refreshes the adapter once resumed.
        runWhenResumed { refreshAdapter() }
    }

    override fun onPurchasesReady(inAppList: MutableList<SkuDetails>) {
    }
}
