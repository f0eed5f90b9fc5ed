/*
 * Runs the subscription screen. On each resume it closes itself if a purchase already exists;
 * otherwise it takes the application's Firebase user and database reference, shows plan sections
 * from the stored premiumStatus, and wires the purchase, trial, invite and close controls.
 * Purchase taps start a flow through Purchases, lock the buttons for three seconds and register a
 * one-shot PurchaseListener that logs analytics and then unregisters itself. The invite path shows
 * a progress dialog, signs in anonymously when no user is known, builds a short dynamic link and
 * hands it to ReferralActivity. The success, failure and twelve-second timeout paths all close the
 * dialog through dismissDialog.
 */
package com.syvano.hypervpn.mobile.activities

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat

import app.activity.DrawerBaseActivity

import billing.PurchaseListener

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.syvano.analytics.AnalyticsTracker
import com.syvano.hypervpn.HyperVPN
import com.syvano.hypervpn.R
import com.syvano.hypervpn.mobile.awardreferral.DynamicLinkUtils
import com.syvano.purchases.PriceTextViews
import com.syvano.purchases.Purchases
import com.syvano.purchases.SavingsTextUpdater
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

import app.consent.SharedPrefsStore

class PremiumActivity : DrawerBaseActivity() {

    /**
     * Assigned only when createReferralLink has to sign in anonymously.
     */
    private var firebaseAuth: FirebaseAuth? = null
    /**
     * Anonymous user taken from authTask in createReferralLinkAfterAuth. It is separate from
     * currentUser, which onResume copies from the application.
     */
    private var user: FirebaseUser? = null
    /**
     * Refreshed from the application on every onResume. When it is null, loadUserData attaches no
     * listener and createReferralLink signs in instead.
     */
    private var currentUser: FirebaseUser? = null
    /**
     * Assigned only while currentUser is non-null. If a later resume finds no user, the reference
     * keeps its earlier value.
     */
    private var database: DatabaseReference? = null
    /**
     * Last premiumStatus string read from the database. Null leaves the plan sections as the
     * layout set them.
     */
    private var premiumStatus: String? = null
    /**
     * Pending anonymous sign-in. createReferralLinkAfterAuth reads its result only after the task
     * reports complete.
     */
    private var authTask: Task<AuthResult>? = null
    /**
     * Holds at most one live dialog, because showProgressDialog builds a new one only when none is
     * showing.
     */
    private var progressDialog: Dialog? = null
    /**
     * Stays as its initial value until an intent carries "com.syvano.hypervpn.REDIRECT_EXTRA".
     */
    private var redirectUrl: String = ""
    /**
     * Runs only the dialog timeout. mainHandler, further down, restores click listeners.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by showProgressDialog so that a dialog still closes when no link result ever arrives.
     */
    private val dismissRunnable = Runnable { dismissDialogFromRunnable() }

    /**
     * Dismisses only when the dialog is showing, the activity is not finishing and the dialog's
     * decor view is still attached to a window. If any of these checks fails, the call does
     * nothing. That lets success, failure and the timeout each call it without knowing which one
     * ran first.
     */
    private fun dismissDialog() {
        progressDialog.let { pd ->
            if (pd?.isShowing == true && !isFinishing && (pd.window?.decorView?.let(ViewCompat::isAttachedToWindow) == true))
                pd.dismiss()
        }
    }

    /**
     * Main-looper handler for the three-second delays that put purchase and trial listeners back.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The period and trial rows use optional lookups, so a layout without them simply skips them.
     * The close and invite views must exist, or the !! throws. Each call replaces the listeners
     * set by the one before.
     */
    private fun setupClickListeners() {
        findViewById<View?>(R.id.shortPeriodLayout)?.setOnClickListener(shortPeriodClickListener)
        findViewById<View>(R.id.longPeriodLayout)?.setOnClickListener(longPeriodClickListener)
        findViewById<View>(R.id.closeButton)!!.setOnClickListener(this::onCloseClick)
        findViewById<View>(R.id.inviteLayout)!!.setOnClickListener(this::onInviteClick)
        // Trial button logic
        findViewById<View?>(R.id.trialButton)?.setOnClickListener(object : View.OnClickListener {
            // Puts this same anonymous listener back on the tapped view once the lockout ends.
            private fun restoreClickListener(view: View?, listener: View.OnClickListener) {
                view?.setOnClickListener(listener)
            }

            // Starts the trial purchase, logs the tap with the trial SKU and registers a result
            // listener. It then clears its own click listener, so further taps do nothing until
            // the delayed restore runs.
            override fun onClick(view: View?) {
                Purchases.buyTrial(this@PremiumActivity)
                AnalyticsTracker.createPrefixedEvent(this@PremiumActivity, "Subscription_Screen_trial_button_click")
                    .addParam("sku_name", Purchases.getTrialSku()).log()
                // Each tap adds a new listener, and each one removes itself after its first
                // billing callback.
                Purchases.addPurchaseListener(TrialPurchaseListener(this@PremiumActivity))

                view?.setOnClickListener(null)

                // After 3000 ms the listener is restored on the same view reference that was
                // tapped.
                mainHandler.postDelayed(
                    {
                        restoreClickListener(view, this)
                    },
                    3000L
                )
            }
        })
    }

    /**
     * Goes through onBackPressed, so a close tap logs both its own event and the close event, and
     * gets the task-root redirect.
     */
    private fun onCloseClick(view: View) {
        AnalyticsTracker.createPrefixedEvent(applicationContext, "Subscription_Screen_Close_click").log()
        onBackPressed()
    }

    /**
     * The row stays unclickable until createReferralLink or createReferralLinkAfterAuth reports
     * success, or onInviteLinkFailed runs; each of those makes it clickable again.
     */
    private fun onInviteClick(v: View?) {
        AnalyticsTracker.createPrefixedEvent(applicationContext, "Subscription_Screen_Invite_click").log()
        runOnUiThread { makeUnclickable(v) }
        showProgressDialog()
        createReferralLink()
    }

    private fun makeUnclickable(v: View?) {
        v?.isClickable = false
    }

    /**
     * One-shot billing listener for the trial. It logs the purchase-dialog event only when the
     * response is OK or USER_CANCELED, and it unregisters on every callback, whatever the code.
     */
    private class TrialPurchaseListener(private val activity: PremiumActivity) :
        PurchaseListener {
        override fun onPurchasesUpdatedCallback(
            billingResult: BillingResult?,
            purchases: MutableList<Purchase?>?
        ) {
            super.onPurchasesUpdatedCallback(billingResult, purchases)
            // A null BillingResult makes both flags false, so no event is logged for it.
            val purchaseSuccess =
                billingResult != null && billingResult.responseCode == BillingResponseCode.OK
            val purchaseCanceled =
                billingResult != null && billingResult.responseCode == BillingResponseCode.USER_CANCELED
            if (purchaseSuccess || purchaseCanceled) {
                AnalyticsTracker.createPrefixedEvent(activity, "Sub_Scr_TrialPer_PurchaseDialog_view")
                    .addParam("sku_name", Purchases.getTrialSku()).log()
            }

            // Removal follows every callback, so a single listener never reports twice.
            Purchases.removePurchaseListener(this)
        }

        /**
         * Left empty because this listener acts only on the raw billing callback.
         */
        override fun onPurchasesUpdated(purchased: Boolean, cancelled: Boolean) {
        }
    }

    /**
     * Makes the toolbar visible and the action bar, attaches a status listener when both user and
     * reference are known, and hides the standard plan row when SharedPrefsStore is disabled. It
     * then wires the click listeners.
     */
    private fun loadUserData() {
        // Sets the toolbar only when no action bar is installed yet, because onResume can run this
        // method many times.
        if (supportActionBar == null) setSupportActionBar(findViewById<Toolbar?>(R.id.toolbar))
        var toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.visibility = View.VISIBLE

        currentUser?.let { user ->
            database?.let { db ->
                db.child(user.uid).push()
                // The listener is attached to db itself, so every change delivers a snapshot of
                // the whole reference, and premiumStatus is read from its top level. Each call of
                // loadUserData attaches another listener.
                db.addValueEventListener(object : com.google.firebase.database.ValueEventListener {
                    override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
                        // When the key is missing the value is null, and showSubscriptionPlan is
                        // not called.
                        premiumStatus = snapshot.child("premiumStatus").value as String?
                        premiumStatus?.let {
                            showSubscriptionPlan(it)

                        }
                    }

                    // Cancellation is ignored, and the plan views keep their current state.
                    override fun onCancelled(error: com.google.firebase.database.DatabaseError) {
                    }
                })
            }
        }
        // Checked on every call, so the row is hidden again after each resume while the store
        // stays disabled.
        if (!SharedPrefsStore.isEnabled()) {
            findViewById<RelativeLayout>(R.id.standardPlanLayout)!!.visibility = View.GONE
        }
        setupClickListeners()
    }


    /**
     * The elvis branch runs only when currentUser is null, because also returns the non-null user
     * otherwise. A successful sign-in continues in createReferralLinkAfterAuth, and a failed one
     * reaches onInviteLinkFailed.
     */
    private fun createReferralLink() {// Signs in first when there is no current user.
        currentUser?.also {
            // The deep link joins baseUrl, postFix and the uid, so each user's link carries their
            // own uid.
            DynamicLinkUtils.generateContentLink(it.uid)
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(DynamicLinkUtils.baseUrl + "${DynamicLinkUtils.postFix}" + it.uid))
                .setDomainUriPrefix(DynamicLinkUtils.domain)
                .setGoogleAnalyticsParameters(
                    DynamicLink.GoogleAnalyticsParameters.Builder()
                        .setSource("referral_button")
                        .setMedium("drateza_vpn")
                        .setCampaign("referral_campaign")
                        .build()
                )
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder("com.syvano.hypervpn").build())
                .buildShortDynamicLink()
                .addOnSuccessListener { shortDynamicLink ->
                    dismissDialog()
                    // Undoes the makeUnclickable call from onInviteClick.
                    runOnUiThread {
                        findViewById<LinearLayout>(R.id.inviteLayout)!!.isClickable = true
                    }
                    openReferral(shortDynamicLink.shortLink!!)
                }
                .addOnFailureListener { onInviteLinkFailed(it) }
        } ?: FirebaseAuth.getInstance().also {
            firebaseAuth = it
            // Stored so that createReferralLinkAfterAuth can read the signed-in user from the
            // completed task.
            authTask = it
                .signInAnonymously()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // An unsuccessful task skips this call. The failure listener below then
                        // handles it.
                        createReferralLinkAfterAuth()
                    }
                }
                .addOnFailureListener { onInviteLinkFailed(it) }
        }
    }

    /**
     * Starts the short-period purchase and clears both period listeners for 3000 ms, so neither
     * plan can start a second flow in that window. The delayed block restores the listeners by
     * reading these two properties again.
     */
    private val shortPeriodClickListener: View.OnClickListener = View.OnClickListener { view ->
        Purchases.buyShortPeriod(this)
        // Disable click listener immediately
        findViewById<View?>(R.id.shortPeriodLayout)?.setOnClickListener(null)
        findViewById<View?>(R.id.longPeriodLayout)?.setOnClickListener(null)
        // Re-enable the period buttons after 3 seconds
        mainHandler.postDelayed(
            {
                findViewById<View?>(R.id.shortPeriodLayout)?.setOnClickListener(shortPeriodClickListener)
                findViewById<View?>(R.id.longPeriodLayout)?.setOnClickListener(longPeriodClickListener)
            },
            3000L
        )
        AnalyticsTracker.createPrefixedEvent(this, "Subscription_Screen_ShortPeriod_click")
            .addParam("sku_name", Purchases.getShortPeriodSku()).log()
        // A one-shot listener like TrialPurchaseListener that logs the short-period event instead.
        // Each tap registers a new one.
        Purchases.addPurchaseListener(object : PurchaseListener {
            override fun onPurchasesUpdatedCallback(
                billingResult: BillingResult?,
                purchases: MutableList<Purchase?>?
            ) {
                super.onPurchasesUpdatedCallback(billingResult, purchases)
                val purchaseSuccess =
                    billingResult != null && billingResult.responseCode == BillingResponseCode.OK
                val purchaseCanceled =
                    billingResult != null && billingResult.responseCode == BillingResponseCode.USER_CANCELED
                if (purchaseSuccess || purchaseCanceled) {
                    AnalyticsTracker.createPrefixedEvent(this@PremiumActivity, "Sub_Scr_ShortPer_PurchaseDialog_view")
                        .addParam("sku_name", Purchases.getShortPeriodSku()).log()
                }
                Purchases.removePurchaseListener(this)
            }
        })
    }

    /**
     * Returns true when a dialog is shown and also when one is already showing and nothing is
     * done. The return inside the inline also lambda exits this method with false if finding the
     * message view or calling show() throws. onInviteClick ignores the result.
     */
    private fun showProgressDialog(): Boolean = true.also { _ ->
        if (!(progressDialog?.isShowing ?: false)) {
            // A new Dialog replaces the reference each time no dialog is showing.
            progressDialog = Dialog(this)
            progressDialog?.run {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                // Back presses and outside taps cannot close the dialog; only dismissDialog does.
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setContentView(R.layout.dialog_progress_bar)
                // Set up dismiss listener
                setOnDismissListener {
                }

                // If this block throws, the timeout below is never posted.
                try {
                    findViewById<TextView>(R.id.progressMessage)!!.setText(R.string.progress_creating_referral_link)
                    show()
                    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                } catch (e: Exception) {
                    return false
                }
                // Twelve seconds later dismissRunnable closes the dialog if no link result closed
                // it first. The runnable is never removed, so after an earlier success it finds
                // nothing showing and does nothing.
                handler.postDelayed(dismissRunnable, 12000L)
            }
        }
    }

    private fun dismissDialogFromRunnable() {
        dismissDialog()
    }

    /**
     * Mirror of shortPeriodClickListener for the long-period SKU. It locks and restores the same
     * two rows.
     */
    private val longPeriodClickListener: View.OnClickListener = View.OnClickListener { v ->
        Purchases.buyLongPeriod(this)
        // Disable click listener immediately
        findViewById<View?>(R.id.shortPeriodLayout)?.setOnClickListener(null)
        findViewById<View?>(R.id.longPeriodLayout)?.setOnClickListener(null)
        // Re-enable the period buttons after 3 seconds
        mainHandler.postDelayed(
            {
                findViewById<View?>(R.id.shortPeriodLayout)?.setOnClickListener(shortPeriodClickListener)
                findViewById<View?>(R.id.longPeriodLayout)?.setOnClickListener(longPeriodClickListener)
            },
            3000L
        )
        AnalyticsTracker.createPrefixedEvent(this, "Subscription_Screen_LongPeriod_click")
            .addParam("sku_name", Purchases.getLongPeriodSku()).log()
        Purchases.addPurchaseListener(object : PurchaseListener {
            override fun onPurchasesUpdatedCallback(
                billingResult: BillingResult?,
                purchases: MutableList<Purchase?>?
            ) {
                super.onPurchasesUpdatedCallback(billingResult, purchases)
                val purchaseSuccess =
                    billingResult != null && billingResult.responseCode == BillingResponseCode.OK
                val purchaseCanceled =
                    billingResult != null && billingResult.responseCode == BillingResponseCode.USER_CANCELED
                if (purchaseSuccess || purchaseCanceled) {
                    AnalyticsTracker.createPrefixedEvent(this@PremiumActivity, "Sub_Scr_LongPer_PurchaseDialog_view")
                        .addParam("sku_name", Purchases.getLongPeriodSku()).log()
                }
                Purchases.removePurchaseListener(this)
            }

            // Left empty; only the raw billing callback above logs anything.
            override fun onPurchasesUpdated(purchased: Boolean, cancelled: Boolean) {
            }
        })
    }

    /**
     * An empty plan changes nothing. Exactly "Standard" (case-sensitive) shows the standard plan
     * view and row, hides the invite views and uses the plan as the title. Any other value shows
     * the invite info and row with the upgrade title. For example, "standard" in lower case takes
     * the second branch.
     */
    private fun showSubscriptionPlan(plan: String) {
        if (plan.isNotEmpty()) {
            if (plan == "Standard") {
                findViewById<View>(R.id.inviteInfoView)!!.visibility = View.GONE
                findViewById<View>(R.id.standardPlanView)!!.visibility = View.VISIBLE
                findViewById<View>(R.id.inviteLayout)!!.visibility = View.GONE
                findViewById<TextView>(R.id.planTitleText)!!.text = plan
                findViewById<RelativeLayout>(R.id.standardPlanLayout)!!.visibility = View.VISIBLE

            } else {
                findViewById<View>(R.id.standardPlanLayout)!!.visibility = View.GONE
                findViewById<View>(R.id.inviteInfoView)!!.visibility = View.VISIBLE
                findViewById<View>(R.id.standardPlanView)!!.visibility = View.GONE
                findViewById<View>(R.id.inviteLayout)!!.visibility = View.VISIBLE
                findViewById<TextView>(R.id.planTitleText)!!.text = getString(R.string.sub_upgrade_short_title)
            }
        }
    }

    /**
     * Called only after a successful sign-in. With no stored user, it takes the user from the
     * completed authTask, stores it and builds the same link as createReferralLink. If authTask is
     * null or not yet complete, nothing happens and the dialog waits for its timeout. With a
     * stored user, it builds the link for that user without reading the task.
     */
    private fun createReferralLinkAfterAuth() {
        user.let { user ->
            if (user == null) {
                authTask?.let {
                    if (it.isComplete) {
                        // result is read only after isComplete. A later sign-in then takes the
                        // else branch and reuses this stored user rather than the newer one.
                        this.user = it.result.user
                        DynamicLinkUtils.generateContentLink(this.user!!.uid)
                        FirebaseDynamicLinks.getInstance().createDynamicLink()
                            .setLink(
                                Uri.parse(
                                    DynamicLinkUtils.baseUrl + "${DynamicLinkUtils.postFix}" +
                                            this.user!!.uid
                                )
                            )
                            .setDomainUriPrefix(DynamicLinkUtils.domain)
                            .setGoogleAnalyticsParameters(
                                DynamicLink.GoogleAnalyticsParameters.Builder()
                                    .setSource("referral_button")
                                    .setMedium("drateza_vpn")
                                    .setCampaign("referral_campaign")
                                    .build()
                            )
                            .setAndroidParameters(DynamicLink.AndroidParameters.Builder("com.syvano.hypervpn").build())
                            .buildShortDynamicLink()
                            .addOnSuccessListener { shortDynamicLink ->
                                dismissDialog()
                                // Makes the invite row clickable again, as the direct path does.
                                runOnUiThread {
                                    findViewById<LinearLayout>(R.id.inviteLayout)!!.isClickable = true
                                }
                                openReferral(shortDynamicLink.shortLink!!)
                            }
                            .addOnFailureListener { onInviteLinkFailed(it) }
                    }
                }
            } else {
                // In this branch `this.user` equals `user`, so both reads give the same uid
                // value.
                DynamicLinkUtils.generateContentLink(user.uid)
                FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(DynamicLinkUtils.baseUrl + "${DynamicLinkUtils.postFix}" + this.user!!.uid))
                    .setDomainUriPrefix(DynamicLinkUtils.domain)
                    .setGoogleAnalyticsParameters(
                        DynamicLink.GoogleAnalyticsParameters.Builder()
                            .setSource("referral_button")
                            .setMedium("drateza_vpn")
                            .setCampaign("referral_campaign")
                            .build()
                    )
                    .setAndroidParameters(DynamicLink.AndroidParameters.Builder("com.syvano.hypervpn").build())
                    .buildShortDynamicLink()
                    .addOnSuccessListener { shortDynamicLink ->
                        dismissDialog()
                        runOnUiThread {
                            findViewById<LinearLayout>(R.id.inviteLayout)!!.isClickable = true
                        }
                        openReferral(shortDynamicLink.shortLink!!)
                    }
                    .addOnFailureListener { onInviteLinkFailed(it) }
            }
        }
    }

    /**
     * A failed sign-in or link build closes the progress dialog and lets the invite row be tapped again.
     */
    private fun onInviteLinkFailed(f: Exception) {
        // Logs only the exception's cause, which can be null, and not the exception itself.
        Log.i(className, "onInviteClick: " + f.cause)
        dismissDialog()
        runOnUiThread { findViewById<LinearLayout>(R.id.inviteLayout)!!.isClickable = true }
    }

    /**
     * ReferralActivity receives the link as a string under the "referralShortLink" extra.
     */
    private fun openReferral(shortDynamicLink: Uri) {
        val intent = Intent(this, ReferralActivity::class.java)
        intent.putExtra("referralShortLink", shortDynamicLink.toString())
        startActivity(intent)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_premium
    }

    override fun getDefaultEventName(): String {
        return ""
    }

    /**
     * Handed to the base class as the target event name. It changes only when onContentReady or
     * onNewIntent finds the redirect extra.
     */
    override fun getTargetEventName(): String {
        return redirectUrl
    }

    /**
     * Reads the redirect extra from the launching intent and logs the screen view.
     */
    override fun onContentReady() {
        intent?.getStringExtra("com.syvano.hypervpn.REDIRECT_EXTRA")?.let {
            redirectUrl = it
        }
        AnalyticsTracker.createPrefixedEvent(this, "Subscription_Screen_view").log()
    }

    override fun createResultIntent(): Intent? {
        return null
    }

    /**
     * When this screen is the only activity in its task, it first starts MainActivity with
     * NEW_TASK, CLEAR_TOP and a fixed action, so leaving lands on the main screen instead of
     * ending the task.
     */
    override fun onBackPressed() {
        AnalyticsTracker.createPrefixedEvent(applicationContext, "Subscription_Screen_close").log()
        if (isTaskRoot) {
            val i = Intent(this, MainActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            i.action = "notif_tryfaster"
            startActivity(i)
            super.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * A back key press logs its own event and then goes through onBackPressed, which logs the
     * close event too. Returning true stops any further handling of the key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AnalyticsTracker.createPrefixedEvent(applicationContext, "Subscription_Screen_Back_click").log()
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Picks up a redirect extra from a relaunch; without the extra, the previous value stays.
     */
    override fun onNewIntent(intent: Intent?) {
        intent?.getStringExtra("com.syvano.hypervpn.REDIRECT_EXTRA")?.let {
            redirectUrl = it
        }
        super.onNewIntent(intent)
    }

    /**
     * This is the persistable-state overload of onCreate; onResume repeats the purchase check on
     * every resume regardless.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        if (Purchases.isPurchased()) {
            finish()
        }
    }

    /**
     * Reads the user and reference from the application again on every resume, so a sign-in made
     * elsewhere is picked up. It then reloads the plan data and listeners, or finishes when a
     * purchase exists.
     */
    override fun onResume() {
        super.onResume()

        if (!Purchases.isPurchased()) {

            Log.i(className, "onCreate: ${(application as HyperVPN).firebaseUser}")
            currentUser = (application as HyperVPN).firebaseUser
            Log.i("PremiumActivity", "onCreate: $currentUser")
            if (currentUser != null) {
                // Set only while a user exists; otherwise the field keeps its earlier value.
                database = (application as HyperVPN).userRef

            }
            loadUserData()

            // loadUserData has already bound these listeners; this call binds them a second time
            // with the same handlers.
            setupClickListeners()
        } else {

            finish()
        }
    }

    /**
     * Binds the short and long price and period texts, the section header views and the discount
     * text once purchase details are ready. The list parameter itself is not read here.
     */
    override fun onPurchasesReady(list: List<SkuDetails>?) {
        // SavingsTextUpdater gets the long-period SKU first and the short-period SKU second, with
        // price amounts shown and caps, suffix and parentheses turned off.
        Purchases.priceSetup(this)
            .setMonthlyPriceView(findViewById<AppCompatTextView>(R.id.shortPriceText))
            .setLifetimePriceView(findViewById<AppCompatTextView>(R.id.longPriceText))
            .setMonthlyDetailView(findViewById<AppCompatTextView>(R.id.shortPeriodText))
            .setLifetimeDetailView(findViewById<AppCompatTextView>(R.id.longPeriodText))
            .addListener(
                PriceTextViews.builder()
                    .setFirstView(findViewById<TextView>(R.id.sectionHeaderText))
                    .setSecondView(findViewById<AppCompatTextView>(R.id.sectionTitleText))
                    .setThirdView(findViewById<TextView>(R.id.sectionBadgeText))
                    .setUppercaseFirst(true)
                    .setUppercaseSecond(false)
                    .setUppercaseThird(true)
                    .setWithCount(true)
                    .setWithPrefix(false)
                    .build()
            )
            .addListener(
                SavingsTextUpdater.builder(
                    this,
                    findViewById<AppCompatTextView>(R.id.discountText),
                    Purchases.getLongPeriodSku(),
                    Purchases.getShortPeriodSku()
                )
                    .setAllCaps(false)
                    .setShowSuffix(false)
                    .setShowPrice(false)
                    .setParenthesized(false)
                    .setShowPriceAmount(true)
                    .build()
            )
            .setShowDiscount()
            .build()
    }


    /**
     * Every purchase update re-checks Purchases and closes the screen once a purchase exists,
     * wherever that purchase came from.
     */
    override fun onPurchasesUpdated(purchased: Boolean, cancelled: Boolean) {
        if (Purchases.isPurchased()) {
            finish()
        }
    }
}
