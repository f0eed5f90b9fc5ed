/*
 * Shows the server picker. It waits for the ping search run through BestPingFinder and
 * ServerRepository, turns the repository's servers into an ordered list of LocationItem rows and
 * hands them to a CountriesAdapter, whose taps come back to onItemClick. On the first resume after
 * each view creation, loadData either builds the list at once or reports the current search stage
 * through onStateChanged. onValue builds the list when the repository delivers its result. A
 * native ad is loaded after setup unless the user is premium, and purchase updates only redraw the
 * rows already built.
 */
package com.syvano.hypervpn.mobile.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvano.analytics.AnalyticsTracker
import com.syvano.core.BgnBaseActivity
import com.syvano.core.crosspromotions.CrossPromotion
import com.syvano.hypervpn.HyperVPN
import com.syvano.hypervpn.R
import com.syvano.hypervpn.base.abstracts.BaseFragment
import com.syvano.hypervpn.base.data.RemoteServerData
import com.syvano.hypervpn.base.utils.BestPingFinder
import com.syvano.hypervpn.base.utils.ServerRepository
import com.syvano.hypervpn.base.utils.alertdialog.AlertDialogs
import com.syvano.hypervpn.mobile.activities.AccountOnHoldActivity
import com.syvano.hypervpn.mobile.activities.PremiumActivity
import com.syvano.hypervpn.mobile.crosspromotion.Data
import com.syvano.purchases.Purchases
import com.syvano.utils.AppUtils
import com.syvano.utils.ViewUtils
import com.facebook.FacebookSdk
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.button.MaterialButton
import adconfig.AdUnitIds
import models.LocationItem
import app.consent.StateListener
import app.consent.SharedPrefsStore
import listeners.OnItemClickListener
import app.countries.CountriesAdapter
import app.popup.PopupHelper
import ads.AdLoadCallback
import ads.AdProvider
import ads.NativeAdLayout
import billing.PurchaseListener
import tools.LoadGuard
import util.KeyValue

/**
 * Serves as the adapter's click listener and as the ServerRepository listener, which loadData adds
 * and onDestroyView removes. It is also a Purchases listener, added in onViewCreated.
 */
class CountriesFragment : BaseFragment(),
    OnItemClickListener<LocationItem>,
    StateListener<BestPingFinder.ServerSelector>,
    PurchaseListener {
    /**
     * Main-looper handler used only by setupToolbar, which posts the ad load so that it runs after
     * the current main-thread work has finished.
     */
    @NonNull
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Flag indicating if the fragment is visible for the first time.
     * Used to determine if the data should be reloaded or not.
     */
    private var firstResume: Boolean = true

    /**
     * View holding the native ad view.
     */
    @Nullable
    private var nativeAdView: NativeAdView? = null

    /**
     * The adapter of the list.
     */
    @Nullable
    private var adapter: CountriesAdapter? = null

    /**
     * The item click listener attached to the fragment.
     */
    @Nullable
    private var listener: OnItemClickListener<LocationItem>? = null

    /**
     * Set to true when the subscription state reports a trial.
     */
    @Nullable
    private var premiumCached: Boolean? = null

    override val layoutId: Int
        get() = R.layout.fragment_countries

    override val usesThemeWrapper: Boolean
        get() = true

    /**
     * Mirrors a search stage in the view. The stage writes itself into serverListStatus. ERROR
     * swaps the progress bar for the error icon and a retry button. Any other stage shows progress
     * and calls loadData again, so a FINISHED stage leads to the list being built. Every lookup
     * goes through getView(), so a call arriving after the view is gone changes nothing on screen.
     */
    override fun onStateChanged(@NonNull state: BestPingFinder.ConnectionState) {
        // applyTo receives null when the view is gone or lacks serverListStatus.
        state.applyTo(
            getView()?.findViewById<AppCompatTextView?>(R.id.serverListStatus)
        )
        if (state === BestPingFinder.ConnectionState.ERROR) {
            if (getView()?.findViewById<View?>(R.id.serverListError) != null) {
                getView()?.findViewById<AppCompatImageView?>(R.id.serverListError)?.setVisibility(View.VISIBLE)
            }
            if (getView()?.findViewById<View?>(R.id.serverListProgress) != null) {
                getView()?.findViewById<ProgressBar?>(R.id.serverListProgress)
                    ?.setVisibility(View.GONE)
            }
            if (getView()?.findViewById<View?>(R.id.retryButton) != null) {
                getView()?.findViewById<MaterialButton?>(R.id.retryButton)
                    ?.setVisibility(View.VISIBLE)
            }
            // The retry handler is attached again on each ERROR report, and setOnClickListener
            // replaces the previous one rather than adding a second.
            if (getView()?.findViewById<View?>(R.id.retryButton) != null) {
                getView()?.findViewById<MaterialButton?>(R.id.retryButton)
                    ?.setOnClickListener { view: View? ->
                        onRetryClicked(
                            this@CountriesFragment,
                            view
                        )
                    }
            }
        } else {
            if (getView()?.findViewById<View?>(R.id.serverListError) != null) {
                getView()?.findViewById<AppCompatImageView?>(R.id.serverListError)?.setVisibility(View.GONE)
            }
            if (getView()?.findViewById<View?>(R.id.serverListProgress) != null) {
                getView()?.findViewById<ProgressBar?>(R.id.serverListProgress)
                    ?.setVisibility(View.VISIBLE)
            }
            if (getView()?.findViewById<View?>(R.id.retryButton) != null) {
                getView()?.findViewById<MaterialButton?>(R.id.retryButton)
                    ?.setVisibility(View.GONE)
            }
            // Called with listen false, so this path never registers a repository listener. When
            // reached from inside loadData, the "loadData" guard started there is still open and
            // this nested call returns at once.
            loadData()
        }
    }

    /**
     * The list is rebuilt from ServerRepository's current contents rather than from result. With
     * no context, the call does nothing.
     */
    override fun onValue(@NonNull result: BestPingFinder.ServerSelector) {
        val context = getContext()
        if (context != null) {
            buildServerList(context)
        }
    }

    /**
     * Rebinds the existing rows on the main thread whatever the flags say. The list, including the
     * purchase row chosen in buildServerList, is not rebuilt, and nothing happens before an
     * adapter exists.
     */
    override fun onPurchasesUpdated(isSuccess: Boolean, isPending: Boolean) {
        AppUtils.runOnMainThread(Runnable {
            notifyAdapterChanged(
                this@CountriesFragment
            )
        })
    }

    override fun onResume() {
        super.onResume()
        // Only the first resume after each view creation loads with listen set to true; later
        // resumes keep the list already built.
        if (firstResume) {
            loadData(true)
        }
        // onDestroyView sets this back to true, so a recreated view loads again on its first
        // resume.
        firstResume = false
    }

    /**
     * The standard-period state is sampled once per view creation into premiumCached.
     * buildServerList then keeps showing the Standard row for this view even if the period ends
     * later, since premiumCached is only ever set to true here.
     */
    override fun onViewCreated(@NonNull view: View, @Nullable savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (SharedPrefsStore.isStandardPeriod()) {
            premiumCached = true
        }
        setupToolbar()
        // Registered on every view creation, after which onPurchasesUpdated redraws the current
        // list.
        Purchases.addListener(this)
    }

    /**
     * Requires the host to be an AppCompatActivity and the layout to hold backButton, because both
     * are force-unwrapped and throw otherwise.
     */
    private fun setupToolbar() {
        (getActivity() as AppCompatActivity?)!!.setSupportActionBar(
            getView()?.findViewById<Toolbar?>(R.id.toolbar)
        )
        getView()?.findViewById<ImageView?>(R.id.backButton)!!.setOnClickListener { v: View? ->
            navigateBack(
                this@CountriesFragment,
                v
            )
        }
        // Posting defers the ad load until after onViewCreated has returned.
        handler.post(Runnable { loadAdIfNotPremium(this@CountriesFragment) })
    }

    /**
     * Drops the view-bound adapter and item listener and stops repository callbacks. Resetting
     * firstResume makes the next onResume after a new view load with listen true.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        adapter = null
        listener = null
        ServerRepository.removeListener(this)
        firstResume = true
    }

    /**
     * Loads a native ad if the user is not premium.
     */
    private fun loadNativeAd() {
        // The container check comes first, so no loader work happens when the layout has no ad
        // slot or the view is gone.
        if (getView()?.findViewById<View?>(R.id.nativeAdContainer) == null) return
        val adLoader: AdProvider<NativeAdView, AdView, NativeAd>? = HyperVPN.nativeLoaderFor(getActivity())
        if (adLoader == null) return
        val nativeAdUnitId = AdUnitIds.nativeAdUnitId()
        // Premium is read again at load time because the post from setupToolbar runs later than
        // its own check. Premium users get the container hidden instead of an ad.
        if (Purchases.isPremium()) {
            ViewUtils.setGone(getView()?.findViewById<FrameLayout?>(R.id.nativeAdContainer))
        } else if (adLoader.hasNativeAd(nativeAdUnitId)) {
            // map and orElse(null) reduce the loader result to the ad view or null. An empty
            // result leaves the container hidden and untouched.
            val currentView: NativeAdView? = adLoader.takeNativeAdView(
                FacebookSdk.getApplicationContext(), nativeAdUnitId
            )
                .map { obj -> extractNativeAd(obj) }
                .orElse(null)
            nativeAdView = currentView
            if (currentView != null) {
                getView()?.findViewById<FrameLayout?>(R.id.nativeAdContainer)
                    ?.addView(currentView)
                ViewUtils.setVisible(getView()?.findViewById<FrameLayout?>(R.id.nativeAdContainer))
            }
        } else {
            adLoader.loadNativeAd(
                FacebookSdk.getApplicationContext(),
                nativeAdUnitId, object : AdLoadCallback<NativeAd>() {
                    override fun onAdError(errorMessage: String?) {
                        // A failed load only logs, so the container keeps whatever visibility the
                        // layout gave it.
                        Log.w("CountriesFragment", "Failed to load native ad: " + errorMessage)
                    }

                    override fun onAdLoaded(ad: NativeAd?) {
                        // The load completes later, so the container is looked up again. If the
                        // view was destroyed meanwhile, the ad is not bound.
                        if (getView()?.findViewById<View?>(R.id.nativeAdContainer) == null) return
                        val currentView: NativeAdView? = adLoader.bindNativeAdView(
                            FacebookSdk.getApplicationContext(), ad, nativeAdUnitId
                        )
                            .map { obj ->
                                extractNativeAd(
                                    obj
                                )
                            }
                            .orElse(null)
                        // nativeAdView ends up holding whichever view was last added, from the
                        // held ad or from a fresh load.
                        nativeAdView = currentView
                        if (currentView != null) {
                            getView()?.findViewById<FrameLayout?>(R.id.nativeAdContainer)
                                ?.addView(currentView)
                            ViewUtils.setVisible(getView()?.findViewById<FrameLayout?>(R.id.nativeAdContainer))
                        }
                    }

                    override fun onAdLoadStarted() {
                    }
                })
        }
    }

    /**
     * Maps a ping to a level from 0 to 3 in steps of 270, passing -1 through so callers can skip
     * that server. Integer division truncates: 100 gives 3 - 0 = 3, 300 gives 3 - 1 = 2, 600 gives
     * 1, and 900 or more is clamped to 0. Other negative values, such as -5, truncate to 0 and
     * give 3.
     */
    private fun getSignalLevel(f: Float): Int {
        return if (f == -1f) {
            -1
        } else {
            Math.max(0, 3 - f.toInt() / 270)
        }
    }

    /**
     * Builds the server list.
     *
     * @param context The context.
     */
    private fun buildServerList(@Nullable context: Context?) {
        // Builds the rows in display order: the best server, a fixed entry, one free server, up to
        // two curated tiles, the gaming tile, a second free server, two fixed entries, every
        // server with a ping, then a purchase row for non-premium users. The adapter swap happens
        // on the main looper.
        if (context == null) return

        val serverItemArrayList: MutableList<LocationItem> = ArrayList<LocationItem>()
        // Index 0 is read without a size check, so the repository must hold at least one server.
        // Its entry takes that server's flag, name and original position, with a fixed level of 1.
        val bestServer: RemoteServerData = ServerRepository.servers.get(0)
        serverItemArrayList.add(
            LocationItem(
                1,
                "",
                "",
                bestServer.flagUrl,
                bestServer.serverName,
                1,
                bestServer.getOriginalPosition(),
                false
            )
        )
        serverItemArrayList.add(
            LocationItem(
                2,
                "",
                "",
                "",
                "",
                1,
                null,
                false
            )
        )

        // Remembers the first free pick so the second free pick below can skip it. It keeps its
        // initial value if no server qualifies.
        var freeServerName: String = ""
        // Add first available FREE server
        for (server in ServerRepository.servers) {
            val signal = getSignalLevel(server.getPing())
            // A server qualifies when its level is not -1, it is not the entry named "Best
            // Location", and it is free. Only the first match is added, thanks to the break.
            if (signal != -1 && server.serverName != "Best Location" && server.isFree) {
                serverItemArrayList.add(
                    LocationItem(
                        6,
                        "",
                        "",
                        server.flagUrl,
                        server.serverName,
                        signal,
                        server.getOriginalPosition(),
                        !server.isFree
                    )
                )
                freeServerName = server.serverName
                break
            }
        }

        // --- Add VIP server (Streaming) ---
        val topServers = ServerRepository.usServers
        // usServers supplies the curated tiles: element 0 becomes Streaming and element 1 Social
        // Networks & Chat. Each tile is added only when its server has a ping of 0 or more.
        if (topServers.size >= 1) {
            val vipServer: RemoteServerData = topServers.get(0) as RemoteServerData
            // Here any negative ping hides the tile, while the server loops skip only servers
            // whose level comes out as -1, that is, a ping of exactly -1.
            if (vipServer.getPing() >= 0) {
                // Position within getFilteredServers(false), not servers; indexOf gives -1 when the
                // server is absent from that list.
                val realIndex: Int =
                    ServerRepository.getFilteredServers(false).indexOf(vipServer)
                serverItemArrayList.add(
                    LocationItem(
                        4,
                        "Streaming",
                        context.getString(R.string.server_list_streaming_summary),
                        vipServer.flagUrl,
                        "Streaming",
                        getSignalLevel(vipServer.getPing()),
                        realIndex,
                        true
                    )
                )
            }
        }

        // --- Add VIP server (Social & Chat) ---
        if (topServers.size >= 2) {
            val vipServer: RemoteServerData = topServers.get(1) as RemoteServerData

            if (vipServer.getPing() >= 0) {
                val realIndex: Int =
                    ServerRepository.getFilteredServers(false).indexOf(vipServer)
                serverItemArrayList.add(
                    LocationItem(
                        4,
                        "Social Networks & Chat",
                        context.getString(R.string.server_list_social_chat_summary),
                        vipServer.flagUrl,
                        "Social Networks & Chat",
                        getSignalLevel(vipServer.getPing()),
                        realIndex,
                        true
                    )
                )
            }
        }

        // --- Add Gaming VPN promo tile ---
        serverItemArrayList.add(
            LocationItem(
                9,
                "Gaming",
                context.getString(R.string.server_list_gaming_summary),
                "",
                "Gaming VPN",
                1,
                null,
                true
            )
        )

        // Add the next available FREE server
        for (server in ServerRepository.servers) {
            val signal = getSignalLevel(server.getPing())
            // Same test as the first free pick, plus a name check so the server shown above is not
            // repeated. Any other server sharing that name is skipped too.
            if (signal != -1 && server.serverName != "Best Location" && server.isFree && server.serverName != freeServerName) {
                serverItemArrayList.add(
                    LocationItem(
                        6,
                        "",
                        "",
                        server.flagUrl,
                        server.serverName,
                        signal,
                        server.getOriginalPosition(),
                        !server.isFree
                    )
                )
                break
            }
        }

        serverItemArrayList.add(
            LocationItem(
                8,
                "",
                "",
                "",
                "",
                0,
                null,
                false
            )
        )
        serverItemArrayList.add(
            LocationItem(
                5,
                "",
                "",
                "",
                "",
                0,
                null,
                false
            )
        )

        // --- Add all servers ---
        for (server in ServerRepository.servers) {
            val signal = getSignalLevel(server.getPing())
            // The full list includes paid servers and repeats the free servers picked above; only
            // level -1 and the "Best Location" entry are left out.
            if (signal != -1 && server.serverName != "Best Location") {
                serverItemArrayList.add(
                    LocationItem(
                        6,
                        "",
                        "",
                        server.flagUrl,
                        server.serverName,
                        signal,
                        server.getOriginalPosition(),
                        !server.isFree
                    )
                )
            }
        }

        // Purchase info
        if (!Purchases.isPremium()) {
            // Premium users get no purchase row at all. Otherwise premiumCached takes precedence,
            // so a standard-period user gets Standard even when on hold or subscribed. On-hold or
            // subscribed users get Premium, and everyone else gets the entry without a key.
            if (premiumCached != null && premiumCached == true) {
                serverItemArrayList.add(
                    LocationItem(
                        7,
                        "Standard",
                        "",
                        "",
                        "",
                        1,
                        null,
                        true
                    )
                )
            } else if (Purchases.isAccountOnHold() || Purchases.isSubscribed()) {
                serverItemArrayList.add(
                    LocationItem(
                        7,
                        "Premium",
                        "",
                        "",
                        "",
                        1,
                        null,
                        true
                    )
                )
            } else {
                serverItemArrayList.add(
                    LocationItem(
                        7,
                        "",
                        "",
                        "",
                        "",
                        1,
                        null,
                        true
                    )
                )
            }
        }

        val activity = this.getActivity()
        if (isAdded() && activity != null) {
            // The list may have been built on a background thread via runAsync in loadData, so the
            // adapter is created and attached on the main looper, 300 ms later.
            Handler(Looper.getMainLooper()).postDelayed({
                // Every build replaces the adapter, so later redraws and clicks act on the newest
                // list.
                adapter = CountriesAdapter(serverItemArrayList, activity)
                adapter!!.setOnItemClickListener(this)
                showServerList(
                    this@CountriesFragment
                )
            }, 300)
        }
    }

    /**
     * Keeps only the ad view half of the loader's key-value pair, discarding the layout key.
     */
    private fun extractNativeAd(result: KeyValue<NativeAdLayout<NativeAdView>, NativeAdView>): NativeAdView? {
        return result.value as NativeAdView?
    }

    /**
     * Navigates back to the previous navigation screen.
     *
     * @param fragment The fragment.
     * @param view     The view clicked.
     */
    private fun navigateBack(@NonNull fragment: CountriesFragment, @Nullable view: View?) {
        // Delegates to the host's back handling. Without an activity, the tap does nothing.
        val activity = fragment.getActivity()
        if (activity != null) {
            activity.onBackPressed()
        }
    }

    /**
     * Loads an ad if the user is not premium.
     *
     * @param fragment The fragment.
     */
    private fun loadAdIfNotPremium(@NonNull fragment: CountriesFragment) {
        // loadNativeAd repeats the premium check itself at the time it runs.
        if (!Purchases.isPremium()) {
            fragment.loadNativeAd()
        }
    }

    /**
     * Checks if an app is installed.
     *
     * @param context     The context used to check.
     * @param packageName The package name of the app.
     * @return True if the app is installed, false otherwise.
     */
    private fun isAppInstalled(
        @Nullable context: Context?,
        @NonNull packageName: String
    ): Boolean {
        // An app counts as installed when the package manager offers a launch intent for it. A
        // null context, a missing package manager or any exception counts as not installed.
        if (context == null || context.getPackageManager() == null) return false
        try {
            return context.getPackageManager().getLaunchIntentForPackage(packageName) != null
        } catch (e: Exception) {
            // does nothing
        }
        return false
    }

    /**
     * Loads the server list.
     *
     * @param listen Whether to register as a ServerRepository listener.
     */
    private fun loadData(listen: Boolean = false) {
        // If the load data guard is running, prevent re-running.
        if (LoadGuard.isRunning("loadData")) return
        LoadGuard.start("loadData", 2)

        // Check if we have finished at all prior.
        if (BestPingFinder.currentState() === BestPingFinder.ConnectionState.FINISHED) {
            // Results are already available, so the list is built off the main thread.
            // buildServerList posts its view work back to the main looper.
            AppUtils.runAsync(Runnable { buildListIfActive(this@CountriesFragment) })
        } else {
            // Registers as a repository listener only on the first-resume call while a load is
            // running, which then hands it its result; both branches report the current stage.
            if (ServerRepository.isTaskRunning && listen) {
                ServerRepository.addListener(this)
                onStateChanged(BestPingFinder.currentState())
            } else {
                onStateChanged(BestPingFinder.currentState())
            }
        }
        // The guard is released once the build has been started or the stage reported, even though
        // the async build may still be running.
        LoadGuard.finish("loadData")
    }

    /**
     * Builds the server list if the activity is not null.
     */
    private fun buildListIfActive(@NonNull fragment: CountriesFragment) {
        // Uses the activity as the context, so a fragment that is no longer attached builds
        // nothing.
        val activity = fragment.getActivity()
        if (activity != null) {
            buildServerList(activity)
        }
    }

    private fun notifyAdapterChanged(@NonNull fragment: CountriesFragment) {
        // Does nothing until buildServerList's delayed post has created an adapter, and again
        // after onDestroyView clears it.
        if (fragment.adapter != null) fragment.adapter!!.notifyDataSetChanged()
    }

    /**
     * Attaches the newest adapter with a fresh vertical LinearLayoutManager, then hides the
     * progress bar and status text. Each view is looked up separately, so a missing id or view is
     * simply skipped.
     */
    private fun showServerList(@NonNull fragment: CountriesFragment) {
        if (fragment.getActivity() == null) return
        val recyclerView: RecyclerView? = fragment.getView()?.findViewById<RecyclerView?>(R.id.serverList)
        if (recyclerView != null) {
            recyclerView.setLayoutManager(LinearLayoutManager(fragment.getActivity()))
        }
        if (fragment.getView()?.findViewById<View?>(R.id.serverList) != null) {
            fragment.getView()?.findViewById<RecyclerView?>(R.id.serverList)
                ?.setAdapter(fragment.adapter)
        }
        if (fragment.getView()?.findViewById<View?>(R.id.serverListProgress) != null) {
            fragment.getView()?.findViewById<ProgressBar?>(R.id.serverListProgress)
                ?.setVisibility(View.GONE)
        }
        if (fragment.getView()?.findViewById<View?>(R.id.serverListStatus) != null) {
            fragment.getView()?.findViewById<AppCompatTextView?>(R.id.serverListStatus)
                ?.setVisibility(View.GONE)
        }
    }

    /**
     * Starts a new ping search on a background thread with the application context and this
     * fragment. The retry button stays as it is until the next stage report reaches
     * onStateChanged.
     */
    private fun onRetryClicked(@NonNull fragment: CountriesFragment, view: View?) {
        val activity = fragment.getActivity()
        if (activity != null) {
            val context = activity.getApplicationContext()
            if (context != null) AppUtils.runAsync(Runnable {
                BestPingFinder(context, true, false, fragment).run()
            })
        }
    }

    @NonNull
    fun withListener(@NonNull itemClickListener: OnItemClickListener<LocationItem>): CountriesFragment {
        listener = itemClickListener
        return this
    }

    override fun onItemClick(@Nullable view: View?, @NonNull item: LocationItem, index: Int) {
        // Every tap is logged and reported with the row key before any routing decision.
        Log.i(className, "onItemClick: " + item.name)
        Log.i(className, "onItemClick: " + item.key)
        val activity = this.getActivity()
        if (activity != null) {
            AnalyticsTracker.createPrefixedEvent(activity, "Main_Screen_Location_choose")
                .addParam("user_choice", item.key)
                .log()
        }
        // The gaming tile is matched by key and handled before the premium check, so it is never
        // locked: a promo screen opens when the app is missing, a cross-promotion launch when it
        // is installed.
        if (item.key == "Gaming") {
            // The same installed check feeds createGamingPromo, so the popup data reflects the
            // state found here.
            val installed: Boolean = isAppInstalled(this.getContext(), "mobi.bgn.gamingvpn")
            if (!installed) {
                PopupHelper.showAdPopup(
                    getFragmentManager(),
                    createGamingPromo(this.getContext()),
                    android.R.id.content,
                    true,
                    true
                )
            } else {
                // The cast throws unless the host activity is a BgnBaseActivity.
                CrossPromotion.openCrossPromotion(
                    getActivity() as BgnBaseActivity,
                    "https://app-links.example/cgvpn_server_list",
                    null
                )
            }

            return
        }
        // A row is locked only when it is marked premium and the user is neither premium nor in
        // the standard period. Locked taps open the on-hold screen, a billing-issue dialog or the
        // premium screen, in that order of precedence, and never reach the listener.
        if (item.isPremium && !Purchases.isPremium() && !SharedPrefsStore.isStandardPeriod()) {
            if (Purchases.isAccountOnHold()) {
                // If the account is on hold, open the hold page.
                startActivity(Intent(this.getActivity(), AccountOnHoldActivity::class.java))
            } else if (Purchases.hasBillingIssue()) {
                // If there is a billing issue, show the alert dialog for it.
                val baseActivity: BgnBaseActivity? = getHostActivity()
                // The dialog needs a BgnBaseActivity host; without one, the locked tap does
                // nothing.
                if (baseActivity != null) {
                    AlertDialogs.createBuilder(baseActivity)
                        .setMessageRes(R.string.billing_issue_alert_message)
                        .setTitleRes(R.string.billing_issue_alert_title)
                        .show()
                }
            } else {
                startActivity(
                    Intent(this.getActivity(), PremiumActivity::class.java)
                        .putExtra(
                            "com.syvano.hypervpn.REDIRECT_EXTRA",
                            "vipserver"
                        )
                )
            }
        } else {
            // Unlocked taps are forwarded first and the fragment then leaves via goBack, so the
            // listener sees the choice before navigation.
            if (listener != null) {
                listener!!.onItemClick(view, item, index)
            }
            goBack()
        }
    }

    /**
     * Builds the popup data for the gaming tile with fixed colours and a fresh installed check for
     * the given context.
     */
    fun createGamingPromo(context: Context?): Data {
        val color = Color.parseColor("#7e57c2")
        return Data(
            R.drawable.gamingvpn_icon,
            Color.WHITE,
            color,
            Color.WHITE,
            null,
            R.string.gamingvpn_desc_line,
            null,
            null,
            null,
            null,
            "mobi.bgn.gamingvpn",
            "https://app-links.example",
            isAppInstalled(context, "mobi.bgn.gamingvpn"),
            false,
            null
        )
    }
}
