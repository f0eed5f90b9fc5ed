package com.syvano.core;

import androidx.fragment.app.Fragment;

/**
 * Interface for lifecycle hosts that handle back presses and window focus changes.
 *
 * @param <T> the type of the implementing fragment. This must be a {@link Fragment}.
 */
public interface BackPressHost<T extends Fragment & LifecycleHost<?>> extends LifecycleHost<T> {
    /**
     * Called when the back button is pressed.
     *
     * @return if the back operation was handled.
     */
    boolean onBackPressed();

    /**
     * Gets whether the host is between its resume and its pause.
     */
    boolean isInteractive();

    /**
     * Notify the host that its window focus has changed
     *
     * @param hasFocus true if is the current focus, otherwise false
     */
    void onWindowFocusChanged(boolean hasFocus);
}
