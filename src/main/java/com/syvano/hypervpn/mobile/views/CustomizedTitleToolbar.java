/*
 * A Toolbar that sends title text, color and appearance to a TextView child with id toolbar_title
 * instead of the Toolbar's built-in title. The child is looked up after inflation; until then, or
 * if no such child exists, these setters do nothing. None of them passes the call on to the base
 * Toolbar.
 */
package com.syvano.hypervpn.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.syvano.hypervpn.R;

public class CustomizedTitleToolbar extends Toolbar {
    private TextView titleView;

    public CustomizedTitleToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedTitleToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Title calls made before this point, including any during construction, find titleView
        // null and are ignored.
        titleView = findViewById(R.id.toolbar_title);
    }

    @Override
    public void setTitle(int resId) {
        if (titleView != null) {
            titleView.setText(resId);
        }
    }

    @Override
    public void setTitleTextAppearance(Context context, int resId) {
        if (titleView != null) {
            titleView.setTextAppearance(context, resId);
        }
    }

    @Override
    public void setTitleTextColor(int color) {
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
