package com.syvano.hypervpn.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Adds nothing to LinearLayout; only the three-argument constructor is declared.
 */
class CustomRatingView(context: Context, attrs: AttributeSet?, defStyle: Int) : LinearLayout(context, attrs, defStyle)
