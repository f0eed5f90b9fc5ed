/*
 * Reads a fullScreenAncestor resource id from the layout attributes and gives it, with this view,
 * to a ScreenHeightHelper. That helper is told to collect ancestors on attach and to detach on
 * detach. Each measure pass swaps in the height spec it returns for a ratio of 1.0, while the
 * width spec passes through unchanged.
 */
package com.syvano.hypervpn.mobile.views

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.syvano.hypervpn.R

class BGNFullScreenConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

	private val aspectHelper: ScreenHeightHelper

	init {
		val a = context.obtainStyledAttributes(attrs, R.styleable.BGNFullScreenConstraintLayout)
		// Holds a resource id despite its name, and -1 when the attribute is absent, which is
		// passed on unchanged.
		val targetRatio = a.getResourceId(R.styleable.BGNFullScreenConstraintLayout_fullScreenAncestor, -1)
		a.recycle()

		aspectHelper = ScreenHeightHelper(this, targetRatio)
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		aspectHelper.detach()
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		aspectHelper.collectAncestors()
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, aspectHelper.getMeasureSpec(heightMeasureSpec, 1.0f))
	}
}
