/*
 * A ConstraintLayout that hands its touch handling to a ViewGroup named by the redirectTarget
 * attribute. That ViewGroup is looked up in the parent when this layout is attached. While a
 * target is found, its results replace this layout's own touch handling.
 */
package com.syvano.hypervpn.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.syvano.hypervpn.R

class TouchRedirectConstraintLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : ConstraintLayout(context, attributeSet, defStyle) {

    private val redirectTargetId: Int

    private var redirectTarget: ViewGroup? = null

    init {
        val a = context.obtainStyledAttributes(attributeSet, R.styleable.TouchRedirectConstraintLayout)
        // 0 means no target was given, and then the lookup is skipped.
        redirectTargetId = a.getResourceId(R.styleable.TouchRedirectConstraintLayout_redirectTarget, 0)
        a.recycle()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The search runs from the parent, so the target can be a sibling of this layout. If no
        // view matches, the target stays null and normal handling applies.
        if (redirectTargetId != 0 && parent is ViewGroup)
            redirectTarget = (parent as ViewGroup).findViewById(redirectTargetId)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // The target's methods are called directly, bypassing its dispatch path, and this layout's
        // own handling does not run.
        return redirectTarget?.onInterceptTouchEvent(ev) ?: super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return redirectTarget?.onTouchEvent(event) ?: super.onTouchEvent(event)
    }

}
