/*
 * An immutable pair, with helpers that pair many keys with one shared value.
 */
package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Two values, first and second.
 */
public class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() { return first; }

    public S getSecond() { return second; }

    /**
     * Pairs each of the keys with the one value, keys first.
     */
    public static <K, V> Collection<Pair<K, V>> pairAllWith(V value, Collection<K> keys) {
        // Presized to the key count; empty keys give an empty list.
        List<Pair<K, V>> pairs = new ArrayList<>(keys.size());
        // Keeps the keys' iteration order, and keeps duplicate keys as separate pairs.
        for (K key : keys) pairs.add(new Pair<>(key, value));
        return pairs;
    }

    @SafeVarargs
    public static <K, V> Collection<Pair<K, V>> pairVarargsWith(V value, K... keys) {
        // Copies the pairs into a new list, so the varargs array is not held by the result.
        return pairAllWith(value, Arrays.asList(keys));
    }
}
