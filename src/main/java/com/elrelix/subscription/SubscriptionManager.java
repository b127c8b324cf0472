/*
 * Static wrapper around the RevenueCat Purchases shared instance that turns its listeners into the
 * app's three callback interfaces. Subscription status is decided in one place: the "premium"
 * entitlement must exist and be active. init must configure the shared instance before the other
 * methods run, since each of them calls Purchases.getSharedInstance(). control combines the status
 * check with opening the paywall for users who are not subscribed.
 */
package com.elrelix.subscription;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;
import com.elrelix.api.model.User;

public class SubscriptionManager {
    public static final String PREMIUM_ENTITLEMENT_ID = "premium";

    /**
     * onSubscribed fires only when the premium entitlement is active after the operation.
     * onNotSubscribed fires when the operation completed without it.
     */
    public interface PurchaseCallback {
        void onError(PurchasesError error, boolean userCanceled);
        void onNotSubscribed();
        void onSubscribed();
    }
    public interface GetOfferingsCallback {
        void onError(PurchasesError error);
        void onSuccess(Offerings offerings);
    }
    public interface SubscriptionCallback {
        void isNotSubscribed();
        void isSubscribed();
    }

    /**
     * In both branches the caller's callback runs first. On the not-subscribed path, the paywall
     * activity is then started from the given context.
     */
    public static void control(Context context, SubscriptionCallback callback) {
        isSubscribed(new SubscriptionCallback() {
            @Override
            public void isNotSubscribed() {
                callback.isNotSubscribed();
                SubscriptionManager.openSubscriptionView(context);
            }

            @Override
            public void isSubscribed() {
                callback.isSubscribed();
            }
        });
    }

    public static void getOfferings(GetOfferingsCallback callback) {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
            @Override
            public void onError(@NonNull PurchasesError error) {
                callback.onError(error);
            }

            @Override
            public void onReceived(@NonNull Offerings offerings) {
                callback.onSuccess(offerings);
            }
        });
    }

    /**
     * A null user configures the library with a null app user id. Otherwise the id goes through
     * String.valueOf, so id 42 becomes "42". Debug logs are switched off before configuring.
     */
    public static void init(Context context, @Nullable User user) {
        String userId = user != null ? String.valueOf(user.getId()) : null;

        Purchases.setDebugLogsEnabled(false);

        Purchases.configure(
                context,
                "YOUR_REVENUECAT_API_KEY",
                userId);
    }

    private static boolean isPremiumSubscribed(@NonNull PurchaserInfo purchaserInfo) {
        EntitlementInfo premiumEntitlement = purchaserInfo.getEntitlements().get(SubscriptionManager.PREMIUM_ENTITLEMENT_ID);
        // A missing entitlement and an inactive one both count as not subscribed.
        return premiumEntitlement != null && premiumEntitlement.isActive();
    }

    public static void isSubscribed(SubscriptionCallback callback) {
        Purchases.getSharedInstance().getPurchaserInfo(
                new ReceivePurchaserInfoListener() {
                    @Override
                    public void onError(@NonNull PurchasesError error) {
                        // Fetch errors are reported as not subscribed. Through control(), a failed
                        // lookup therefore also opens the paywall.
                        callback.isNotSubscribed();
                    }

                    @Override
                    public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
                        if (isPremiumSubscribed(purchaserInfo)) {
                            callback.isSubscribed();
                        } else {
                            callback.isNotSubscribed();
                        }
                    }
                });
    }

    public static void openSubscriptionView(Context context) {
        context.startActivity(SubscriptionActivity.createIntent(context));
    }

    public static void purchasePackage(Activity activity, Package pack, PurchaseCallback callback) {
        Purchases.getSharedInstance().purchasePackage(activity, pack, new MakePurchaseListener() {

            @Override
            public void onCompleted(@NonNull Purchase purchase, @NonNull PurchaserInfo purchaserInfo) {
                if (isPremiumSubscribed(purchaserInfo)) {
                    callback.onSubscribed();
                } else {
                    callback.onNotSubscribed();
                }
            }

            @Override
            public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                // The library's cancellation flag is forwarded unchanged alongside the error.
                callback.onError(error, userCancelled);
            }
        });
    }

    public static void restorePurchase(PurchaseCallback callback) {
        Purchases.getSharedInstance().restorePurchases(new ReceivePurchaserInfoListener() {
            @Override
            public void onError(@NonNull PurchasesError error) {
                // This listener supplies no cancellation flag, so false is passed. Callers
                // therefore treat every restore error as a real failure.
                callback.onError(error, false);
            }

            @Override
            public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
                if (isPremiumSubscribed(purchaserInfo)) {
                    callback.onSubscribed();
                } else {
                    callback.onNotSubscribed();
                }
            }
        });
    }
}
