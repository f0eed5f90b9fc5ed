package com.syvano.core;

import android.content.Context;

/**
 * Represents a host where {@link LifecycleCallbacks} can be attached to.
 *
 * @param <T> The type of the host to use in the {@link LifecycleCallbacks}
 * @see LifecycleCallbacks
 */
public interface LifecycleHost<T extends LifecycleHost<?>> {

    /**
     * Adds a {@link LifecycleCallbacks} to the host.
     *
     * @param callbacks The callbacks to add.
     */
    void addLifecycleCallbacks(LifecycleCallbacks<T> callbacks);

    /**
     * Gets the host's {@link Context}.
     *
     * @return The context of the host.
     */
    Context asContext();

    /**
     * Checks whether or not this host is alive.
     *
     * @return {@code true}, if the host is alive, {@code false} otherwise.
     * @see BGNBasePreferenceView
     */
    boolean isAlive();

    /**
     * Removes a {@link LifecycleCallbacks} from the host.
     *
     * @param callbacks The callbacks to remove.
     * @see LifecycleCallbacks
     */
    void removeLifecycleCallbacks(LifecycleCallbacks<T> callbacks);
}
