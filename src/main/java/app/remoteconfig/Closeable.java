package app.remoteconfig;

/**
 * A handle the splash closes once its view is removed.
 */
public interface Closeable {
    void close();
}
