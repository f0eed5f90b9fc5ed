package com.syvano.core.debugpanel.items;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.Nullable;

import com.syvano.core.debugpanel.DebugFlags;

/**
 * A switch row of the debug panel for one debug flag: it shows the flag's current value and
 * stores the user's choice under the flag's key, then tells the listener, if any.
 */
public class BGNSwitchDebugItem implements DebugItem<Boolean> {
    private final String key;
    @Nullable
    private final CompoundButton.OnCheckedChangeListener listener;
    private String title;

    public BGNSwitchDebugItem(String key, @Nullable CompoundButton.OnCheckedChangeListener listener) {
        this.key = key;
        this.listener = listener;
        this.title = key;
    }

    public BGNSwitchDebugItem withTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void bindView(ViewGroup container, SharedPreferences preferences) {
        Switch row = new Switch(container.getContext());
        row.setText(title);
        row.setChecked(DebugFlags.isEnabled(key));
        row.setOnCheckedChangeListener((button, checked) -> {
            preferences.edit().putBoolean(key, checked).apply();
            if (listener != null) listener.onCheckedChanged(button, checked);
        });
        container.addView(row);
    }
}
