/*
 * Builds the setup wizard's welcome screen: it inflates the layout, finds its views and fills the
 * consent text with two tappable links, one for the terms and one for the privacy page, each
 * underlined and accent-colored. onCreateView inflates the layout and hands off to bindViews,
 * which calls buildConsentText and turns on link handling for the text view. A tap on either link
 * opens the page in a viewer and logs an analytics event whose name depends on the popup flag.
 * Detaching stops the logo animation, and destroying the view empties viewCache.
 */
package com.syvano.hypervpn.mobile.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.syvano.analytics.AnalyticsTracker
import com.syvano.core.BaseFragment2
import com.syvano.hypervpn.R

class SetupWizardWelcomeFragment : BaseFragment2() {
    private lateinit var rootView: View
    /**
     * Nullable and read with ?. in onDetach, so that call does nothing when bindViews never
     * assigned it.
     */
    private var logoImage: ImageView? = null
    private lateinit var policyText: TextView

    // Makes the terms and privacy policy parts of the consent text clickable links.
    private fun buildConsentText(isPopup: Boolean): Spannable {
        val fullText = "${getString(R.string.by_continuing_privacy_policy)}"
        val termsText = "${getString(R.string.terms_of_use_spannable)}"
        val privacyText = "${getString(R.string.privacy_policy_spannable)}"

        // Each index is the first match of its phrase in the sentence, or -1 when the phrase is
        // absent.
        val termsInFullTextPos = fullText.indexOf(termsText)
        val privacyInFullTextPos = fullText.indexOf(privacyText)

        val spannable = SpannableStringBuilder(fullText)

        // If either phrase is missing, neither one gets a link, and the sentence is shown as plain
        // unstyled text.
        if (termsInFullTextPos < 0 || privacyInFullTextPos < 0) {
            return spannable
        }

        // Span ends are exclusive: a phrase 14 characters long that starts at index 30 covers
        // indices 30 to 43.
        spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/privacy/"))
                        // The intent is sent, and the event logged, only when some activity can
                        // handle the URL; otherwise a tap does nothing.
                        if (intent.resolveActivity(widget.context.packageManager) != null) {
                            startActivity(intent)
                            // isPopup picks the popup event name; bindViews passes false, so this
                            // screen logs the plain names.
                            AnalyticsTracker.createPrefixedEvent(
                                    view?.context,
                                    if (isPopup) "Consent_Screen_Popup_privacy_click" else "Consent_Screen_privacy_click"
                            ).log()
                        }
                    }
                },
                privacyInFullTextPos,
                privacyInFullTextPos + privacyText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(
                UnderlineSpan(),
                privacyInFullTextPos,
                privacyInFullTextPos + privacyText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.colorAccent)),
                privacyInFullTextPos,
                privacyInFullTextPos + privacyText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/terms.html"))
                        if (intent.resolveActivity(widget.context.packageManager) != null) {
                            // Here the event is logged before the activity starts, the reverse of
                            // the privacy link's order.
                            AnalyticsTracker.createPrefixedEvent(
                                    view?.context,
                                    if (isPopup) "Consent_Screen_Popup_terms_click" else "Consent_Screen_terms_click"
                            ).log()
                            startActivity(intent)
                        }
                    }
                },
                termsInFullTextPos,
                termsInFullTextPos + termsText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(
                UnderlineSpan(),
                termsInFullTextPos,
                termsInFullTextPos + termsText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.colorAccent)),
                termsInFullTextPos,
                termsInFullTextPos + termsText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return spannable
    }

    private fun bindViews() {
        logoImage = rootView.findViewById(R.id.welcome_logo)
        rootView.findViewById<TextView>(R.id.welcome_text)
        rootView.findViewById<TextView>(R.id.welcome_desc)
        // !! throws at once if the layout has no tc_text view.
        policyText = rootView.findViewById<TextView>(R.id.tc_text)!!
        policyText.text = buildConsentText(false)
        // Without LinkMovementMethod the ClickableSpan objects get no touch events, and tapping
        // the links would do nothing.
        policyText.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.wizard_welcome_fragment, container, false)
        bindViews()
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
        Log.i("SetupWizardWelcomeFragm", "onDetach!")
        logoImage?.clearAnimation()
    }

    /**
     * Emptied in onDestroyView so no View stays referenced after the fragment's view is torn down.
     */
    val viewCache = mutableMapOf<Int, View>()

    open fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
