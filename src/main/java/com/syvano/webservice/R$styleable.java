package com.syvano.webservice;

/**
 * Empty holder class for styleable resources.
 */
public final class R$styleable {

    private R$styleable() {
        // Do nothing, just wrapper.
    }
}
