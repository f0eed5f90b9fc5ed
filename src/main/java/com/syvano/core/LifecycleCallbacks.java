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
    void onPreCreate(@NonNull T context);

    /**
     * LifecycleAwareHandler uses this callback to drop its pending messages and refuse new ones.
     */
    void onPreResume(@NonNull T context);

    void onPostResume(@NonNull T context);

    void onPreDestroy(@NonNull T context);

    void onPostDestroy(@NonNull T context);

    /**
     * outState is the bundle being written. onPostSave receives it afterwards as savedState.
     */
    void onPreSave(@NonNull T context, @NonNull Bundle outState);

    void onPostSave(@NonNull T context, @NonNull Bundle savedState);

    void onRequestPermissionsResult(@NonNull T context, int requestCode,
                                    @NonNull String[] permissions, @NonNull int[] grantResults);

    /**
     * The only callback with a result. The default in LifecycleCallbackDefaults returns false.
     */
    boolean onKeyEvent(@NonNull T context, @NonNull KeyEvent event);

    void onPostFocus(@NonNull T context, boolean hasFocus);

    void onPreStart(@NonNull T context);

    void onPostStart(@NonNull T context, @Nullable Bundle savedInstanceState);

    void onPreStop(@NonNull T context);

    void onPostStop(@NonNull T context);

    void onPostActivityResult(@NonNull T context, int requestCode, int resultCode, @Nullable Intent data);

    void onPostViewCreated(@NonNull T context, @Nullable Bundle savedInstanceState);

    void onPostAttach(@NonNull T context);

    void onPreDetach(@NonNull T context);

    void onPostDetach(@NonNull T context);
}
