/*
 * A ViewPager whose swiping can be switched off. While pagingEnabled is false, both touch methods
 * return false without calling the pager, so touches never change the page by dragging.
 */
package com.syvano.hypervpn.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class CustomViewPager(context: Context?, attrs: AttributeSet?) : ViewPager(context!!, attrs) {

	private var pagingEnabled: Boolean? = true

	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		return if (pagingEnabled!!) super.onInterceptTouchEvent(ev) else false
	}

	override fun onTouchEvent(ev: MotionEvent): Boolean {
		return if (pagingEnabled!!) super.onTouchEvent(ev) else false
	}

	fun setPagingEnabled(enabled: Boolean) {
		pagingEnabled = enabled
	}
}
