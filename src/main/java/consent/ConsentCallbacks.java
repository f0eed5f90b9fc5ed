package consent;

import androidx.annotation.Nullable;

/**
 * What the screen hosting the consent list is told.
 */
public interface ConsentCallbacks {
    /**
     * The consent list is shown.
     */
    void onInitialized();

    /**
     * The whole consent list has been seen: the user may agree.
     */
    void enableButton();

    void onError(@Nullable String errorMessage, @Nullable Throwable t);

    /**
     * The setup the consent was asked for is complete.
     */
    void onSetupComplete();
}
