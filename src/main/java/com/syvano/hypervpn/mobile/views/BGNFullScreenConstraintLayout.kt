package com.syvano.hypervpn.mobile.views

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.syvano.hypervpn.R

class BGNFullScreenConstraintLayout(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : ConstraintLayout(context, attrs, defStyleAttr) {

	private val aspectHelper: AspectRatioHelper

	init {
		val a = context.obtainStyledAttributes(attrs, R.styleable.BGNFullScreenConstraintLayout)
		// -1 is returned when the attribute is not set; it is passed to aspectHelper as is.
		val targetRatio = a.getResourceId(0, -1)
		a.recycle()

		aspectHelper = AspectRatioHelper(this, targetRatio)
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		aspectHelper.onDetachedFromWindow()
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		aspectHelper.onAttachedToWindow()
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Only the height spec goes through aspectHelper, with a fixed ratio of 1.0; the width
		// spec is used unchanged.
		super.onMeasure(widthMeasureSpec, aspectHelper.measure(heightMeasureSpec, 1.0f))
	}
}
