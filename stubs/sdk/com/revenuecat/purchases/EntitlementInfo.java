// Stand-in for the RevenueCat SDK's EntitlementInfo (not served in this version): one entitlement.
package com.revenuecat.purchases;

public class EntitlementInfo {
    private final boolean active;

    EntitlementInfo(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
