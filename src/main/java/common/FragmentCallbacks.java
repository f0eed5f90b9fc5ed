package common;

/**
 * Told when a fragment's view is resumed and when it is destroyed.
 */
public interface FragmentCallbacks {
    void onViewResumed();

    void onViewDestroyed();
}
