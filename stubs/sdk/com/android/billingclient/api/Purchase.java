// Stand-in for Google Play Billing's Purchase (no store here): the purchase handed to MakePurchaseListener.
package com.android.billingclient.api;

public class Purchase {
}
