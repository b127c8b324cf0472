// Stand-in for the RevenueCat SDK's UpdatedPurchaserInfoListener (not served in this version): told when the purchaser info changes.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.PurchaserInfo;

public interface UpdatedPurchaserInfoListener {
    void onReceived(PurchaserInfo purchaserInfo);
}
