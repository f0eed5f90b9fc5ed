/*
 * Shows the consent list during the setup wizard, hints that the list can be scrolled, and passes
 * consent events to analytics. onViewCreated finds the list and hint views, then builds and sends
 * a ConsentTracker with a "RemoteConfig" default of true. onInitialized registers the fragment
 * with ConsentHelper and posts the scroll check, which needs those views. Errors and completion go
 * back to ConsentHelper, and enableButton is forwarded to the hosting NewSetupWizardActivity.
 */
package com.syvano.hypervpn.mobile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.syvano.analytics.AnalyticsTracker
import com.syvano.core.BaseFragment2
import com.syvano.hypervpn.R
import com.syvano.hypervpn.mobile.activities.NewSetupWizardActivity
import consent.ConsentCallbacks
import consent.ConsentHelper
import consent.ConsentTracker
import kotlin.math.abs

class ConsentFragment : BaseFragment2(), ConsentCallbacks {

    private var viewCache: MutableMap<Int, View> = mutableMapOf()
    private var recyclerView: RecyclerView? = null
    private var hintView: LottieAnimationView? = null

    /**
     * The cast to a nullable NewSetupWizardActivity does nothing when detached and throws if
     * another activity hosts the fragment.
     */
    override fun enableButton() {
        (activity as NewSetupWizardActivity?)?.enableButton()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_consent, container, false)
    }

    override fun onInitialized() {
        ConsentHelper.register(this)
        postScrollCheck()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.consent_recyclerview)
        hintView = view.findViewById(R.id.lottie_hint_view)
        // The !! requires the layout to contain consent_recyclerview. Each tracker event name is
        // logged as an analytics event with the current context.
        ConsentTracker.create(recyclerView!!, this)
            .onEvent { eventName, _ -> AnalyticsTracker.createPrefixedEvent(context, eventName).log() }
            .withDefault("RemoteConfig") { true }
            .build()
            .send()
    }

    private fun showHintView() {
        hintView?.visibility = View.VISIBLE
    }

    private fun hideHintView() {
        hintView?.visibility = View.GONE
    }

    private fun postScrollCheck() {
        // Posted so the check runs after the list is laid out. canScrollVertically(1) is true only
        // when content continues below.
        recyclerView?.post {
            if (recyclerView?.canScrollVertically(1) == true) {
                hintView?.run {
                    // Fades the hint in, setting it VISIBLE as the animation starts.
                    animate().alphaBy(0.0f).alpha(1.0f).setDuration(300)
                        .withStartAction(::showHintView).start()
                }
                recyclerView
                    ?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        // Pixel distance the list must move before the hint hides. It is 0 without
                        // a context, so any movement then hides the hint.
                        private val touchSlop = recyclerView?.context?.run {
                            ViewConfiguration.get(this).scaledTouchSlop
                        } ?: 0

                        private var totalScrolled = 0

                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            // Adds up absolute vertical movement in both directions; for example,
                            // scrolls of +5 and -4 give 9.
                            totalScrolled += abs(dy)
                            if (totalScrolled > touchSlop) {
                                // The listener removes itself, so the fade-out runs only once, and
                                // withEndAction hides the view when the fade ends.
                                recyclerView.removeOnScrollListener(this)
                                hintView?.run {
                                    animate().alphaBy(1.0f).alpha(0.0f).setDuration(300)
                                        .withEndAction(::hideHintView).start()
                                }
                            }
                        }
                    })
            }
        }
    }

    override fun onError(errorMessage: String?, t: Throwable?) {
        ConsentHelper.reportError(this, errorMessage, t)
    }

    override fun onSetupComplete() {
        ConsentHelper.finish(this)
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
