// Stand-in for the RevenueCat SDK's PurchasesError (not served in this version): an error with its message.
package com.revenuecat.purchases;

public class PurchasesError {
    private final String message;

    PurchasesError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
