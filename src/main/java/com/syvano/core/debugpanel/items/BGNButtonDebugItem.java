package com.syvano.core.debugpanel.items;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * A button row of the debug panel: a tap runs the click listener; it keeps no value.
 */
public class BGNButtonDebugItem implements DebugItem<Void> {
    private final View.OnClickListener listener;
    private String title;

    public BGNButtonDebugItem(View.OnClickListener listener) {
        this.listener = listener;
    }

    public BGNButtonDebugItem setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void bindView(ViewGroup container, SharedPreferences preferences) {
        Button row = new Button(container.getContext());
        row.setText(title);
        row.setOnClickListener(listener);
        container.addView(row);
    }
}
