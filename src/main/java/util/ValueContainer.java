package util;

/**
 * Something that holds one value that can be read and cleared.
 */
public interface ValueContainer<T> {
    T getValue();

    void clear();
}
