/*
 * Shows one slide's title and description from string resource IDs that the creator must pass to
 * setData before the view is created. The three IDs are written in onSaveInstanceState and read
 * back in onViewCreated, so a recreated fragment shows the same text. If any ID is still -1 when
 * the view is created, onViewCreated throws.
 */
package com.syvano.hypervpn.mobile.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import com.syvano.hypervpn.R
import com.syvano.hypervpn.base.abstracts.BaseFragment

class PremiumSlidesFragment : BaseFragment() {
    /**
     * The title string resource ID.
     */
    @StringRes
    private var titleRes: Int = -1

    /**
     * The description string resource ID.
     */
    @StringRes
    private var descriptionRes: Int = -1

    /**
     * The image resource ID.
     */
    @RawRes
    private var imageRes: Int = -1

    override val layoutId: Int get() {
        return R.layout.fragment_slide
    }

    /**
     * Only acts on a saved bundle, and then overwrites all three IDs. Bundle.getInt returns 0 for
     * an absent key.
     */
    private fun restoreState(@Nullable savedState: Bundle?) {
        if (savedState != null) {
            titleRes = savedState.getInt(KEY_TITLE_RESOURCE)
            descriptionRes = savedState.getInt(KEY_DESCRIPTION_RESOURCE)
            imageRes = savedState.getInt(KEY_IMAGE_RESOURCE)
        }
    }

    /**
     * Must run before the view is created and returns this for chaining. Saved state read in
     * onViewCreated takes precedence over values set here.
     */
    @NonNull
    fun setData(
        @RawRes drawableId: Int,
        @StringRes titleId: Int,
        @StringRes descriptionId: Int
    ): PremiumSlidesFragment {
        titleRes = titleId
        descriptionRes = descriptionId
        imageRes = drawableId
        return this
    }

    override fun onResume() {
        super.onResume()
        Log.i(className, "onResume: deneme1")
        // firstRun lives in the companion, so all instances share it: only the first resume of any
        // slide in the process sees it true.
        if (firstRun) {
            // Does nothing for now
            firstRun = false
        }
    }

    /**
     * Written before super so the three IDs travel with the saved state that restoreState reads
     * back.
     */
    override fun onSaveInstanceState(@NonNull outState: Bundle) {
        outState.putInt(KEY_TITLE_RESOURCE, titleRes)
        outState.putInt(KEY_DESCRIPTION_RESOURCE, descriptionRes)
        outState.putInt(KEY_IMAGE_RESOURCE, imageRes)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(@NonNull view: View, @Nullable savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        restoreState(savedInstanceState)
        Log.i(className, "onResume: deneme3")
        // All three IDs, including the image, must be set. -1 is the unset marker left by the
        // field initialisers.
        if (titleRes == -1 || descriptionRes == -1 || imageRes == -1) {
            throw NullPointerException("You must call PremiumSlidesFragment.setData with valid IDs while constructing the object first.")
        } else {
            if (getView()?.findViewById<View?>(R.id.slideDescription) != null) {
                getView()?.findViewById<TextView?>(R.id.slideDescription)
                    ?.setText(descriptionRes)
            }
            if (getView()?.findViewById<View?>(R.id.slideTitle) != null) {
                getView()?.findViewById<TextView?>(R.id.slideTitle)
                    ?.setText(titleRes)
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Log.i(className, "onResume: deneme2")
    }

    companion object {
        /**
         * The keys used to save the state of the fragment:
         *      - KEY_TITLE_RESOURCE - identifies the resource ID of the title
         *      - KEY_DESCRIPTION_RESOURCE - identifies the resource ID of the description
         *      - KEY_IMAGE_RESOURCE - identifies the resource ID of the image
         */
        private const val KEY_TITLE_RESOURCE: String = "titleResource"
        private const val KEY_DESCRIPTION_RESOURCE: String = "descriptionResource"
        private const val KEY_IMAGE_RESOURCE: String = "imageResource"

        /**
         * Flag indicating if the fragment is visible for the first time.
         */
        private var firstRun: Boolean = true
    }
}
