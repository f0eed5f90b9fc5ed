package helpers;

import android.content.SharedPreferences;

import com.syvano.core.BaseApplication;

import app.prefs.ProcessSafePreferences;
import consent.ConsentHelper;

/**
 * Whether the first-run setup (the welcome and consent wizard) has been completed.
 */
public final class SetupState {
    private static final String SETUP_COMPLETED = "setup_wizard_completed";

    private SetupState() {
    }

    private static SharedPreferences prefs() {
        return ProcessSafePreferences.getPrefs(BaseApplication.getInstance());
    }

    /**
     * The user agreed: the wizard is not shown again, and the consent screens are told.
     */
    public static void markComplete() {
        prefs().edit().putBoolean(SETUP_COMPLETED, true).apply();
        ConsentHelper.notifySetupComplete();
    }

    public static boolean isSetupCompleted() {
        return prefs().getBoolean(SETUP_COMPLETED, false);
    }
}
