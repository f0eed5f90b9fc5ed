package com.syvano.hypervpn.mobile.views;

import android.view.View;

import androidx.annotation.ColorInt;

/**
 * A rounded card that layouts can swap for another: CrossPromRoundedCardView or FallbackRoundedView.
 */
public interface RoundedCornerView {
    void setCardBackgroundColor(@ColorInt int color);

    void setOnClickListener(View.OnClickListener listener);
}
