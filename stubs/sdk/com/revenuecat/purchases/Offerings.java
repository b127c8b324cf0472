// Stand-in for the RevenueCat SDK's Offerings (not served in this version): the offerings, with the current one.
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
