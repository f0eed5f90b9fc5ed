/*
 * Builds a base screen that inflates a subclass layout. It may keep that layout invisible while a
 * chain of startActivityForResult intents from createResultIntent runs, then reveals it and shows
 * the privacy note or starts native ads. Fragments go through FragmentLauncher, which replaces the
 * fragment in the overlay container, makes that container visible and clickable, and can blur the
 * view from getBlurTargetId. popBackStackSafely removes that blur when going back. Whether blur is
 * present is saved in the instance bundle and reapplied after recreation. Overlay frames are
 * created on demand inside the drawerLayout view and removed by id.
 */
package app.activity

import com.syvano.hypervpn.R
import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.ViewTreeObserver
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.android.billingclient.api.Purchase
import com.syvano.analytics.AnalyticsTracker
import com.syvano.core.BaseFragment2
import com.syvano.core.LifecycleCallbacks
import com.syvano.hypervpn.HyperVPN
import com.syvano.hypervpn.base.abstracts.BaseFragment
import com.syvano.hypervpn.base.core.LogItem
import com.syvano.hypervpn.base.core.VpnLogger
import com.syvano.hypervpn.base.utils.alertdialog.AlertDialogs
import com.syvano.hypervpn.mobile.activities.PremiumActivity
import com.syvano.hypervpn.mobile.views.ClickableFrameLayout
import com.syvano.purchases.PurchaseActivity
import com.syvano.purchases.Purchases
import com.syvano.purchases.PurchasesManager
import ads.AdManager
import app.consent.ConsentPrefs
import app.consent.SdkLevels
import billing.PurchaseState
import app.consent.SharedPrefsStore
import common.FragmentCallbacks
import es.dmoral.toasty.Toasty
import jp.wasabeef.blurry.Blurry

import java.util.concurrent.atomic.AtomicInteger

/*** Base activity that provides fragment launching, overlay management, blur handling, and privacy note support. */
abstract class DrawerBaseActivity : PurchaseActivity(), VpnLogger.LogListener {
    /**
     * Generates view ids and request codes.
     */
    companion object ViewIdGenerator {
        /**
         * Shared by every instance through the companion; it starts at 1, so the fallback hands
         * out 1 first and never 0.
         */
        private val idGenerator = AtomicInteger(1)
        /**
         * Last request code handed out by nextRequestCode; a plain companion field whose value is
         * shared by every instance of the activity.
         */
        var requestCode = 1
        /**
         * Returns next free view id. Uses the system generator on API 17+.
         * @return new id value
         */
        private fun nextId(): Int {
            // View.generateViewId exists from API 17, so only older devices reach the loop below.
            if (Build.VERSION.SDK_INT >= 17) return View.generateViewId()
            // Fallback: hand out increasing ids, wrapping back to 1 above 16777215.
            while (true) {
                val current = idGenerator.get()
                var next = current + 1
                if (next > 16777215) next = 1
                // compareAndSet fails if another thread moved the counter between get and set, and
                // the loop then retries, so two callers never receive the same id; the value
                // returned is the one before the increment.
                if (idGenerator.compareAndSet(current, next)) return current
            }
        }

        /**
         * Increments first, then wraps, keeping codes in 1..65535 (the lower 16 bits): from 1 the
         * first call returns 2, and 65535 becomes 65536, which is reset to 1.
         */
        fun nextRequestCode(): Int {
            requestCode++
            if (requestCode > 65535) requestCode = 1
            return requestCode
        }
    }

    /**
     * Destroy callback that fires when activity is being removed.
     */
    interface DestroyCallback {
        /**
         * Notifies activity instance was destroyed.
         * @param activity finished activity
         */
        fun onDestroyed(activity: DrawerBaseActivity)
    }

    /**
     * Resolved on the runtime instance, so it holds the subclass's simple name, not
     * DrawerBaseActivity.
     */
    val className: String = javaClass.simpleName

    /**
     * Looked up lazily from R.id.drawerLayout by addOverlayWithCallback and removeOverlay, then
     * cached; overlays are added into it.
     */
    private var drawerLayout: DrawerLayout? = null
    /**
     * Assigned only by captureBlurTarget, when an overlay with the matching id is created.
     */
    private var blurredView: View? = null
    /**
     * The bundle passed to onCreate, null on a fresh start.
     */
    private var savedState: Bundle? = null
    /**
     * Notified from onDestroy before super.onDestroy runs.
     */
    private var destroyCallback: DestroyCallback? = null

    /**
     * Returns bundle persisted before activity creation.
     * @return saved state snapshot or null
     */
    protected fun getSavedState() = savedState

    /**
     * Overrides the PurchaseActivity hook so every screen built on this class returns false.
     */
    override fun shouldCheckUpdates() = false

    /**
     * Layout resource used for this activity's content view.
     * @return layout id to inflate
     */
    @LayoutRes
    protected abstract fun getLayoutId(): Int

    /**
     * Container view id that hosts launched fragments.
     * @return container id value
     */
    @IdRes
    open fun getOverlayContainerId() = -1

    /**
     * View id that gets blurred behind shown fragments.
     * @return view id to blur
     */
    @IdRes
    open fun getBlurTargetId() = -1

    /**
     * Records the overlay as blurredView only when its id equals the fixed id compared here; other
     * overlays are not recorded.
     */
    private fun captureBlurTarget(view: View, @IdRes id: Int) {
        if (id == 2131362087) blurredView = view
    }

    /**
     * Full-size frame with the requested id; it starts non-clickable and non-focusable so touches
     * pass through until FragmentLauncher.commit enables both.
     */
    private fun createOverlayLayout(id: Int) = ClickableFrameLayout(this).apply {
        this.id = id
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        isClickable = false
        isFocusable = false
        captureBlurTarget(this, id)
    }

    /**
     * Displays privacy note bottom dialog when needed.
     */
    private fun showPrivacyNote() {
        // With a note pending, ads start only from the continue button. Otherwise non-premium
        // users get native ads at once, and premium users get neither.
        if (ConsentPrefs.isPrivacyNotePending()) {
            AlertDialogs.createBuilder(this)
                .addCustomView(R.layout.privacy_note)
                .setTitleRes(R.string.privacy_note_title)
                .setMessageRes(R.string.privacy_note_message)
                .setButtonLayout(AlertDialogs.ButtonLayout.VERTICAL_BUTTONS)
                .setGravity(Gravity.BOTTOM)
                .setCancelable(true)
                .disableNegativeAutoDismiss()
                .setPositiveButton(R.string.privacy_note_continue) { dialog, _ ->
                    AnalyticsTracker.createPrefixedEvent(applicationContext, "Home_privacy_note_CFF_click").log()
                    // Agreement is recorded before ads are loaded and native ads are initialised.
                    ConsentPrefs.markPrivacyPolicyAgreed()

                    // If getInstance returns null, only native ads are initialised.
                    AdManager.getInstance()?.loadAds(this)
                    (application as HyperVPN).initNativeAds()
                    // Dismissed explicitly here. The builder disables auto dismiss for the
                    // negative button, so choosing upgrade leaves the dialog in place behind
                    // PremiumActivity.
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.privacy_note_upgrade) { _, _ ->
                    AnalyticsTracker.createPrefixedEvent(applicationContext, "Home_privacy_note_upgrade_click").log()
                    // Tracking events are reset and then tagged with the note as source before the
                    // premium screen opens.
                    PurchasesManager.clearTrackingEvents()
                    PurchasesManager.addTrackingEvent("privacy_note")
                    startActivity(Intent(this, PremiumActivity::class.java))
                }
                .setIconRes(R.drawable.ic_privacy_note)
                .setCornerStyle(AlertDialogs.CornerStyle.NO_CORNERS)
                .show()
            // Logged when the dialog is shown, not when the user answers it.
            AnalyticsTracker.createPrefixedEvent(applicationContext, "Home_privacy_note_view").log()
        } else if (!PurchasesManager.isPremiumActive()) {
            (application as HyperVPN).initNativeAds()
        }
    }

    /**
     * Returns blur flag from resources.
     * @return true when blur is enabled
     */
    private fun isBlurEnabled() = resources.getBoolean(R.bool.blur_enabled)

    /**
     * Applies blur to the supplied host view hierarchy.
     * @param targetView host container
     * @param duration blur duration in millis
     */
    @SuppressLint("NewApi")
    private fun blurViewGroup(targetView: View?, duration: Int) {
        // Targets that are not a ViewGroup, including null, are ignored.
        if (targetView is ViewGroup) {
            try {
                // If Blurry throws, the catch inflates blur_overlay with the same class-name tag.
                // Either way the group ends up with a tagged child that the lookup below,
                // clearBlur and onSaveInstanceState search for.
                Blurry.with(this).radius(5).sampling(4).color(Color.parseColor("#c4ffffff")).animate(duration).onto(targetView)
            } catch (e: Exception) {
                val blurOverlay = LayoutInflater.from(this).inflate(R.layout.blur_overlay, targetView, false).apply {
                    tag = Blurry::class.java.simpleName
                }
                targetView.addView(blurOverlay)
            }
            // The tagged layer gets a fresh view id. If blur is enabled and the device runs
            // Lollipop or later, it also gets a 3dp elevation: at density 2.0 that is 6 pixels.
            targetView.findViewWithTag<View>(Blurry::class.java.simpleName)?.run {
                id = ViewIdGenerator.nextId()
                if (isBlurEnabled() && SdkLevels.isLollipop()) elevation = resources.displayMetrics.density * 3f
            }
        }
    }

    private fun clearBlur(target: View?) {
        // Blurry.delete removes the tagged blur child from the group; null and non-group targets
        // are skipped.
        target?.let { if (it is ViewGroup) Blurry.delete(it) }
    }

    /**
     * Purchase outcomes are ignored at this level; subclasses may override them.
     */
    override fun onPurchaseUpdated(purchase: Purchase?) {}
    override fun onPurchaseCancelled(purchase: Purchase?) {}
    override fun onPurchaseFailed(purchase: Purchase?) {}

    /**
     * Empty hooks called by onPurchaseStateChanged for screens to override.
     */
    open fun onAccountHoldDetected(purchase: Purchase?) {}
    open fun onGracePeriodDetected(purchase: Purchase?) {}
    open fun onPausedSubscriptionDetected(purchase: Purchase?) {}

    /**
     * Hands the subscription states the screens act on to their callbacks.
     */
    override fun onPurchaseStateChanged(purchaseState: PurchaseState) {
        super.onPurchaseStateChanged(purchaseState)
        // Only the first matching branch runs, checked in the order hold, grace, paused. The state
        // comes from Purchases queries; purchaseState only supplies the purchase passed on.
        when {
            Purchases.isAccountOnHold() -> onAccountHoldDetected(purchaseState.purchase)
            Purchases.isInGracePeriod() -> onGracePeriodDetected(purchaseState.purchase)
            Purchases.isSubscriptionPaused() -> onPausedSubscriptionDetected(purchaseState.purchase)
        }
    }
    /**
     * Final and empty, so log items delivered to this listener are dropped for every subclass.
     */
    final override fun onLog(item: LogItem) {}

    override fun finish() {
        setResult(requestCode, intent)
        super.finish()
    }

    /**
     * Delegates to the application context, so preferences opened by name here are the same files
     * the application uses.
     */
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = application.getSharedPreferences(name, mode)

    /**
     * Called once, from the global layout listener set in onCreate, after the content is first
     * laid out.
     */
    protected open fun onLayoutReady(view: View) {}

    /**
     * Called right after setContentView in onCreate, even while the content is still hidden by the
     * startup intent chain.
     */
    protected abstract fun onContentReady()

    /**
     * Intent started for result before the content is shown.
     * @return intent to start, or null to show the content right away
     */
    protected abstract fun createResultIntent(): Intent?

    private var pendingView: View? = null

    /**
     * Content view kept hidden until the startup intent flow finishes.
     */
    protected fun getPendingView() = pendingView

    /**
     * Searches the activity first, then the cached drawerLayout. A missing overlay is not an
     * error, and the callback runs whether or not anything was removed.
     */
    fun removeOverlay(id: Int, callback: Runnable?) {
        var overlay = findViewById<View>(id)
        if (null == overlay) {
            if (null == drawerLayout) {
                drawerLayout = findViewById(R.id.drawerLayout)
            }
            overlay = drawerLayout!!.findViewById(id)
        }
        if (null != overlay && overlay.parent is ViewManager) {
            (overlay.parent as ViewManager).removeView(overlay)
        }
        callback?.run()
    }

    fun addOverlay(id: Int) {
        addOverlayWithCallback(id, null)
    }

    /**
     * Creates nothing if a view with this id already exists, so repeated calls do not stack
     * overlays; the callback runs in both cases.
     */
    fun addOverlayWithCallback(id: Int, callback: Runnable?) {
        var overlay = findViewById<View>(id)
        if (null == overlay) {
            if (null == drawerLayout) {
                drawerLayout = findViewById(R.id.drawerLayout)
            }
            overlay = createOverlayLayout(id)
            // New overlays are appended as the drawer's last child, on top of its existing
            // children.
            drawerLayout!!.addView(overlay)
        }
        callback?.run()
    }

    /**
     * Passes false, so the pop is only queued and not executed immediately.
     */
    protected fun handleBackNavigation() = popBackStackSafely(false)

    /**
     * Pops back stack if possible and clears blur on the blur target.
     * @param allowStateLoss when true, pending transactions are executed immediately
     * @return true when stack popped
     */
    protected fun popBackStackSafely(allowStateLoss: Boolean): Boolean {
        // Blur is cleared before popping, even if the pop then throws. An empty back stack leaves
        // the blur untouched and returns false.
        if (supportFragmentManager.backStackEntryCount > 0) {
            clearBlur(findViewById(getBlurTargetId()))
            try {
                supportFragmentManager.popBackStack()
                if (allowStateLoss) supportFragmentManager.executePendingTransactions()
                return true
            } catch (ex: IllegalStateException) {}
        }
        return false
    }

    /**
     * Shows toast message using shared factory.
     * @param resId message resource
     */
    open fun showToast(@StringRes resId: Int) {
        // Uses the application context, and any exception from building or showing the toast is
        // ignored.
        try {
            Toasty.custom(
                applicationContext,
                getString(resId),
                R.drawable.ic_toast,
                resources.getColor(R.color.toast_tint),
                Toast.LENGTH_LONG,
                false,
                true
            ).show()
        } catch (e: Exception) {
        }
    }

    /**
     * Creates a launcher that shows the fragment in the overlay container.
     * @param fragment fragment to show
     * @param callbacks callbacks handed to the fragment
     * @return launcher builder reference
     */
    protected fun launchFragment(fragment: BaseFragment, callbacks: FragmentCallbacks) =
        FragmentLauncher(fragment, callbacks)

    /**
     * Restarts the startup intent while one is provided; otherwise reveals the hidden content.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A finishing activity neither updates its intent nor advances the chain.
        if (isFinishing) return
        // The result's action replaces this activity's intent action. It becomes empty when data
        // or its action is null.
        intent?.action = data?.action ?: ""
        // Once the content has been revealed, later results start no more intents.
        if (pendingView == null) return
        // createResultIntent is asked again after every result, so the chain continues until it
        // returns null. The content is then made opaque and the privacy note shown, once.
        val intent = createResultIntent()
        if (null != intent) startActivityForResult(intent, ViewIdGenerator.nextRequestCode()) else {
            pendingView?.apply {
                alpha = 1f
                showPrivacyNote()
            }
            // Clearing this ends the chain for any later results.
            pendingView = null
        }
    }

    override fun onBackPressed() {
        if (!handleBackNavigation()) {
            // Reached only when nothing was popped. The gift and bargain tracking tags are removed
            // before default back handling, which may finish the activity.
            PurchasesManager.removeTrackingEvent("gift")
            PurchasesManager.removeTrackingEvent("Bargain_popup_buy")
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracking events are reset on every creation, including recreation after a configuration
        // change.
        PurchasesManager.clearTrackingEvents()
        // Prefs are initialised before super.onCreate runs.
        if (!SharedPrefsStore.isPrefsReady()) SharedPrefsStore.initPrefs(applicationContext)
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        val view = LayoutInflater.from(this).inflate(getLayoutId(), null)
        if (SdkLevels.isMarshmallow()) {
            // Lets content draw behind the system bars with stable insets; applied only when
            // SdkLevels reports Marshmallow or later.
            view.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first, so onLayoutReady runs for the first layout
                // pass only.
                if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                onLayoutReady(view)
            }
        })
        // Stays true when restoring or when no startup intent is given. False hands the privacy
        // note over to onActivityResult.
        var privacyReady = true
        if (savedInstanceState == null) {
            val intent = createResultIntent()
            if (null != intent) {
                privacyReady = false
                // Alpha 0 keeps the view in layout but invisible until onActivityResult ends the
                // chain.
                view.alpha = 0f
                pendingView = view
                startActivityForResult(intent, ViewIdGenerator.nextRequestCode())
            }
        }
        setContentView(view)
        onContentReady()
        // Restores blur recorded by onSaveInstanceState. If the target is not yet attached, blur
        // waits for its first layout pass.
        if (null != savedInstanceState && savedInstanceState.getBoolean("isViewBlurred", false)) {
            val blurTarget = findViewById<View>(getBlurTargetId())
            if (blurTarget != null) {
                if (ViewCompat.isAttachedToWindow(blurTarget)) blurViewGroup(blurTarget, 300) else {
                    val observer = blurTarget.viewTreeObserver
                    if (observer != null) {
                        observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                if (blurTarget.viewTreeObserver.isAlive) blurTarget.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                blurViewGroup(blurTarget, 300)
                            }
                        })
                    }
                }
            }
        }
        // Skipped while the startup chain runs; onActivityResult shows the note when the chain
        // ends.
        if (privacyReady) showPrivacyNote()
    }

    /**
     * The callback is notified before the parent's teardown.
     */
    override fun onDestroy() {
        destroyCallback?.onDestroyed(this)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Stores whether screen currently blurred.
     * @param outState target bundle
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Blur is detected by any view under the decor view that carries the Blurry tag, not only
        // by the blur target.
        outState.putBoolean("isViewBlurred", window?.decorView?.findViewWithTag<View>(Blurry::class.java.simpleName) != null)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Builder that replaces the fragment in the overlay container when committed.
     */
    inner class FragmentLauncher(private val fragment: BaseFragment, callbacks: FragmentCallbacks) {
        /**
         * Only addToBackStack has a setter. The other fields keep these defaults, so commit sets
         * no custom animations, adds no blur and does not execute pending transactions.
         */
        private var addToBackStack = false
        private var executePending = false
        private var blurOnShow = false
        private var blurDuration = 300
        private var enterAnimation = -1
        private var exitAnimation = -1

        init {
            // Registered when the launcher is built, so the overlay is hidden whenever this
            // fragment later detaches.
            fragment.addLifecycleCallbacks(object : LifecycleCallbacks<BaseFragment2> {
                /**
                 * Hides overlay after fragment is destroyed.
                 * @param source fragment reporting the event
                 */
                override fun onHostDetach(source: BaseFragment2) {
                    // Touch handling is turned off on the next frame, and the container is set to
                    // GONE 300 ms later.
                    val overlayHost = findViewById<View>(getOverlayContainerId()) ?: return
                    overlayHost.post {
                        overlayHost.isClickable = false
                        overlayHost.isFocusable = false
                    }
                    overlayHost.postDelayed({ overlayHost.visibility = View.GONE }, 300L)
                }
            })
            fragment.setCallbacks(callbacks)
            // Instance retention is turned off for the launched fragment.
            fragment.setRetainInstance(false)
        }

        /**
         * Marks whether current transaction should be added to the back stack.
         * @param state enable back stack
         * @return same launcher instance
         */
        fun setAddToBackStack(state: Boolean): FragmentLauncher {
            this.addToBackStack = state
            return this
        }

        fun commit() {
            // Does nothing when no container id is defined (-1) or the activity is finishing.
            if (getOverlayContainerId() == -1 || isFinishing) return
            val manager = supportFragmentManager
            try {
                manager.beginTransaction().apply {
                    if (enterAnimation != -1 && exitAnimation != -1) {
                        setCustomAnimations(enterAnimation, exitAnimation, enterAnimation, exitAnimation)
                    }
                    // The fragment's className serves both as the fragment tag and as the back
                    // stack entry name.
                    replace(getOverlayContainerId(), fragment, fragment.className)
                    if (addToBackStack) addToBackStack(fragment.className)
                    // The container is made visible and touchable, undoing the state left by
                    // createOverlayLayout and onHostDetach.
                    findViewById<View>(getOverlayContainerId())?.apply {
                        isClickable = true
                        isFocusable = true
                        visibility = View.VISIBLE
                    }
                    // Committing with state loss allowed means the commit still goes through after
                    // onSaveInstanceState, but the transaction may be lost on restore.
                    commitAllowingStateLoss()
                    // Blur requires blurDuration above 100; the default 300 passes.
                    if (blurOnShow && blurDuration > 100) blurViewGroup(findViewById(getBlurTargetId()), blurDuration)
                    if (executePending) manager.executePendingTransactions()
                }
            } catch (e: Exception) {
            }
        }
    }
}
