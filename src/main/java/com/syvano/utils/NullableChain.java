/*
 * Wraps a possibly null value so that mappers can be applied in sequence; each map builds a new
 * chain, and once the value is null no later mapper is called.
 */
package com.syvano.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.utils.AppUtils.ItemAction;
import com.syvano.utils.AppUtils.Mapper;

/**
 * A value that may be null, mapped step by step; a null at any step stays null to the end.
 */
public class NullableChain<T> {
    @Nullable
    private final T value;

    public NullableChain(@Nullable T value) {
        this.value = value;
    }

    /**
     * Accepts null just like ofNullable, since both call the same constructor.
     */
    public static <T> NullableChain<T> of(@Nullable T value) {
        return new NullableChain<>(value);
    }

    public static <T> NullableChain<T> ofNullable(@Nullable T value) {
        return new NullableChain<>(value);
    }

    @NonNull
    public <U> NullableChain<U> map(@NonNull Mapper<? super T, ? extends U> mapper) {
        // The mapper is skipped on null, and a mapper that returns null also empties the chain, so
        // of(x).map(v -> null).isPresent() is false.
        return new NullableChain<>(value == null ? null : mapper.apply(value));
    }

    public T orElse(T fallback) {
        // The fallback may itself be null, in which case null is returned.
        return value != null ? value : fallback;
    }

    @Nullable
    public T get() {
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public void ifPresent(@NonNull ItemAction<? super T> action) {
        if (value != null) action.consume(value);
    }
}
