/*
 * Builds an exact-height MeasureSpec that is a fraction of the screen height, minus the vertical
 * margins of the view and of its parents up to a given ancestor. The constructor fixes the screen
 * height once. getMeasureSpec gathers the ancestor chain on first use and subtracts their margins.
 * detach drops that chain so the next measure walks the parents again.
 */
package com.syvano.hypervpn.mobile.views

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

class ScreenHeightHelper(private val view: View, private val ancestorId: Int) {
    private val ancestors: MutableList<View> = ArrayList()
    private val screenSize = Point()
    /**
     * Set by any collectAncestors call, even with NO_ID, so the walk runs at most once until
     * detach.
     */
    private var ancestorsCollected = false

    private val markerHeight: Int
        get() {
            // With ancestors present, the view is appended once and every margin is summed, e.g.
            // ancestor 8+8 plus view 4+4 gives 24; otherwise only the view's own margins count.
            if (ancestors.size > 0) {
                if (!ancestors.contains(view)) ancestors.add(view)

                return ancestors.sumOf {
                    if (it.layoutParams is ViewGroup.MarginLayoutParams) {
                        val params = it.layoutParams as ViewGroup.MarginLayoutParams
                        params.topMargin + params.bottomMargin
                    } else 0
                }
            }

            return if (view.layoutParams is ViewGroup.MarginLayoutParams) {
                val params = view.layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin + params.bottomMargin
            } else 0
        }

    init {
        val wm = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getRealSize gives the full display, then getSize overwrites screenSize with the
            // usable size, e.g. real 2400 and usable 2200 give 2200 + 133 = 2333.
            val realHeight =
                wm?.defaultDisplay?.apply { getRealSize(screenSize) }?.let { screenSize.y } ?: 0
            wm?.defaultDisplay?.apply { getSize(screenSize) }

            // Usable height plus two thirds of the space taken by the system bars
            screenSize.y += ((realHeight - screenSize.y) * 0.6666667F).toInt()
        } else {
            wm?.defaultDisplay?.apply { getSize(screenSize) }
        }
    }

    fun getMeasureSpec(originalHeightSpec: Int, ratio: Float): Int {
        // In edit mode the display-metrics height is used and no ancestors are collected.
        if (view.isInEditMode) return if (view.layoutParams is ViewGroup.MarginLayoutParams) View.MeasureSpec.makeMeasureSpec(
            ((view.context.resources.displayMetrics.heightPixels - markerHeight) * ratio).toInt(),
            View.MeasureSpec.EXACTLY
        ) else View.MeasureSpec.makeMeasureSpec(
            (view.context.resources.displayMetrics.heightPixels * ratio).toInt(),
            View.MeasureSpec.EXACTLY
        )

        collectAncestors()

        // Ancestor margins are subtracted only when the view itself has margin params.
        return if (view.layoutParams is ViewGroup.MarginLayoutParams)
            View.MeasureSpec.makeMeasureSpec(
                ((screenSize.y - markerHeight) * ratio).toInt(),
                View.MeasureSpec.EXACTLY
            ) else
            View.MeasureSpec.makeMeasureSpec(
                (screenSize.y * ratio).toInt(),
                View.MeasureSpec.EXACTLY
            )
    }

    fun collectAncestors() {
        if (!ancestorsCollected && ancestorId != View.NO_ID) {
            var target: View = view

            // Walk up the view parents until the ancestor with the given id is reached
            while (target.parent == null || target.parent is View) {
                // The walk stops at a null or non-View parent or at the first parent with
                // ancestorId, and that matching parent is kept in the list.
                val targetParent = target.parent as View?

                if (targetParent != null) {
                    ancestors.add(targetParent)
                    target = targetParent
                } else break

                if (target.id == ancestorId) break
            }
        }

        ancestorsCollected = true
    }

    fun detach() {
        if (ancestorsCollected) ancestors.clear()
        ancestorsCollected = false
    }
}
