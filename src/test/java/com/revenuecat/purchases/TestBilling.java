package com.revenuecat.purchases;

/** Tests only: gives or takes back the premium entitlement of the billing stand-in. */
public class TestBilling {
    public static void setPaid(boolean paid) {
        if (paid) {
            Purchases.activeEntitlements.add("premium");
        } else {
            Purchases.activeEntitlements.clear();
        }
    }
}
