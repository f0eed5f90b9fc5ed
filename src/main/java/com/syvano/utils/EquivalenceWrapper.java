package com.syvano.utils;

/**
 * Makes a value compare through a custom equality, so a value can be matched by that rule when
 * used as a set or map key.
 */
public class EquivalenceWrapper<T> {

    private final T value;
    private final AppUtils.PairEquality<T> comparator;

    public EquivalenceWrapper(T value, AppUtils.PairEquality<T> comparator) {
        this.value = value;
        this.comparator = comparator;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EquivalenceWrapper)) return false;
        EquivalenceWrapper<?> item = (EquivalenceWrapper<?>) o;
        @SuppressWarnings("unchecked")
        T other = (T) item.value;
        // The other wrapper's value is passed first. A null value equals only another null value.
        return value != null ? comparator.same(other, value) : item.value == null;
    }

    @Override
    public int hashCode() {
        // Values the comparator calls the same need equal hashes, or hash lookups miss them. The
        // comparator offers no hash of its own, so every wrapper shares one hash.
        return 0;
    }

}
