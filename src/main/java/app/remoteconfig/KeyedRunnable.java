/*
 * A Runnable whose equality and hash come only from an int key, so two instances with the same
 * key, even of different subclasses, count as one entry in sets and maps.
 */
package app.remoteconfig;

public abstract class KeyedRunnable implements Runnable {

    private final int key;

    public KeyedRunnable(int key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof KeyedRunnable)) {
            return false;
        }

        KeyedRunnable that = (KeyedRunnable) other;
        return this.key == that.key;
    }

    @Override
    public int hashCode() {
        return this.key;
    }
}
