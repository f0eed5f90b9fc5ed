package consent;

/**
 * Started by the consent module's provider at app start: fetches the app's consent file early.
 */
public final class ConsentInitializer {
    private ConsentInitializer() {
    }

    public static void initialize(String packageName) {
        ConsentManager.getInstance().prefetch(packageName);
    }
}
