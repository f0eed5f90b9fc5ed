package ads;

/**
 * Tracks whether the implementer is currently shown.
 */
public interface AdVisibilityListener {
    /**
     * Whether the implementer is currently displayed.
     *
     * @return The stored shown flag.
     */
    boolean isShown();

    /**
     * Lets the implementer know whether it is currently displayed.
     *
     * @param isShown The flag that should be stored.
     */
    void setShown(boolean isShown);
}
