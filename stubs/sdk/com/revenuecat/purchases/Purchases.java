// Stand-in for the RevenueCat SDK's Purchases (the served 10.x has another API; no store here): it answers unpaid.
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;
import com.revenuecat.purchases.interfaces.UpdatedPurchaserInfoListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One shared instance, made by configure. Every answer goes to the listener on the main thread.
 * No entitlement is active: a purchase or a restore completes without one. Only code in this
 * package (a test's) can add an identifier to activeEntitlements.
 */
public class Purchases {
    static final Set<String> activeEntitlements = new HashSet<>();

    private static Purchases sharedInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UpdatedPurchaserInfoListener updatedListener;
    private Set<String> lastSentEntitlements = new HashSet<>();

    public static Purchases configure(Context context, String apiKey, String appUserId) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases is not configured");
        }
        return sharedInstance;
    }

    public static void setDebugLogsEnabled(boolean enabled) {
    }

    public void getOfferings(ReceiveOfferingsListener listener) {
        Offering current = new Offering(Arrays.asList(
                new Package("$rc_monthly"),
                new Package("$rc_six_month"),
                new Package("$rc_annual")));
        mainHandler.post(() -> listener.onReceived(new Offerings(current)));
    }

    public void getPurchaserInfo(ReceivePurchaserInfoListener listener) {
        PurchaserInfo info = purchaserInfo();
        // The info is at hand, as a cached one is: the main thread gets it at once, as its callers expect.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onReceived(info);
        } else {
            mainHandler.post(() -> listener.onReceived(info));
        }
    }

    public void purchasePackage(Activity activity, Package packageToPurchase, MakePurchaseListener listener) {
        PurchaserInfo info = purchaserInfo();
        mainHandler.post(() -> listener.onCompleted(new Purchase(), info));
    }

    public void restorePurchases(ReceivePurchaserInfoListener listener) {
        PurchaserInfo info = purchaserInfo();
        mainHandler.post(() -> listener.onReceived(info));
    }

    public void identify(String appUserId) {
        purchaserInfo();
    }

    public void reset() {
        purchaserInfo();
    }

    public void setUpdatedPurchaserInfoListener(UpdatedPurchaserInfoListener listener) {
        updatedListener = listener;
    }

    /**
     * The info of the current user; the updated listener hears of it when the entitlements
     * changed since it last heard.
     */
    private PurchaserInfo purchaserInfo() {
        Set<String> active = new HashSet<>(activeEntitlements);
        PurchaserInfo info = new PurchaserInfo(active);
        UpdatedPurchaserInfoListener listener = updatedListener;
        if (listener != null && !active.equals(lastSentEntitlements)) {
            lastSentEntitlements = active;
            mainHandler.post(() -> listener.onReceived(info));
        }
        return info;
    }
}
