/*
 * A RelativeLayout that forwards clicks only when they land on a visible, mostly opaque pixel of a
 * child ImageView's bitmap background. onTouchEvent stores each event's coordinates, and the click
 * then tests them against every collected image. The image list is filled after inflation and
 * refilled on reattach. The listener is set aside on detach and restored on reattach.
 */
package com.syvano.hypervpn.mobile.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

class ImageViewContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttrs: Int = 0) : RelativeLayout(context, attrs, defStyleAttrs), View.OnClickListener {
    var clickListener: View.OnClickListener? = null
    /**
     * Holds only direct children that are ImageViews. Nested ones are not searched.
     */
    val listOfImageViews = ArrayList<ImageView>()
    /**
     * Index 0 is x and index 1 is y of the last touch event, in this view's coordinates.
     */
    val clickPositions: Array<Float?> = arrayOfNulls(2)
    private var savedClickListener: View.OnClickListener? = null

    init {
        clickPositions[0] = 0f
        clickPositions[1] = 0f
        super.setOnClickListener(this)
    }

    /**
     * Appends without checking for duplicates, so callers fill it only when it is empty or freshly
     * inflated.
     */
    private fun collectImageViews(container: ViewGroup) {
        val childCount = container.childCount
        var childIndex = 0
        while (childIndex < childCount) {
            val childView = container.getChildAt(childIndex)
            if (childView is ImageView) {
                listOfImageViews.add(childView)
            }
            childIndex++
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The list and the listener are restored in onAttachedToWindow when the view is reattached.
        listOfImageViews.clear()
        savedClickListener = clickListener
        clickListener = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // onFinishInflate has already filled the list on first attach, so only a list emptied by
        // detach is rebuilt here.
        if (listOfImageViews.isEmpty()) {
            collectImageViews(this)
        }
        clickListener = clickListener ?: savedClickListener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val targetView = this
        collectImageViews(targetView)
    }

    /**
     * Clearing the saved listener makes a listener set while detached, including null, win over
     * the one set aside on detach.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        this.clickListener = l
        savedClickListener = null
    }

    // Forwards the click only when it lands on an opaque pixel of a visible image background
    override fun onClick(v: View?) {
        if (clickListener == null) {
            return
        }
        if (clickPositions[0] == null || clickPositions[1] == null) {
            return
        }

        for (imageView in listOfImageViews) {
            // Images with alpha of 0.9 or less are skipped as if absent.
            if (imageView.alpha <= 0.9f) {
                continue
            }
            if (imageView.background != null) {
                val x: Float = imageView.x
                val y: Float = imageView.y
                val clickX: Float = clickPositions[0] ?: return
                val clickY: Float = clickPositions[1] ?: return
                // The image's x and y are its position within this layout, so this gives the
                // click's offset inside the image.
                val preX = clickX - x
                val preY = clickY - y

                val width: Float = imageView.width.toFloat()
                // The background must be a BitmapDrawable; any other drawable type makes this cast
                // throw.
                val cachedBitmap = (imageView.background as BitmapDrawable).bitmap
                val cachedBitmapWidth: Float = cachedBitmap.width.toFloat()
                val cachedBitmapHeight: Float = cachedBitmap.height.toFloat()
                // A single width-based ratio scales both axes. For a 200-pixel-wide bitmap in a
                // 100-pixel-wide view, the ratio is 2, so an offset of (30, 40) maps to bitmap
                // pixel (60, 80).
                val resizeRatio: Float = cachedBitmapWidth / width
                val resizedClickX: Float = preX * resizeRatio
                val resizedClickY: Float = preY * resizeRatio

                if (resizedClickX < 0 || resizedClickX >= cachedBitmapWidth) {
                    continue
                }
                if (resizedClickY < 0 || resizedClickY >= cachedBitmapHeight) {
                    continue
                }
                // Pixels with alpha below 216 out of 255 count as transparent.
                if (Color.alpha(cachedBitmap.getPixel(resizedClickX.toInt(), resizedClickY.toInt())) < 216f) {
                    continue
                }
                if (clickListener == null) {
                    continue
                }

                // No break follows, so overlapping images that all pass the tests call the
                // listener once each.
                clickListener?.onClick(v)
            }
        }
    }

    /**
     * Records every event before super runs the click handling, so onClick sees the coordinates of
     * the final event.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        clickPositions[0] = event?.x
        clickPositions[1] = event?.y
        return super.onTouchEvent(event)
    }
}
