package appstate;

/**
 * Minimal view of foreground state, shared by the live tracker and the fixed background fallback.
 */
public interface AppState {

    /**
     * Whether the app is in foreground.
     */
    boolean isInForeground();
}
