/*
 * Base activity that inflates a subclass layout and, on a fresh start, can launch a chain of other
 * activities before this screen is shown. While the chain runs, the content view stays hidden at
 * alpha 0. Each matching result asks createResultIntent for the next launch, and the view is
 * revealed once that returns null. Back presses pop the fragment back stack first and clear any
 * blur on the container. The purchase callbacks do nothing.
 */
package app.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import app.consent.SdkLevels
import jp.wasabeef.blurry.Blurry
import com.android.billingclient.api.Purchase
import com.syvano.purchases.PurchaseActivity

abstract class BaseActivity : PurchaseActivity() {
    /**
     * Taken from the runtime class, so it is the concrete subclass's simple name rather than
     * BaseActivity.
     */
    val screenName: String = this.javaClass.simpleName

    /**
     * Holds the hidden content view while a launch chain is pending; a non-null value marks the
     * chain as active.
     */
    private var transitionView: View? = null

    /**
     * Stays 0 until the first launch; results carrying any other code do not advance the chain.
     */
    private var pendingRequestCode = 0

    companion object {
        /**
         * Shared by every BaseActivity; the first issued code is 2. onActivityResult accepts only
         * the code most recently issued for this activity.
         */
        private var requestCounter = 1
        fun nextRequestCode(): Int {
            requestCounter++
            return requestCounter
        }
    }

    /**
     * Only a ViewGroup can hold a Blurry overlay, so any other view is ignored, including null
     * from a missing id.
     */
    private fun clearBlur(rootView: View?) {
        when (rootView) {
            is ViewGroup -> Blurry.delete(rootView)
            else -> return
        }
    }

    override fun onPurchaseUpdated(purchase: Purchase?) {

    }

    override fun onPurchaseCancelled(purchase: Purchase?) {

    }

    override fun onPurchaseFailed(purchase: Purchase?) {

    }

    /**
     * The default -1 is View.NO_ID, so findViewById returns null and tryPopBackStack clears no
     * blur.
     */
    @IdRes
    open fun getContainerId(): Int = -1

    @LayoutRes
    protected abstract fun getLayoutResId(): Int
    protected abstract fun initViews()
    /**
     * Returns the next activity to launch before this screen is shown, or null when there is none.
     * It is called on a fresh create and again after each matching result.
     */
    protected abstract fun createResultIntent(): Intent?

    override fun shouldCheckUpdates() = true

    protected fun handleBackStack(): Boolean = tryPopBackStack(false)

    /**
     * Returns true only if an entry existed and the pop was queued. If popBackStack throws
     * IllegalStateException, for example after state is saved, it returns false and onBackPressed
     * falls back to the default behaviour.
     */
    protected fun tryPopBackStack(immediate: Boolean): Boolean {
        if (supportFragmentManager.backStackEntryCount > 0) {
            clearBlur(findViewById(getContainerId()))
            return try {
                supportFragmentManager.popBackStack()
                if (immediate) supportFragmentManager.executePendingTransactions()
                true
            } catch (ex: IllegalStateException) {
                false
            }
        }
        return false
    }

    open override fun finish() {
        this.setResult(DrawerBaseActivity.requestCode, this.intent)
        super.finish()
    }

    protected open fun onLayoutReady(layout: View) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (isFinishing) return
        // The result data replaces this activity's intent, even when it is null, so later
        // createResultIntent and finish calls see it.
        intent = data

        if (requestCode == pendingRequestCode && transitionView != null) {
            val nextIntent = createResultIntent()
            if (nextIntent != null) {
                // Storing the new code means only the result of this launch continues the chain.
                pendingRequestCode = DrawerBaseActivity.nextRequestCode()
                startActivityForResult(nextIntent, pendingRequestCode)
            } else {
                // The chain has ended, so the hidden content is revealed and the chain is marked
                // inactive.
                transitionView?.setAlpha(1f)
                transitionView = null
            }
        }
    }

    override fun onBackPressed() {
        if (handleBackStack()) return
        super.onBackPressed()
    }

    /**
     * Final, so subclasses customise creation only through getLayoutResId, initViews and
     * onLayoutReady.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val contentView = LayoutInflater.from(this).inflate(getLayoutResId(), null)
        if (SdkLevels.isMarshmallow()) {
            @Suppress("DEPRECATION")
            contentView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }


        contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself, so onLayoutReady runs once, after the first layout
                // pass.
                if (contentView.viewTreeObserver.isAlive) contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                onLayoutReady(contentView)
            }
        })


        // Only a fresh create starts the chain; after recreation transitionView stays null, so
        // results are not chained.
        if (savedInstanceState == null) {
            val nextIntent = createResultIntent()
            if (nextIntent != null) {
                transitionView = contentView
                contentView.alpha = 0f
                pendingRequestCode = nextRequestCode()
                startActivityForResult(nextIntent, pendingRequestCode)
            }
        }

        setContentView(contentView)
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
}
