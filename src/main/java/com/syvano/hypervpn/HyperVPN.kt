/*
 * Android application class that sets up process-wide services at startup and gives the app its
 * remote config, consent state and interstitial ad pacing. onCreate does a small amount of setup
 * in every process. The full setup runs only in the main process: notification channels,
 * preference stores, the two native ad loaders, an activity lifecycle tracker, and then
 * setupServices for analytics, session, Firebase user and purchases. An interstitial request goes
 * from openInterstitial through tryLoadInterstitial, which attaches the shared
 * interstitialListener; that listener shows the ad through handleInterstitialLoaded once it loads.
 * Its flags and timestamps are shared, and every request replaces adCallback.
 */
package com.syvano.hypervpn

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import androidx.annotation.LayoutRes
import androidx.emoji2.text.EmojiCompat
import app.consent.ConsentPrefs
import app.consent.SdkLevels
import app.consent.SharedPrefsStore
import app.consent.TrialSkipHelper
import app.consent.VpnTimerHandler
import app.prefs.ProcessSafePreferences
import app.remoteconfig.ConfigCallback
import app.remoteconfig.RemoteConfig
import app.remoteconfig.RemoteConfigHandler
import app.remoteconfig.SplashAdManager
import ads.AdCallback
import ads.AdProvider
import ads.AdRequests
import ads.AdVisibilityListener
import ads.NativeAdFactory
import com.android.billingclient.api.SkuDetails
import com.applovin.sdk.AppLovinPrivacySettings
import com.syvano.ads.AdLoaderBuilder
import com.syvano.ads.AdmobAdLoader
import com.syvano.ads.AdRequestHandler
import com.syvano.ads.NativeAdBinderBuilder
import com.syvano.analytics.AnalyticsTracker
import com.syvano.core.BgnBaseActivity
import com.syvano.hypervpn.mobile.activities.MainActivity
import com.syvano.core.debugpanel.DebugFlags
import com.syvano.core.debugpanel.items.BGNSwitchDebugItem
import com.syvano.purchases.PurchaseModule
import com.syvano.purchases.PurchasesManager
import com.syvano.utils.AppUtils
import com.facebook.FacebookSdk
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.revenuecat.purchases.Purchases
import initializer.AppInitializer
import session.SessionManager
import com.syvano.core.BaseApplication
import billing.PurchaseListener

/**
 * Serves as the config and consent source for the ad and analytics helpers. Receives purchase
 * state changes from PurchasesManager.
 */
class HyperVPN : BaseApplication(), PurchaseListener, RemoteConfig,
    AdVisibilityListener {
    /**
     * Read once in setupServices from the current FirebaseAuth user, so it stays null if nobody
     * was signed in at startup; this class never updates it later.
     */
    var firebaseUser: FirebaseUser? = null
        private set

    /**
     * Points at users/<uid> for the signed-in user, and is assigned only when firebaseUser is
     * non-null.
     */
    var userRef: DatabaseReference? = null
        private set

    override fun getAppName(): String = ""

    override fun shouldWrapContext(): Boolean = false

    /**
     * Binds the view ids inside the given layout to the native ad asset slots, so every layout
     * passed here must contain all of these ids.
     */
    private fun buildNativeFactory(@LayoutRes layoutId: Int): NativeAdFactory<NativeAdView> {
        return NativeAdBinderBuilder.create(layoutId, NativeAdView::class.java)
            .withMediaView(R.id.nativeAdMedia)
            .withHeadlineView(R.id.nativeAdHeadline)
            .withBodyView(R.id.nativeAdBody)
            .withCallToActionView(R.id.nativeAdCallToAction)
            .withIconView(R.id.nativeAdIcon)
            .withPriceView(R.id.nativeAdPrice)
            .withStoreView(R.id.nativeAdStore)
            .withAdvertiserView(R.id.nativeAdAdvertiser)
            .withStarRatingView(R.id.nativeAdStar)
            .withAdChoicesView(R.id.nativeAdChoices)
            .build()
    }

    /**
     * Both loaders stay null until initNativeAds runs, which happens only in the main process;
     * other code reaches them through the companion helpers.
     */
    var nativeAdLoaderSecond: AdProvider<NativeAdView, AdView, NativeAd>? = null
        private set
    var nativeAdLoader: AdProvider<NativeAdView, AdView, NativeAd>? = null
        private set


    /**
     * True while an open request waits for its ad to load and show. It is cleared when the ad
     * shows, when it loads with no MainActivity, or when the last resumed activity pauses.
     */
    private var loadingInterstitial = false
    /**
     * Counts consecutive load failures; tryLoadInterstitial stops requesting once it reaches 3. It
     * is reset on a successful load and whenever isReshow is true.
     */
    private var retryCount = 0
    /**
     * Guard that keeps initNativeAds from building the loaders twice.
     */
    private var nativeAdsInitialized = false

    /**
     * The caller's callback for the current request. Each open or load call replaces it, the
     * listener forwards events to it, and handleClosed clears it.
     */
    private var adCallback: AdCallback? = null
    /**
     * Holds the live MainActivity, from its creation to its destruction, so that a late-loading ad
     * has an activity to show in.
     */
    private var mainActivity: BgnBaseActivity? = null

    /**
     * Passes a null activity, so the check depends only on the ad unit.
     */
    fun canShowRewardedFor(adUnit: String): Boolean {
        return adsAllowed() && AdRequests.hasInterstitial(null, adUnit)
    }

    fun isRewardedReadyFor(adUnit: String): Boolean {
        return adsAllowed() && AdRequests.isInterstitialLoading(null, adUnit)
    }

    /**
     * True only when ads are allowed, no interstitial is held or loading for adUnit, and trial
     * skip is enabled.
     */
    fun canShowInterstitial(activity: BgnBaseActivity, adUnit: String): Boolean {
        return adsAllowed() && !canShowRewardedFor(adUnit) && !isRewardedReadyFor(adUnit) && TrialSkipHelper.isTrialSkipEnabled()
    }

    override fun isReady(): Boolean {
        return !ConsentPrefs.isThirdPartySdksAllowed(this)
    }

    override fun getConfigValue(key: String?): FirebaseRemoteConfigValue? {
        return remoteConfigHandler.getConfigValue(key)
    }

    override fun isShown(): Boolean {
        return ConsentPrefs.shouldLoadAds()
    }

    override fun addListener(callback: ConfigCallback?) {
        remoteConfigHandler.addListener(callback)
    }

    /**
     * After a failed fetch this starts a refresh and reports false, so a later call can return
     * true once that refresh activates.
     */
    override fun isActivated(): Boolean {
        return if (!remoteConfigHandler.isFailed()) {
            remoteConfigHandler.isActivated()
        } else {
            remoteConfigHandler.refresh()
            false
        }
    }

    override fun isFailed(): Boolean {
        return remoteConfigHandler.isFailed()
    }

    /**
     * Other processes always report true, so they never wait on the privacy agreement that the
     * main process tracks.
     */
    override fun isLoaded(): Boolean {
        return if (AppUtils.isMainProcess(this)) {
            ConsentPrefs.isPrivacyPolicyAgreed()
        } else true
    }

    override fun isEnabled(): Boolean {
        return true
    }

    /**
     * Forwards the consent choice to the AppLovin and AdColony mediation SDKs: true sends "1"
     * consent strings, false sends "0".
     */
    override fun setShown(shown: Boolean) {
        if (shown) {
            AppLovinPrivacySettings.setHasUserConsent(true, this)
            AdColonyMediationAdapter.getAppOptions().setPrivacyConsentString("", "1")
            AdColonyMediationAdapter.getAppOptions().setPrivacyConsentString("CCPA", "1")
        } else {
            AppLovinPrivacySettings.setHasUserConsent(false, this)
            AdColonyMediationAdapter.getAppOptions().setPrivacyConsentString("", "0")
            AdColonyMediationAdapter.getAppOptions().setPrivacyConsentString("CCPA", "0")
        }
    }

    /**
     * True from the moment an ad is shown until it closes or any activity resumes;
     * handleInterstitialLoaded will not show a second ad while it is set.
     */
    var isAdOpened = false
    var savedTime: Long = -1
    /**
     * -1 means no ad has closed yet. It is set only after a shown ad closes, never after a load
     * failure.
     */
    private var lastClosedTime = -1L
    var trackingId = ""
    var utmSource: String? = ""
    var utmCampaign: String? = ""
    var launchIntent: Intent? = null
    /**
     * The debug flag, EmojiCompat and the VPN timer preferences are set up in every process;
     * everything else is limited to the main process below.
     */
    override fun onCreate() {
        super.onCreate()
        DebugFlags.setDebugDefault("use_debug_endpoint", false)
        DebugFlags.registerItem(
            BGNSwitchDebugItem("use_debug_endpoint", null)
                .withTitle("Use debug endpoint")
        )

        EmojiCompat.init(this)
        VpnTimerHandler.initPreferences(this)
        if (isUnnamedProcess) {
            // NotificationChannel needs API 26, so channels are created only on Oreo or later.
            if (SdkLevels.isOreo()) createNotificationChannels()
            SharedPrefsStore.initPrefs(this)
            AppInitializer.attach(this)
            SplashAdManager.init(this)
            ConsentPrefs.init(this)
            ProcessSafePreferences.init(this)
            initNativeAds()
            // Counts resumed activities so the app can tell when none is in the foreground.
            registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                private var resumedCount = 0
                override fun onActivityCreated(
                    activity: Activity,
                    savedInstanceState: Bundle?
                ) {
                    if (activity is MainActivity) {
                        mainActivity = activity
                        // A null savedInstanceState means a fresh start rather than a recreation,
                        // so the VPN state is refreshed only once per real launch.
                        if (savedInstanceState == null) {
                            TrialSkipHelper.refreshVpnState(activity)
                        }

                    }
                }

                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {
                    // Reaching a resumed activity means no interstitial covers the screen, so
                    // isAdOpened is reset here.
                    resumedCount++
                    isAdOpened = false
                }

                override fun onActivityPaused(activity: Activity) {
                    resumedCount--
                    if (resumedCount == 0) {
                        if (loadingInterstitial) {
                            loadingInterstitial = false
                        }
                    }
                }

                override fun onActivityStopped(activity: Activity) {
                }

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle
                ) {
                }

                override fun onActivityDestroyed(activity: Activity) {
                    if (activity is MainActivity) {
                        mainActivity = null
                    }
                }
            })
            // The flag is stored before the event is logged, so first_open is sent once per
            // install even if logging is retried on a later start.
            if (!SharedPrefsStore.getPrefIfReady("first_open", false)) {
                SharedPrefsStore.putPref("first_open", true, true)
                AnalyticsTracker.createPrefixedEvent(this, "first_open").log()
            }
            setupServices()
        }
    }

    /**
     * Assigned only in setupServices; every RemoteConfig method and getRemoteValue depends on that
     * having run, because reading a lateinit before assignment throws.
     */
    private lateinit var remoteConfigHandler: RemoteConfigHandler
    private fun setupServices() {
        // Firebase is initialized here only outside the unnamed process.
        if (!isUnnamedProcess) {
            FirebaseApp.initializeApp(this)
        }
        remoteConfigHandler = RemoteConfigHandler(this)
        FacebookSdk.fullyInitialize()
        AnalyticsTracker.createInitializer(this, "", "HyperVPN")
            .enableFacebook()
            .setListener { AnalyticsTracker.setThirdPartyEnabled(this, ConsentPrefs.isConsentGranted()) }
            .setTrackingId("")
            .start()
        SessionManager.start(this, "").init(true, null)
        DebugFlags.setDebugDefault("", false)
        // If no user is signed in, both firebaseUser and userRef stay null.
        firebaseUser = FirebaseAuth.getInstance().currentUser
        firebaseUser?.let {
            userRef = FirebaseDatabase.getInstance().reference.child("users").child(it.uid)
        }
        // The purchase client and the state listener are registered only in the main process, so
        // onPurchasesUpdated fires only there.
        if (isUnnamedProcess) {
            PurchasesManager.initializeClient(
                PurchaseModule.getInstance(
                    this,
                    ""
                )
            )
            Purchases.debugLogsEnabled = true
            PurchasesManager.addStateListener(this)
        }
    }

    private val isUnnamedProcess: Boolean
        get() = AppUtils.isMainProcess(this)

    /**
     * Broadcasts the premium flag, limited to this package by setPackage; any exception from
     * sending is caught so the purchase callback cannot crash the app.
     */
    override fun onPurchasesUpdated(premiumUnlocked: Boolean, fromPurchaseUpdate: Boolean) {
        try {
            sendBroadcast(
                Intent("com.syvano.hypervpn.SUBSCRIPTION_ACTION").setPackage(packageName).putExtra(
                    "com.syvano.hypervpn.SUBSCRIPTION_EXTRA",
                    premiumUnlocked
                )
            )
        } catch (e: Exception) {
        }
    }

    override fun onPurchasesReady(allProducts: List<SkuDetails>) {}

    private fun adsAllowed(): Boolean {
        return ConsentPrefs.shouldLoadAds()
    }

    val retryLimit = 10
    /**
     * Returns true only when a new request was started. It returns false with the callback
     * untouched if ads are disallowed. It calls callback.onAdShown at once and returns false if
     * within 6000 ms of the last close. It shows an already cached ad if the activity is
     * interactive and returns false. Otherwise it requests an ad and sets loadingInterstitial so
     * the listener shows it on load.
     */
    fun openInterstitial(
        activity: BgnBaseActivity,
        callback: AdCallback,
        adUnit: String,
        shouldReloadOrRetry: Boolean
    ): Boolean {
        if (!adsAllowed()) return false
        adCallback = callback
        if (!canShowInterstitialNow()) {
            callback.onAdShown()
            return false
        }
        if (AdRequests.hasInterstitial(activity, adUnit)) {
            if (activity.isInteractive) {
                handleInterstitialLoaded(activity, adUnit, shouldReloadOrRetry)
            }
            return false
        }
        val showed = loadInterstitialIfAllowed(activity, adUnit, callback)
        loadingInterstitial = true
        return showed
    }

    /**
     * Passes isReshow true, which resets retryCount to 0 before the retry check is made.
     */
    fun loadInterstitialIfAllowed(
        activity: BgnBaseActivity,
        adUnit: String,
        callback: AdCallback
    ): Boolean {
        return adsAllowed() && tryLoadInterstitial(activity, adUnit, callback, true)
    }

    /**
     * One listener shared by every request; its handlers act on the current adCallback and the
     * shared flags.
     */
    private val interstitialListener = object : AdCallback() {
        // Records the close time only for a real close, so a failed load does not start the 6000
        // ms wait before the next show.
        private fun handleClosed(failedToLoad: Boolean) {
            if (adCallback != null) adCallback!!.onAdClosed()
            Log.w("HyperVPN", "onAdClosed")
            resetAdState(true)
            isAdOpened = false
            adCallback = null
            if (!failedToLoad) {
                markLastClosedTime()
            }
        }

        override fun onAdClosed() {
            handleClosed(false)
        }

        // A failure is forwarded to the caller and is then also reported as closed through
        // handleClosed, so the caller gets both events.
        override fun onAdFailedToLoad(message: String?) {
            if (adCallback != null) adCallback!!.onAdFailedToLoad(message)
            retryCount++
            Log.w("HyperVPN", "onAdFailedToLoad: $message")
            AnalyticsTracker.createPrefixedEvent(this@HyperVPN, "interstitial_fail").log()
            Log.e(
                "HyperVPN",
                "Interstitial ad failed to load, message: " + message + ", current try count: " + retryCount
            )
            handleClosed(true)
        }

        override fun onAdLoaded(adUnit: String?) {
            if (adCallback != null) adCallback!!.onAdLoaded(adUnit)
            Log.w("HyperVPN", "onAdLoaded with id: $adUnit")
            // Removes every pending message on mainHandler, because a null token clears them all.
            clearHandlerCallbacks()
            retryCount = 0
            // The ad is shown only if an open request is still pending; with no live MainActivity
            // the request is dropped.
            if (loadingInterstitial) {
                val activity = mainActivity
                if (activity != null) {
                    handleInterstitialLoaded(activity, adUnit ?: "", loadingInterstitial)
                } else {
                    loadingInterstitial = false
                }
            } else if (adCallback != null) {
                adCallback!!.onAdClosed()
            }
        }

        override fun onAdShown() {
            if (adCallback != null) adCallback!!.onAdShown()
            isAdOpened = true
            Log.w("HyperVPN", "onAdOpened")
            AnalyticsTracker.createPrefixedEvent(this@HyperVPN, "interstitial_ad_shown").log()
            loadingInterstitial = false
        }
    }

    private fun markLastShownTime() {
        lastShownTime = SystemClock.elapsedRealtime()
    }

    private fun markLastClosedTime() {
        lastClosedTime = SystemClock.elapsedRealtime()
    }

    /**
     * True when no privacy note is pending and no ad has closed yet, or when at least 6000 ms have
     * passed since the last close. For example, with a close at elapsedRealtime 100000, it stays
     * false until 106000.
     */
    fun canShowInterstitialNow(): Boolean {
        return (!ConsentPrefs.isPrivacyNotePending() && lastClosedTime == -1L
                || SystemClock.elapsedRealtime() >= lastClosedTime + INTERSTITIAL_LOAD_DELAY)
    }

    private fun clearHandlerCallbacks() {
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Despite its name, this is set when a request is sent, so it spaces out requests rather than
     * shows.
     */
    private var lastShownTime = -1L
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With a cached ad it reports onAdLoaded(null) and returns false. Otherwise it requests an ad
     * only under 3 failures and more than 6000 ms after the last request. For example, a request
     * at 50000 blocks a call at 53000, because 53000 is not greater than 56000.
     */
    private fun tryLoadInterstitial(
        activity: BgnBaseActivity,
        adUnit: String,
        callback: AdCallback,
        isReshow: Boolean
    ): Boolean {
        if (!adsAllowed()) return false
        if (isReshow) {
            retryCount = 0
        }
        adCallback = callback
        if (AdRequests.hasInterstitial(activity, adUnit)) {
            if (this.adCallback != null) this.adCallback!!.onAdLoaded(null)
        } else {
            // Only load when the retry count has not been exceeded.
            val exceedsRetry = retryCount >= 3
            val reachedInterstitialFrequency = SystemClock.elapsedRealtime() > lastShownTime + INTERSTITIAL_LOAD_DELAY
            return if (!exceedsRetry && reachedInterstitialFrequency) {
                adCallback = callback
                prepareInterstitial(activity, adUnit)
                AdRequests.requestInterstitial(activity, adUnit)
                AdRequests.addInterstitialListener(adUnit, interstitialListener)
                markLastShownTime()
                true
            } else {
                false
            }
        }
        return false
    }

    private fun prepareInterstitial(activity: BgnBaseActivity, adUnit: String) {
        adsAllowed()
    }

    fun resetAdState(resetTime: Boolean) {
    }

    /**
     * Sets isAdOpened before showing to block a second show. If the 6000 ms gap has not passed, it
     * tells the caller onAdShown so it proceeds. If an ad is already open and the gap has passed,
     * it does nothing.
     */
    private fun handleInterstitialLoaded(
        activity: BgnBaseActivity,
        adUnit: String,
        shouldReloadOrRetry: Boolean
    ) {
        if (!adsAllowed()) return
        val canShowNow = canShowInterstitialNow()
        if (!isAdOpened && canShowNow) {
            isAdOpened = true
            AdRequests.showInterstitial(activity, adUnit)
            loadingInterstitial = false
        } else if (!canShowNow && adCallback != null) {
            adCallback!!.onAdShown()
        }
    }

    /**
     * Since Pie, WebView requires each process to use its own data directory, so processes not
     * named after the package get their process name as a suffix. Both loaders share one
     * AdRequestHandler.
     */
    @SuppressLint("NewApi")
    fun initNativeAds() {
        if (nativeAdsInitialized) return
        nativeAdsInitialized = true
        val processName = AppUtils.getProcessName(this)
        if (SdkLevels.isPie()) {
            if (packageName != processName) {
                Log.w("HyperVPN", "Caught new process app calling, changing data directory.")
                WebView.setDataDirectorySuffix(processName)
            }
        }
        val adRequestHandler = AdRequestHandler(this, this)
        nativeAdLoader = AdLoaderBuilder.newBuilder(this, NativeAdView::class.java)
            .setAdConfig(adRequestHandler)
            .setAdViewFactory(buildNativeFactory(R.layout.connect_ad_card))
            .build(AdmobAdLoader::class.java) as AdProvider<NativeAdView, AdView, NativeAd>
        nativeAdLoaderSecond = AdLoaderBuilder.newBuilder(this, NativeAdView::class.java)
            .setAdConfig(adRequestHandler)
            .setAdViewFactory(buildNativeFactory(R.layout.status_ad_card))
            .build(AdmobAdLoader::class.java) as AdProvider<NativeAdView, AdView, NativeAd>
    }

    companion object {
        private const val INTERSTITIAL_LOAD_DELAY = 6000L
        /**
         * Accepts the application itself or any context whose application is HyperVPN; a null or
         * foreign context yields null.
         */
        fun nativeLoaderFor(context: Context?): AdProvider<NativeAdView, AdView, NativeAd>? {
            return if (context is HyperVPN) {
                context.nativeAdLoader
            } else if (context?.applicationContext is HyperVPN) {
                (context.applicationContext as HyperVPN).nativeAdLoader
            } else null
        }

        fun nativeLoaderSecondFor(context: Context?): AdProvider<NativeAdView, AdView, NativeAd>? {
            return if (context is HyperVPN) {
                context.nativeAdLoaderSecond
            } else if (context?.applicationContext is HyperVPN) {
                (context.applicationContext as HyperVPN).nativeAdLoaderSecond
            } else null
        }
    }

    /**
     * The type T is not checked here, so the caller must ask for the type stored under the key.
     */
    fun <T> getRemoteValue(key: String): T {
        return remoteConfigHandler.getValue(key)
    }

    /**
     * Creates three channels with rising importance: min for background, low for status, and high
     * for user requests. Running this on every start is harmless, because the platform keeps user
     * settings for an existing channel id.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels() {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val backgroundActivityChannelName = getString(R.string.channel_name_background)
        val backgroundActivityChannel =
            NotificationChannel(
                "hypervpn_bg_2",
                backgroundActivityChannelName,
                NotificationManager.IMPORTANCE_MIN
            )
        backgroundActivityChannel.description = getString(R.string.background_channel_rationale)
        // Disable lights and sound from background service
        backgroundActivityChannel.enableLights(false)
        backgroundActivityChannel.lightColor = Color.DKGRAY
        backgroundActivityChannel.setSound(null, null)
        backgroundActivityChannel.vibrationPattern = null
        notificationManager.createNotificationChannel(backgroundActivityChannel)
        val newConnectionChannelName = getString(R.string.channel_name_status)
        val newConnectionChannel =
            NotificationChannel(
                "hypervpn_newstat",
                newConnectionChannelName,
                NotificationManager.IMPORTANCE_LOW
            )
        newConnectionChannel.description = getString(R.string.new_status_channel_rationale)
        newConnectionChannel.enableLights(true)
        newConnectionChannel.lightColor = Color.BLUE
        notificationManager.createNotificationChannel(newConnectionChannel)
        val newUserRequestChannelName = getString(R.string.channel_name_userreq)
        val newUserRequestChannel =
            NotificationChannel(
                "hypervpn_userreq", newUserRequestChannelName,
                NotificationManager.IMPORTANCE_HIGH
            )
        newUserRequestChannel.description = getString(R.string.user_request_channel_rationale)
        newUserRequestChannel.enableVibration(true)
        newUserRequestChannel.lightColor = Color.CYAN
        notificationManager.createNotificationChannel(newUserRequestChannel)
    }

    /**
     * The running connection as the main screen last saw it: kept here so that a new main screen
     * shows it at once, and the service's start intent it binds with.
     */
    var startTime: Long = -1L
    var vpnIntent: Intent? = null
    /**
     * Unlike the nullable display fields, this is never null, but it starts empty.
     */
    var connectedLocation: String = ""
    var displayLocation: String? = ""
    var displayFlagUrl: String? = ""
}
