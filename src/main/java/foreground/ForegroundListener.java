package foreground;

/**
 * Told when its host goes to the background, comes back, and is released for good.
 */
public interface ForegroundListener {
    void onPause();

    void onResume();

    default void onRelease() {
    }
}
