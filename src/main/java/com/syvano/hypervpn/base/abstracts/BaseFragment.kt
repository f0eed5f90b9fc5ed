/*
 * Base class for fragments that inflate a layout chosen by the subclass, optionally under the
 * AppThemeMaterial theme, and make the root view focusable so it catches the hardware back key.
 * After the first global layout pass on the root, onViewReady fires exactly once. A
 * FragmentCallbacks, if one is set, hears onViewResumed on each resume and onViewDestroyed when
 * the view is torn down; it is then dropped and the views map is emptied.
 */
package com.syvano.hypervpn.base.abstracts

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.LayoutRes
import common.FragmentCallbacks
import com.syvano.core.BaseFragment2
import com.syvano.hypervpn.R

abstract class BaseFragment : BaseFragment2() {
    /**
     * Null until setCallbacks runs and null again after onDestroyView, so every use goes through
     * ?.
     */
    private var callbacks: FragmentCallbacks? = null

    val className: String = javaClass.name
    val views: MutableMap<Int, View> = mutableMapOf()

    fun setCallbacks(fragmentCallbacks: FragmentCallbacks) {
        callbacks = fragmentCallbacks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        var actualInflater = inflater
        // Cloning leaves the passed inflater untouched, so only this fragment's layout takes its
        // theme attributes from AppThemeMaterial.
        if (usesThemeWrapper) {
            actualInflater = inflater.cloneInContext(with(inflater.context) {
                ContextThemeWrapper(this, R.style.AppThemeMaterial)
            })
        }
        val layoutId = layoutId
        return actualInflater.inflate(layoutId, container, false).apply {
            viewTreeObserver.addOnGlobalLayoutListener(
                GlobalLayoutListener(view = this, fragment = this@BaseFragment)
            )
            // Focus and clickability let the root receive key events for the listener below and
            // stop touches from reaching views behind it.
            setFocusable(true)
            isClickable = true
            requestFocus()
            // Both DOWN and UP of BACK are consumed, but goBack runs only on UP, so one press
            // navigates once; other keys return false and pass on.
            setOnKeyListener { _, i, event ->
                if (i == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    goBack()
                }
                i == KeyEvent.KEYCODE_BACK
            }
        }
    }

    @get:LayoutRes
    protected abstract val layoutId: Int

    protected open fun onViewReady(view: View) = Unit

    protected open val usesThemeWrapper: Boolean
        get() = false

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        callbacks?.onViewResumed()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        callbacks?.onViewDestroyed()
        callbacks = null
        clearViews()
    }

    open fun goBack() {
        activity?.onBackPressed()
    }

    open fun clearViews() {
        views.clear()
    }

    private class GlobalLayoutListener(
        private val view: View,
        private val fragment: BaseFragment
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removing the listener first makes onViewReady run only once; the isAlive check
            // avoids the exception a dead observer throws on removal.
            if (view.viewTreeObserver.isAlive) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
            fragment.onViewReady(view)
        }
    }
}
