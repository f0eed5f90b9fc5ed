package appstate;

/**
 * Told when the app goes to foreground or background, and again 500 ms after going to background
 * if it is still there.
 */
public interface StateListener {
    void onForeground();

    void onBackground();

    void onBackgroundCheck();
}
