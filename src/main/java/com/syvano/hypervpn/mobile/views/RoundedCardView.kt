/*
 * A MaterialCardView that, on its first draw, sets its corner radius to half its height, giving
 * fully round ends. On platform versions before Lollipop, 3dp is subtracted from the height first.
 * For example, a height of 48 gives a radius of 24.
 */
package com.syvano.hypervpn.mobile.views

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import com.google.android.material.card.MaterialCardView

class RoundedCardView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : MaterialCardView(context, attributeSet, defStyle) {

    private var radiusApplied = false

    override fun onDraw(canvas: Canvas) {
        if (!radiusApplied) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                radius = height / 2f
            else {
                radius = (height - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)) / 2f
            }
            // Later size changes do not recompute the radius because of this flag.
            radiusApplied = true
        }

        super.onDraw(canvas)
    }
}
