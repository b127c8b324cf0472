// Stand-in for the RevenueCat SDK's Package (not served in this version): one package of an offering.
package com.revenuecat.purchases;

public class Package {
    private final String identifier;

    Package(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
