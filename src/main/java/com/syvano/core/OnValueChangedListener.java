/*
 * Callback given only the new boolean value, not the previous one.
 */
package com.syvano.core;

public interface OnValueChangedListener {
    void onValueChanged(boolean newValue);
}
