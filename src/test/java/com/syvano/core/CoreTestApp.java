package com.syvano.core;

/**
 * The application for the core and analytics tests: third-party SDKs are not blocked, and the
 * user's consent is loaded once a test says so.
 */
public class CoreTestApp extends BaseApplication {
    public static volatile boolean consentLoaded;

    @Override
    public String getAppName() {
        return "HyperVPN";
    }

    @Override
    public boolean shouldWrapContext() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return consentLoaded;
    }

    /** Wraps every context in the en_US locale. */
    public static class Wrapping extends CoreTestApp {
        @Override
        public boolean shouldWrapContext() {
            return true;
        }
    }
}
