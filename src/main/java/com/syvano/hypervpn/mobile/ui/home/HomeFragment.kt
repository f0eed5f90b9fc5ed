/*
 * Runs the home screen of a VPN client: the connect button, the server card, the timer and premium
 * cards, and the interstitial ads shown around connection changes. A tap goes through
 * onConnectButtonClick either to maybeShowDialogsFor, which may send the user to the free-time
 * screen or show a rate dialog before connectVpn runs, or to disconnectVpn. Both paths preload ads
 * and record adTimestamp. The connection manager then calls back through listener methods such as
 * onConnectRequested and onShowAdAndConnect, which may show an interstitial within a six second
 * budget and finish in showConnectedAfterAd or showDisconnectedAfterAd. Fragment fields
 * (connectRequested, pendingAction, skipHomeDialogs, adTimestamp) and view model flags
 * (isConnectPending, isConnectAdNeeded and their disconnect twins) carry the shared state, and
 * several callbacks reset them together.
 */
package com.syvano.hypervpn.mobile.ui.home

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController

import com.syvano.analytics.BGNAnalytics
import com.syvano.hypervpn.HyperVPN
import com.syvano.hypervpn.R
import com.syvano.hypervpn.base.core.ConnectionStatus
import com.syvano.hypervpn.base.core.VpnLogger
import com.syvano.hypervpn.mobile.data.local.db.entity.TimerEntity
import com.syvano.hypervpn.mobile.data.model.RemoteServer
import com.syvano.hypervpn.mobile.data.model.ServerItemData
import com.syvano.hypervpn.mobile.ui.MainActivity
import com.syvano.hypervpn.mobile.ui.rate.RateDialog
import com.syvano.hypervpn.mobile.utils.ads.admob.AdMobHelper
import com.syvano.hypervpn.mobile.utils.alertdialog.AlertDialogs
import com.syvano.hypervpn.mobile.utils.alertdialog.CustomAlertDialog
import com.syvano.hypervpn.mobile.utils.connectionhandler.ServerStatusChangeListener
import com.syvano.hypervpn.mobile.utils.servermanager.IBestLocationListener
import app.consent.NetworkUtils
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

import dagger.hilt.android.AndroidEntryPoint

import databinding.HomeBinding

import viewmodel.HomeViewModel

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.Job

import extensions.FeatureFlags
import extensions.fadeTo
import extensions.hideDrawer
import extensions.launchCoroutine
import extensions.launchWith
import extensions.navigate
import extensions.showDrawer
import extensions.showMessage

import ads.AdType

import billing.SubscriptionManager
import com.syvano.purchases.AnalyticsTracker as SubscriptionState

import toast.Toaster

@AndroidEntryPoint
class HomeFragment :
        Hilt_HomeFragment<HomeBinding>(R.layout.home), ServerStatusChangeListener {
    /**
     * Kept in a field so showPrivacyNoteIfNeeded can check isAdded and avoid stacking a second
     * copy of the dialog.
     */
    private var privacyNoteDialog: CustomAlertDialog? = null
    /**
     * Set to true when this screen starts a connect or disconnect; the after-ad handlers open the
     * connected screen only when it is true, and onPause clears it only when no pendingAction is
     * waiting.
     */
    private var connectRequested: Boolean = false
    /**
     * elapsedRealtime taken when ad preloading starts; the ad wait is 6000 ms minus the time since
     * then, and the field is set to 0 once a wait has been computed.
     */
    private var adTimestamp: Long = 0
    /**
     * Set by disconnectVpn so a best-location result or retry cannot start a new connection
     * mid-disconnect; maybeShowDialogsFor clears it whenever no disconnect is pending, and
     * showDisconnectedAfterAd clears it at the end.
     */
    private var skipHomeDialogs: Boolean = false
    private val fragmentTag = "HomeFragment"
    /**
     * viewModels() scopes the view model to this fragment, so its flags outlive a view rebuild
     * such as a configuration change.
     */
    private val viewModel: HomeViewModel by viewModels()

    /**
     * Receives the server picked by the server manager, marks it with the automatic status text,
     * appends its id to serverHistory (which onShowAdAndConnect passes to findServer on retries),
     * and resumes the connection with cancelRate false so no rate dialog appears.
     */
    private inner class BestLocationHandler : IBestLocationListener {
        override fun onBestLocation(server: RemoteServer) {
            viewModel.server = server
            viewModel.server?.setStatus(getString(R.string.automatic))
            viewModel.serverHistory.add(server.serverId)
            viewModel.serverLoad = server.load
            maybeShowDialogsFor(false)
        }
    }

    /**
     * Completion step to run after an interstitial is dismissed or fails to show; set by the two
     * ad paths, run by fullScreenAdCallback, and cleared by the after-ad handlers and
     * onVpnStopped.
     */
    private var pendingAction: (() -> Unit)? = null
    private val bestLocationListener = BestLocationHandler()

    /**
     * Activity result launchers must be registered while the fragment is being created, which a
     * field initializer satisfies; the result goes to onVpnPermissionResult.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onVpnPermissionResult(result) }

    /**
     * Returns true at once when the ad is already loaded, otherwise suspends until the load
     * callback answers. On timeout withTimeout throws, and callers catch this with runCatching and
     * treat it as having no ad. The floor of 1 ms means a budget of 0 still runs a 1 ms attempt
     * instead of passing 0.
     */
    private suspend fun awaitAdLoaded(adType: AdType, timeoutMs: Long): Boolean = withTimeout(
        timeoutMs.coerceAtLeast(1L)
    ) {
        if (AdMobHelper.isAdLoaded(adType)) {
            true
        } else {
            // The isCompleted checks keep a late or second callback from resuming the continuation
            // again, which would throw.
            suspendCancellableCoroutine { continuation ->
                AdMobHelper.loadAd(requireContext(), adType, object : AdMobHelper.InterstitialLoadCallback {
                    override fun onLoaded() {
                        if (!continuation.isCompleted) continuation.resume(true)
                    }

                    override fun onLoadFailed(message: String) {
                        if (!continuation.isCompleted) continuation.resume(false)
                    }
                })
            }
        }
    }

    /**
     * Used when the button is tapped while the state is neither connected nor disconnected: it
     * drops every pending flag, asks the manager to refresh its status and shows the idle button.
     */
    private fun resetConnectionState() {
        // Returns unless the view model reports the connecting or the connected state.
        if (!(viewModel.isConnectingState() || viewModel.isConnectedState())) return
        connectRequested = false
        viewModel.isConnectPending = false
        viewModel.isDisconnectPending = false
        viewModel.isConnectAdNeeded = false
        viewModel.isDisconnectAdNeeded = false
        connectionManager.refreshStatus()
        showDisconnectedState()
    }

    /**
     * Handles an action passed in the fragment arguments, from a notification for example.
     * Removing the key at the end means a later setupHome run on the same arguments does not
     * repeat the disconnect or the navigation.
     */
    private fun handleLaunchAction(bundle: Bundle) {
        if (bundle.containsKey("action")) {
            when (bundle.getString("action")) {
                "com.syvano.hypervpn.DISCONNECT_VPN" -> {
                    // Disconnects only when actually connected; passing false records the
                    // notification as the source in the analytics event.
                    if (connectionManager.isConnected()) {
                        disconnectVpn(false)
                    }
                }

                "notif_ended", "notif_tryfaster" -> {
                    navigate(
                        HomeFragmentDirections.actionHomeFragmentToPremiumFragment(),
                        "REDIRECT_FROM_NOTIFICATION"
                    )
                }
            }
            bundle.remove("action")
        }
    }

    /**
     * Reloads settings first so isPrivacyNoteNeeded reads current values. When the note is needed,
     * accepting calls onPrivacyNoteAccepted only if consent is available and a context still
     * exists, and the other button leads to the premium screen. When it is not needed, ads are
     * initialised for users without a subscription.
     */
    private fun showPrivacyNoteIfNeeded() {
        viewModel.loadSettings(requireContext())
        if (privacyNoteDialog?.isAdded == true) return

        if (viewModel.isPrivacyNoteNeeded()) {
            privacyNoteDialog = AlertDialogs
                .builder(requireActivity() as MainActivity)
                .setLayout(R.layout.privacy_note)
                .setTitle(R.string.privacy_policy)
                .setMessage(getString(R.string.privacy_note_desc, "https://policy.example/consent-policy.html"))
                .setButtonLayout(AlertDialogs.ButtonLayout.VERTICAL_BUTTONS)
                .setGravity(Gravity.BOTTOM)
                .setFullWidth(true)
                .setCancelable(false)
                .setPositiveButton(R.string.accept_policy) { di, _ ->
                    if (isConsentAvailable() && context != null) {
                        onPrivacyNoteAccepted()
                    }
                    di.dismiss()
                }
                .setNegativeButton(R.string.new_dialog_button_subscribe) { di, _ ->
                    di.dismiss()
                    navigate(
                        HomeFragmentDirections.actionHomeFragmentToPremiumFragment(),
                        "REDIRECT_FROM_PRIVACY_NOTE"
                    )
                }
                .setPositiveButtonBackground(R.drawable.dialog_accept_btn_background)
                .setFullScreen()
                .setCorners(AlertDialogs.Corners.NO_CORNERS)
                .setDimAmount(0f)
                .build()
            // The view event is logged once per build of the dialog, just before it is shown.
            BGNAnalytics.newEvent(requireContext(), "privacy_note_view").logEvent()
            privacyNoteDialog?.show(childFragmentManager, "PrivacyNoteDialog")
        } else if (!SubscriptionManager.isSubscribed()) {
            (requireActivity().application as HyperVPN).initAds()
        }
    }

    /**
     * Fades out the header, drawer, server card, premium card and status texts while a connection
     * change runs. Nothing is hidden when the feature flag is on.
     */
    private fun hideMainViews() {
        if (FeatureFlags.isFlagEnabled()) return

        (activity as? MainActivity)?.mainBinding?.let { m ->
            m.headerContainer?.let {
                it.fadeTo(0f)
            }
        }
        (activity as? MainActivity)?.mainBinding?.drawerLayout?.let {
            it.hideDrawer()
        }
        binding.acMainRlCountryContainer.let {
            it.fadeTo(0f)
        }
        // The time card stays visible while a timer is active, matching the same check in
        // showMainViews.
        if (!viewModel.isTimerActive) {
            binding.acMainConnectedTimeContainer.let {
                it.fadeTo(0f)
            }
        }
        binding.premiumCardView.let {
            it.fadeTo(0f)
        }
        binding.mainConnectTimeText.let {
            it.fadeTo(0f)
        }
        binding.mainConnectCountryText.let {
            it.fadeTo(0f)
        }
    }

    /**
     * Posted from onResume through view.post, so the screen is refreshed again after the current
     * layout pass.
     */
    private fun refreshAfterLayout() {
        refreshMainScreen()
    }

    /**
     * Gatekeeper before connecting. It returns when the fragment is detached or a disconnect set
     * skipHomeDialogs, ignores taps (cancelRate true) while a connect is pending, and sends
     * unsubscribed users with no free time and no active timer to the earn-free-time screen.
     * Otherwise it connects when the network is up, first showing the rate dialog for taps when
     * the view model asks for it.
     */
    private fun maybeShowDialogsFor(cancelRate: Boolean) {
        if (!isAdded) return
        // Because the skip flag is cleared whenever no disconnect is pending, it only lasts as
        // long as a disconnect.
        if (!viewModel.isDisconnectPending) {
            skipHomeDialogs = false
        }
        if (skipHomeDialogs) return
        if (cancelRate && viewModel.isConnectPending) {
            return
        }
        if (!timerManager.hasFreeTime() && !SubscriptionManager.isSubscribed() && !viewModel.isTimerActive) {
            navigate(
                HomeFragmentDirections.actionHomeFragmentToEarnFreeTimeFragment(),
                "REDIRECT_FROM_HOME_CARD_VIEW"
            )
            return
        }
        if (networkMonitor.isNetworkAvailable()) {
            val connectAction: () -> Unit = { startConnectJob() }
            // Only taps can show the rate dialog; the connection starts only when its result
            // listener receives false, so a true result leaves the VPN off.
            if (cancelRate && viewModel.shouldShowRate) {
                RateDialog().apply {
                    setResultListener { di ->
                        if (!di) {
                            connectAction()
                        }
                    }
                }.also { it.show(childFragmentManager, it.dialogTag()) }
            } else {
                connectAction()
            }
        } else {
            // Offline: a warning is shown and the button returns to its idle look.
            showMessage(R.string.phone_network_warning)
            showDisconnectedState()
        }
    }

    /**
     * Runs connectVpn inside a coroutine started by launchWith on this fragment.
     */
    private fun startConnectJob(): Job = launchWith(this) {
        connectVpn()
    }

    /**
     * Runs only when connected. It switches the UI to its disconnecting look, sets
     * connectRequested and skipHomeDialogs, starts the ad budget and preloads the interstitial and
     * native ads so onShowAdAndConnect may find one ready, asks the manager to refresh, and logs
     * whether the request came from the app or a notification.
     */
    private fun disconnectVpn(fromApp: Boolean) {
        if (!viewModel.isConnectedState()) return
        hideMainViews()
        showLoadingState()
        connectRequested = true
        viewModel.markDisconnectStarted()
        skipHomeDialogs = true
        adTimestamp = SystemClock.elapsedRealtime()
        AdMobHelper.loadAd(requireContext(), AdType.INTERSTITIAL, null)
        AdMobHelper.loadNativeAd(requireContext(), AdType.NATIVE, null)
        connectionManager.refreshStatus()
        BGNAnalytics.newEvent(requireContext(), "disconnect")
            .addParam("reason", "user_intervention")
            .addParam("from", if (fromApp) "in_app" else "notification")
            .logEvent()
    }

    /**
     * Returns without change while isConnectPending is set, so the connecting animation stays up
     * until that flag is cleared.
     */
    private fun showConnectedState() {
        if (viewModel.isConnectPending) {
            return
        }
        binding.connectAnimation.cancelAnimation()
        binding.connectAnimation.visibility = View.INVISIBLE
        binding.connectButton.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.btn_disconnect_background)
        binding.connectIcon.setImageResource(R.drawable.ic_locked)
        binding.connectIcon.visibility = View.VISIBLE
        binding.connectTitleText.setText(R.string.new_home_on_title)

        // Falls back to the manager's selected server when the view model has none, after a
        // rebuild for example.
        if (viewModel.server == null) {
            viewModel.server = connectionManager.selectedServer()
        }

        viewModel.server?.let { server ->
            if (server.name == getString(R.string.automatic)) {
                Glide.with(this@HomeFragment)
                    .clear(binding.countryFlagImage)
                binding.countryFlagImage.setImageResource(R.drawable.ic_location_world)
                binding.mainConnectCountryText.text = viewModel.server?.title
                binding.countryNameText.text = viewModel.server?.name
            } else {
                Glide.with(this@HomeFragment)
                    .load(server.flagUrl)
                    .into(binding.countryFlagImage)
                binding.mainConnectCountryText.text = viewModel.server?.title
                binding.countryNameText.text = viewModel.server?.name
            }
        }

        binding.mainConnectTimeText.visibility = View.VISIBLE
        binding.mainConnectCountryText.visibility = View.VISIBLE
    }

    /**
     * Shows the spinner in place of the lock icon and hides the time and country texts; the server
     * card keeps showing the chosen server.
     */
    private fun showConnectingState() {
        binding.connectButton.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.btn_connecting_background)
        binding.connectAnimation.visibility = View.VISIBLE
        binding.connectAnimation.playAnimation()
        binding.connectIcon.visibility = View.INVISIBLE
        binding.connectTitleText.setText(R.string.new_home_connecting_title)
        binding.mainConnectTimeText.visibility = View.INVISIBLE
        binding.mainConnectCountryText.visibility = View.INVISIBLE

        viewModel.server?.let { server ->
            if (server.name == getString(R.string.automatic)) {
                Glide.with(this@HomeFragment)
                    .clear(binding.countryFlagImage)
                binding.countryFlagImage.setImageResource(R.drawable.ic_location_world)
                binding.countryNameText.text = viewModel.server?.name
            } else {
                Glide.with(this@HomeFragment)
                    .load(server.flagUrl)
                    .into(binding.countryFlagImage)
                binding.countryNameText.text = viewModel.server?.name
            }
        }
    }

    /**
     * Returns early while a disconnect is pending, so showDisconnectedAfterAd must clear
     * isDisconnectPending before calling this. The card is first reset to the automatic entry and
     * then overwritten when the view model still holds a server.
     */
    private fun showDisconnectedState() {
        if (viewModel.isDisconnectPending) return
        binding.connectAnimation.cancelAnimation()
        binding.connectAnimation.visibility = View.INVISIBLE
        binding.connectButton.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.btn_connect_background)
        binding.connectIcon.visibility = View.VISIBLE
        binding.connectIcon.setImageResource(R.drawable.ic_locked_vertical)
        binding.connectTitleText.setText(R.string.new_home_tap_to_connect_title)

        binding.mainConnectTimeText.visibility = View.INVISIBLE
        binding.mainConnectTimeText.text = ""

        binding.mainConnectCountryText.visibility = View.INVISIBLE
        binding.countryNameText.text = getString(R.string.automatic)
        binding.countryFlagImage.setImageResource(R.drawable.ic_location_world)

        viewModel.server?.let { server ->
            if (server.name == getString(R.string.automatic)) {
                Glide.with(this@HomeFragment)
                    .clear(binding.countryFlagImage)
                binding.countryFlagImage.setImageResource(R.drawable.ic_location_world)
                binding.countryNameText.text = viewModel.server?.name
            } else {
                Glide.with(this@HomeFragment)
                    .load(server.flagUrl)
                    .into(binding.countryFlagImage)
                binding.countryNameText.text = viewModel.server?.name
            }
        }
    }

    /**
     * Same spinner as the connecting look, but with the disconnecting title; the country text is
     * also emptied.
     */
    private fun showLoadingState() {
        binding.connectButton.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.btn_connecting_background)
        binding.connectIcon.visibility = View.INVISIBLE
        binding.connectAnimation.visibility = View.VISIBLE
        binding.connectAnimation.playAnimation()
        binding.connectTitleText.setText(R.string.new_home_disconnecting_title)
        binding.mainConnectTimeText.visibility = View.INVISIBLE
        binding.mainConnectCountryText.text = ""
        binding.mainConnectCountryText.visibility = View.INVISIBLE
    }

    /**
     * Reverse of hideMainViews, which also enables the menu button. With the feature flag on it
     * stops before the time and premium cards, and refreshMainScreen then sets both to GONE.
     */
    private fun showMainViews() {
        (activity as? MainActivity)?.mainBinding?.let { m ->
            m.headerContainer?.let {
                it.fadeTo(1f)
            }
        }
        (activity as? MainActivity)?.mainBinding?.menuButton?.let {
            it.isEnabled = true
        }
        (activity as? MainActivity)?.mainBinding?.drawerLayout?.let {
            it.showDrawer()
        }
        binding.acMainRlCountryContainer.let {
            it.fadeTo(1f)
        }
        binding.mainConnectTimeText.let {
            it.fadeTo(1f)
        }
        binding.mainConnectCountryText.let {
            it.fadeTo(1f)
        }
        if (FeatureFlags.isFlagEnabled()) return
        if (!viewModel.isTimerActive) {
            binding.acMainConnectedTimeContainer.let {
                it.fadeTo(1f)
            }
        }
        binding.premiumCardView.let {
            it.fadeTo(1f)
        }
    }

    /**
     * Returns until the view is ready. With the feature flag off, the cards keep whatever
     * visibility showMainViews gave them.
     */
    fun refreshMainScreen() {
        if (!isViewReady()) return
        (activity as? MainActivity)?.refreshMenu()
        showMainViews()
        if (!FeatureFlags.isFlagEnabled()) return
        binding.premiumCardView.visibility = View.GONE
        binding.acMainConnectedTimeContainer.visibility = View.GONE
    }

    /**
     * Builds the screen in order: it registers the listener, shows the consent form or privacy
     * note, restores the server of a live connection, binds the click handlers, clears the pending
     * flags for subscribers, draws the current connection state, observes the server result, the
     * timer and purchases, sets the cards, and only then runs a launch action, so that action sees
     * a drawn screen.
     */
    override fun setupHome(savedInstanceState: Bundle?) {
        connectionManager.registerListener(this)

        // The consent form needs a network and available consent; in any other case the privacy
        // note check runs.
        if (NetworkUtils.isConnected(context) && isConsentAvailable() && context != null) {
            showConsentForm()
        } else {
            showPrivacyNoteIfNeeded()
        }

        // Root clicks are allowed only when no privacy note is needed.
        binding.rootLayout.setSetRootClickable { isRootClickable() }
        // Entering while connected adopts the manager's server and resets the retry count, so
        // onShowAdAndConnect starts again from 0 of its 3 retries.
        if (connectionManager.isConnected()) {
            viewModel.server = connectionManager.selectedServer()
            viewModel.isRetry = false
            viewModel.retryCount = 0
        }

        binding.timeLeftText.text = getString(
            R.string.new_time_left_label,
            viewModel.formatTime(0L)
        )
        binding.connectButton.setOnClickListener { onConnectButtonClick(it) }
        binding.acMainRlCountryContainer.setOnClickListener { onServersClick(it) }
        binding.premiumCardView.setOnClickListener { onPremiumClick(it) }
        binding.addTimeButton.setOnClickListener { onAddTimeClick(it) }

        // For subscribers in a settled state, leftover pending flags would block
        // showConnectedState and showDisconnectedState, so they are cleared.
        if (SubscriptionManager.isSubscribed() && (
            connectionManager.isDisconnected() ||
                connectionManager.isConnected()
        )
        ) {
            viewModel.isConnectPending = false
            viewModel.isDisconnectPending = false
        }

        // If the manager reports none of these three states, neither look is drawn here.
        if (connectionManager.isConnecting()) {
            showConnectingState()
            hideMainViews()
        } else if (connectionManager.isConnected()) {
            showConnectedState()
            showMainViews()
        } else if (connectionManager.isDisconnected()) {
            showDisconnectedState()
            showMainViews()
        }

        // The server list returns its choice under the "server" key of the saved state;
        // onServerSelected removes the entry so it is not replayed when the observer attaches
        // again.
        findNavController().currentBackStackEntry?.savedStateHandle
            ?.getLiveData<ServerItemData>("server")?.observe(
                viewLifecycleOwner
            ) {
                onServerSelected(it)
            }

        timerManager.timerLiveData().observe(viewLifecycleOwner) {
            onTimerUpdate(it)
        }

        billingManager.purchasedPlan().observe(viewLifecycleOwner) {
            onShowStandardCongrats(it)
        }

        updateCardVisibility()

        arguments?.let { bundle ->
            handleLaunchAction(bundle)
        }
    }

    /**
     * Disconnected leads to a connect with the rate dialog allowed, connected leads to a
     * disconnect tagged as in-app, and any other state, such as connecting, cancels through
     * resetConnectionState.
     */
    private fun onConnectButtonClick(view: View) {
        if (connectionManager.isDisconnected()) {
            maybeShowDialogsFor(true)
        } else if (connectionManager.isConnected()) {
            disconnectVpn(true)
        } else {
            resetConnectionState()
        }
    }

    private fun isRootClickable(): Boolean = !viewModel.isPrivacyNoteNeeded()

    private fun onServersClick(view: View) {
        navigate(
            HomeFragmentDirections.actionHomeFragmentToServersFragment(),
            "REDIRECT_FROM_HOME_CARD_VIEW",
            null
        )
    }

    private fun onPremiumClick(view: View) {
        navigate(
            HomeFragmentDirections.actionHomeFragmentToPremiumFragment(),
            "REDIRECT_FROM_HOME_CARD_VIEW"
        )
    }

    /**
     * Updates the server card with the picked server. When a connection is live or starting, it
     * sets isManualChoice and asks the manager to refresh, and onShowAdAndConnect then turns that
     * into a reconnect. A result without a server is still removed.
     */
    private fun onServerSelected(serverItemData: ServerItemData) {
        val server = serverItemData.server
        if (server != null) {
            viewModel.server = serverItemData.server
            if (server.title == getString(R.string.automatic)) {
                Glide.with(this@HomeFragment)
                    .clear(binding.countryFlagImage)
                binding.countryFlagImage.setImageResource(R.drawable.ic_location_world)
            } else {
                Glide.with(this@HomeFragment)
                    .load(server.flagUrl)
                    .into(binding.countryFlagImage)
            }
            binding.countryNameText.text = server.name
            if (connectionManager.isConnected() || connectionManager.isConnecting()) {
                viewModel.server = server
                viewModel.isManualChoice = true
                connectionManager.refreshStatus()
            }
        }
        findNavController().currentBackStackEntry?.savedStateHandle?.remove<ServerItemData>("server")
    }

    /**
     * Null timer rows are ignored; each update is drawn in a coroutine.
     */
    private fun onTimerUpdate(timerEntity: TimerEntity?) {
        timerEntity?.let { launchWith(this@HomeFragment) { updateTimer(timerEntity) } }
    }

    /**
     * The congrats dialog appears only for the plan id "Standard" and only while the view model
     * says it has not been shown.
     */
    private fun onShowStandardCongrats(googlePlanId: String?) {
        if (googlePlanId == "Standard" && !viewModel.isStandardCongratsShown) {
            CongratsStandardDialog().apply { isCancelable = false }
                .also { it.show(childFragmentManager, it.dialogTag()) }
        }
    }

    /**
     * The elapsed label next to the country is filled only while connected and is otherwise
     * blanked, so a stale value is not left after a disconnect.
     */
    private fun updateTimer(timerEntity: TimerEntity) {
        binding.timeLeftText.text =
            getString(
                R.string.new_time_left_label,
                viewModel.formatTime(timerEntity.remaining)
            )
        binding.timeProgress.progress = timerEntity.progress
        binding.mainConnectTimeText.text = if (connectionManager.isConnected()) {
            timerManager.formatDuration(timerEntity.label)
        } else {
            ""
        }
    }

    /**
     * The first tap in the view model's life opens the add-time screen and sets the flag; every
     * later tap shows the rewarded dialog instead.
     */
    private fun onAddTimeClick(view: View) {
        if (!viewModel.isAddTimeNavigation) {
            viewModel.isAddTimeNavigation = true
            navigate(
                HomeFragmentDirections.actionHomeFragmentToAddTimeFragment(),
                ""
            )
        } else {
            RewardedDialog().apply {
                isCancelable = false
                arguments = Bundle().apply {
                    putString("EXTRA_REDIRECT", "REDIRECT_FROM_HOME_CARD_VIEW")
                }
            }.also { it.show(childFragmentManager, it.dialogTag()) }
        }
    }

    /**
     * Both outcomes forward the result to the connection manager. On success only the analytics
     * event and the flag image are refreshed. On refusal every pending and ad flag is cleared, the
     * idle screen returns, the cancelled state is logged, and on Android 7.0 (API 24) or newer a
     * message is shown.
     */
    private fun onVpnPermissionResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            BGNAnalytics.newEvent(requireContext(), "permission_granted")
                .addParam("type", "vpn_connection")
                .addParam("place", "before_connection")
                .logEvent()
            connectionManager.onActivityResult(
                1232,
                result.resultCode,
                result.data
            )
            viewModel.server?.let { server ->
                if (server.title == getString(R.string.automatic)) {
                    server.load
                    Glide.with(this@HomeFragment)
                        .clear(binding.countryFlagImage)
                    binding.countryFlagImage.setImageResource(R.drawable.ic_location_world)
                } else {
                    Glide.with(this@HomeFragment)
                        .load(server.flagUrl)
                        .into(binding.countryFlagImage)
                }
            }
        } else {
            BGNAnalytics.newEvent(requireContext(), "permission_reject")
                .addParam("type", "vpn_connection")
                .addParam("place", "before_connection")
                .logEvent()
            connectionManager.onActivityResult(
                1232,
                result.resultCode,
                result.data
            )
            viewModel.isDisconnectPending = false
            viewModel.isConnectPending = false
            viewModel.isDisconnectAdNeeded = false
            viewModel.isConnectAdNeeded = false

            showMainViews()
            showDisconnectedState()

            VpnLogger.logState(
                "USER_VPN_PERMISSION_CANCELLED",
                "",
                R.string.state_user_vpn_permission_cancelled,
                ConnectionStatus.LEVEL_NOTCONNECTED
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                VpnLogger.logResourceError(R.string.permission_canceled)
                showMessage(R.string.permission_canceled)
            }
        }
    }

    /**
     * Switches to the connecting look, marks the request, starts the ad budget and preloads ads
     * before deciding where to connect. Without a server, or with a server not flagged premium, it
     * asks for the best location, and BestLocationHandler re-enters through maybeShowDialogsFor.
     */
    private fun connectVpn() {
        hideMainViews()
        showConnectingState()
        connectRequested = true
        viewModel.prepareConnect()
        adTimestamp = SystemClock.elapsedRealtime()
        AdMobHelper.loadAd(requireContext(), AdType.INTERSTITIAL, null)
        AdMobHelper.loadNativeAd(requireContext(), AdType.NATIVE, null)
        val server = viewModel.server
        if (server != null) {
            viewModel.serverLoad = server.load
            if (!server.isPremium) {
                // Get best location, and then call back instead.
                serverManager.requestBestLocation(bestLocationListener)
                return
            }
            // isReconnect is used by one connect only: it is read and cleared here, so after a
            // manual server change only the next connection carries true.
            val isReconnect: Boolean = viewModel.isReconnect
            viewModel.isReconnect = false
            connectionManager.connectVpn(
                viewModel.server?.title!!,
                viewModel.server!!.copy(),
                vpnPermissionLauncher,
                isReconnect
            )
        } else {
            serverManager.requestBestLocation(bestLocationListener)
        }
    }

    /**
     * Opens the connected screen only when this screen started the connection, then drops the
     * pending action and clears the request flags.
     */
    private fun showConnectedAfterAd() {
        showConnectedState()
        showMainViews()
        if (connectRequested) {
            navigate(
                HomeFragmentDirections
                .actionHomeFragmentToConnectedFragment(true),
                ""
            )
        }
        pendingAction = null
        connectRequested = false
        viewModel.isConnectPending = false
        viewModel.reset()
    }

    override fun onConnectionStatusChanged(connectionStatus: ConnectionStatus) {
        super.onConnectionStatusChanged(connectionStatus)
    }

    override fun onConnectionError() {
        super.onConnectionError()
    }

    override fun onConnectionLost() {
        super.onConnectionLost()
    }

    override fun onServerChanged(remoteServer: RemoteServer) {
        super.onServerChanged(remoteServer)
    }

    override fun onServerAssigned() {
        super.onServerAssigned()
    }

    override fun onServerListUpdated() {
        super.onServerListUpdated()
    }

    /**
     * A change in the server list redraws the screen and its cards.
     */
    override fun onServersChanged() {
        refreshMainScreen()
    }

    override fun onConnectionAttempt() {
        super.onConnectionAttempt()
    }

    override fun onConnectionReady() {
        super.onConnectionReady()
    }

    /**
     * Called when the manager starts a connection. If an ad is needed and none is on screen, the
     * completion step is parked in pendingAction and an interstitial is shown now or after a wait;
     * otherwise the step runs at once. Example: preloading at 10000 ms and this call at 12500 ms
     * leave 6000 - 2500 = 3500 ms of wait; a call 7000 ms after preloading gives 0, which
     * awaitAdLoaded raises to 1 ms, so the connection finishes without an ad.
     */
    override fun onConnectRequested() {
        BGNAnalytics.newEvent(requireContext(), "connect")
            .addParam("server", viewModel.server?.title).logEvent()
        viewModel.markConnectStarted()
        val onConnectComplete: () -> Unit = { showConnectedAfterAd() }
        val adType = AdType.INTERSTITIAL
        if (viewModel.isConnectAdNeeded && !AdMobHelper.isAdShowing()) {
            pendingAction = onConnectComplete
            if (AdMobHelper.isAdLoaded(adType)) {
                AdMobHelper.showAd(requireActivity(), adType, fullScreenAdCallback)
                return
            }
            // Waits for the interstitial only for what is left of the 6 second budget
            val waitForAd = (6000 - (SystemClock.elapsedRealtime() - adTimestamp)).coerceAtLeast(0L)
            // With the timestamp at 0, a second call before new preloading computes 6000 -
            // elapsedRealtime, which is 0 once the device has been up for more than six seconds,
            // so there is no second full wait.
            adTimestamp = 0
            launchCoroutine(this@HomeFragment) {
                // A timeout or a load error both land in onFailure, and the connection then
                // completes without an ad.
                runCatching {
                    awaitAdLoaded(adType, waitForAd)
                }.onFailure {
                    launchWith(this@HomeFragment) { onConnectComplete() }
                }.onSuccess { isAdAvailable ->
                    if (isAdAvailable) {
                        AdMobHelper.showAd(
                            requireActivity(),
                            adType,
                            fullScreenAdCallback
                        )
                    } else {
                        launchWith(this@HomeFragment) { onConnectComplete() }
                    }
                }
            }
            return
        }
        viewModel.isConnectAdNeeded = false
        launchWith(this) { onConnectComplete() }
    }

    /**
     * Dismissal and a failure to show are handled alike: both ad flags are cleared and the parked
     * step runs, so a failed ad does not leave the screen stuck.
     */
    private val fullScreenAdCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            viewModel.isConnectAdNeeded = false
            viewModel.isDisconnectAdNeeded = false
            launchWith(this@HomeFragment) {
                pendingAction?.invoke()
            }
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            viewModel.isConnectAdNeeded = false
            viewModel.isDisconnectAdNeeded = false
            launchWith(this@HomeFragment) {
                pendingAction?.invoke()
            }
        }
    }

    /**
     * isDisconnectPending is cleared first because showDisconnectedState returns early while it is
     * set. The server is forgotten only when this screen started the disconnect, so a drop caused
     * elsewhere keeps the user's choice.
     */
    private fun showDisconnectedAfterAd() {
        viewModel.isDisconnectPending = false
        skipHomeDialogs = false
        showDisconnectedState()
        showMainViews()
        if (connectRequested) {
            navigate(
                HomeFragmentDirections.actionHomeFragmentToConnectedFragment(
                    false
                ),
                ""
            )
        }
        binding.mainConnectCountryText.text = ""
        binding.mainConnectTimeText.text = ""
        pendingAction = null
        if (connectRequested) {
            viewModel.server = null
        }
        viewModel.reset()
        connectRequested = false
    }

    /**
     * While the manager still reports connecting, this counts as a failed attempt. With retryCount
     * 0, 1 or 2 it clears the flags, picks a server through findServer from the history, retries
     * and toasts; at 3 it gives up, resets and falls through to the steps below. A pending manual
     * server change is then turned into a reconnect; otherwise the disconnect ad path runs as in
     * onConnectRequested.
     */
    override fun onShowAdAndConnect() {
        if (connectionManager.isConnecting()) {
            if (viewModel.retryCount < 3) {
                viewModel.reset()
                viewModel.retryCount++
                viewModel.isRetry = true
                viewModel.server =
                    serverManager.findServer(viewModel.serverHistory)
                viewModel.isConnectPending = false
                viewModel.isDisconnectPending = false
                viewModel.isConnectAdNeeded = false
                viewModel.isDisconnectAdNeeded = false
                // Retries use cancelRate false, so no rate dialog appears, but the gate still
                // applies the network and free-time checks.
                maybeShowDialogsFor(false)
                Toaster.makeText(requireContext(), R.string.conn_failed_default, 0).show()
                return
            } else {
                showDisconnectedState()
                viewModel.isDisconnectAdNeeded = false
                viewModel.isConnectAdNeeded = false
                viewModel.isConnectPending = false
                viewModel.isDisconnectPending = false
                skipHomeDialogs = false
                viewModel.reset()
                connectionManager.refreshStatus()
            }
        }
        // After a manual server change the status change restarts the connection with isReconnect
        // set instead of showing the disconnect ad.
        if (viewModel.isManualChoice) {
            viewModel.isManualChoice = false
            viewModel.isReconnect = true
            maybeShowDialogsFor(false)
            return
        }
        val onAdResult: () -> Unit = { showDisconnectedAfterAd() }
        val adType = AdType.INTERSTITIAL
        if (viewModel.isDisconnectAdNeeded && !AdMobHelper.isAdShowing()) {
            pendingAction = onAdResult
            if (AdMobHelper.isAdLoaded(adType)) {
                AdMobHelper.showAd(requireActivity(), adType, fullScreenAdCallback)
                return
            }
            // Waits for the interstitial only for what is left of the 6 second budget
            val waitForAd = (6000 - (SystemClock.elapsedRealtime() - adTimestamp)).coerceAtLeast(0L)
            adTimestamp = 0
            launchCoroutine(this@HomeFragment) {
                runCatching {
                    awaitAdLoaded(adType, waitForAd)
                }.onFailure {
                    launchWith(this@HomeFragment) {
                        onAdResult()
                    }
                }.onSuccess { isAdAvailable ->
                    if (isAdAvailable) {
                        AdMobHelper.showAd(
                            requireActivity(),
                            adType,
                            fullScreenAdCallback
                        )
                    } else {
                        launchWith(this@HomeFragment) {
                            onAdResult.invoke()
                        }
                    }
                }
            }
            return
        }
        viewModel.isDisconnectAdNeeded = false
        launchWith(this) {
            onAdResult.invoke()
        }
    }

    /**
     * Runs on the main screen through a coroutine and returns if the fragment has been detached
     * meanwhile; otherwise it clears every pending flag and the parked ad step, refreshes the
     * manager and shows the idle screen with a message.
     */
    override fun onVpnStopped() {
        launchWith(this@HomeFragment) {
            if (!isAdded) return@launchWith
            pendingAction = null
            viewModel.reset()
            viewModel.isConnectPending = false
            viewModel.isConnectAdNeeded = false
            viewModel.isDisconnectPending = false
            viewModel.isDisconnectAdNeeded = false
            viewModel.isReconnect = false
            connectRequested = false
            connectionManager.refreshStatus()
            showMainViews()
            showDisconnectedState()
            showMessage(R.string.vpn_stopped)
        }
    }

    override fun getLogTag(): String = fragmentTag

    override fun getScreenName(): String = "main_screen"

    /**
     * Precedence: subscribed hides both cards; a pending connect or disconnect leaves them
     * untouched; account hold shows only the time card; an active timer hides the time card and
     * retitles it; otherwise both cards show.
     */
    private fun updateCardVisibility() {
        val isSubscribed = SubscriptionManager.isSubscribed()

        when {
            isSubscribed -> {
                binding.acMainConnectedTimeContainer.visibility = View.GONE
                binding.premiumCardView.visibility = View.GONE
            }
            viewModel.isConnectPending || viewModel.isDisconnectPending -> {
                // Cards stay as they are while a connection change is pending
            }
            else -> {
                when {
                    SubscriptionManager.isSubscribed() -> {
                        binding.acMainConnectedTimeContainer.visibility = View.GONE
                        binding.premiumCardView.visibility = View.GONE
                    }
                    SubscriptionManager.getSubscriptionState() == SubscriptionState.ACCOUNT_HOLD -> {
                        binding.acMainConnectedTimeContainer.visibility = View.VISIBLE
                        binding.premiumCardView.visibility = View.GONE
                    }
                    viewModel.isTimerActive -> {
                        binding.acMainConnectedTimeContainer.visibility = View.GONE
                        binding.timeCardTitle.text = getString(R.string.time_added)
                        binding.timeCardAction.visibility = View.GONE
                    }
                    else -> {
                        binding.acMainConnectedTimeContainer.visibility = View.VISIBLE
                        binding.premiumCardView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * When the screen pauses during an unsubscribed, keep-alive connection change that still waits
     * on an ad, the change is abandoned and the idle screen is drawn. It is kept only when a
     * disconnect ad already has a parked step, so its dismissal can still finish the disconnect.
     */
    override fun onPause() {
        super.onPause()
        if ((viewModel.isDisconnectPending || viewModel.isConnectPending) &&
            (viewModel.isConnectAdNeeded || viewModel.isDisconnectAdNeeded) &&
            connectionManager.isKeepAlive() && !SubscriptionManager.isSubscribed()
        ) {
            if (viewModel.isDisconnectAdNeeded && pendingAction != null) return
            viewModel.isConnectPending = false
            viewModel.isDisconnectPending = false
            viewModel.isConnectAdNeeded = false
            viewModel.isDisconnectAdNeeded = false
            viewModel.isManualChoice = false
            viewModel.isReconnect = false
            // connectRequested is kept while a parked step exists, so that step can still decide
            // whether to navigate.
            if (pendingAction == null) connectRequested = false
            connectionManager.refreshStatus()
            launchWith(this@HomeFragment) {
                showMainViews()
                showDisconnectedState()
            }
        }
    }

    /**
     * The cards and view model state refresh on every resume; the screen redraw, once now and once
     * after layout, runs only when the feature flag is on.
     */
    override fun onResume() {
        super.onResume()
        updateCardVisibility()

        viewModel.refreshState(requireContext())

        if (!FeatureFlags.isFlagEnabled()) return
        refreshMainScreen()
        view?.post { refreshAfterLayout() }
    }

    /**
     * With the feature flag on it only redraws and dismisses open dialogs. Otherwise it
     * disconnects as an in-app request unless the view model asks to keep the connection or the
     * manager already reports disconnected.
     */
    override fun onBackToHome() {
        super.onBackToHome()
        if (FeatureFlags.isFlagEnabled()) {
            refreshMainScreen()
            AlertDialogs.dismissAll(context)
            return
        }

        if (viewModel.isKeepAliveNeeded()) return
        if (connectionManager.isDisconnected() && !connectionManager.isConnected()) return
        disconnectVpn(true)
        getLogTag()
    }

    /**
     * Unregistering before super.onDestroyView stops status callbacks from touching the binding
     * once the view is gone.
     */
    override fun onDestroyView() {
        connectionManager.unregisterListener(this)
        super.onDestroyView()
    }
}
