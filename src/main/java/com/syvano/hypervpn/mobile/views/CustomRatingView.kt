package com.syvano.hypervpn.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Adds nothing to LinearLayout.
 */
class CustomRatingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle)
