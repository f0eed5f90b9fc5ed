package com.syvano.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Interface that can be used for listening for lifecycle calls for an activity or a fragment.
 * The hosts deliver create as onPostViewCreated, start as onPreRestart, resume as onPostStop,
 * pause as onPreDetach, stop as onPostRestart and destroy as onPreResume; the base activity
 * delivers a back press as onPostResume and its finishing as onPostAttach.
 * @param <T> The type of host of the callback.
 */
public interface LifecycleCallbacks<T extends LifecycleHost> {
    default void onPreCreate(@NonNull T context) {}

    /**
     * LifecycleAwareHandler uses this callback to drop its pending messages and refuse new ones.
     */
    default void onPreResume(@NonNull T context) {}

    default void onPostResume(@NonNull T context) {}

    /**
     * Dispatched when the host starts.
     */
    default void onPreRestart(@NonNull T context) {}

    default void onPostDestroy(@NonNull T context) {}

    /**
     * outState is the bundle being written. onPostSave receives it afterwards as savedState.
     */
    default void onPreSave(@NonNull T context, @NonNull Bundle outState) {}

    default void onPostSave(@NonNull T context, @NonNull Bundle savedState) {}

    default void onRequestPermissionsResult(@NonNull T context, int requestCode,
                                    @NonNull String[] permissions, @NonNull int[] grantResults) {}

    /**
     * The only callback with a result. The default in LifecycleCallbackDefaults returns false.
     */
    default boolean onKeyEvent(@NonNull T context, @NonNull KeyEvent event) {
        return false;
    }

    default void onPostFocus(@NonNull T context, boolean hasFocus) {}

    default void onPreStart(@NonNull T context) {}

    default void onPostStart(@NonNull T context, @Nullable Bundle savedInstanceState) {}

    /**
     * Dispatched when the host stops.
     */
    default void onPostRestart(@NonNull T context) {}

    default void onPostStop(@NonNull T context) {}

    default void onPostActivityResult(@NonNull T context, int requestCode, int resultCode, @Nullable Intent data) {}

    default void onPostViewCreated(@NonNull T context, @Nullable Bundle savedInstanceState) {}

    default void onPostAttach(@NonNull T context) {}

    /**
     * The fragment hosts dispatch this one when their view is created.
     */
    default void onPostAttach(@NonNull T context, @Nullable Bundle savedInstanceState) {}

    default void onPreDetach(@NonNull T context) {}

    default void onPostDetach(@NonNull T context) {}
}
