/*
 * A LinearLayout whose height spec comes from a ScreenHeightHelper built from the
 * fullScreenAncestor resource id. The helper is told to collect ancestors on attach and to detach
 * on detach. The ratio it is given is the children's total weight divided by the declared
 * weightSum.
 */
package com.syvano.hypervpn.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.syvano.hypervpn.R

class BGNFullScreenLinearLayout : LinearLayout {

	private val aspectHelper: ScreenHeightHelper

	// region Calculating linear layout total weight
	private var cachedHeightRatio = 0.0f
	/**
	 * Sums the weights of all children, replaces weightSum with that sum, and caches the sum
	 * divided by the old weightSum. For example, weightSum 4 with child weights 1 and 2 gives 3,
	 * so weightSum becomes 3 and the ratio is 0.75. A result of 0, as when no child has a weight,
	 * is not cached and is recomputed on every call. A nonzero ratio is kept even if children or
	 * weights change later.
	 */
	private val targetHeightRatio
		get() = if (cachedHeightRatio != 0.0f) {
			cachedHeightRatio
		} else {
			val initialTotalWeight = weightSum
			var finalTotalWeight = 0.0f
			repeat(childCount) {
				finalTotalWeight += (getChildAt(it).layoutParams as LayoutParams?)?.weight ?: 0.0f
			}

			// After this the layout divides space by the children's own total, while the ratio
			// still uses the old weightSum as divisor.
			if (weightSum != finalTotalWeight) weightSum = finalTotalWeight
			cachedHeightRatio = finalTotalWeight / initialTotalWeight

			cachedHeightRatio
		}
	// endregion

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		aspectHelper.detach()
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		aspectHelper.collectAncestors()
	}

	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
		// initialize by using style attributes
		val a = context!!.obtainStyledAttributes(attrs, R.styleable.BGNFullScreenLinearLayout)
		val targetRatio = a.getResourceId(R.styleable.BGNFullScreenLinearLayout_fullScreenAncestor, -1)
		a.recycle()

		aspectHelper = ScreenHeightHelper(this, targetRatio)
	}

	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		// initialize by using style attributes
		val a = context!!.obtainStyledAttributes(attrs, R.styleable.BGNFullScreenLinearLayout)
		val targetRatio = a.getResourceId(R.styleable.BGNFullScreenLinearLayout_fullScreenAncestor, -1)
		a.recycle()

		aspectHelper = ScreenHeightHelper(this, targetRatio)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, aspectHelper.getMeasureSpec(heightMeasureSpec, targetHeightRatio))
	}
}
