/*
 * A RelativeLayout that fits system windows only when SdkVersions.M is true. It clears the top
 * inset before the framework applies the insets, so padding is added on the other edges but not at
 * the top.
 */
package com.syvano.hypervpn.mobile.views

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.RelativeLayout
import util.SdkVersions

class FullScreenRelativeLayout : RelativeLayout {

	/**
	 * fitsSystemWindows is enabled only when SdkVersions.M holds; otherwise no insets
	 * are applied as padding.
	 */
	constructor(context: Context, attrs: AttributeSet?) : super(context,
			attrs) { fitsSystemWindows = SdkVersions.M }

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs,
			defStyleAttr) { fitsSystemWindows = SdkVersions.M }

	@TargetApi(23)
	override fun fitSystemWindows(insets: Rect?): Boolean {
		// The insets object is changed in place before super reads it, so the zero top reaches the
		// padding logic.
		if (SdkVersions.M && insets != null) {
			insets.top = 0
		}
		return super.fitSystemWindows(insets)
	}
}
