/*
 * Constant background answer AppStateProvider uses until a tracker is initialized.
 */
package appstate;

public class BackgroundState implements AppState {
    static final BackgroundState INSTANCE = new BackgroundState();

    @Override
    public boolean isInForeground() {
        return false;
    }
}
