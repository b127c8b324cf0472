// Stand-in for the RevenueCat SDK's EntitlementInfos (not served in this version): entitlements by identifier.
package com.revenuecat.purchases;

import java.util.Set;

public class EntitlementInfos {
    private final Set<String> active;

    EntitlementInfos(Set<String> active) {
        this.active = active;
    }

    /**
     * Null for an entitlement the user never had.
     */
    public EntitlementInfo get(String identifier) {
        return active.contains(identifier) ? new EntitlementInfo(true) : null;
    }
}
