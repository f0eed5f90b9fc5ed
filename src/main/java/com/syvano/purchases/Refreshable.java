package com.syvano.purchases;

import androidx.annotation.MainThread;
import androidx.annotation.RestrictTo;

/**
 * An element whose text content is filled in once its data has loaded.
 */
public interface Refreshable<T extends Refreshable<T>> {
    /**
     * Replaces the placeholder text with the loaded content.
     */
    @MainThread
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void refresh();

    /**
     * Shows the placeholder text.
     */
    @MainThread
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void showPlaceholder();

    /**
     * Self-typed so onRefreshed receives the concrete element without a cast. The implementations
     * here call it only after a successful refresh.
     */
    interface RefreshListener<T extends Refreshable<T>> {
        void onRefreshed(T target);
    }
}
