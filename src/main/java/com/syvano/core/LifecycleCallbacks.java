package com.syvano.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Interface that can be used for listening for lifecycle calls for an activity or a fragment.
 * @param <T> The type of host of the callback.
 */
public interface LifecycleCallbacks<T extends LifecycleHost> {
    default void onHostDismiss(@NonNull T context) {}

    /**
     * LifecycleAwareHandler uses this callback to drop its pending messages and refuse new ones.
     */
    default void onHostDestroy(@NonNull T context) {}

    default void onHostBackPressed(@NonNull T context) {}

    /**
     * Dispatched when the host starts.
     */
    default void onHostStart(@NonNull T context) {}

    default void onHostDetach(@NonNull T context) {}

    default void onHostRestoreState(@NonNull T context, @NonNull Bundle savedState) {}

    default void onHostSaveState(@NonNull T context, @NonNull Bundle outState) {}

    default void onRequestPermissionsResult(@NonNull T context, int requestCode,
                                    @NonNull String[] permissions, @NonNull int[] grantResults) {}

    /**
     * The only callback with a result. The default in LifecycleCallbackDefaults returns false.
     */
    default boolean onKeyEvent(@NonNull T context, @NonNull KeyEvent event) {
        return false;
    }

    default void onPostFocus(@NonNull T context, boolean hasFocus) {}

    default void onHostDestroyView(@NonNull T context) {}

    default void onPostStart(@NonNull T context, @Nullable Bundle savedInstanceState) {}

    /**
     * Dispatched when the host stops.
     */
    default void onHostStop(@NonNull T context) {}

    default void onHostResume(@NonNull T context) {}

    default void onPostActivityResult(@NonNull T context, int requestCode, int resultCode, @Nullable Intent data) {}

    default void onHostCreate(@NonNull T context, @Nullable Bundle savedInstanceState) {}

    default void onHostFinishing(@NonNull T context) {}

    /**
     * The fragment hosts dispatch this one when their view is created.
     */
    default void onHostViewCreated(@NonNull T context, @Nullable Bundle savedInstanceState) {}

    default void onHostPause(@NonNull T context) {}

    default void onHostActivityCreated(@NonNull T context) {}
}
