/*
 * Holds a key and value that never change after construction.
 */
package util;

/**
 * An immutable key and value.
 */
public class KeyValue<K, V> {
    private final K key;
    private final V value;

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }

    /**
     * A factory that lets the compiler infer K and V.
     */
    public static <K, V> KeyValue<K, V> of(K key, V value) {
        return new KeyValue<>(key, value);
    }

    public K getKey() { return key; }

    public V getValue() { return value; }
}
