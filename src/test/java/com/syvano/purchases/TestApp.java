package com.syvano.purchases;

import com.syvano.core.CoreTestApp;

/**
 * The application the purchase tests run in: the core tests' application, with the user's consent
 * never loaded.
 */
public class TestApp extends CoreTestApp {
    @Override
    public boolean isLoaded() {
        return false;
    }
}
