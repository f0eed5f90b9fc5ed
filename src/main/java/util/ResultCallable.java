package util;

import java.util.concurrent.Callable;

/**
 * A task that returns a value and throws no checked exception.
 */
public interface ResultCallable<T> extends Callable<T> {
    @Override
    T call();
}
