/* Stand-in for the RevenueCat SDK (not served here): the current offering (null when none is set up). */
package com.revenuecat.purchases;

public class Offerings {
    private final Offering current;

    Offerings(Offering current) {
        this.current = current;
    }

    public Offering getCurrent() {
        return current;
    }
}
