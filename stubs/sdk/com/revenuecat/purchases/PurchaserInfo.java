// Stand-in for the RevenueCat SDK's PurchaserInfo (not served in this version): the user's entitlements.
package com.revenuecat.purchases;

import java.util.Set;

public class PurchaserInfo {
    private final EntitlementInfos entitlements;

    PurchaserInfo(Set<String> activeEntitlements) {
        entitlements = new EntitlementInfos(activeEntitlements);
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }
}
