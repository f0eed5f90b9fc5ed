package com.syvano.purchases;

import com.syvano.core.BaseApplication;

/**
 * The application the purchase tests run in, until the app's own one is in the build.
 */
public class TestApp extends BaseApplication {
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
        return false;
    }
}
