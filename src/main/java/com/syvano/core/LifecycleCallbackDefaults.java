/*
 * Collects static no-op counterparts of lifecycle callbacks, each taking the callbacks object and
 * the host it would be called for. Every void method has an empty body. The boolean methods,
 * onKeyEvent, handleKeyEvent and onKeyDown, all return false, meaning the event was not consumed.
 * Several names, such as onHostDismiss, onHostDestroy and onKeyEvent, match default methods of
 * LifecycleCallbacks, and those defaults behave the same way.
 */
package com.syvano.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Final, with only static members, so no state is kept and the result of a call depends on nothing
 * but its return type.
 */
public final class LifecycleCallbackDefaults {
    /**
     * Methods typed on T take the same host type that a LifecycleCallbacks<T> is declared for.
     * Neither the callbacks nor the host is read.
     */
    public static <T extends LifecycleHost> void onHostDismiss(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    public static <T extends LifecycleHost> void onHostDestroy(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    public static <T extends LifecycleHost> void onHostBackPressed(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    /**
     * Uses wildcard types instead of T, so any callbacks object can be paired with any host.
     */
    public static void onPreDestroy(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) { }

    public static <T extends LifecycleHost> void onHostDetach(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    /**
     * The bundle is accepted but never read, whatever its parameter name.
     */
    public static <T extends LifecycleHost> void onHostRestoreState(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, @NonNull Bundle outState) {}

    public static <T extends LifecycleHost> void onHostSaveState(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, @NonNull Bundle savedState) {}

    public static <T extends LifecycleHost> void onHostDestroyView(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    /**
     * The saved state may be null, as on a first start, and is ignored either way.
     */
    public static <T extends LifecycleHost> void onPostStart(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, @Nullable Bundle savedInstanceState) {}

    public static <T extends LifecycleHost> void onPreStop(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    public static <T extends LifecycleHost> void onHostResume(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    /**
     * The permission arrays are accepted and not inspected; for a non-empty request they would be
     * parallel to each other.
     */
    public static <T extends LifecycleHost> void onRequestPermissionsResult(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {}
    /**
     * Returning false reports that the key event was not handled, so a caller can go on to its own
     * handling.
     */
    public static <T extends LifecycleHost> boolean onKeyEvent(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, @NonNull KeyEvent keyEvent) {
        return false;
    }
    /**
     * The focus flag has no effect here.
     */
    public static <T extends LifecycleHost> void onPostFocus(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, boolean hasFocus) {}

    public static <T extends LifecycleHost> void onHostFinishing(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    /**
     * The request code, result code and result intent are all discarded.
     */
    public static <T extends LifecycleHost> void onPostActivityResult(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, int requestCode, @Nullable int resultCode, Intent data) {}

    public static <T extends LifecycleHost> void onHostCreate(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context, @Nullable Bundle savedInstanceState) {}

    public static <T extends LifecycleHost> void onHostPause(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}

    public static <T extends LifecycleHost> void onHostActivityCreated(@NonNull LifecycleCallbacks<T> callbacks, @NonNull T context) {}



    /**
     * The following wildcard-typed methods follow the same pattern: empty bodies that accept a
     * host of any type.
     */
    public static void onCreate(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context, @Nullable Bundle savedInstanceState) {}

    public static void onPostCreate(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context, @Nullable Bundle savedInstanceState) {}

    public static void onViewCreated(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context, @Nullable Bundle savedInstanceState) {}

    public static void onNewArguments(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context, @Nullable Bundle arguments) {}

    /**
     * Overload without a bundle; the one below takes the outState bundle. Both do nothing.
     */
    public static void onSaveState(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) {}

    public static void onSaveState(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context, @NonNull Bundle outState) {}

    public static void onRestoreState(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context, @Nullable Bundle savedInstanceState) {}

    public static void onAttach(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) {}

    public static void onStart(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) {}

    public static void onRestart(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) {}

    public static void onResume(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) {}

    public static void onPause(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) {}

    public static void onStop(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) {}

    public static void onDestroy(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) {}

    public static void onDetach(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) {}

    /**
     * The focus flag is ignored, as in onPostFocus.
     */
    public static void onFocusChanged(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context, boolean hasFocus) {}

    /**
     * The multi-window flag is accepted and unused.
     */
    public static void onMultiWindowChanged(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context, boolean isInMultiWindowMode) {}

    public static void onNewIntent(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) {}

    public static void onUserLeaveHint(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) {}

    public static void onLowMemory(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context) {}

    /**
     * The same arguments as onPostActivityResult, and likewise dropped.
     */
    public static void onActivityResult(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context, int requestCode, int resultCode, @Nullable Intent data) {}

    public static void onPermissionsResult(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {}

    /**
     * Like onKeyEvent, it always returns false.
     */
    public static boolean handleKeyEvent(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context, @NonNull KeyEvent keyEvent) {
        return false;
    }

    /**
     * Like the other key methods it returns false, so the key-down event counts as not consumed.
     */
    public static boolean onKeyDown(@NonNull LifecycleCallbacks<?> callbacks, @NonNull LifecycleHost<?> context, @NonNull KeyEvent keyEvent) {
        return false;
    }
}
