package app.remoteconfig;

/**
 * Work the splash drops when it is over.
 */
public interface Disposable {
    void dispose();
}
