/*
 * Runs the main VPN screen, taking a tap on the connect button all the way to a running service
 * and back. A connect goes through toggleConnection, connectToProfile (the best-ping server or the
 * picked one, whose config lines are decrypted and parsed into a VpnProfile), startProfile and
 * prepareVpnPermission. It then passes through onActivityResult with request code 120 and bindVpn,
 * and serviceConnection finally starts the service. The service reports back through
 * serviceStateReceiver broadcasts, and timer ticks reach the screen through the TimerCallback
 * methods. Both update connectionStatus, the companion startTime and the copies kept on the
 * HyperVPN application object. Interstitial and rewarded ads sit inside these flows and use flags
 * such as disconnectAfterAd and hasUserPressed, and views are reached through findViewCached.
 */
package com.syvano.hypervpn.mobile.activities

import adconfig.AdUnitIds
import adconfig.InterstitialAdIds
import ads.AdRequests
import ads.AdCallback
import ads.AdDisplayListener
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.activity.DrawerBaseActivity
import common.FragmentCallbacks
import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.syvano.analytics.AnalyticsTracker
import com.syvano.analytics.CrashReporter
import com.syvano.core.LifecycleCallbacks
import com.syvano.core.BGNUpdateTracker
import com.syvano.core.BgnBaseActivity
import com.syvano.core.DynamicLinkHandler
import com.syvano.core.debugpanel.DebugFlags
import com.syvano.hypervpn.HyperVPN
import com.syvano.hypervpn.R
import com.syvano.hypervpn.base.core.ConnectionStatus
import com.syvano.hypervpn.base.core.IOpenVPNService
import com.syvano.hypervpn.base.core.OpenVPNService
import com.syvano.hypervpn.base.core.OpenVPNTimerService
import com.syvano.hypervpn.base.core.ProfileStore
import com.syvano.hypervpn.base.core.TimerCallback
import com.syvano.hypervpn.base.core.VpnProfile
import com.syvano.hypervpn.base.core.VpnLogger
import com.syvano.hypervpn.base.data.RemoteServerData
import com.syvano.hypervpn.base.utils.BestPingFinder
import com.syvano.hypervpn.base.utils.EncryptedTextReader
import com.syvano.hypervpn.base.utils.ServerRepository
import com.syvano.hypervpn.base.utils.alertdialog.AlertDialogs
import com.syvano.hypervpn.mobile.awardreferral.model.UserProfile
import com.syvano.hypervpn.mobile.fragments.AddTimeFragment
import com.syvano.hypervpn.mobile.fragments.CountriesFragment
import com.syvano.hypervpn.mobile.fragments.connectedview.ConnectedFragment
import app.popup.AdPopupFragment
import com.syvano.purchases.Purchases
import com.syvano.purchases.SubscriptionViewBinder
import com.syvano.utils.AppUtils
import com.bumptech.glide.Glide
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseUser
import app.remoteconfig.RemoteConfigKeys
import app.remoteconfig.SplashAdManager
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import animation.AnimationData
import animation.AnimationType
import animation.AnimationStateListener
import animation.AnimationManager
import feedback.FeedbackDialog
import help.HelpDialogLauncher
import app.consent.SharedPrefsStore
import app.consent.SdkLevels
import app.consent.ConsentPrefs
import helpers.DialogUtils
import app.consent.NetworkUtils
import app.consent.StateListener
import app.consent.TrialSkipHelper
import helpers.SetupState
import app.consent.VpnTimerHandler
import util.Callback
import links.LinkOpener
import listeners.OnItemClickListener
import models.LocationItem
import properties.UserProperties
import toast.ToastMaker
import app.drateza.core.LifecycleTasks
import uihelpers.TextFormatter
import java.util.Locale
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Serves as its own click listener, location-list listener, drawer menu listener and timer
 * callback. onClick dispatches on view ids, onItemClick receives the picked location from
 * CountriesFragment, and onCreate registers this instance with OpenVPNTimerService.
 */
class MainActivity : DrawerBaseActivity(), View.OnClickListener, OnItemClickListener<LocationItem>,
    NavigationView.OnNavigationItemSelectedListener, TimerCallback {

    /**
     * Companion fields outlive any single instance, so a recreated activity still sees the last
     * connection's start time and location until onContentReady or syncServiceState overwrite
     * them.
     */
    companion object {
        val TAG: String? = MainActivity::class.java.canonicalName
        /**
         * -1 means no saved value. disconnect and switchServer push any other value into
         * VpnTimerHandler.setAllowedFreeTime and then reset it to -1; restoreState reads it back
         * with getTimeStepMillis as the default.
         */
        var remainingTime: Long = -1L
            private set
        /**
         * Holds SystemClock.elapsedRealtime at the moment the service reported it started, or -1
         * while not connected. The best-ping error path in connectToProfile also measures its
         * one-second minimum delay against it.
         */
        var startTime: Long = -1L
        /**
         * Server name of the live connection. onActivityResult sets it from the filtered server
         * list, syncServiceState reads it from the service, and updateRunningState shows it under
         * the timer when it is not empty.
         */
        var connectedLocation: String = ""
            private set
        /**
         * Header texts for the location row. When the best location is chosen, the location reads
         * "Best Location" and the flag URL is empty, so applyLocation falls back to the default
         * flag.
         */
        private var displayLocation: String? = ""
        private var displayFlagUrl: String? = ""

        /**
         * Forwards straight to startProfile, which does its work on a new background thread.
         */
        fun handleVpnState(activity: MainActivity, vpnState: VpnProfile) {
            activity.startProfile(vpnState)
        }
    }

    /**
     * The server used for "best location" connects. It is filled by fetchBestServer at startup,
     * replaced by tryNextServer after an overload, and saved across recreation by its original
     * position.
     */
    private var selectedServer: RemoteServerData? = null
    private var wasAnimationRunning: Boolean = false
    /**
     * Written and read through the saved state, and cleared at the end of every performResume.
     */
    private var isFromAdvertisement: Boolean = false
    /**
     * Restored from isChangingConfigurations, so the first logMainScreenView after a rotation or
     * similar change is skipped and only clears this flag.
     */
    private var wasChangedConfiguration: Boolean = false
    /**
     * Set in onActivityResult just before bindVpn. serviceConnection starts the VPN service only
     * while it is true and clears it after one attempt, so a later rebind does not start a second
     * connection.
     */
    private var shouldConnect: Boolean = false
    private var shouldRepeat: Boolean = false
    private var isInterstitialPending: Boolean = false
    /**
     * Set by the interstitial's onAdShown so that the 200 ms polling loop from startAdTimeout
     * stops without calling disconnect itself.
     */
    private var isAdTimeoutFinished: Boolean = false
    /**
     * Keeps the rate dialog from appearing again in onClick once it has been shown. switchServer
     * sets it briefly so that its simulated click goes straight to connecting.
     */
    private var isRateUsShown: Boolean = false
    /**
     * True when a disconnect was asked for but could not run yet, either from the DISCONNECT_VPN
     * intent action or from disconnect() while not bound. serviceConnection, performResume and
     * handlePendingDisconnect act on it once the service is reachable.
     */
    private var isDisconnectPending: Boolean = false
    /**
     * Chooses between the two top-level branches of updateHomeLayoutVisibility. Set by
     * onAccountHoldDetected and cleared in onPurchasesUpdated.
     */
    private var isAccountOnHold: Boolean = false
    /**
     * Set by toggleConnection for free users when ads may load, so that the interstitial callbacks
     * or the 6-second timeout call disconnect once more after the ad.
     */
    private var disconnectAfterAd: Boolean = false
    /**
     * Set when a paused subscription is detected and cleared in onPurchasesUpdated once the
     * subscription is no longer paused; it selects the paused-plan layout in
     * updateHomeLayoutVisibility.
     */
    private var isPurchasedPlan: Boolean = false
    /**
     * When true, performResume treats the account-hold screen as already shown and reveals the
     * fix-payment warning label instead.
     */
    private var isNotificationActionTaken: Boolean = false
    private var firebaseUser: FirebaseUser? = null
    /**
     * Guards registerServiceReceiver and unregisterServiceReceiver, so the receiver is registered
     * at most once and only unregistered while registered.
     */
    private var isServiceReceiverRegistered: Boolean = false
    private var firebaseDatabase: com.google.firebase.database.DatabaseReference? = null
    /**
     * True from a user tap on the connect button until the resulting start or stop broadcast is
     * handled. It decides whether interstitials are shown and which way the 3-second enable and
     * disable checks swing the button.
     */
    private var hasUserPressed: Boolean = false
    /**
     * Holds the "premiumStatus" value read from the Firebase database, or "Standard" when the
     * standard period is stored. Any non-null value makes updateHomeLayoutVisibility and
     * updateUiForBootstrapThemeEnabled hide the remaining-time row.
     */
    var currentStatusSku: String? = null
    private var drawerAnimator: AnimationManager? = null
    /**
     * Counted as "connected" in onClick, so a tap is routed to the disconnect path of
     * toggleConnection even when the service reports not running.
     */
    private var isDisconnectRequested: Boolean = false
    private var isTapToCancel: Boolean = false
    /**
     * A grace period detected while the activity was not alive. onStart then shows the grace
     * dialog with the saved sku and clears the flag.
     */
    private var isGracePeriodEnabled: Boolean = false
    /**
     * An account hold detected while the screen was not interactive or focused. onStart opens the
     * hold screen and clears the flag.
     */
    private var isAccountHoldDetected: Boolean = false
    /**
     * Stops openAccountHoldScreen from opening the hold activity more than once. onStop clears it,
     * so the hold screen can open again after the next start.
     */
    private var isAccountHoldShown: Boolean = false
    private var isAccountHoldWarningLabelShown: Boolean = false
    /**
     * Goes up on the first onResume of a resumed period and down in onPause. mainScreenViewAction
     * logs the main-screen view only while it is above zero.
     */
    private var resumedCount: Int = 0
    /**
     * Created in onCreate. openConnectedFragment dereferences it with !!, so that method must not
     * run before onCreate.
     */
    private var fragmentQueue: LifecycleTasks? = null
    private var isMainScreenViewLogged: Boolean = false
    private var isDisconnectIntentReceived: Boolean = false
    /**
     * Chooses the connect or the disconnect interstitial id in getInterstitialAdId. In this class
     * it is only ever restored from saved state.
     */
    private var isConnecting: Boolean = false
    /**
     * The grace-period dialog. showVpnDialog keeps at most one of them showing.
     */
    private var vpnProfileDialog: AlertDialog? = null
    private var splashHelper: SplashAdManager? = null
    private var rewardedLoadingDialog: Dialog? = null
    /**
     * While true, the rewarded listener's onAdLoaded shows the ad as soon as it arrives.
     * dismissRewardedLoadingDialog clears it.
     */
    private var isWaitingForRewardedAd: Boolean = false
    private val isRewardedAdHandled: Boolean = false
    /**
     * Counts openConnectedFragment requests that are scheduled but have not run yet, so that
     * several calls in quick succession open only one fragment.
     */
    private var fragmentsPending: Int = 0
    private var connectedFragment: ConnectedFragment? = null
    /**
     * Chooses the quiet reset path (reconnectStopRunnable) inside disconnect and lets disconnect
     * go ahead even when the service no longer reports running.
     */
    private var isSilentDisconnect: Boolean = false
    /**
     * Set by onItemClick while connected. It stops the STOPPED broadcast from turning the switch
     * into a silent disconnect and keeps the connected fragment from opening on the next start;
     * serviceConnection clears it after a connect attempt.
     */
    private var isServerSwitching: Boolean = false
    /**
     * The profile being connected. When the best location is not selected, connectToProfile reuses
     * it instead of parsing the server data again, and disconnect clears it.
     */
    private var currentProfile: VpnProfile? = null
    /**
     * Binder proxy of the VPN service. It is null until onServiceConnected and again after
     * unbindVpnService or onServiceDisconnected, and callService and withService return quietly
     * while it is null.
     */
    private var vpnService: IOpenVPNService? = null
    /**
     * Index into ServerRepository.getFilteredServers(false); -1 means the server was not found.
     * getUsedProfile treats 0 as "use selectedServer", whereas restoreState defaults it to -1.
     */
    private var usedProfileIndex: Int = 0
    /**
     * Last name and flag passed to applyLocation, kept so that identical calls skip reloading the
     * flag image.
     */
    private var appliedLocationName: String = ""
    private var appliedFlagUrl: String? = ""
    private val analyticsScreenName: String = ""
    /**
     * Main-thread handler for the button state loops, the ad timeout and the delayed
     * post-disconnect reset. Messages with what = 1 are that reset, and
     * removeCallbacksAndMessages(null) wipes everything pending on it.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Positions in the ping-sorted list built inside tryNextServer that have already failed. Both
     * the start and the stop broadcasts clear it, so each new connection begins with no servers
     * marked as tried.
     */
    private val triedServerIndexes: MutableSet<Int> = HashSet()
    /**
     * A separate handler for the rewarded loading dialog, so that clearing its posts in the
     * rewarded callbacks never cancels the button or timeout work on handler.
     */
    private val connectionHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Posted 12 seconds after the loading dialog appears, so the dialog cannot outlive an ad that
     * never loads.
     */
    private val dismissRewardedDialogRunnable: Runnable = Runnable { dismissRewardedLoadingDialog() }

    /**
     * Refreshes the remaining-time text once per run and does not reschedule itself. disconnect,
     * switchServer and performResume remove it before resetting.
     */
    private val connectionTimerRunnable: Runnable = object : Runnable {
        override fun run() {
            updateTimeTextAndProgress()
        }
    }

    /**
     * Logs the main-screen view once per instance, and only while the activity counts as resumed.
     */
    private val mainScreenViewAction: () -> Unit = {
        if (resumedCount > 0 && !isMainScreenViewLogged) {
            logMainScreenView()
        }
    }

    /**
     * Lock for the background thread that performResume starts, so overlapping resumes decide one
     * at a time whether to disconnect or to bind.
     */
    private val serviceLock = Any()

    /**
     * Interstitial callbacks for the connect and disconnect ads. Each one clears
     * isInterstitialPending; the shown and failed paths also finish a disconnect held back by
     * disconnectAfterAd.
     */
    private val interstitialListener: AdCallback = object : AdCallback() {
        override fun onAdClosed() {
            Log.i(className, "onAdClosed: AD CLOSED FROM CONNECT OR DISCONNECT")
            isInterstitialPending = false
        }

        // A failed load goes through onAdShown, so a disconnect waiting on the ad still happens
        // when no ad can be displayed.
        override fun onAdFailedToLoad(error: String?) {
            isInterstitialPending = false
            if (disconnectAfterAd) {
                onAdShown()
            }
        }

        override fun onAdLoaded(adUnitId: String?) {
            isInterstitialPending = false
        }

        // Stops the startAdTimeout loop first, then runs the pending disconnect and clears
        // disconnectAfterAd so the same request cannot disconnect twice.
        override fun onAdShown() {
            isAdTimeoutFinished = true
            if (disconnectAfterAd) {
                disconnect()
            }
            disconnectAfterAd = false
            isInterstitialPending = false
        }
    }

    /**
     * Thread-safe queue of deferred actions. onPurchasesReady drains it while online, onDestroy
     * empties it, and createRedirectIntent only marks the disconnect intent as received while it
     * is empty.
     */
    private val pendingActions: Queue<() -> Any?> = LinkedBlockingQueue()

    /**
     * Forwards the service timer events to this activity's own TimerCallback methods.
     * unbindVpnService takes it off OpenVPNTimerService.
     */
    private val timerServiceCallback: TimerCallback = object : TimerCallback {
        override fun onTimerTick(elapsed: Long, remaining: Long) {
            this@MainActivity.onTimerTick(elapsed, remaining)
        }

        override fun onTimerFinished() {
            this@MainActivity.onTimerFinished()
        }

        override fun onTimerUpdated() {
            this@MainActivity.onTimerUpdated()
        }
    }

    /**
     * Handles the service's internal broadcasts. The code in this file also calls onReceive
     * directly with made-up STOPPED intents to push a failed connect through the same reset path.
     */
    private val serviceStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Tracks whether a start has already been handled. It is evaluated while vpnService is
        // still null, so callService returns its default and it starts out false.
        private var isConnected: Boolean = callService(false) { it.isRunning }

        // Every broadcast clears shouldRepeat before the action is inspected; an intent without an
        // action is dropped after that.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || context == null) return
            shouldRepeat = false
            val action = intent.action ?: return
            when (action) {
                "mainActivity_SERVER_OVERLOADED", "mainActivity_SERVICE_BROKEN_CONNECTION" -> {
                    // On an overload or a broken connection, the time and status are reset first,
                    // so whatever onServerOverloaded triggers starts from a not-connected state.
                    startTime = -1L
                    connectionStatus = ConnectionStatus.LEVEL_NOTCONNECTED
                    onServerOverloaded()
                }
                "mainActivity_SERVICE_STARTED" -> {
                    // A repeated STARTED for an already tracked connection only reattaches the
                    // timer and returns, so the counter, the ads and the fragment run once per
                    // connection.
                    triedServerIndexes.clear()
                    if (isConnected) {
                        withService { it.ensureTimerConnected() }
                        return
                    }
                    val connectAdId = InterstitialAdIds.getConnectId()
                    isConnected = true
                    withService { it.ensureTimerConnected() }
                    connectionStatus = ConnectionStatus.LEVEL_CONNECTED
                    AnalyticsTracker.createPrefixedEvent(context, "vpn_service_connected").log()
                    // Starts the connection clock and copies it into the application object, where
                    // onContentReady reads it back after the activity is recreated.
                    startTime = SystemClock.elapsedRealtime()
                    refreshRemainingTime()
                    (application as HyperVPN).startTime = startTime
                    SharedPrefsStore.incrementConnectedCount()
                    val vpn = application as HyperVPN
                    // Free time is handed to the timer service only when both the bound service
                    // and the system report the service running.
                    val isServiceRunning = isVpnConnected() &&
                            TrialSkipHelper.isServiceRunning(this@MainActivity, OpenVPNService::class.java)
                    if (isServiceRunning) {
                        OpenVPNTimerService.setRemainingTime(VpnTimerHandler.getAllowedFreeTime())
                    }
                    // The connect interstitial is shown only after a user tap, for users without a
                    // subscription, and only when the application reports a rewarded ad either
                    // allowed or ready for the connect id.
                    if (hasUserPressed && !Purchases.hasSubscription() &&
                        (vpn.canShowRewardedFor(connectAdId) || vpn.isRewardedReadyFor(connectAdId))
                    ) {
                        vpn.openInterstitial(this@MainActivity, interstitialListener, InterstitialAdIds.getConnectId(), true)
                    }
                    // The 300 ms delay runs the UI switch to connected after the broadcast
                    // returns. The connected fragment opens only once the FIRST_CONNECTION pref is
                    // set and this start is not a server switch; with isAfterConnect true it gets
                    // the connected native ad, provided time remains.
                    postDelayedOnMainThread({
                        if (!Purchases.hasSubscription()) {
                            updateHomeLayoutVisibility(true)
                        }
                        runOnUiThread {
                            setDrawerLocked(false)
                            stopConnectingAnimation()
                        }
                        if (SharedPrefsStore.readPref("FIRST_CONNECTION", false) && !isServerSwitching) {
                            if (isServiceRunning) {
                                openConnectedFragment(true)
                            } else {
                                openConnectedFragment(false)
                            }
                        }
                        // Runs the timer text refresh once and clears hasUserPressed, which lets
                        // the 3-second button checks settle on enabled.
                        connectionTimerRunnable.run()
                        hasUserPressed = false
                    }, 300L)
                }
                "mainActivity_SERVICE_STOPPED" -> {
                    // The overload flag comes from the made-up intents in this file; a real
                    // service broadcast without it reads as false.
                    val isFromServerOverload = intent.getBooleanExtra("isFromServerOverload", false)
                    triedServerIndexes.clear()
                    OpenVPNTimerService.reset()
                    // A stop that arrives while the button still reads "connecting" (and no server
                    // switch is running) is a failed connect, so the UI is reset with a silent
                    // disconnect. The overload flag is passed as both fromUser and
                    // fromServerOverload.
                    if ((findViewCached(R.id.connectButtonText) as TextView).text == getString(R.string.connect_button_connecting) &&
                        !isServerSwitching
                    ) {
                        isSilentDisconnect = true
                        disconnect(isFromServerOverload, isFromServerOverload)
                    }
                    // Only the first stop after a handled start does the full teardown, because it
                    // clears isConnected; later duplicate stops fall through.
                    if (connectionStatus != ConnectionStatus.LEVEL_NOTCONNECTED && isConnected) {
                        isConnected = false
                        unbindVpnService()
                        startTime = -1L
                        connectionStatus = ConnectionStatus.LEVEL_NOTCONNECTED
                        AnalyticsTracker.createPrefixedEvent(context, "vpn_service_disconnected").log()
                        // A user-initiated stop may show the disconnect interstitial for free
                        // users, while a stop the user did not ask for refreshes the screen
                        // through performResume(false) instead.
                        if (hasUserPressed && !Purchases.hasSubscription()) {
                            (application as HyperVPN).openInterstitial(
                                this@MainActivity, interstitialListener, InterstitialAdIds.getDisconnectId(), true
                            )
                        } else if (!hasUserPressed) {
                            performResume(false)
                        }
                        if (isFromServerOverload) {
                            postOnMainThread { ToastMaker.makeText(applicationContext, R.string.servers_busy, Toast.LENGTH_SHORT).show() }
                        }
                        hasUserPressed = false
                    }
                }
            }
        }
    }

    /**
     * Registered from onStart to onStop. Losing all connectivity while the VPN runs goes through
     * toggleConnection, which takes its disconnect branch because the service is running.
     */
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            if (action == "android.net.conn.CONNECTIVITY_CHANGE" && context != null) {
                val hasInternet = NetworkUtils.isConnected(context)
                val isVpnRunning = isVpnConnected()
                if (!hasInternet && isVpnRunning) {
                    toggleConnection(isVpnRunning, !Purchases.hasSubscription())
                }
            }
        }
    }

    // Keeps the "tap to connect" state while the service is still running, then resets the screen.
    private val reconnectStopRunnable: Runnable = object : Runnable {
        // Re-posts itself to handler on every loop pass while the service still reports running,
        // keeping the button in "tap to connect". The final reset only runs after the service
        // stops.
        override fun run() {
            if (isVpnConnected()) {
                if (!Purchases.hasSubscription()) {
                    updateHomeLayoutVisibility(false)
                }
                runOnUiThread {
                    disableConnectButton()
                    findViewCached(R.id.connectButton)!!.background = ContextCompat.getDrawable(this@MainActivity, R.drawable.connect_button_disconnected_bg)
                    (findViewCached(R.id.connectButtonIcon) as ImageView).setImageResource(R.drawable.ic_disconnected)
                    (findViewCached(R.id.connectButtonText) as TextView).setText(R.string.connect_button_tap_to_connect)
                    (findViewCached(R.id.connectionTimeText) as TextView).visibility = View.INVISIBLE
                    (findViewCached(R.id.connectedLocationText) as TextView).visibility = View.INVISIBLE
                }
                handler.post(this)
            } else {
                runOnUiThread {
                    disableConnectButton()
                    findViewCached(R.id.connectButton)!!.background = ContextCompat.getDrawable(this@MainActivity, R.drawable.connect_button_disconnected_bg)
                    (findViewCached(R.id.connectButtonIcon) as ImageView).setImageResource(R.drawable.ic_disconnected)
                    (findViewCached(R.id.connectButtonText) as TextView).setText(R.string.connect_button_tap_to_connect)
                    (findViewCached(R.id.connectionTimeText) as TextView).visibility = View.INVISIBLE
                    (findViewCached(R.id.connectedLocationText) as TextView).visibility = View.INVISIBLE
                }
                // Removes the delayed what = 1 reset that disconnectStopRunnable may have queued,
                // so the two reset paths do not both run.
                handler.removeMessages(1)
                handler.post {
                    if (!Purchases.hasSubscription()) {
                        updateHomeLayoutVisibility(true)
                    }
                    runOnUiThread {
                        setDrawerLocked(false)
                        stopConnectingAnimation()
                    }
                    // Clears every pending post on handler, including this runnable's own loop and
                    // any ad-timeout poll, before the button is enabled for good.
                    handler.removeCallbacksAndMessages(null)
                    enableConnectButton()
                }
            }
        }
    }

    // Shows the "disconnecting" state until the service stops, then resets the screen after a delay.
    private val disconnectStopRunnable: Runnable = object : Runnable {
        // Keeps showing "disconnecting" and re-posts itself until the service stops. Only then is
        // the 6-second delayed reset queued.
        override fun run() {
            if (isVpnConnected()) {
                if (!Purchases.hasSubscription()) {
                    updateHomeLayoutVisibility(false)
                }
                runOnUiThread {
                    disableConnectButton()
                    findViewCached(R.id.connectButton)!!.background = ContextCompat.getDrawable(this@MainActivity, R.drawable.connect_button_connecting_bg)
                    (findViewCached(R.id.connectButtonText) as TextView).setText(R.string.connect_button_disconnecting)
                    (findViewCached(R.id.connectionTimeText) as TextView).visibility = View.INVISIBLE
                    (findViewCached(R.id.connectedLocationText) as TextView).visibility = View.INVISIBLE
                }
                handler.post(this)
            } else {
                runOnUiThread {
                    disableConnectButton()
                    findViewCached(R.id.connectButton)!!.background = ContextCompat.getDrawable(this@MainActivity, R.drawable.connect_button_connecting_bg)
                    (findViewCached(R.id.connectButtonText) as TextView).setText(R.string.connect_button_disconnecting)
                    (findViewCached(R.id.connectionTimeText) as TextView).visibility = View.INVISIBLE
                    (findViewCached(R.id.connectedLocationText) as TextView).visibility = View.INVISIBLE
                }
                // Message.obtain with a callback runs this block when the message is delivered,
                // and the what = 1 tag lets reconnectStopRunnable remove it by that value.
                val message = Message.obtain(handler) {
                    if (!Purchases.hasSubscription()) {
                        updateHomeLayoutVisibility(true)
                    }
                    runOnUiThread {
                        setDrawerLocked(false)
                        stopConnectingAnimation()
                    }
                    updateConnectButton(false)
                    handler.removeCallbacksAndMessages(null)
                    enableConnectButton()
                    // After a disconnect the connected fragment opens again, as long as the
                    // FIRST_CONNECTION pref is set. fragmentsPending is reset to 0 first so that
                    // an earlier scheduled request cannot block this one.
                    if (SharedPrefsStore.readPref("FIRST_CONNECTION", false)) {
                        fragmentsPending = 0
                        if (isVpnConnected() && TrialSkipHelper.isServiceRunning(this@MainActivity, OpenVPNService::class.java)) {
                            openConnectedFragment(true)
                        } else {
                            openConnectedFragment(false)
                        }
                    }
                }
                message.what = 1
                handler.sendMessageDelayed(message, 6000L)
            }
        }
    }

    init {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.w(className, "onReceive: Analytics receiver triggered.")
                val action = intent?.action
                if (action != null && "mainActivity_ANALYTICS_INITIALIZED" == action) {
                    Log.w(className, "onReceive: Triggering dynamic link check.")
                    checkDynamicLink()
                }
                try {
                    LocalBroadcastManager.getInstance(this@MainActivity).unregisterReceiver(this)
                } catch (e: Exception) {
                }
            }
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        @SuppressLint("NewApi")
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.i(this@MainActivity.className, "VPN Connection, target 8, stage 1")
            // Stores the binder proxy before anything else, because every later call here goes
            // through withService or callService.
            vpnService = IOpenVPNService.Stub.asInterface(service)
            Log.w(this@MainActivity.className, "Service bound.")
            // The service is started only when onActivityResult asked for it and no connection is
            // running yet. Its intent is the one stored on the application object by
            // onActivityResult.
            if (shouldConnect) {
                val intent = (application as HyperVPN).vpnIntent
                if (intent != null && vpnService != null && !isVpnConnected()) {
                    // From Android O on, starting a service from the background can throw, so a
                    // failed startService is retried as startForegroundService.
                    if (SdkLevels.isOreo()) {
                        Log.i(this@MainActivity.className, "VPN Connection, target 8, stage 2")
                        try {
                            baseContext.startService(intent)
                        } catch (e: Throwable) {
                            baseContext.startForegroundService(intent)
                        }
                    } else {
                        baseContext.startService(intent)
                    }
                    withService { it.ensureTimerConnected() }
                    connectionStatus = ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                }
                // Cleared whether or not the start happened, so that a later rebind through
                // performResume or onNewIntent does not start another connection.
                shouldConnect = false
                isServerSwitching = false
            } else if (isDisconnectPending) {
                disconnect()
            }
            // performResume is passed true so that it does not try to bind the service again from
            // this callback.
            runOnUiThread {
                if (isInteractive()) {
                    performResume(true)
                }
            }
        }

        // Called when the service's process dies. The proxy is dropped and the service is also
        // stopped explicitly.
        override fun onServiceDisconnected(arg0: ComponentName) {
            vpnService = null
            shouldRepeat = false
            stopVpnService()
        }
    }

    init {
        ValueAnimator.ofFloat(1.0f, 0.0f)
    }

    /**
     * Defaults to the best location. onItemClick sets it by comparing the picked name with the
     * literal "Best Location".
     */
    private var isBestProfileSelected: Boolean = true
    private var locationText: String = ""
    /**
     * Saved and restored through its ordinal, so the enum order must stay stable across app
     * updates.
     */
    private var connectionStatus: ConnectionStatus = ConnectionStatus.UNKNOWN_LEVEL
    /**
     * Makes onResume ask BGNUpdateTracker for an update at most once per activity instance.
     */
    private var shouldCheckUpdates: Boolean = true
    /**
     * The product id of the on-hold or grace purchase, kept so that deferred screens in onStart or
     * onResume can show it later.
     */
    private var sku: String = ""

    /**
     * Rewarded-ad callbacks. isCompleted, hasRetriedShow and isRewardEarned live only in this
     * object and are reset after each close.
     */
    private val rewardedAdListener: AdDisplayListener = object : AdDisplayListener() {
        private var isCompleted = false
        private var hasRetriedShow = false
        private var isRewardEarned = false

        // The close handling is delayed 500 ms. If postDelayed returns false, as happens when the
        // looper is quitting, it runs right away instead, so the flags are still reset.
        override fun onAdClosed() {
            val runnable = Runnable {
                Log.i(className, "Rewarded ad hidden. Is completed: $isCompleted")
                // Free time is added only when onReward fired; isCompleted alone, which the
                // failure paths also set, only refreshes the text.
                if (isRewardEarned) {
                    VpnTimerHandler.tickFreeTime()
                }
                // When the ad's remaining time is zero or less, the text falls back to the allowed
                // free time, the same rule updateTimeTextAndProgress uses.
                if (isCompleted) {
                    val remaining = if (OpenVPNTimerService.getRemainingTime() <= 0L) VpnTimerHandler.getAllowedFreeTime()
                    else OpenVPNTimerService.getRemainingTime()
                    (findViewCached(R.id.remainingTimeText) as AppCompatTextView).text =
                        getString(R.string.remaining_time_format, formatRemainingDuration(remaining))
                    (findViewCached(R.id.remainingTimeProgress) as ProgressBar).progress = VpnTimerHandler.getUsedPercent()
                    AnalyticsTracker.createPrefixedEvent(this@MainActivity, "Main_Screen_EarnedFreeTime").log()
                } else if (!isRewardedAdHandled) {
                    AnalyticsTracker.createPrefixedEvent(this@MainActivity, "Main_Screen_Rewarded_closed").log()
                }
                // Requests the next rewarded ad without showing it, so the next Add Time tap can
                // play at once.
                loadRewardedAd(false)
                isCompleted = false
                isRewardEarned = false
            }
            if (!handler.postDelayed(runnable, 500L)) {
                runnable.run()
            }
        }

        // Cancels the 12-second dismiss and everything else on connectionHandler. If the loading
        // dialog had been visible, the user was waiting, so the failure is treated as a finished
        // ad and runs the close path.
        override fun onAdFailedToLoad(error: String?) {
            Log.e(className, "Rewarded ad failed to load: $error")
            val wasShowing = rewardedLoadingDialog?.isShowing == true
            hasRetriedShow = false
            dismissRewardedLoadingDialog()
            connectionHandler.removeCallbacks(dismissRewardedDialogRunnable)
            connectionHandler.removeCallbacksAndMessages(null)
            if (wasShowing) {
                isCompleted = true
                onAdClosed()
            }
        }

        // Runs the close path first, then retries once. If the loading dialog can be shown, the ad
        // is requested again with showWhenLoaded true; otherwise hasRetriedShow is reset and the
        // failure path ends.
        override fun onAdFailedToShow(error: String?) {
            Log.e(className, "Rewarded ad failed to show: $error")
            isCompleted = true
            onAdClosed()
            if (!hasRetriedShow && showRewardedLoadingDialog()) {
                hasRetriedShow = true
                loadRewardedAd(true)
                isWaitingForRewardedAd = true
            } else {
                hasRetriedShow = false
                dismissRewardedLoadingDialog()
                onRewardedAdUnavailable()
            }
        }

        // Acts only while a user is waiting. The ad is shown only when
        // AdRequests.isInterstitialLoaded reports false for the rewarded id and the screen is
        // interactive. isWaitingForRewardedAd is cleared in every case.
        override fun onAdLoaded(adUnitId: String?) {
            Log.i(className, "Rewarded ad loaded.")
            if (isWaitingForRewardedAd) {
                val rewardedId = AdUnitIds.getRewardedId()
                if (!AdRequests.isInterstitialLoaded(rewardedId)) {
                    if (isInteractive()) {
                        AdRequests.showRewardedAd(this@MainActivity, rewardedId)
                        connectionHandler.removeCallbacks(dismissRewardedDialogRunnable)
                        connectionHandler.removeCallbacksAndMessages(null)
                    }
                }
            }
            isWaitingForRewardedAd = false
        }

        override fun onAdShown() {
            Log.i(className, "Rewarded ad shown.")
            hasRetriedShow = false
            dismissRewardedLoadingDialog()
        }

        // Sets both flags, so the following close both adds free time and refreshes the time text.
        override fun onReward(reward: Any?) {
            isCompleted = true
            isRewardEarned = true
        }
    }

    /**
     * Caches views by id for the life of the activity. Entries are never removed, so a view
     * swapped out of the layout would still be returned from here.
     */
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Lookups that return null are not cached, so a view that shows up later (after
     * setContentView, for example) is found on a later call.
     */
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Hours are not wrapped. For example 3,723,456 ms gives 1 h, 62 % 60 = 2 min, 3,723 % 60 = 3 s
     * and 456 ms, so "01:02:03", or "01:02:03.456" with millis.
     */
    private fun formatRemainingTime(durationMillis: Long, includeMillis: Boolean): String {
        val unit = TimeUnit.MILLISECONDS
        val hours = unit.toHours(durationMillis)
        val minutes = unit.toMinutes(durationMillis) % 60
        val seconds = unit.toSeconds(durationMillis) % 60
        val millis = unit.toMillis(durationMillis) % 1000
        return if (includeMillis) {
            String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis)
        } else {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        }
    }

    /**
     * Hours wrap at 24 and are left out when zero. 125,000 ms shows "02:05", 90,061,000 ms (25 h 1
     * min 1 s) shows "01:01:01", and zero or negative input shows "00:00".
     */
    private fun formatRemainingDuration(durationMillis: Long): String {
        if (durationMillis > 0L) {
            val seconds = (durationMillis / 1000).toInt() % 60
            val minutes = (durationMillis / 60000 % 60).toInt()
            val hours = (durationMillis / 3600000 % 24).toInt()
            val remainingTimeValue = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
            Log.i(className, "getRemainingTimeAsString: $remainingTimeValue")
            if (hours == 0) {
                return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
            }
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
        }
        return String.format(Locale.getDefault(), "%02d:%02d", 0, 0)
    }

    /**
     * runnable runs only when the dialog closes without a rating, which is how onClick continues
     * the pending connect after "later" or dismissal.
     */
    private fun showRateDialog(runnable: Runnable?) {
        var isRated = false
        val view = View.inflate(this, R.layout.dialog_rate_us, null)
        val bar = view.findViewById<RatingBar>(R.id.rateBar)
        val laterButton = view.findViewById<View>(R.id.rateLaterButton)
        val dialog = AlertDialog.Builder(this, R.style.RateDialogTheme).setView(view).create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.rate_dialog_background)))
        bar?.setOnRatingBarChangeListener { _, rating, _ ->
            AnalyticsTracker.createPrefixedEvent(this, "RateUs_PopUp_Star_click").addParam("user_choice", rating).log()
            isRated = true
            // Four stars or more show a toast and open the store page; lower ratings open the
            // feedback dialog. Either way the rating bar is hidden for good afterwards.
            if (rating >= 4.0f) {
                val text = getText(R.string.please_give_five_stars)
                Toast.makeText(this, TextFormatter.format(this, text), Toast.LENGTH_SHORT).show()
                openRatingStore(this, packageName)
            } else {
                sendFeedbackEmail()
            }
            try {
                dialog.dismiss()
            } catch (e: Exception) {
            }
            SharedPrefsStore.hideRatingBar()
        }
        laterButton?.setOnClickListener {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
            AnalyticsTracker.createPrefixedEvent(this, "RateUs_PopUp_MaybeLater_click").log()
        }
        // isRated is set before dismiss is called in the rating listener, so a rated dialog never
        // runs the follow-up runnable.
        dialog.setOnDismissListener {
            if (isRated) return@setOnDismissListener
            runnable?.run()
            AnalyticsTracker.createPrefixedEvent(this, "RateUs_PopUp_close").log()
        }
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_window_background)
        isRateUsShown = true
        AnalyticsTracker.createPrefixedEvent(this, "RateUs_PopUp_view").log()
    }

    /**
     * Index 0 is treated as "use selectedServer"; any other value, including -1, is passed on to
     * ServerRepository.getServer.
     */
    private fun getUsedProfile(): RemoteServerData? {
        val index = usedProfileIndex
        if (index == 0) {
            return selectedServer
        }
        return ServerRepository.getServer(index)
    }

    /**
     * The connect ad id is returned only while isConnecting is true; otherwise the disconnect id.
     */
    private fun getInterstitialAdId(): String {
        return if (isConnecting) InterstitialAdIds.getConnectId() else InterstitialAdIds.getDisconnectId()
    }

    /**
     * Has three ways to reach startProfile. A best-location server that is free (or any server for
     * subscribers) is parsed right away, a best location without one runs BestPingFinder, and a
     * manual pick is parsed from usedProfileIndex. A non-best selection with a saved
     * currentProfile skips all of them and reuses that profile at the end.
     */
    private fun connectToProfile() {
        if (!isVpnConnected()) {
            val bestSelected = isBestProfileSelected
            if (bestSelected || currentProfile == null) {
                if (bestSelected) {
                    val bestProfile = selectedServer
                    // The known best server is reused only when the user is allowed to use it;
                    // otherwise a fresh ping search runs.
                    if (bestProfile != null && (bestProfile.isFree || Purchases.hasSubscription())) {
                        Log.i(className, "VPN Connection, target 1, stage 1")
                        // Decryption and index lookup run on a new thread. Only startProfile,
                        // which starts its own thread, is called from there.
                        Thread {
                            Log.i(className, "VPN Connection, target 1, stage 2")
                            usedProfileIndex = ServerRepository.getFilteredServers(false).indexOf(bestProfile)
                            if (usedProfileIndex == -1) {
                                Log.e(className, "Used profile index is -1, dumping stack trace. bestProfile: $bestProfile", Throwable())
                            }
                            AnalyticsTracker.createPrefixedEvent(this, "best_profile_used")
                                .addParam("best_profile_location", bestProfile.serverName).log()
                            // When decryption returns null, nothing else runs, so no profile is
                            // started from this path.
                            val lines = EncryptedTextReader.decryptLines(this, bestProfile.serverData)
                            if (lines != null) {
                                Log.i(className, "VPN Connection, target 1, stage 3")
                                ServerRepository(lines, object : StateListener<VpnProfile?> {
                                    override fun onValue(result: VpnProfile?) {
                                        Log.i(className, "VPN Connection, target 1, stage 4")
                                        if (result != null) {
                                            startProfile(result)
                                        }
                                    }
                                }).execute()
                            }
                        }.start()
                        return
                    }
                    Log.i(className, "VPN Connection, target 2, stage 1")
                    // BestPingFinder is started with a listener that reports both state changes
                    // and the chosen server.
                    BestPingFinder(this, true, true, object : StateListener<BestPingFinder.ServerSelector> {
                        override fun onStateChanged(state: BestPingFinder.ConnectionState) {
                            super.onStateChanged(state)
                            if (state == BestPingFinder.ConnectionState.ERROR) {
                                // An error is reported no sooner than 1 second after startTime.
                                // With startTime 400 ms ago the delay is 600 ms; with startTime -1
                                // the difference is huge, so the delay is negative and the fake
                                // overload stop runs at once.
                                val delay = 1000 - (SystemClock.elapsedRealtime() - startTime)
                                if (delay > 0L) {
                                    postDelayedOnMainThread({
                                        serviceStateReceiver.onReceive(
                                            this@MainActivity,
                                            Intent("mainActivity_SERVICE_STOPPED").putExtra("isFromServerOverload", true)
                                        )
                                        ToastMaker.makeText(this@MainActivity, R.string.servers_busy, Toast.LENGTH_SHORT).show()
                                    }, delay)
                                } else {
                                    serviceStateReceiver.onReceive(
                                        this@MainActivity,
                                        Intent("mainActivity_SERVICE_STOPPED").putExtra("isFromServerOverload", true)
                                    )
                                    ToastMaker.makeText(this@MainActivity, R.string.servers_busy, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }

                        // A null selection means no usable server, so the attempt ends with a
                        // silent disconnect on the main thread.
                        override fun onValue(result: BestPingFinder.ServerSelector) {
                            Log.i(className, "VPN Connection, target 2, stage 2")
                            val bestProfile = result.select()
                            if (bestProfile == null) {
                                postOnMainThread {
                                    isSilentDisconnect = true
                                    disconnect()
                                }
                                return
                            }
                            selectedServer = bestProfile
                            // The winner becomes selectedServer first. If it is missing from the
                            // unfiltered list, the attempt stops after logging and no profile is
                            // parsed.
                            usedProfileIndex = ServerRepository.getFilteredServers(false).indexOf(bestProfile)
                            if (usedProfileIndex == -1) {
                                Log.e(
                                    className,
                                    "Used profile index is -1, dumping stack trace. bestProfile:" + bestProfile +
                                            ",  server count: " + ServerRepository.getFilteredServers(true).size,
                                    Throwable()
                                )
                                runOnUiThread { isConnecting }
                                return
                            }
                            AnalyticsTracker.createPrefixedEvent(this@MainActivity, "best_profile_used")
                                .addParam("best_profile_location", bestProfile.serverName).log()
                            val lines = EncryptedTextReader.decryptLines(this@MainActivity, bestProfile.serverData)
                            if (lines != null) {
                                Log.i(className, "VPN Connection, target 2, stage 3")
                                ServerRepository(lines, ConnectionListener(this@MainActivity)).execute()
                            }
                        }
                    }).start()
                    return
                }
                // Manual choice: usedProfileIndex came from the location list. When the server is
                // missing or its data cannot be decrypted, the method returns without connecting.
                val data = ServerRepository.getServer(usedProfileIndex)
                if (data != null) {
                    AnalyticsTracker.createPrefixedEvent(this, "manually_selected_profile").addParam("profile_location", data.serverName).log()
                    val lines = EncryptedTextReader.decryptLines(this, data.serverData)
                    if (lines != null) {
                        ServerRepository(lines, object : StateListener<VpnProfile?> {
                            override fun onValue(result: VpnProfile?) {
                                if (result != null) {
                                    startProfile(result)
                                }
                            }
                        }).execute()
                        return
                    }
                }
                return
            }
        }
        // Reached for a non-best selection with a saved profile. It is started only if the service
        // is still not running.
        if (!isVpnConnected()) {
            val profile = currentProfile
            if (profile != null) {
                startProfile(profile)
            }
        }
    }

    /**
     * Subscribers never get a rewarded ad. Otherwise a cached ad plays at once; if none is cached,
     * the loading dialog goes up and the ad is requested, and onAdLoaded shows it because
     * isWaitingForRewardedAd is set.
     */
    private fun showRewardedAd() {
        if (!Purchases.hasSubscription()) {
            val rewardedId = AdUnitIds.getRewardedId()
            if (AdRequests.hasRewardedAd(this, rewardedId)) {
                AdRequests.showRewardedAd(this, rewardedId)
            } else if (showRewardedLoadingDialog()) {
                isWaitingForRewardedAd = true
                loadRewardedAd(false)
            }
        }
    }

    /**
     * Called from onCreate before super.onCreate and from onNewIntent, so it must cope with the
     * activity not being alive yet.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent != null) {
            // The consent return only evaluates createRedirectIntent for its side effects; the
            // intent it returns is discarded here.
            if ("com.syvano.hypervpn.FROM_CONSENT" == intent.action) {
                createRedirectIntent()
            } else {
                isDisconnectPending = "com.syvano.hypervpn.DISCONNECT_VPN" == intent.action
                isDisconnectIntentReceived = isDisconnectPending
                // A notification action while the account is on hold counts as "hold already
                // shown", so performResume shows the warning label instead of opening the hold
                // screen again.
                isNotificationActionTaken = Purchases.isAccountOnHold() && (isDisconnectPending ||
                        intent.action == "notif_active" ||
                        TrialSkipHelper.isServiceRunning(this, OpenVPNService::class.java))
                if (isDisconnectPending) {
                    AnalyticsTracker.createPrefixedEvent(this, "Notification_Disconnect_click").log()
                    fragmentQueue?.cancelAll()
                    shouldConnect = false
                }
                // A live activity disconnects at once. Otherwise a one-shot lifecycle callback
                // does it in onHostCreate and then removes itself, so it runs only once.
                if (isAlive() && isDisconnectPending) {
                    fragmentQueue?.cancelAll()
                    registerServiceReceiver()
                    handlePendingDisconnect()
                } else if (isDisconnectPending) {
                    addLifecycleCallbacks(object : LifecycleCallbacks<BgnBaseActivity> {
                        override fun onHostCreate(activity: BgnBaseActivity, savedInstanceState: Bundle?) {
                            isDisconnectRequested = true
                            registerServiceReceiver()
                            handlePendingDisconnect()
                            removeLifecycleCallbacks(this)
                        }
                    })
                }
            }
        }
    }

    /**
     * Resets the button to its idle look on the UI thread.
     */
    private fun showDisconnectedButton() {
        runOnUiThread {
            stopConnectingAnimation()
            findViewCached(R.id.connectButton)!!.background = ContextCompat.getDrawable(this, R.drawable.connect_button_disconnected_bg)
            (findViewCached(R.id.connectButtonIcon) as ImageView).setImageResource(R.drawable.ic_disconnected)
            (findViewCached(R.id.connectButtonText) as TextView).setText(R.string.connect_button_tap_to_connect)
        }
    }

    /**
     * The profile is stored and the permission check runs on a new thread, so
     * prepareVpnPermission's UI work goes through runOnUiThread.
     */
    private fun startProfile(profile: VpnProfile) {
        Thread {
            Log.i(className, "VPN Connection, target 3, stage 1")
            currentProfile = profile
            ProfileStore.getInstance(this).addProfile(this, profile)
            prepareVpnPermission()
        }.start()
    }

    /**
     * Opens the hold activity at most once until isAccountHoldShown is cleared, while
     * beginTracking runs on every call.
     */
    private fun openAccountHoldScreen(sku: String) {
        if (!isAccountHoldShown) {
            startActivity(Intent(this, AccountOnHoldActivity::class.java).setAction(sku))
            isAccountHoldShown = true
        }
        beginTracking()
    }

    /**
     * force lets onCreate draw the connected state from saved timer values before the service is
     * bound.
     */
    private fun updateRunningState(elapsed: Long, remaining: Long, force: Boolean = false) {
        // Parsed as (!force && !connected) || remaining <= 0, so zero or negative remaining time
        // always resets the button, even when forced. onTimerFinished passes -1 to reach this
        // branch.
        if (!force && !isVpnConnected() || remaining <= 0L) {
            enableConnectButton()
            updateConnectButton(false)
        } else {
            runOnUiThread {
                enableConnectButton()
                findViewCached(R.id.connectButton)!!.background = ContextCompat.getDrawable(this, R.drawable.connect_button_connected_bg)
                (findViewCached(R.id.connectButtonIcon) as ImageView).setImageResource(R.drawable.ic_connected)
                (findViewCached(R.id.connectButtonText) as TextView).setText(R.string.connect_button_connected)
                val status = connectionStatus
                // During the connecting states the timer text stays hidden, so a half-built
                // connection never shows elapsed time.
                if (status != ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET &&
                    status != ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED &&
                    status != ConnectionStatus.LEVEL_START
                ) {
                    (findViewCached(R.id.connectionTimeText) as TextView).visibility = View.VISIBLE
                    (findViewCached(R.id.connectionTimeText) as TextView).text = formatRemainingTime(elapsed, false)
                    if (!TextUtils.isEmpty(connectedLocation)) {
                        (findViewCached(R.id.connectedLocationText) as TextView).visibility = View.VISIBLE
                        if (connectedLocation != (findViewCached(R.id.connectedLocationText) as TextView).text) {
                            (findViewCached(R.id.connectedLocationText) as TextView).text = connectedLocation
                        }
                    } else {
                        (findViewCached(R.id.connectedLocationText) as TextView).visibility = View.INVISIBLE
                    }
                    if (!Purchases.hasSubscription()) {
                        (findViewCached(R.id.remainingTimeProgress) as ProgressBar).progress = VpnTimerHandler.getUsedPercent()
                    }
                    (findViewCached(R.id.remainingTimeText) as AppCompatTextView).text =
                        getString(R.string.remaining_time_format, formatRemainingDuration(remaining))
                } else {
                    (findViewCached(R.id.connectionTimeText) as TextView).visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Returns false for a null bundle, and onContentReady then calls setupViews itself, so views
     * are set up exactly once on either path.
     */
    private fun restoreState(state: Bundle?): Boolean {
        if (state != null) {
            // Each default below takes over when its key is missing. Note that usedProfileIndex
            // comes back as -1, while the field starts at 0.
            remainingTime = state.getLong("remainingTime", VpnTimerHandler.getTimeStepMillis())
            connectionStatus = ConnectionStatus.getStatusFromValue(
                state.getInt("connectionStatus", ConnectionStatus.UNKNOWN_LEVEL.ordinal)
            )
            usedProfileIndex = state.getInt("usedProfileIndex", -1)
            isBestProfileSelected = state.getBoolean("isBestProfileSelected", true)
            sku = state.getString("sku", "")
            connectedLocation = state.getString("connectedLocation", "")
            displayFlagUrl = state.getString("displayConnectedFlagUrl", "")
            displayLocation = state.getString("displayConnectedLocation", "")
            locationText = state.getString("usedCountryText", locationText)
            isAccountHoldWarningLabelShown = state.getBoolean("isAccountHoldWarningLabelShown", false)
            isAccountHoldShown = state.getBoolean("isAccountHoldShown", false)
            isAccountHoldDetected = state.getBoolean("isAccountHoldDetectedButNotShown", false)
            isGracePeriodEnabled = state.getBoolean("isGracePeriodDetectedButNotShown", false)
            hasUserPressed = state.getBoolean("hasUserPressed", false)
            wasChangedConfiguration = state.getBoolean("wasChangedConfiguration", false)
            isNotificationActionTaken = state.getBoolean("notificationActionTaken", false)
            isDisconnectPending = state.getBoolean("disconnectPending", false)
            shouldRepeat = state.getBoolean("shouldRepeat", false)
            shouldConnect = state.getBoolean("shouldConnect", false)
            isFromAdvertisement = state.getBoolean("isFromAdvertisement", false)
            wasAnimationRunning = state.getBoolean("wasAnimationRunning", false)
            startTime = state.getLong("startTime", -1L)
            isConnecting = state.getBoolean("isConnecting", false)
            // Written by onSaveInstanceState as the server's original position, or -1 for none. A
            // missing key reads as 0, which still looks up server 0.
            val bestProfileIndex = state.getInt("bestProfile")
            if (bestProfileIndex >= 0) {
                selectedServer = ServerRepository.getServer(bestProfileIndex)
            }
            setupViews()
            return true
        }
        return false
    }

    // Gives the interstitial up to 6 seconds before a pending disconnect goes on.
    private fun startAdTimeout() {
        // Cleared before the first poll so that an earlier onAdShown does not cancel this new
        // wait.
        isAdTimeoutFinished = false
        // Polls every 200 ms and gives up after 30 polls (6000 ms). At that point a pending
        // disconnect runs; any earlier onAdShown stops the loop instead.
        handler.post(object : Runnable {
            private var elapsed = 0
            private val timeout = 6000

            override fun run() {
                if (!isAdTimeoutFinished) {
                    var current = elapsed
                    if (current >= timeout) {
                        if (disconnectAfterAd) {
                            disconnect()
                        }
                        disconnectAfterAd = false
                        isInterstitialPending = false
                    } else {
                        current += 200
                        elapsed = current
                        handler.postDelayed(this, 200L)
                    }
                }
            }
        })
    }

    /**
     * Registered on the application context with a global action. onStart registers it and onStop
     * or onDestroy remove it.
     */
    private fun registerConnectivityReceiver() {
        applicationContext.registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    /**
     * Returns the screen to open instead of this one, or null to stay. The order is setup wizard,
     * nothing for premium, the slides screen, then account hold. It is also called for its side
     * effects: slide flags and the grace dialog.
     */
    private fun createRedirectIntent(): Intent? {
        if (!SetupState.isSetupCompleted()) {
            return Intent(this, NewSetupWizardActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        if (Purchases.isPremium()) {
            return null
        }
        // The remote value must be a Number. 1 or -1 sends the user to the slides screen; any
        // other value marks the slides and scroll screens hidden, so they are not considered
        // again.
        if (SharedPrefsStore.shouldShowSlidesScreen()) {
            val vpn = getApplicationAs(HyperVPN::class.java)
            val key = RemoteConfigKeys.getTrialScreenEnabledKey()
            val trialScreenEnabled = (vpn.getRemoteValue<Any>(key) as Number).toLong()
            UserProperties.with(this).set("trial_screen_enabled", trialScreenEnabled).apply()
            if (trialScreenEnabled == 1L || trialScreenEnabled == -1L) {
                return Intent(this, PremiumSlidesActivity::class.java)
            }
            SharedPrefsStore.setSlidesScreenHidden()
            SharedPrefsStore.setScrollScreenHidden()
        }
        if (Purchases.isAccountOnHold()) {
            return Intent(this, AccountOnHoldActivity::class.java)
        }
        // The grace-period dialog is shown as a side effect while the method still returns null.
        if (Purchases.isInGracePeriod()) {
            showVpnDialog(Purchases.getShortSku())
        } else if (pendingActions.isEmpty() && !Purchases.hasSubscription() && NetworkUtils.isConnected(this) &&
            !Purchases.isPremium() && !isDisconnectIntentReceived
        ) {
            isDisconnectIntentReceived = true
        }
        return null
    }

    /**
     * The receiver is registered on the application context, so it must be unregistered there as
     * well, which unregisterServiceReceiver does.
     */
    private fun registerServiceReceiver() {
        if (!isServiceReceiverRegistered) {
            val filter = IntentFilter("mainActivity_SERVICE_STARTED")
            filter.addAction("mainActivity_SERVICE_STOPPED")
            filter.addAction("mainActivity_SERVICE_BROKEN_CONNECTION")
            filter.addAction("mainActivity_SERVER_OVERLOADED")
            AppUtils.registerInternalReceiver(applicationContext, serviceStateReceiver, filter)
            isServiceReceiverRegistered = true
        }
    }

    /**
     * Stops the service by explicit component, whether or not it is bound.
     */
    private fun stopVpnService() {
        stopService(Intent(this, OpenVPNService::class.java))
    }

    /**
     * Disconnects only when the caller says connected and the service process is running; every
     * other case, including a requested disconnect with no running service, starts a connect.
     */
    private fun toggleConnection(isConnected: Boolean, showAds: Boolean) {
        val interstitialsEnabled = ConsentPrefs.shouldLoadAds()
        if (isConnected && TrialSkipHelper.isServiceRunning(this, OpenVPNService::class.java)) {
            shouldConnect = false
            isDisconnectRequested = false
            // For free users with ads allowed, the disconnect is repeated from the interstitial
            // callbacks or after the 6-second timeout.
            if (!Purchases.hasSubscription() && interstitialsEnabled) {
                disconnectAfterAd = true
            }
            disconnect()
        } else {
            Log.i(className, "VPN Connection, stage 1")
            disableConnectButton()
            runOnUiThread { setDrawerLocked(true) }
            showConnectingState()
            if (!Purchases.hasSubscription()) {
                updateHomeLayoutVisibility(false)
            }
            connectToProfile()
        }
        // The ad is tried after either action. When one loads, startAdTimeout keeps a pending
        // disconnect from waiting forever.
        if (showAds && interstitialsEnabled) {
            if (showInterstitialIfAvailable(false)) {
                startAdTimeout()
            } else {
                (application as HyperVPN).canShowRewardedFor(getInterstitialAdId())
            }
        }
    }

    // Stops the current connection so that the newly picked location can be connected.
    private fun switchServer() {
        // Follows the same teardown steps as disconnect, but without the polling UI runnables or
        // the timer reset, and passes fromUser false to the service.
        disableConnectButton()
        runOnUiThread { setDrawerLocked(false) }
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack()
        }
        handler.removeCallbacks(connectionTimerRunnable)
        showConnectingState()
        runOnUiThread { setDrawerLocked(true) }
        currentProfile = null
        isDisconnectPending = false
        isDisconnectRequested = false
        shouldRepeat = false
        // Unused saved time goes back into the free-time allowance before it is reset to -1.
        if (remainingTime != -1L) {
            VpnTimerHandler.setAllowedFreeTime(remainingTime)
        }
        remainingTime = -1L
        startTime = -1L
        (application as HyperVPN).vpnIntent = null
        connectionStatus = ConnectionStatus.UNKNOWN_LEVEL
        // The service is told to disconnect before unbinding, because unbindVpnService clears
        // vpnService and withService would then do nothing.
        withService { it.disconnectVpn(false, false) }
        unbindVpnService()
        updateTimeTextAndProgress()
        enableConnectButton()
        // After 1.5 seconds a connect tap is simulated. isRateUsShown is forced to true around the
        // call so the rate dialog cannot interrupt the switch, then restored to what it was.
        handler.postDelayed({
            if (!isRateUsShown) {
                isRateUsShown = true
                onClick(findViewCached(R.id.connectButton))
                isRateUsShown = false
            } else {
                onClick(findViewCached(R.id.connectButton))
            }
        }, 1500L)
    }

    /**
     * Tears down a connection and resets the screen. fromUser is passed on to the service's
     * disconnectVpn.
     */
    private fun disconnect(fromUser: Boolean = false, fromServerOverload: Boolean = false) {
        disableConnectButton()
        // A normal disconnect without a running service only records isDisconnectPending, so a
        // later bind or resume can finish it.
        if (!isSilentDisconnect && !isVpnConnected()) {
            runOnUiThread { setDrawerLocked(false) }
            isDisconnectPending = true
            return
        }
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack()
        }
        handler.removeCallbacks(connectionTimerRunnable)
        // The silent path goes straight back to "tap to connect", while the user path shows the
        // animation and the "disconnecting" loop with its 6-second delayed reset.
        if (isSilentDisconnect) {
            reconnectStopRunnable.run()
            isSilentDisconnect = false
            hasUserPressed = false
        } else {
            startConnectingAnimation()
            disconnectStopRunnable.run()
        }
        isSilentDisconnect = false
        runOnUiThread { setDrawerLocked(true) }
        currentProfile = null
        isDisconnectPending = false
        isDisconnectRequested = false
        shouldRepeat = false
        // Saved time goes back to VpnTimerHandler before it is cleared, the same as in
        // switchServer.
        if (remainingTime != -1L) {
            VpnTimerHandler.setAllowedFreeTime(remainingTime)
        }
        remainingTime = -1L
        startTime = -1L
        (application as HyperVPN).vpnIntent = null
        connectionStatus = ConnectionStatus.UNKNOWN_LEVEL
        // Must run before unbindVpnService, which nulls vpnService and would turn this call into a
        // no-op.
        withService { it.disconnectVpn(false, fromUser) }
        unbindVpnService()
        updateTimeTextAndProgress()
        enableConnectButton()
        OpenVPNTimerService.reset()
    }

    /**
     * Dismissing a dialog whose window is detached throws, so dismiss is called only while the
     * activity is not finishing and the decor view is attached. isWaitingForRewardedAd is cleared
     * either way.
     */
    private fun dismissRewardedLoadingDialog() {
        val dialog = rewardedLoadingDialog
        if (dialog != null && dialog.isShowing && !isFinishing) {
            val window = dialog.window
            if (window != null && ViewCompat.isAttachedToWindow(window.decorView)) {
                dialog.dismiss()
            }
        }
        isWaitingForRewardedAd = false
    }

    private fun refreshRemainingTime() {
        if (!Purchases.isUnlimitedTime()) {
            VpnTimerHandler.getAllowedFreeTime()
        }
    }

    /**
     * Wires the toolbar, drawer toggle, click listeners and subscription status views. Views that
     * may be missing are reached with safe calls, while the drawer items are cast directly and
     * must exist.
     */
    private fun setupViews() {
        if (supportActionBar == null) {
            setSupportActionBar(findViewCached(R.id.toolbar) as Toolbar?)
        }
        supportActionBar?.title = ""
        val drawerLayout = findViewCached(R.id.drawerLayout) as DrawerLayout?
        if (drawerLayout != null) {
            val toolbar = findViewCached(R.id.toolbar)
            val toggle: ActionBarDrawerToggle =
                DrawerToggle(this, drawerLayout, toolbar)
            drawerLayout.addDrawerListener(toggle)
            toggle.drawerArrowDrawable.color = resources.getColor(R.color.drawer_toggle)
            toggle.syncState()
        }
        if (locationText.isEmpty()) {
            locationText = getString(R.string.best_location)
        }
        updateSelectedFlag()
        (findViewCached(R.id.selectedLocationText) as TextView?)?.text = locationText
        findViewCached(R.id.connectButton)?.setOnClickListener(this)
        (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout?)?.setOnClickListener(this)
        (findViewCached(R.id.locationsLayout) as RelativeLayout?)?.setOnClickListener(this)
        (findViewCached(R.id.premiumBadge) as AppCompatImageView?)?.setOnClickListener(this)
        (findViewCached(R.id.addTimeButton) as TextView?)?.setOnClickListener(this)
        (findViewCached(R.id.drawerAboutText) as TextView).setOnClickListener(this)
        (findViewCached(R.id.drawerSettingsText) as TextView).setOnClickListener(this)
        (findViewCached(R.id.drawerFeedbackText) as TextView).setOnClickListener(this)
        (findViewCached(R.id.drawerRateUsText) as TextView).setOnClickListener(this)
        (findViewCached(R.id.drawerGetPremiumLayout) as LinearLayout).setOnClickListener(this)
        (findViewCached(R.id.drawerCloseButton) as ImageView).setOnClickListener(this)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_menu)
        updateUiForBootstrapThemeEnabled(Purchases.isPremium())
        val subscriptionLayout = findViewCached(R.id.drawerSubscriptionLayout) as LinearLayout
        // Hands the subscription row, its help link and the premium badge to Purchases, which
        // fills the status and detail texts.
        Purchases.setupSubscriptionStatus(
            HelpDialogLauncher(this),
            SubscriptionViewBinder.createBuilder(this)
                .setEnabledViews(true, true, subscriptionLayout.findViewById<View>(R.id.subscriptionManageText))
                .setTextViews(true, subscriptionLayout.findViewById<TextView>(R.id.subscriptionManageText))
                .setDimmedAlpha(1.0f, findViewCached(R.id.premiumBadge) as AppCompatImageView?)
                .setImageLinks("Left_Menu_Sub_Status_Help_click", { info, _ ->
                    AlertDialogs.createBuilder(this).setTitle(info.getTitle(this)).setMessage(info.getHelpMessage(this)).show()
                })
                .build(),
            subscriptionLayout.findViewById<TextView>(R.id.subscriptionStatusText),
            subscriptionLayout.findViewById<TextView>(R.id.subscriptionDetailText),
            false
        )
        // The underline covers characters 0 to 19, exactly the 19 characters of "Manage
        // Subscription".
        val manageText = SpannableString("Manage Subscription")
        manageText.setSpan(UnderlineSpan(), 0, 19, 0)
        (findViewCached(R.id.manageSubscriptionText) as TextView).text = manageText
    }

    /**
     * Retries another server only while the best location is selected and the connecting animation
     * is still visible. Otherwise a made-up STOPPED intent with the overload flag resets the
     * screen and shows the busy toast.
     */
    private fun onServerOverloaded() {
        if (isBestProfileSelected) {
            postOnMainThread {
                Log.w(className, "Server overloaded called. Best profile: ${selectedServer?.serverName}")
                // A visible animation means the connect attempt is still running, so retrying
                // makes sense; a finished attempt is reset instead.
                val animationView: ImageView? = findViewCached(R.id.connectingAnimation) as LottieAnimationView?
                if (animationView != null && animationView.visibility == View.VISIBLE) {
                    val bestProfile = selectedServer
                    if (bestProfile != null) {
                        AppUtils.runAsync { tryNextServer(bestProfile) }
                    } else {
                        Log.w(className, "Best profile is null, switching to disconnecting state.")
                        serviceStateReceiver.onReceive(
                            this,
                            Intent(intent).setAction("mainActivity_SERVICE_STOPPED").putExtra("isFromServerOverload", true)
                        )
                    }
                } else {
                    Log.w(className, "Animation is not visible, switching to disconnecting state.")
                    serviceStateReceiver.onReceive(
                        this,
                        Intent(intent).setAction("mainActivity_SERVICE_STOPPED").putExtra("isFromServerOverload", true)
                    )
                }
            }
        } else {
            Log.w(className, "Best location is not selected, switching to disconnecting state.")
            serviceStateReceiver.onReceive(
                this,
                Intent(intent).setAction("mainActivity_SERVICE_STOPPED").putExtra("isFromServerOverload", true)
            )
        }
    }

    // Picks the least loaded server that has not been tried yet.
    private fun tryNextServer(profile: RemoteServerData) {
        // Called through AppUtils.runAsync, off the main thread. UI and reconnect work is posted
        // back below.
        val servers = ServerRepository.getFilteredServers(true)
        // The best-location entry and servers with a negative ping are dropped, and the rest are
        // sorted from lowest to highest ping.
        servers.removeAll { it.serverName == getString(R.string.best_location) || it.getPing() < 0.0f }
        if (servers.size > 1) {
            servers.sortWith { first, second -> compareValues(first.getPing(), second.getPing()) }
        }
        // The failed server's position in this sorted list is marked as tried. A name that is not
        // found adds -1, which matches no position.
        val currentIndex = servers.indexOfFirst { it.serverName == profile.serverName }
        triedServerIndexes.add(currentIndex)
        var targetIndex = -1
        // Takes the lowest-ping position not tried yet. With pings [40, 70, 120] and 40 failing,
        // the tried set is {0}, so 70 is next. When 70 fails too, {0, 1} leads to 120; after that
        // no target remains.
        for (i in 0 until servers.size) {
            if (!triedServerIndexes.contains(i)) {
                targetIndex = i
                break
            }
        }
        postOnMainThread {
            ToastMaker.makeText(this, getString(R.string.server_busy_trying_next, profile.serverName), Toast.LENGTH_SHORT).show()
            // The new server becomes selectedServer. connectToProfile runs 500 ms later and, with
            // the best location still selected, connects to it through the first path.
            if (targetIndex >= 0) {
                selectedServer = servers[targetIndex]
                postDelayedOnMainThread({ connectToProfile() }, 500L)
            } else {
                Log.w(className, "No other server is available for best location connection, switching to disconnecting state.")
                serviceStateReceiver.onReceive(
                    this,
                    Intent(intent).setAction("mainActivity_SERVICE_STOPPED").putExtra("isFromServerOverload", true)
                )
            }
        }
    }

    /**
     * Opens only when the license title and locations arrow exist in the current layout. The
     * fragment's listener is this activity, so a pick arrives in onItemClick.
     */
    private fun openCountriesFragment() {
        if (findViewCached(R.id.licenseTitleText) as AppCompatTextView? != null &&
            findViewCached(R.id.locationsArrow) as ImageView? != null
        ) {
            launchFragment(CountriesFragment().withListener(this), object : FragmentCallbacks {
                // onClick removes the locations row listener to prevent a double open; it is put
                // back here when the fragment's view is destroyed.
                override fun onViewDestroyed() {
                    if (findViewCached(R.id.locationsLayout) as RelativeLayout? != null) {
                        (findViewCached(R.id.locationsLayout) as RelativeLayout).setOnClickListener(this@MainActivity)
                    }
                }

                override fun onViewResumed() {}
            }).setAddToBackStack(true).commit()
        }
    }

    /**
     * Logs the main-screen view at most once per instance, with the two checks below.
     */
    private fun logMainScreenView() {
        // The first call after a configuration change only clears the flag, so rotation does not
        // log a second view.
        if (wasChangedConfiguration) {
            wasChangedConfiguration = false
        } else {
            handler.post {
                val contentView = getPendingView()
                // When a pending view exists and its alpha is below 0.9, the log is skipped and
                // isMainScreenViewLogged stays false, so a later resume can try again.
                if (contentView != null && !(contentView.alpha >= 0.9f)) {
                    return@post
                }
                AnalyticsTracker.createPrefixedEvent(this, "Main_Screen_view").log()
                isMainScreenViewLogged = true
                SplashAdManager.recordMainScreenOpened(this)
            }
        }
    }

    private fun stopConnectingAnimation() {
        runOnUiThread {
            (findViewCached(R.id.connectingAnimation) as LottieAnimationView).cancelAnimation()
            (findViewCached(R.id.connectingAnimation) as LottieAnimationView).visibility = View.INVISIBLE
            (findViewCached(R.id.connectButtonIcon) as ImageView).visibility = View.VISIBLE
        }
    }

    /**
     * Copies the running service's start time, location, status and display data into this
     * instance and into the application object. A stopped service changes nothing.
     */
    private fun syncServiceState() {
        withService {
            if (it.isRunning) {
                it.ensureTimerConnected()
                startTime = it.connectedSince
                refreshRemainingTime()
                connectedLocation = it.location
                connectionStatus = ConnectionStatus.getStatusFromValue(it.statusCode)
                displayLocation = it.displayLocation
                displayFlagUrl = it.flagUrl
                val vpn = application as HyperVPN
                vpn.startTime = startTime
                vpn.connectedLocation = connectedLocation
                vpn.displayLocation = displayLocation
                vpn.displayFlagUrl = displayFlagUrl
            }
        }
    }

    /**
     * Returns false when the service is unbound or the remote call throws. A true result also
     * reattaches the service timer as a side effect.
     */
    fun isVpnConnected(): Boolean {
        val result = callService(false) { it.isRunning }
        if (result) {
            withService { it.ensureTimerConnected() }
        }
        return result
    }

    private fun onRewardedAdUnavailable() {}

    /**
     * Unbinding when not bound throws, so the error is swallowed. The proxy is cleared and the
     * service timer callback is removed even then.
     */
    private fun unbindVpnService() {
        try {
            unbindService(serviceConnection)
        } catch (e: Exception) {
        }
        vpnService = null
        OpenVPNTimerService.removeCallback(timerServiceCallback)
    }

    /**
     * Runs on the thread created by startProfile. A profile check error other than no_error_found
     * shows a toast and stops here.
     */
    private fun prepareVpnPermission() {
        val errorRes: Int? = currentProfile?.checkProfile(this)
        if (errorRes != null && errorRes != R.string.no_error_found) {
            runOnUiThread { ToastMaker.makeText(this, errorRes, Toast.LENGTH_SHORT).show() }
            return
        }
        try {
            // VpnService.prepare returns an intent when the user still has to grant VPN consent;
            // it is launched with request code 120.
            val intent = VpnService.prepare(this)
            if (intent != null) {
                Log.i(className, "VPN Connection, target 4, stage 1")
                VpnLogger.logState(
                    "USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT
                )
                try {
                    startActivityForResult(intent, 120)
                } catch (e: ActivityNotFoundException) {
                    VpnLogger.logResourceError(R.string.no_vpn_support)
                    AnalyticsTracker.createPrefixedEvent(this, "vpn_module_not_found").log()
                }
            } else {
                Log.i(className, "VPN Connection, target 5, stage 1")
                // With consent already granted, the result handler is called directly with
                // RESULT_OK, so both routes continue in onActivityResult.
                onActivityResult(120, RESULT_OK, null)
            }
        } catch (e: NullPointerException) {
            // A NullPointerException from preparation shows an error and runs disconnect, which
            // without a running service only marks the disconnect as pending.
            runOnUiThread { ToastMaker.makeText(this, R.string.vpn_prepare_error, Toast.LENGTH_LONG).show() }
            disconnect()
        }
    }

    /**
     * Runs the action only while the proxy is set, and swallows any exception it throws, remote
     * failures included.
     */
    private fun withService(consumer: AppUtils.ItemAction<IOpenVPNService>) {
        val service = vpnService
        if (service != null) {
            try {
                consumer.consume(service)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Called from both onStop and onDestroy. A second unregister throws and is ignored.
     */
    private fun unregisterConnectivityReceiver() {
        try {
            applicationContext.unregisterReceiver(connectivityReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Writes a UserProfile with status "Standard" under users/<uid> in the Firebase database.
     */
    private fun createUserProfile(uid: String) {
        val users = com.google.firebase.database.FirebaseDatabase.getInstance().reference.child("users")
        users.child(uid).setValue(UserProfile("Standard"))
    }

    /**
     * Unregisters through the application context, matching registerServiceReceiver, and clears
     * the flag so the receiver can be registered again.
     */
    private fun unregisterServiceReceiver() {
        if (isServiceReceiverRegistered) {
            applicationContext.unregisterReceiver(serviceStateReceiver)
            isServiceReceiverRegistered = false
        }
    }

    /**
     * The best location always shows the default flag. Otherwise the flag image loads from the
     * used server's URL, with the default flag whenever the server or URL is missing.
     */
    private fun updateSelectedFlag() {
        if (isBestProfileSelected) {
            (findViewCached(R.id.selectedLocationFlag) as AppCompatImageView?)?.setImageResource(R.drawable.ic_default_flag)
            locationText = getString(R.string.best_location)
        } else {
            val data = getUsedProfile()
            var result: Any? = null
            if (data != null) {
                val flag = findViewCached(R.id.selectedLocationFlag) as AppCompatImageView?
                if (flag != null) {
                    val flagUrl = data.flagUrl
                    if (flagUrl != null) {
                        // into returns the Glide target, so a non-null URL counts as handled and
                        // the default flag is not set.
                        result = Glide.with(this).load(flagUrl).into(flag)
                    }
                    if (result == null) {
                        flag.setImageResource(R.drawable.ic_default_flag)
                        result = Unit
                    }
                }
            }
            if (result == null) {
                (findViewCached(R.id.selectedLocationFlag) as AppCompatImageView?)?.setImageResource(R.drawable.ic_default_flag)
            }
        }
    }

    /**
     * Switches the button to the connecting look and starts the animation, hiding the time and
     * location texts.
     */
    private fun showConnectingState() {
        runOnUiThread {
            findViewCached(R.id.connectButton)!!.background = ContextCompat.getDrawable(this, R.drawable.connect_button_connecting_bg)
            startConnectingAnimation()
            (findViewCached(R.id.connectButtonText) as TextView).setText(R.string.connect_button_connecting)
            (findViewCached(R.id.connectionTimeText) as TextView).visibility = View.INVISIBLE
            (findViewCached(R.id.connectedLocationText) as TextView).visibility = View.INVISIBLE
        }
    }

    /**
     * The disconnect ad is picked while the service runs and the connect ad otherwise. With
     * checkAvailability set, the pre-check uses getInterstitialAdId, which depends on isConnecting
     * instead.
     */
    private fun showInterstitialIfAvailable(checkAvailability: Boolean): Boolean {
        val vpn = application as HyperVPN
        val adId = if (TrialSkipHelper.isServiceRunning(this, OpenVPNService::class.java)) {
            InterstitialAdIds.getDisconnectId()
        } else {
            InterstitialAdIds.getConnectId()
        }
        if (checkAvailability && !vpn.canShowInterstitial(this, getInterstitialAdId())) {
            return false
        }
        return vpn.loadInterstitialIfAllowed(this, adId, interstitialListener)
    }

    /**
     * Locked-closed keeps the drawer from opening during connect, disconnect and the connected
     * fragment; unlocked restores normal use.
     */
    private fun setDrawerLocked(locked: Boolean) {
        if (locked) {
            (findViewCached(R.id.drawerLayout) as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            (findViewCached(R.id.drawerLayout) as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    /**
     * An empty or null display location falls back to "Best Location" and whatever flag URL is
     * stored.
     */
    private fun updateLocationHeader() {
        applyLocation(if (TextUtils.isEmpty(displayLocation)) "Best Location" else displayLocation!!, displayFlagUrl)
    }

    /**
     * Each call schedules a check 3 s later: if the user has pressed by then, the button is
     * disabled again. disableConnectButton does the opposite, so the button settles disabled while
     * hasUserPressed is true and re-enabled within 3 s once it clears.
     */
    private fun enableConnectButton() {
        runOnUiThread {
            setViewClickable(findViewCached(R.id.connectButton), true)
            postDelayedOnMainThread({
                if (hasUserPressed) {
                    disableConnectButton()
                }
            }, 3000L)
        }
    }

    /**
     * Hides or shows the home chrome (toolbar, badge, location row, faster-connection row,
     * remaining time) while connecting. Which rows come back depends on account hold, a paused
     * plan and currentStatusSku.
     */
    private fun updateHomeLayoutVisibility(visible: Boolean) {
        if (!isAccountOnHold) {
            // Paused plan: the remaining-time and faster-connection rows stay invisible even when
            // the chrome is shown.
            if (isPurchasedPlan) {
                if (!visible) {
                    runOnUiThread {
                        (findViewCached(R.id.locationsLayout) as RelativeLayout).visibility = View.INVISIBLE
                        (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.INVISIBLE
                        (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.INVISIBLE
                        (findViewCached(R.id.toolbar) as Toolbar).visibility = View.INVISIBLE
                        (findViewCached(R.id.toolbarTitleText) as AppCompatTextView).visibility = View.INVISIBLE
                        (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
                    }
                } else {
                    runOnUiThread {
                        (findViewCached(R.id.toolbar) as Toolbar).visibility = View.VISIBLE
                        (findViewCached(R.id.toolbarTitleText) as AppCompatTextView).visibility = View.VISIBLE
                        (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.VISIBLE
                        (findViewCached(R.id.locationsLayout) as RelativeLayout).visibility = View.VISIBLE
                        (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.INVISIBLE
                        (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.INVISIBLE
                        (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
                    }
                }
            } else if (currentStatusSku == null) {
                // No status sku: on show, every row comes back, including remaining time.
                if (!visible) {
                    runOnUiThread {
                        (findViewCached(R.id.toolbar) as Toolbar).visibility = View.INVISIBLE
                        (findViewCached(R.id.toolbarTitleText) as AppCompatTextView).visibility = View.INVISIBLE
                        (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
                        (findViewCached(R.id.locationsLayout) as RelativeLayout).visibility = View.INVISIBLE
                        (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.INVISIBLE
                        (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.INVISIBLE
                    }
                } else {
                    runOnUiThread {
                        (findViewCached(R.id.toolbar) as Toolbar).visibility = View.VISIBLE
                        (findViewCached(R.id.toolbarTitleText) as AppCompatTextView).visibility = View.VISIBLE
                        (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.VISIBLE
                        (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.VISIBLE
                        (findViewCached(R.id.locationsLayout) as RelativeLayout).visibility = View.VISIBLE
                        (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.VISIBLE
                        (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.VISIBLE
                    }
                }
            } else if (!visible) {
                runOnUiThread {
                    (findViewCached(R.id.toolbar) as Toolbar).visibility = View.INVISIBLE
                    (findViewCached(R.id.toolbarTitleText) as AppCompatTextView).visibility = View.INVISIBLE
                    (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
                    (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.GONE
                    (findViewCached(R.id.locationsLayout) as RelativeLayout).visibility = View.INVISIBLE
                    (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.INVISIBLE
                    (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
                }
            } else {
                runOnUiThread {
                    (findViewCached(R.id.toolbar) as Toolbar).visibility = View.VISIBLE
                    (findViewCached(R.id.toolbarTitleText) as AppCompatTextView).visibility = View.VISIBLE
                    (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.VISIBLE
                    (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.GONE
                    (findViewCached(R.id.locationsLayout) as RelativeLayout).visibility = View.VISIBLE
                    (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.VISIBLE
                    (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
                }
            }
        } else if (currentStatusSku == null) {
            // On account hold without a status sku: on show, remaining time is visible, while the
            // faster-connection row and the badge stay hidden.
            if (!visible) {
                runOnUiThread {
                    (findViewCached(R.id.toolbar) as Toolbar).visibility = View.INVISIBLE
                    (findViewCached(R.id.toolbarTitleText) as AppCompatTextView).visibility = View.INVISIBLE
                    (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
                    (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.INVISIBLE
                    (findViewCached(R.id.locationsLayout) as RelativeLayout).visibility = View.INVISIBLE
                    (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.INVISIBLE
                }
            } else {
                runOnUiThread {
                    (findViewCached(R.id.toolbar) as Toolbar).visibility = View.VISIBLE
                    (findViewCached(R.id.toolbarTitleText) as AppCompatTextView).visibility = View.VISIBLE
                    (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.VISIBLE
                    (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.VISIBLE
                    (findViewCached(R.id.locationsLayout) as RelativeLayout).visibility = View.VISIBLE
                    (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.INVISIBLE
                    (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
                }
            }
        } else if (!visible) {
            runOnUiThread {
                (findViewCached(R.id.toolbar) as Toolbar).visibility = View.INVISIBLE
                (findViewCached(R.id.toolbarTitleText) as AppCompatTextView).visibility = View.INVISIBLE
                (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
                (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.INVISIBLE
                (findViewCached(R.id.locationsLayout) as RelativeLayout).visibility = View.INVISIBLE
                (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.INVISIBLE
                (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
            }
        } else {
            runOnUiThread {
                (findViewCached(R.id.toolbar) as Toolbar).visibility = View.VISIBLE
                (findViewCached(R.id.toolbarTitleText) as AppCompatTextView).visibility = View.VISIBLE
                (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.VISIBLE
                (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.GONE
                (findViewCached(R.id.locationsLayout) as RelativeLayout).visibility = View.VISIBLE
                (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.INVISIBLE
                (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Glide cannot load into a destroyed activity, so the method returns early then.
     */
    private fun applyLocation(name: String, flagUrl: String?) {
        if (isDestroyed) return
        // An identical name and flag skip reloading the image. appliedLocationName and
        // appliedFlagUrl record the last values shown.
        if (appliedFlagUrl == flagUrl && appliedLocationName == name) return
        val flag = findViewCached(R.id.selectedLocationFlag) as AppCompatImageView?
        if (flag != null) {
            if (!TextUtils.isEmpty(flagUrl)) {
                Glide.with(this).load(flagUrl).into(flag)
            } else {
                flag.setImageResource(R.drawable.ic_default_flag)
            }
        }
        (findViewCached(R.id.selectedLocationText) as TextView?)?.text = name
        appliedLocationName = name
        appliedFlagUrl = flagUrl
    }

    /**
     * An empty status does nothing. "Standard" shows the standard labels, while any other value is
     * shown as premium with the duration and lifetime rows.
     */
    private fun updatePremiumStatus(premiumStatus: String) {
        if (TextUtils.isEmpty(premiumStatus)) return
        // The standard popup appears only until the SHOW_STANDARD_POPUP pref is set, which happens
        // when it is closed by back, cancel or OK.
        if (premiumStatus == "Standard") {
            if (!SharedPrefsStore.readPref("SHOW_STANDARD_POPUP", false)) {
                showStandardPopup()
            }
            runOnUiThread {
                (findViewCached(R.id.licenseTitleText) as AppCompatTextView).setText(R.string.license_standard)
                (findViewCached(R.id.premiumStatusText) as TextView).text = premiumStatus
                (findViewCached(R.id.licenseDurationText) as TextView).visibility = View.GONE
                (findViewCached(R.id.memberLicenseTitleText) as TextView).setText(R.string.license_standard)
                (findViewCached(R.id.memberLifetimeText) as TextView).visibility = View.GONE
                (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.GONE
                (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
            }
        } else {
            runOnUiThread {
                (findViewCached(R.id.licenseTitleText) as AppCompatTextView).setText(R.string.license_premium)
                (findViewCached(R.id.premiumStatusText) as TextView).text = premiumStatus
                (findViewCached(R.id.licenseDurationText) as TextView).visibility = View.VISIBLE
                (findViewCached(R.id.memberLicenseTitleText) as TextView).setText(R.string.license_premium)
                (findViewCached(R.id.memberLifetimeText) as TextView).visibility = View.VISIBLE
                (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.VISIBLE
                (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Counterpart of enableConnectButton: if the user has not pressed by the time 3 s pass, the
     * button is enabled again.
     */
    private fun disableConnectButton() {
        runOnUiThread {
            setViewClickable(findViewCached(R.id.connectButton), false)
            postDelayedOnMainThread({
                if (!hasUserPressed) {
                    enableConnectButton()
                }
            }, 3000L)
        }
    }

    /**
     * Logs the allowed free minutes together with a trimmed stack trace, then refreshes the
     * remaining-time text and progress on the UI thread.
     */
    private fun updateTimeTextAndProgress() {
        Log.i(
            className,
            "updateTimeTextAndProgress: ${TimeUnit.MILLISECONDS.toMinutes(VpnTimerHandler.getAllowedFreeTime()).toInt()}",
            AppUtils.createTrimmedThrowable()
        )
        runOnUiThread {
            // Uses the timer service's remaining time while it is positive, otherwise the allowed
            // free time. With 0 from the service and 1,500,000 ms allowed, the text shows "25:00".
            val remaining = if (OpenVPNTimerService.getRemainingTime() <= 0L) VpnTimerHandler.getAllowedFreeTime()
            else OpenVPNTimerService.getRemainingTime()
            (findViewCached(R.id.remainingTimeText) as AppCompatTextView).text =
                getString(R.string.remaining_time_format, formatRemainingDuration(remaining))
            (findViewCached(R.id.remainingTimeProgress) as ProgressBar).progress = VpnTimerHandler.getUsedPercent()
        }
    }

    /**
     * Waits for a deep link and acts only when no Firebase user is set and the link carries an
     * invitedby parameter.
     */
    private fun checkDynamicLink() {
        DynamicLinkHandler.addDeepLinkListener(object : Callback<PendingDynamicLinkData> {
            override fun onSuccess(data: PendingDynamicLinkData?) {
                if (data != null && firebaseUser == null && data.link != null) {
                    val uri = data.link!!
                    // getBooleanQueryParameter returns false for a missing value, "false" or "0",
                    // so an id such as invitedby=abc passes and its raw value becomes the uid.
                    if (uri.getBooleanQueryParameter("invitedby", false)) {
                        val invitedBy = data.link!!.getQueryParameter("invitedby")
                        Log.i(TAG, "onSuccess: Create Anonymous Account$invitedBy")
                        onReferralInvite(invitedBy!!)
                    }
                }
            }

            override fun onCancel() {}

            override fun onFailure(message: String, exception: Exception?) {}
        })
    }

    /**
     * Sets the premium or free look of the home and drawer items, then updates the feedback label
     * and the drawer animator.
     */
    fun updateUiForBootstrapThemeEnabled(premiumStatus: Boolean) {
        // While a free user's tap is still being handled, nothing changes, so the chrome hidden
        // for connecting is not shown again.
        if (hasUserPressed && !Purchases.hasSubscription()) {
            return
        }
        // Premium users never see the faster-connection row or the drawer's get-premium item. The
        // remaining-time row stays only for premium users without a subscription.
        if (premiumStatus) {
            if (Purchases.hasSubscription()) {
                runOnUiThread {
                    (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.INVISIBLE
                    (findViewCached(R.id.drawerGetPremiumLayout) as LinearLayout).visibility = View.GONE
                    (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
                    (findViewCached(R.id.premiumUserLayout) as RelativeLayout).visibility = View.VISIBLE
                    (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.GONE
                }
            } else {
                runOnUiThread {
                    (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.INVISIBLE
                    (findViewCached(R.id.drawerGetPremiumLayout) as LinearLayout).visibility = View.GONE
                    (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.INVISIBLE
                    (findViewCached(R.id.premiumUserLayout) as RelativeLayout).visibility = View.VISIBLE
                    (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.VISIBLE
                }
            }
        } else {
            runOnUiThread {
                (findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout).visibility = View.VISIBLE
                (findViewCached(R.id.drawerGetPremiumLayout) as LinearLayout).visibility = View.VISIBLE
                (findViewCached(R.id.premiumBadge) as AppCompatImageView).visibility = View.VISIBLE
                (findViewCached(R.id.premiumUserLayout) as RelativeLayout).visibility = View.GONE
                // Free users: the remaining-time row is gone once a status sku is known and
                // visible otherwise.
                if (currentStatusSku != null) {
                    (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.GONE
                } else {
                    (findViewCached(R.id.remainingTimeLayout) as ConstraintLayout).visibility = View.VISIBLE
                }
            }
        }
        val feedbackText = findViewById<TextView?>(R.id.drawerFeedbackText)
        val subscribed = Purchases.hasSubscription()
        feedbackText?.text = getString(if (subscribed) R.string.drawer_feedback_premium else R.string.drawer_feedback)
        // Lets the drawer animator re-read its visibility predicates after the changes above.
        drawerAnimator?.postRefreshAll()
    }

    private fun startConnectingAnimation() {
        runOnUiThread {
            (findViewCached(R.id.connectingAnimation) as LottieAnimationView).playAnimation()
            (findViewCached(R.id.connectingAnimation) as LottieAnimationView).visibility = View.VISIBLE
            (findViewCached(R.id.connectButtonIcon) as ImageView).visibility = View.INVISIBLE
        }
    }

    /**
     * The click span covers the whole text. LinkMovementMethod is what lets a TextView pass taps
     * to a ClickableSpan.
     */
    private fun setLinkText(textView: TextView, fullText: String, link: String, eventId: String) {
        val spannableString = SpannableStringBuilder(fullText)
        spannableString.setSpan(ClickSpan { LinkOpener.open(this@MainActivity, link, eventId) }, 0, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = spannableString
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Returns true when at least one whole second is left in hours, minutes or seconds; leftover
     * milliseconds are ignored. 999 ms returns false and 61,000 ms returns true.
     */
    private fun isTimeUnderLimit(time: Long): Boolean {
        val unit = TimeUnit.MILLISECONDS
        val hours = unit.toHours(time)
        val minutes = unit.toMinutes(time) % 60
        val seconds = unit.toSeconds(time) % 60
        val millis = unit.toMillis(time) % 1000
        return hours != 0L || minutes != 0L || seconds != 0L
    }

    /**
     * Same as setLinkText but runs the given action instead of opening a link.
     */
    private fun setClickableText(textView: TextView, fullText: String, action: () -> Any) {
        val spannableString = SpannableStringBuilder(fullText)
        spannableString.setSpan(ClickSpan(action), 0, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = spannableString
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Used as the visibility predicate for the hold warning in the drawer animator.
     */
    private fun isAccountHoldLabelVisible(): Boolean {
        return isAccountHoldWarningLabelShown
    }

    /**
     * Reuses a live binding when there is one. With recreateServiceConnection it replays
     * onServiceConnected, so that a shouldConnect set in onActivityResult starts the service
     * without binding again.
     */
    private fun bindVpn(recreateServiceConnection: Boolean) {
        val service: IInterface? = vpnService
        if (service != null) {
            var isAlive = false
            val binder = service.asBinder()
            if (binder != null && binder.isBinderAlive) {
                isAlive = true
            }
            if (isAlive) {
                if (recreateServiceConnection) {
                    serviceConnection.onServiceConnected(
                        ComponentName(this, OpenVPNService::class.java.name), vpnService!!.asBinder()
                    )
                }
                return
            }
        }
        // Binds with the start intent stored on the application object when there is one, or else
        // with a plain service intent.
        val dynamicVpnIntent = (application as HyperVPN).vpnIntent
        val startIntent = dynamicVpnIntent ?: Intent(this, OpenVPNService::class.java)
        Log.i(className, "VPN Connection, target 7, stage 1")
        val isServiceRunning = TrialSkipHelper.isServiceRunning(this, OpenVPNService::class.java)
        // Without BIND_AUTO_CREATE a binding does not create the service, so an already running
        // service is bound with BIND_ABOVE_CLIENT and a stopped one is created by the bind.
        bindService(startIntent, serviceConnection, if (isServiceRunning) Context.BIND_ABOVE_CLIENT else Context.BIND_AUTO_CREATE)
    }

    /**
     * Opens only when the Add Time button exists. Marking the popup shown makes later taps go
     * straight to the rewarded ad.
     */
    private fun openAddTimeFragment() {
        if (findViewCached(R.id.addTimeButton) as TextView? != null) {
            SharedPrefsStore.markPopupShown()
            launchFragment(AddTimeFragment(), object : FragmentCallbacks {
                override fun onViewDestroyed() {
                    if (findViewCached(R.id.addTimeButton) as TextView? != null) {
                        updateTimeTextAndProgress()
                        (findViewCached(R.id.addTimeButton) as TextView).setOnClickListener(this@MainActivity)
                    }
                }

                // The Add Time listener is removed while the fragment is showing and put back,
                // with a time refresh, when its view is destroyed.
                override fun onViewResumed() {
                    if (findViewCached(R.id.addTimeButton) as TextView? != null) {
                        (findViewCached(R.id.addTimeButton) as TextView).setOnClickListener(null)
                    }
                }
            }).setAddToBackStack(true).commit()
        }
    }

    /**
     * Returns defaultValue both when unbound and when the remote call throws, so callers cannot
     * tell those two cases apart.
     */
    private fun <T> callService(defaultValue: T, callable: AppUtils.Mapper<IOpenVPNService, T>): T {
        val service = vpnService ?: return defaultValue
        return try {
            callable.apply(service)
        } catch (e: Exception) {
            defaultValue
        }
    }

    /**
     * Shows the standard-plan popup. The key listener consumes every key, so only back, cancel or
     * the OK button close it, and each of them sets SHOW_STANDARD_POPUP.
     */
    private fun showStandardPopup() {
        AnalyticsTracker.createPrefixedEvent(this, "Main_Screen_StandardPopup_view").log()
        val dialogBuilder = AlertDialog.Builder(this, R.style.StandardPopupTheme)
        dialogBuilder.setView(layoutInflater.inflate(R.layout.dialog_standard_plan, RelativeLayout(this), false))
        val alertDialog = dialogBuilder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                alertDialog.dismiss()
                SharedPrefsStore.putPref("SHOW_STANDARD_POPUP", true, true)
                Log.i(TAG, "onKey: Bottom Rate Back Pressed")
            }
            true
        }
        alertDialog.setOnCancelListener {
            SharedPrefsStore.putPref("SHOW_STANDARD_POPUP", true, true)
        }
        alertDialog.setOnShowListener {
            Log.i(TAG, "onShow: Bottom Rate Dialog view was shown")
        }
        // Shown only while the activity has a window. Failures to show are caught and printed.
        if (window != null) {
            try {
                alertDialog.show()
                val okButton = alertDialog.findViewById<AppCompatTextView>(R.id.standardPopupOkButton)
                okButton?.setOnClickListener {
                    alertDialog.dismiss()
                    SharedPrefsStore.putPref("SHOW_STANDARD_POPUP", true, true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Does nothing while the activity is finishing; otherwise it switches the button between its
     * connected and idle looks on the UI thread.
     */
    private fun updateConnectButton(connected: Boolean) {
        if (!isFinishing) {
            if (connected) {
                runOnUiThread {
                    findViewCached(R.id.connectButton)!!.background = ContextCompat.getDrawable(this, R.drawable.connect_button_connected_bg)
                    (findViewCached(R.id.connectButtonIcon) as ImageView).setImageResource(R.drawable.ic_connected)
                    (findViewCached(R.id.connectButtonText) as TextView).setText(R.string.connect_button_connected)
                    (findViewCached(R.id.connectionTimeText) as TextView).visibility = View.VISIBLE
                    (findViewCached(R.id.connectedLocationText) as TextView).visibility = View.VISIBLE
                }
            } else {
                runOnUiThread {
                    findViewCached(R.id.connectButton)!!.background = ContextCompat.getDrawable(this, R.drawable.connect_button_disconnected_bg)
                    (findViewCached(R.id.connectButtonIcon) as ImageView).setImageResource(R.drawable.ic_disconnected)
                    (findViewCached(R.id.connectButtonText) as TextView).setText(R.string.connect_button_tap_to_connect)
                    (findViewCached(R.id.connectionTimeText) as TextView).visibility = View.INVISIBLE
                    (findViewCached(R.id.connectedLocationText) as TextView).visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Besides the flags, it removes or sets this activity as the click listener, so a disabled
     * button ignores taps completely.
     */
    private fun setViewClickable(view: View?, clickable: Boolean) {
        if (view != null) {
            if (clickable) {
                view.setOnClickListener(this)
                view.isFocusable = true
                view.isClickable = true
            } else {
                view.setOnClickListener(null)
                view.isClickable = false
                view.isFocusable = false
            }
        }
    }

    /**
     * Opens the in-app feedback dialog with attachments, marked premium for subscribers.
     */
    private fun sendFeedbackEmail() {
        FeedbackDialog.Builder(this).setEmail("feedback@vpnapp.example").enableAttachments().setLayout(R.layout.dialog_feedback)
            .setPremium(Purchases.hasSubscription()).create().show()
    }

    /**
     * Skips dismissing after the state is saved.
     */
    private fun dismissVpnDialog() {
        val dialog = vpnProfileDialog
        if (dialog != null && dialog.isShowing && !supportFragmentManager.isStateSaved) {
            dialog.dismiss()
        }
    }

    /**
     * Lists the activities that handle a market link and opens the one from the store package
     * com.android.vending in a new task. If none matches, a web page for the same package id
     * opens.
     */
    private fun openRatingStore(context: Context, packageName: String) {
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        var openedMarket = false
        val activities = context.packageManager.queryIntentActivities(marketIntent, 0)
        // Prefer the Play Store among all apps handling the market link
        for (info in activities) {
            if (info.activityInfo.applicationInfo.packageName != "com.android.vending") {
                continue
            }
            val activityInfo = info.activityInfo
            val componentName = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
            marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            marketIntent.component = componentName
            context.startActivity(marketIntent)
            openedMarket = true
            break
        }
        // A web intent is the fallback, and startActivity throws if nothing handles it either.
        if (!openedMarket) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }

    /**
     * Opens ConnectedFragment at most once. The first call raises fragmentsPending to 1, so calls
     * made before the scheduled task runs return early.
     */
    private fun openConnectedFragment(isAfterConnect: Boolean) {
        if (fragmentsPending <= 0) {
            val fragment = connectedFragment
            if (!(fragment != null && fragment.isAdded)) {
                // A throwable for the call site is captured only in debuggable builds.
                val stackTrace = if (AppUtils.isDebuggable()) Throwable() else null
                fragmentsPending++
                var adUnitId = ""
                // The connected native ad is used only after a connect and while the timer service
                // has time left; otherwise the disconnected native ad.
                val showConnected = isAfterConnect && OpenVPNTimerService.getRemainingTime() > 0L
                adUnitId = if (showConnected) AdUnitIds.getConnectedNativeId() else AdUnitIds.getDisconnectedNativeId()
                // LifecycleTasks runs this when the fragment manager can commit. The counter must
                // fall back to 0 here before the fragment opens.
                fragmentQueue!!.scheduleWhenSafe { manager ->
                    if (--fragmentsPending <= 0) {
                        val current = connectedFragment
                        if (!(current != null && current.isAdded)) {
                            val openingFragment = ConnectedFragment()
                                .newInstance(0, showConnected, AdRequests.getNativeAd(adUnitId) as NativeAd?, null)
                            // A fragment already found under this tag is not added twice.
                            if (manager.findFragmentByTag(openingFragment.tag) == null) {
                                if (AppUtils.isDebuggable()) {
                                    className
                                    "openConnectedFragment called. isAfterConnectInternal: $showConnected"
                                    Throwable(stackTrace)
                                }
                                connectedFragment = openingFragment
                                val arguments = Bundle()
                                arguments.putBoolean("isAfterConnect", showConnected)
                                openingFragment.arguments = arguments
                                // The drawer is locked while the fragment is resumed and unlocked
                                // when its view is destroyed.
                                launchFragment(openingFragment, object : FragmentCallbacks {
                                    override fun onViewDestroyed() {
                                        runOnUiThread { setDrawerLocked(false) }
                                    }

                                    override fun onViewResumed() {
                                        runOnUiThread { setDrawerLocked(true) }
                                    }
                                }).setAddToBackStack(true).commit()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Animates the toolbar, hold warning, locations row and faster-connection row with the drawer.
     */
    private fun setupDrawerAnimator() {
        val drawerId = R.id.drawerLayout
        val animator = AnimationManager.builder(this)
            .addView(AnimationData(findViewCached(R.id.toolbar) as Toolbar?, findViewCached(drawerId) as DrawerLayout?, AnimationType.MOVE_TOP))
            .addView(AnimationData(findViewCached(R.id.accountHoldWarningLayout) as LinearLayout?, findViewCached(drawerId) as DrawerLayout?, AnimationType.MOVE_TOP) {
                // The hold warning takes part only while its label is shown.
                isAccountHoldLabelVisible()
            })
            .addView(AnimationData(findViewCached(R.id.locationsLayout) as RelativeLayout?, findViewCached(drawerId) as DrawerLayout?, AnimationType.MOVE_TOP))
            .addView(AnimationData(findViewCached(R.id.fasterConnectionLayout) as ConstraintLayout?, findViewCached(drawerId) as DrawerLayout?, AnimationType.MOVE_BOTTOM) {
                // The faster-connection row takes part only for non-premium users.
                !Purchases.isPremium()
            })
            .build()
        drawerAnimator = animator
        animator?.setStateListener(drawerAnimationListener)
    }

    /**
     * Builds the About dialog with two link texts and a licenses entry; errors while showing are
     * swallowed.
     */
    private fun showAboutDialog() {
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_about, null, false)
        val dialog = AlertDialog.Builder(this).setView(dialogLayout).create()
        val privacyPolicy = getString(R.string.privacy_policy)
        val termsOfUse = getString(R.string.terms_of_use)
        val openSourceLicenses = getString(R.string.open_source_licenses)
        setLinkText(
            dialogLayout.findViewById<TextView>(R.id.privacyPolicyTextView)!!, privacyPolicy,
            "https://www.vpnapp.example/privacy/", "About_privacy_policy_click"
        )
        setLinkText(
            dialogLayout.findViewById<TextView>(R.id.termsOfUseTextView)!!, termsOfUse,
            "https://www.vpnapp.example/terms.html", "About_terms_of_use_click"
        )
        // Opens the open-source licenses screen and logs the click.
        setClickableText(dialogLayout.findViewById<TextView>(R.id.openSourceLicensesTextView)!!, openSourceLicenses) {
            startActivity(Intent(this, OpenSourceLicensesActivity::class.java))
            AnalyticsTracker.createPrefixedEvent(this, "About_open_source_licenses_click").log()
        }
        dialogLayout.findViewById<TextView?>(R.id.aboutVersionText)?.text = "1328r"
        dialogLayout.findViewById<View>(R.id.aboutCloseButton)?.setOnClickListener { dialog.dismiss() }
        // Hands the debug-panel trigger view to DebugFlags.
        DebugFlags.attachDebugTrigger(this, dialogLayout.findViewById(R.id.debugPanelTrigger))
        try {
            dialog.show()
            dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_window_background)
            AnalyticsTracker.createPrefixedEvent(this, "Home_about_show").log()
        } catch (e: Exception) {
        }
    }

    /**
     * At most one grace-period dialog is kept. The dialog cannot be cancelled, so only its buttons
     * close it.
     */
    private fun showVpnDialog(sku: String) {
        val current = vpnProfileDialog
        if (current != null && current.isShowing) {
            return
        }
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_grace_period, window?.decorView as ViewGroup?, false)
        vpnProfileDialog = AlertDialog.Builder(this, R.style.GracePeriodDialogTheme).setView(dialogView).setCancelable(false).create()
        dialogView.findViewById<View>(R.id.cancel_button)?.setOnClickListener {
            dismissVpnDialog()
            AnalyticsTracker.createPrefixedEvent(this, "GracePeriod_PopUp_Cancel_click").addParam("sku_name", sku).log()
        }
        dialogView.findViewById<View>(R.id.gracePeriodFixButton)?.setOnClickListener {
            val fixIntent = Intent(Intent.ACTION_VIEW, Uri.parse(Purchases.getManageSubscriptionUrl(this)))
            // The manage-subscription URL opens only if some activity resolves it; otherwise a
            // toast is shown and the exception is recorded.
            if (fixIntent.resolveActivity(packageManager) != null) {
                startActivity(fixIntent)
                Purchases.onGracePeriodFixClicked(this)
            } else {
                Toast.makeText(applicationContext, R.string.manage_subscription_error, Toast.LENGTH_LONG).show()
                CrashReporter.recordException(
                    RuntimeException("Grace period is detected but not shown to user because there was no component to handle.")
                )
            }
            AnalyticsTracker.createPrefixedEvent(this, "GracePeriod_PopUp_FixIt_click").log()
        }
        DialogUtils.showSafely(vpnProfileDialog!!)
        // Tracking ends when the grace dialog shows.
        endTracking()
        AnalyticsTracker.createPrefixedEvent(this, "GracePeriod_PopUp_view").log()
    }

    private fun onReferralInvite(uid: String) {
        createUserProfile(uid)
    }

    /**
     * Counts as a user action, so the STOPPED broadcast takes the ad path and not performResume.
     */
    private fun handlePendingDisconnect() {
        hasUserPressed = true
        if (!isFinishing && isDisconnectPending) {
            disconnect()
        }
    }

    /**
     * Runs the queued actions in order. A null poll means the queue was emptied meanwhile and ends
     * the loop at the next check.
     */
    private fun runPendingActions() {
        while (pendingActions.isNotEmpty()) {
            val action = pendingActions.poll() ?: continue
            action()
        }
    }

    /**
     * Brings the screen in line with the service: it syncs state, shows the hold label,
     * disconnects or binds, and redraws the button and chrome. It runs on resume, on bind and
     * after an unrequested stop.
     */
    private fun performResume(fromService: Boolean) {
        if (vpnService != null) {
            syncServiceState()
        }
        // isNotificationActionTaken can mark the hold as shown, in which case only the warning
        // label appears.
        if (!isAccountHoldShown) {
            isAccountHoldShown = isNotificationActionTaken
        }
        if (!isAccountHoldWarningLabelShown && isAccountHoldShown) {
            val accountOnHold = findViewCached(R.id.accountHoldWarningLayout) as LinearLayout?
            if (accountOnHold != null) {
                accountOnHold.visibility = View.VISIBLE
                accountOnHold.setOnClickListener {
                    TrialSkipHelper.openSubscriptionPage(this)
                    AnalyticsTracker.createPrefixedEvent(this, "Main_Screen_FixPayment_click").addParam("sku_name", sku).log()
                }
                isAccountHoldWarningLabelShown = true
            }
        }
        // Read once on this thread before the background work, so the UI decisions below use that
        // snapshot.
        val isRunning = isVpnConnected()
        // Under serviceLock, a bound service with a pending disconnect is disconnected. An unbound
        // but running service is bound unless this call came from onServiceConnected.
        Thread {
            synchronized(serviceLock) {
                val service = vpnService
                if (service != null && isDisconnectPending) {
                    disconnect()
                } else if (!fromService && service == null &&
                    TrialSkipHelper.isServiceRunning(this, OpenVPNService::class.java)
                ) {
                    bindVpn(false)
                }
            }
        }.start()
        registerServiceReceiver()
        updateLocationHeader()
        // A running, connected service gets the chrome and drawer back. The timer text refresh is
        // skipped while the button still reads "disconnecting".
        if (isRunning) {
            val status = connectionStatus
            if (status == ConnectionStatus.LEVEL_CONNECTED) {
                if (!Purchases.hasSubscription()) {
                    updateHomeLayoutVisibility(true)
                }
                runOnUiThread { setDrawerLocked(false) }
                Log.i(className, "performResume: Disconnecting but still is HERE!")
                Log.i(className, "performResume: ${(findViewCached(R.id.connectButtonText) as TextView).text}")
                if ((findViewCached(R.id.connectButtonText) as TextView).text == getString(R.string.connect_button_disconnecting)) {
                    handler.removeCallbacks(connectionTimerRunnable)
                } else {
                    runOnUiThread { stopConnectingAnimation() }
                    connectionTimerRunnable.run()
                }
            } else if (status == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
                status == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED ||
                status == ConnectionStatus.LEVEL_START
            ) {
                findViewCached(R.id.connectButton)
                findViewCached(R.id.connectButton)
            }
        }
        // For free users the chrome is also restored whenever the status is plainly connected or
        // not connected.
        val status = connectionStatus
        if ((status == ConnectionStatus.LEVEL_CONNECTED || status == ConnectionStatus.LEVEL_NOTCONNECTED) &&
            !Purchases.hasSubscription()
        ) {
            updateHomeLayoutVisibility(true)
        }
        isFromAdvertisement = false
    }

    /**
     * Returns true when a loading dialog is already showing or was just shown, and false if
     * showing it threw.
     */
    private fun showRewardedLoadingDialog(): Boolean {
        var shown = true
        val current = rewardedLoadingDialog
        if (current != null && current.isShowing) {
            isWaitingForRewardedAd = true
            return true
        }
        rewardedLoadingDialog = Dialog(this)
        rewardedLoadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        rewardedLoadingDialog!!.setCancelable(false)
        rewardedLoadingDialog!!.setCanceledOnTouchOutside(false)
        rewardedLoadingDialog!!.setContentView(R.layout.dialog_loading)
        rewardedLoadingDialog!!.setOnDismissListener { }
        try {
            (rewardedLoadingDialog!!.findViewById<View>(R.id.tv_dialog_message) as TextView).setText(R.string.ad_loading_message)
            rewardedLoadingDialog!!.show()
            if (rewardedLoadingDialog!!.window != null) {
                rewardedLoadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            // The 12-second auto-dismiss is armed only after a successful show.
            connectionHandler.postDelayed(dismissRewardedDialogRunnable, 12000L)
            isWaitingForRewardedAd = true
        } catch (e: Exception) {
            // A failed show leaves isWaitingForRewardedAd unchanged and reports false, so callers
            // skip requesting the ad.
            shown = false
        }
        return shown
    }

    /**
     * Runs at startup so that a best server is known before the first tap. A null pick stores null
     * and sets usedProfileIndex to -1.
     */
    private fun fetchBestServer() {
        BestPingFinder(this, true, true, object : StateListener<BestPingFinder.ServerSelector> {
            override fun onValue(result: BestPingFinder.ServerSelector) {
                val server = result.select()
                selectedServer = server
                usedProfileIndex = ServerRepository.getFilteredServers(false).indexOf(server)
                if (usedProfileIndex == -1 && AppUtils.isDebuggable()) {
                    Log.e(className, "Used profile index is -1, dumping stack trace. bestProfile: $selectedServer", Throwable())
                }
            }
        }).start()
    }

    override fun getTargetEventName(): String {
        return analyticsScreenName
    }

    /**
     * Opens the hold screen only when interactive and focused. Otherwise the sku is saved and
     * onStart opens it.
     */
    override fun onAccountHoldDetected(purchase: Purchase?) {
        Log.i(className, "onAccountHoldDetected")
        isAccountOnHold = true
        if (purchase != null) {
            if (isInteractive() && hasWindowFocus()) {
                openAccountHoldScreen(purchase.skus[0])
            } else {
                isAccountHoldDetected = true
                sku = purchase.skus[0]
            }
        }
    }

    /**
     * Shows the grace dialog if the activity is alive; otherwise the sku is kept and onStart shows
     * it.
     */
    override fun onGracePeriodDetected(purchase: Purchase?) {
        if (purchase != null) {
            if (isAlive()) {
                showVpnDialog(purchase.skus[0])
            } else {
                isGracePeriodEnabled = true
                sku = purchase.skus[0]
            }
        }
    }

    override fun onPausedSubscriptionDetected(purchase: Purchase?) {
        isPurchasedPlan = true
    }

    /**
     * Base-class hook; it returns the same redirect decision as createRedirectIntent.
     */
    override fun createResultIntent(): Intent? {
        return createRedirectIntent()
    }

    /**
     * Subscribers never request rewarded ads.
     */
    fun loadRewardedAd(showWhenLoaded: Boolean) {
        if (!Purchases.hasSubscription()) {
            AdRequests.requestRewardedAd(this, AdUnitIds.getRewardedId(), rewardedAdListener, showWhenLoaded)
        }
    }

    /**
     * Dispatches on raw menu item id values. The drawer then closes and the event is consumed for
     * any item.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            2131362425 -> {
                showAboutDialog()
                AnalyticsTracker.createPrefixedEvent(this, "Left_Menu_About_click").log()
            }
            2131362426 -> {
                sendFeedbackEmail()
                AnalyticsTracker.createPrefixedEvent(this, "Left_Menu_Feedback_click").log()
            }
            2131362427 -> {
                if (!Purchases.isPremium()) {
                    startActivity(
                        Intent(this, PremiumActivity::class.java).putExtra("com.syvano.hypervpn.REDIRECT_EXTRA", "nav_view")
                    )
                } else {
                    showToast(R.string.not_available_message)
                }
                AnalyticsTracker.createPrefixedEvent(this, "Left_Menu_GetPremium_click").log()
            }
            2131362428 -> {
                showRateDialog(null)
                AnalyticsTracker.createPrefixedEvent(this, "Left_Menu_RateUs_click").log()
            }
            2131362429 -> {
                startActivity(Intent(this, PrivacyActivity::class.java))
                AnalyticsTracker.createPrefixedEvent(this, "Left_Menu_Settings_click").log()
            }
        }
        runOnUiThread {
            (findViewCached(R.id.drawerLayout) as DrawerLayout?)?.closeDrawer(Gravity.START)
        }
        return true
    }

    /**
     * Each tick redraws the button, timer and remaining time through updateRunningState.
     */
    override fun onTimerTick(elapsed: Long, remaining: Long) {
        updateRunningState(elapsed, remaining)
    }

    /**
     * -1 for both values hits the reset branch of updateRunningState, and the allowance is then
     * stored as 0.
     */
    override fun onTimerFinished() {
        updateRunningState(-1L, -1L)
        VpnTimerHandler.storeAllowedFreeTime(0L)
    }

    /**
     * Base-class hook after the content view is set. setupViews runs from restoreState or here,
     * then the splash, the best-server lookup and the drawer animator are set up.
     */
    override fun onContentReady() {
        Log.i(className, "onContentReady: ${getSavedState()}")
        if (!restoreState(getSavedState())) {
            setupViews()
        }
        splashHelper = SplashAdManager(this, findViewCached(R.id.splashContainer) as FrameLayout?)
        NetworkUtils.isConnected(this)
        // Notification tap-to-try-faster, skip_splash_ads and disconnect intents dismiss the
        // splash; every other launch tries to show it.
        if ("notif_tryfaster" != intent.action && "skip_splash_ads" != intent.action &&
            "com.syvano.hypervpn.DISCONNECT_VPN" != intent.action
        ) {
            splashHelper?.tryShowSplash()
        } else {
            splashHelper?.dismiss()
        }
        // Once the splash is done, an on-hold account opens the hold screen and, if it counts as
        // shown, the warning label.
        splashHelper?.addResultCallback { _ ->
            if (isAccountOnHold) {
                openAccountHoldScreen(sku)
                if (!isAccountHoldWarningLabelShown && isAccountHoldShown) {
                    val accountOnHold = findViewCached(R.id.accountHoldWarningLayout) as LinearLayout?
                    if (accountOnHold != null) {
                        accountOnHold.visibility = View.VISIBLE
                        accountOnHold.setOnClickListener {
                            TrialSkipHelper.openSubscriptionPage(this)
                            AnalyticsTracker.createPrefixedEvent(this, "Main_Screen_FixPayment_click").addParam("sku_name", sku).log()
                        }
                        isAccountHoldWarningLabelShown = true
                    }
                }
            }
        }
        fetchBestServer()
        val vpn = application as HyperVPN
        Log.i(className, "onContentReady: ${vpn.startTime}")
        // Reads back the connection data stored on the application object, so a recreated activity
        // resumes showing the same connection.
        startTime = vpn.startTime
        refreshRemainingTime()
        connectedLocation = vpn.connectedLocation
        displayLocation = vpn.displayLocation
        displayFlagUrl = vpn.displayFlagUrl
        setupDrawerAnimator()
    }

    /**
     * Marks the start of a free-time period.
     */
    override fun onTimerUpdated() {
        VpnTimerHandler.storeFreeTimeStart()
    }

    /**
     * Unbinds the service when the base class finishes preparing.
     */
    override fun onPrepareFinish() {
        super.onPrepareFinish()
        unbindVpnService()
    }

    /**
     * Handles the VPN consent result for request code 120, whether it comes from the system or is
     * called directly by prepareVpnPermission.
     */
    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 120) {
            var flagUrl = ""
            // The consent is used only when a profile is waiting; a RESULT_OK without one does
            // nothing here.
            if (resultCode == RESULT_OK && currentProfile != null) {
                Log.i(className, "VPN Connection, target 6, stage 1")
                ProfileStore.markUsed(this, currentProfile)
                val vpnIntent = currentProfile?.getStartServiceIntent(baseContext)
                val vpn = application as HyperVPN
                if (vpnIntent != null) {
                    Log.i(className, "VPN Connection, target 6, stage 2")
                    vpnIntent.putExtra("com.syvano.hypervpn.PROFILE_EXTRA", currentProfile)
                    // Location extras are added only for a known index. With the best location
                    // chosen, displayLocation becomes "Best Location" and the flag URL stays
                    // empty.
                    if (usedProfileIndex != -1) {
                        Log.i(className, "VPN Connection, target 6, stage 3")
                        val server = ServerRepository.getFilteredServers(false)[usedProfileIndex]
                        connectedLocation = server.serverName
                        val location = connectedLocation
                        val bestSelected = isBestProfileSelected
                        displayLocation = if (bestSelected) "Best Location" else location
                        if (!bestSelected) {
                            val serverFlagUrl = server.flagUrl
                            if (serverFlagUrl != null) {
                                flagUrl = serverFlagUrl
                            }
                        }
                        displayFlagUrl = flagUrl
                        val app = application as HyperVPN
                        app.connectedLocation = connectedLocation
                        app.displayLocation = displayLocation
                        app.displayFlagUrl = displayFlagUrl
                        vpnIntent.putExtra("com.syvano.hypervpn.LOCATION_EXTRA", connectedLocation)
                        vpnIntent.putExtra("com.syvano.hypervpn.DISPLAY_LOCATION_EXTRA", displayLocation)
                        vpnIntent.putExtra("com.syvano.hypervpn.DISPLAY_FLAG_URL_EXTRA", displayFlagUrl)
                        vpnIntent.putExtra("com.syvano.hypervpn.SUBSCRIPTION_EXTRA", Purchases.hasSubscription())
                        vpnIntent.putExtra("com.syvano.hypervpn.SUBSCRIPTION_ACCOUNT_HOLD_EXTRA", Purchases.isAccountOnHold())
                    }
                    // The intent is kept on the application object where serviceConnection reads
                    // it. shouldConnect and bindVpn(true) then make onServiceConnected start the
                    // service.
                    vpn.vpnIntent = vpnIntent
                    shouldConnect = true
                    Log.i(className, "VPN Connection, target 6, stage 4")
                    bindVpn(true)
                }
                // After the first granted connect, the STARTED broadcast and the post-disconnect
                // reset open the connected fragment.
                SharedPrefsStore.putPref("FIRST_CONNECTION", true, true)
            } else if (resultCode == RESULT_CANCELED) {
                // A refused consent restores the idle UI. From Android N on, it also warns that an
                // always-on VPN may be the cause.
                VpnLogger.logState(
                    "USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    VpnLogger.logResourceError(R.string.always_on_vpn_warning)
                    showToast(R.string.always_on_vpn_warning)
                }
                if (!Purchases.hasSubscription()) {
                    updateHomeLayoutVisibility(true)
                }
                runOnUiThread {
                    setDrawerLocked(false)
                    hasUserPressed = false
                    enableConnectButton()
                }
                showDisconnectedButton()
                shouldRepeat = false
            }
        }
    }

    /**
     * The splash must already exist here, because it is dereferenced with !!.
     */
    override fun onBackPressed() {
        splashHelper!!.dismiss()
        val drawerLayout = findViewCached(R.id.drawerLayout) as DrawerLayout?
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                runOnUiThread { drawerLayout.closeDrawer(Gravity.START) }
            } else if (!supportFragmentManager.isStateSaved) {
                // Goes back only while the state is not saved. If a tap was still being handled, a
                // silent user disconnect then resets the attempt.
                super.onBackPressed()
                if (hasUserPressed) {
                    isSilentDisconnect = true
                    disconnect(true, false)
                }
                if (!isFinishing) {
                    updateTimeTextAndProgress()
                }
            }
        }
    }

    /**
     * Views faded to alpha 0 by the drawer animation ignore taps.
     */
    override fun onClick(view: View?) {
        if (view != null && view.alpha != 0.0f) {
            when (view.id) {
                R.id.addTimeButton -> {
                    AnalyticsTracker.createPrefixedEvent(this, "Main_Screen_AddTime_button_click").log()
                    // The first Add Time tap opens the explanation fragment; later taps go
                    // straight to the rewarded ad.
                    if (SharedPrefsStore.shouldShowPopup()) {
                        openAddTimeFragment()
                    } else {
                        showRewardedAd()
                    }
                }
                R.id.fasterConnectionLayout -> {
                    AnalyticsTracker.createPrefixedEvent(this, "Main_Screen_FasterConnection_click").log()
                    if (!Purchases.isPremium()) {
                        startActivity(
                            Intent(this, PremiumActivity::class.java).putExtra("com.syvano.hypervpn.REDIRECT_EXTRA", "home")
                        )
                    } else {
                        showToast(R.string.not_available_message)
                    }
                }
                R.id.locationsLayout -> {
                    AnalyticsTracker.createPrefixedEvent(this, "Main_Screen_Locations_click").log()
                    // The locations listener is removed here and put back by the fragment's
                    // onViewDestroyed, so a second tap cannot open a second list.
                    if (findViewCached(R.id.locationsLayout) as RelativeLayout? != null) {
                        (findViewCached(R.id.locationsLayout) as RelativeLayout).setOnClickListener(null)
                    }
                    openCountriesFragment()
                }
                R.id.drawerAboutText -> {
                    AnalyticsTracker.createPrefixedEvent(this, "Drawer_Menu_About_click").log()
                    showAboutDialog()
                }
                R.id.drawerCloseButton -> {
                    AnalyticsTracker.createPrefixedEvent(this, "Drawer_Menu_X_click").log()
                    onBackPressed()
                }
                R.id.drawerFeedbackText -> {
                    AnalyticsTracker.createPrefixedEvent(this, "Drawer_Menu_Feedback_click").log()
                    // The feedback dialog opens 250 ms later on the main thread.
                    AppUtils.runOnMainThreadDelayed(250L) { sendFeedbackEmail() }
                }
                R.id.drawerRateUsText -> {
                    AppUtils.runOnMainThreadDelayed(250L) { showRateDialog(null) }
                    AnalyticsTracker.createPrefixedEvent(this, "Drawer_Menu_RateUs_click").log()
                }
                R.id.drawerSettingsText -> {
                    startActivity(Intent(this, PrivacyActivity::class.java))
                    AnalyticsTracker.createPrefixedEvent(this, "Drawer_Menu_Settings_click").log()
                }
                R.id.drawerGetPremiumLayout -> {
                    AnalyticsTracker.createPrefixedEvent(this, "Drawer_Menu_GetPremiumFree_click").log()
                    if (!Purchases.isPremium()) {
                        startActivity(
                            Intent(this, PremiumActivity::class.java).putExtra("com.syvano.hypervpn.REDIRECT_EXTRA", "nav_view")
                        )
                    } else {
                        showToast(R.string.not_available_message)
                    }
                }
                R.id.premiumBadge -> {
                    AnalyticsTracker.createPrefixedEvent(this, "Main_Screen_RewardBox_click").log()
                    if (!Purchases.isPremium()) {
                        startActivity(Intent(this, EarnFreeTimeActivity::class.java))
                    } else {
                        showToast(R.string.not_available_message)
                    }
                }
                R.id.connectButton -> {
                    // Free users with less than one whole second left are sent to earn free time
                    // instead of connecting.
                    if (!isTimeUnderLimit(VpnTimerHandler.getAllowedFreeTime()) && !Purchases.hasSubscription()) {
                        startActivity(Intent(this, EarnFreeTimeActivity::class.java))
                    } else {
                        hasUserPressed = true
                        isTapToCancel = false
                        if (!isFinishing) {
                            // A requested but unfinished disconnect counts as connected, so the
                            // tap is routed to the disconnect path.
                            val isConnected = isVpnConnected() || isDisconnectRequested
                            if (isConnected) {
                                shouldConnect = false
                                if (isTapToCancel) {
                                    AnalyticsTracker.createPrefixedEvent(this, "Main_Screen_TapToCancel_click").log()
                                    shouldRepeat = false
                                } else {
                                    AnalyticsTracker.createPrefixedEvent(this, "Main_Screen_Disconnect_click").log()
                                }
                            } else {
                                AnalyticsTracker.createPrefixedEvent(this, "Main_Screen_Connect_click").log()
                                isDisconnectPending = false
                                disconnectAfterAd = false
                            }
                            // Before a connect, the rate dialog may appear once. Its follow-up
                            // runnable repeats this click, and isRateUsShown then lets it through.
                            if (!isConnected && SharedPrefsStore.shouldShowRatingBar() && !isRateUsShown) {
                                showRateDialog { onClick(view) }
                            } else if (NetworkUtils.isConnected(this)) {
                                // Ads are allowed only for users without a subscription.
                                toggleConnection(isConnected, !Purchases.hasSubscription())
                            } else {
                                showToast(R.string.not_available_message)
                            }
                            if (isTapToCancel) {
                                disconnect()
                            }
                        }
                    }
                }
                else -> isTapToCancel = false
            }
        }
    }

    /**
     * Sets up the timer callback, the saved timer state, the Firebase references and the fragment
     * queue, and arranges the dynamic-link check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // handleIntent runs before super.onCreate. When isAlive() is false at that point, its
        // disconnect is deferred to onHostCreate.
        handleIntent(intent)
        super.onCreate(savedInstanceState)
        OpenVPNTimerService.addCallback(this)
        VpnTimerHandler.initPreferences(this)
        // Draws the connected state from stored times before the service binds. For start 100,000,
        // end 1,900,000 and now 400,000, elapsed is 300,000 ("00:05:00") and remaining is
        // 1,500,000 ("25:00").
        if (VpnTimerHandler.isConnected()) {
            val startElapsed = VpnTimerHandler.getConnectionStartTime()
            val endElapsed = VpnTimerHandler.getConnectionEndTime()
            val currentTimestamp = SystemClock.elapsedRealtime()
            connectionStatus = ConnectionStatus.LEVEL_CONNECTED
            updateConnectButton(true)
            updateRunningState(currentTimestamp - startElapsed, endElapsed - currentTimestamp, true)
            updateTimeTextAndProgress()
        }
        firebaseUser = (application as HyperVPN).firebaseUser
        if (firebaseUser != null) {
            firebaseDatabase = (application as HyperVPN).userRef
        }
        // A stored standard period fills currentStatusSku before any database read.
        if (SharedPrefsStore.isStandardPeriod()) {
            currentStatusSku = "Standard"
        }
        fragmentQueue = LifecycleTasks(this)
        // The dynamic-link check waits for analytics to initialise and then runs off the main
        // thread.
        AnalyticsTracker.runWhenInitialized(application) {
            AppUtils.runAsync {
                Log.w(className, "onCreate: Checking firebase dynamic link.")
                checkDynamicLink()
            }
        }
    }

    /**
     * Tells a bound service that is not fully connected to disconnect. When the service is gone or
     * not connected, the stored display location and flag are cleared here and on the application
     * object.
     */
    override fun onDestroy() {
        pendingActions.clear()
        var isConnected = false
        withService {
            if (ConnectionStatus.getStatusFromValue(it.statusCode) != ConnectionStatus.LEVEL_CONNECTED) {
                it.disconnectVpn(false, true)
                isConnected = false
            } else {
                isConnected = it.isRunning
            }
        }
        if (!isConnected) {
            displayFlagUrl = ""
            displayLocation = ""
            val vpnApp = application as HyperVPN
            vpnApp.displayFlagUrl = ""
            vpnApp.displayLocation = ""
        }
        // Pending ping searches and the timer callback are cancelled before both receivers are
        // unregistered.
        BestPingFinder.cancelAll()
        OpenVPNTimerService.removeCallback(this)
        unregisterServiceReceiver()
        unregisterConnectivityReceiver()
        super.onDestroy()
    }

    /**
     * Logs notification taps by action, rebinds the service and then handles the intent like
     * onCreate does.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val actionValue = intent?.action
        if (actionValue != null) {
            when (actionValue) {
                "notif_ended" -> AnalyticsTracker.createPrefixedEvent(this, "Connection_over_notification_click").log()
                "notif_active" -> AnalyticsTracker.createPrefixedEvent(this, "Notification_click").log()
                "notif_tryfaster" -> AnalyticsTracker.createPrefixedEvent(this, "Notification_TryFasterConnection_click").log()
            }
        }
        bindVpn(false)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Balances the increment in onResume. Free users also have the rewarded listener removed
        // while paused.
        resumedCount--
        if (!Purchases.hasSubscription()) {
            AdRequests.addRewardedListener(AdUnitIds.getRewardedId(), null)
        }
    }

    /**
     * Queued actions run only while online.
     */
    override fun onPurchasesReady(skuDetailsList: List<SkuDetails>) {
        if (NetworkUtils.isConnected(this)) {
            runPendingActions()
        }
    }

    /**
     * Refreshes the dialogs, hold label, paused-plan flag, theme and time after purchases change.
     * dontUpdateTheme also refreshes purchases and broadcasts a dialog dismiss; otherwise the
     * referral status is cleared.
     */
    override fun onPurchasesUpdated(dontUpdateTheme: Boolean, notifyUpdateComplete: Boolean) {
        if (dontUpdateTheme) {
            Purchases.refreshPurchases()
        }
        // The grace dialog is dismissed once the grace period ends.
        if (!Purchases.isInGracePeriod()) {
            dismissVpnDialog()
        }
        // A cleared hold hides the warning label and resets both hold flags.
        if (!Purchases.isAccountOnHold()) {
            isAccountOnHold = false
            val accountOnHold = findViewCached(R.id.accountHoldWarningLayout) as LinearLayout?
            if (accountOnHold != null) {
                accountOnHold.visibility = View.GONE
                accountOnHold.setOnClickListener(null)
                isAccountHoldWarningLabelShown = false
                isAccountHoldShown = false
            }
        }
        if (!Purchases.isSubscriptionPaused()) {
            isPurchasedPlan = false
        }
        updateUiForBootstrapThemeEnabled(Purchases.isPremium())
        updateTimeTextAndProgress()
        // Without dontUpdateTheme the referral status is cleared.
        if (dontUpdateTheme) {
            AlertDialogs.sendDismissBroadcast(this)
        } else {
            SharedPrefsStore.clearReferralStatus()
        }
    }

    /**
     * isInteractive() is read before super.onResume, so the first branch runs only when the
     * activity was not already resumed.
     */
    @SuppressLint("NewApi")
    override fun onResume() {
        val wasResumed = isInteractive()
        super.onResume()
        if (!Purchases.hasSubscription()) {
            updateTimeTextAndProgress()
        }
        // Any ad popup fragment left open is dismissed on resume.
        val dialogFragment: DialogFragment? =
            AppUtils.findFirstOfType(supportFragmentManager.fragments, AdPopupFragment::class.java)
        dialogFragment?.dismiss()
        if (!wasResumed) {
            performResume(false)
            resumedCount++
            if (createRedirectIntent() == null) {
                // The update check runs once per instance and only when no redirect is pending;
                // the main-screen view is then logged.
                if (shouldCheckUpdates) {
                    BGNUpdateTracker.checkForUpdateDeferred(this, 125, this)
                    shouldCheckUpdates = false
                }
                mainScreenViewAction()
            }
        } else if (isAccountOnHold) {
            // An already interactive activity with the account on hold reopens the hold screen and
            // shows the warning label.
            openAccountHoldScreen(sku)
            if (!isAccountHoldWarningLabelShown && isAccountHoldShown) {
                val accountOnHold = findViewCached(R.id.accountHoldWarningLayout) as LinearLayout?
                if (accountOnHold != null) {
                    accountOnHold.visibility = View.VISIBLE
                    accountOnHold.setOnClickListener {
                        TrialSkipHelper.openSubscriptionPage(this)
                        AnalyticsTracker.createPrefixedEvent(this, "Main_Screen_FixPayment_click").addParam("sku_name", sku).log()
                    }
                    isAccountHoldWarningLabelShown = true
                }
            }
        }
    }

    /**
     * Keys must match restoreState. isChangingConfigurations is stored as wasChangedConfiguration,
     * so the next instance skips one main-view log.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("connectionStatus", connectionStatus.ordinal)
        outState.putInt("usedProfileIndex", usedProfileIndex)
        outState.putBoolean("isBestProfileSelected", isBestProfileSelected)
        outState.putString("sku", sku)
        outState.putString("connectedLocation", connectedLocation)
        outState.putString("displayConnectedLocation", displayLocation)
        outState.putString("displayConnectedFlagUrl", displayFlagUrl)
        outState.putString("usedCountryText", locationText)
        outState.putBoolean("isAccountHoldWarningLabelShown", isAccountHoldWarningLabelShown)
        outState.putBoolean("isAccountHoldShown", isAccountHoldShown)
        outState.putBoolean("isAccountHoldDetectedButNotShown", isAccountHoldDetected)
        outState.putBoolean("isGracePeriodDetectedButNotShown", isGracePeriodEnabled)
        outState.putBoolean("hasUserPressed", hasUserPressed)
        outState.putBoolean("wasChangedConfiguration", isChangingConfigurations)
        outState.putBoolean("notificationActionTaken", isNotificationActionTaken)
        outState.putBoolean("disconnectPending", isDisconnectPending)
        outState.putBoolean("shouldRepeat", shouldRepeat)
        outState.putBoolean("shouldConnect", shouldConnect)
        outState.putBoolean("isFromAdvertisement", isFromAdvertisement)
        outState.putBoolean("wasAnimationRunning", wasAnimationRunning)
        outState.putLong("startTime", startTime)
        outState.putBoolean("isConnecting", isConnecting)
        outState.putLong("remainingTime", remainingTime)
        // The best server is saved by its original position, which must not be null, or -1 when
        // there is none.
        val bestProfile = selectedServer
        if (bestProfile == null) {
            outState.putInt("bestProfile", -1)
        } else {
            outState.putInt("bestProfile", bestProfile.getOriginalPosition()!!)
        }
    }

    /**
     * Non-premium Firebase users get a database listener. The receivers are registered, and
     * deferred grace or hold screens are shown.
     */
    override fun onStart() {
        super.onStart()
        updateUiForBootstrapThemeEnabled(Purchases.isPremium())
        if (!Purchases.isPremium() && firebaseUser != null) {
            val reference = firebaseDatabase
            if (reference != null) {
                // push() creates a child key under the uid; nothing is written to it here.
                reference.child(firebaseUser!!.uid).push()
                val query: com.google.firebase.database.Query = reference
                query.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
                        this@MainActivity.currentStatusSku = snapshot.child("premiumStatus").value as String?
                        if (this@MainActivity.currentStatusSku != null) {
                            // A non-empty status marks the standard period; non-premium users also
                            // get their labels updated from it.
                            if (this@MainActivity.currentStatusSku!!.isNotEmpty()) {
                                SharedPrefsStore.setStandardPeriod()
                            }
                            if (!Purchases.isPremium()) {
                                updatePremiumStatus(this@MainActivity.currentStatusSku!!)
                            }
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                    }
                })
            }
        }
        // Registered here and removed in onStop, so connectivity loss is only watched while
        // started.
        registerConnectivityReceiver()
        if (isGracePeriodEnabled) {
            showVpnDialog(sku)
        } else if (isAccountHoldDetected) {
            openAccountHoldScreen(sku)
        }
        // Both deferral flags are cleared whether or not anything was shown.
        isGracePeriodEnabled = false
        isAccountHoldDetected = false
    }

    override fun onStop() {
        super.onStop()
        unregisterConnectivityReceiver()
        // Lets the hold screen open again after the next start.
        isAccountHoldShown = false
    }

    /**
     * Handles a pick from the location list by updating the header, the best-location flag and
     * usedProfileIndex. A pick made while connected also switches servers.
     */
    override fun onItemClick(view: View?, data: LocationItem, position: Int) {
        if (!isFinishing) {
            locationText = data.name
            displayFlagUrl = data.flagUrl
            displayLocation = data.name
            applyLocation(data.name, data.flagUrl)
        }
        // Best location is detected only by the literal name "Best Location".
        isBestProfileSelected = data.name == "Best Location"
        if (isBestProfileSelected) {
            // Best location uses selectedServer's index in the unfiltered list; a manual pick uses
            // the item's index, which must be set.
            usedProfileIndex = ServerRepository.getFilteredServers(false).indexOf(selectedServer)
        } else {
            usedProfileIndex = data.index!!
        }
        if (usedProfileIndex == -1) {
            Log.e(className, "Used profile index is -1, dumping stack trace. bestProfile: $selectedServer, index: $position", Throwable())
        } else if (isVpnConnected()) {
            // Switching only runs with a valid index while connected. Otherwise the next connect
            // tap uses the new pick.
            isServerSwitching = true
            switchServer()
        }
    }

    override fun getDefaultEventName(): String {
        return ""
    }

    fun getFragmentContainerId(): Int {
        return R.id.fragmentContainer
    }

    override fun getOverlayContainerId(): Int {
        return R.id.overlayContainer
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * All four animation callbacks are empty, so drawer animation events do nothing in this class.
     */
    private val drawerAnimationListener = object : AnimationStateListener {
        override fun onStart() {}

        override fun onEnd() {}

        override fun onStartReverse() {}

        override fun onEndReverse() {}
    }

    /**
     * Always reports this activity as the task root, whatever the actual task stack holds.
     */
    override fun isTaskRoot(): Boolean {
        return true
    }

    /**
     * Always false.
     */
    fun isSplashEnabled(): Boolean {
        return false
    }
}
