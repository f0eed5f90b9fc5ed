package util;

/**
 * A mutable holder of one value, for passing results out of lambdas and callbacks.
 */
public class ValueHolder<T> implements ValueContainer<T> {
    private volatile T value;

    public ValueHolder() {}

    public ValueHolder(T value) {
        this.value = value;
    }

    @Override
    public T getValue() { return value; }

    public void setValue(T value) { this.value = value; }

    public boolean hasValue() { return value != null; }

    public T orElse(T fallback) {
        T current = value;
        return current != null ? current : fallback;
    }

    @Override
    public void clear() { value = null; }
}
