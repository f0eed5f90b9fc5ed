package com.syvano.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * No-op defaults for every LifecycleCallbacks method. Each takes the callbacks instance and the
 * host, so an implementation can delegate to them. None of them touches either argument.
 */
public final class LifecycleCallbackDefaults {
    public static <T extends LifecycleHost> void onPreCreate(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    public static <T extends LifecycleHost> void onPreResume(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    public static <T extends LifecycleHost> void onPostResume(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    public static <T extends LifecycleHost> void onPreDestroy(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) { }

    public static <T extends LifecycleHost> void onPostDestroy(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    /**
     * Nothing is written to outState, so delegating here saves no extra state.
     */
    public static <T extends LifecycleHost> void onPreSave(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, @NonNull Bundle outState) {}

    public static <T extends LifecycleHost> void onPostSave(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, @NonNull Bundle savedState) {}

    public static <T extends LifecycleHost> void onPreStart(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    public static <T extends LifecycleHost> void onPostStart(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, @Nullable Bundle savedInstanceState) {}

    public static <T extends LifecycleHost> void onPreStop(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    public static <T extends LifecycleHost> void onPostStop(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    public static <T extends LifecycleHost> void onRequestPermissionsResult(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {}
    /**
     * The only default that returns a value. It always returns false.
     */
    public static <T extends LifecycleHost> boolean onKeyEvent(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, @NonNull KeyEvent keyEvent) {
        return false;
    }
    public static <T extends LifecycleHost> void onPostFocus(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, boolean hasFocus) {}

    public static <T extends LifecycleHost> void onPostAttach(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    public static <T extends LifecycleHost> void onPostActivityResult(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, int requestCode, @Nullable int resultCode, Intent data) {}

    public static <T extends LifecycleHost> void onPostViewCreated(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, @Nullable Bundle savedInstanceState) {}

    public static <T extends LifecycleHost> void onPreDetach(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    public static <T extends LifecycleHost> void onPostDetach(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}
}
