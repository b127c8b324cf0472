/*
 * Paywall screen that lists purchasable packages. On creation it fetches the current offering
 * through SubscriptionManager and adds one SubscriptionButton per available package, giving the
 * last one a green background. Tapping a button starts a purchase and makes every package button
 * unclickable until the purchase reports back. A successful subscription closes the screen, and
 * any other outcome re-enables the buttons. The restore link runs a similar flow for earlier
 * purchases. A failure to load offerings shows a toast and closes the activity.
 */
package com.elrelix.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.collect.Iterables;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchasesError;
import com.elrelix.R;
import com.elrelix.generic.SCMBActivity;
import com.elrelix.views.SubscriptionButton;

public class SubscriptionActivity extends SCMBActivity {
    /**
     * ButterKnife.bind in onCreate fills these fields, so they are null before binding.
     */
    @BindView(R.id.ll_buttons_container)
    LinearLayout llButtonsContainer;
    @BindView(R.id.tv_restore_purchase)
    TextView tvRestorePurchase;

    /**
     * The intent carries no extras. SubscriptionManager.openSubscriptionView uses it to show the
     * paywall.
     */
    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, SubscriptionActivity.class);
        return i;
    }

    /**
     * Only the pressed button shows its loading state, but every SubscriptionButton child has its
     * clickability toggled, so a second purchase cannot start while one is pending. Other kinds of
     * child views are left untouched.
     */
    private void setButtonsLoadingState(SubscriptionButton selectedButton, boolean loading) {
        selectedButton.setLoading(loading);

        for (int idx = 0; idx < llButtonsContainer.getChildCount(); idx++) {
            View child = llButtonsContainer.getChildAt(idx);
            if (child instanceof SubscriptionButton) {
                child.setClickable(!loading);
            }
        }
    }

    @OnClick(R.id.btn_close)
    public void onCloseClick() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        // Binding has to follow setContentView so the layout views exist. It also has to precede
        // the offerings callback, which adds buttons into llButtonsContainer.
        ButterKnife.bind(this);

        SubscriptionManager.getOfferings(
                new SubscriptionManager.GetOfferingsCallback() {
                    @Override
                    public void onError(PurchasesError error) {
                        onError();
                    }

                    @Override
                    public void onSuccess(Offerings offerings) {
                        // A missing current offering is handled the same way as a fetch error.
                        if (offerings.getCurrent() == null) {
                            onError();
                            return;
                        }

                        // Buttons are appended to the container in the order the library returns
                        // the packages.
                        for(Package offering : offerings.getCurrent().getAvailablePackages()) {
                            SubscriptionButton btn = new SubscriptionButton(SubscriptionActivity.this);
                            btn.initWithPackage(offering);
                            btn.setOnClickListener(
                                    (view) -> {
                                        startPurchase(btn, offering, view);
                                    }
                            );
                            // Each identifier is compared with the last package in the list, so
                            // the final button gets the green drawable. With a single package,
                            // that one button is green.
                            if (offering.getIdentifier().equals(Iterables.getLast(offerings.getCurrent().getAvailablePackages()).getIdentifier())) {
                                btn.setBackground(ContextCompat.getDrawable(SubscriptionActivity.this, R.drawable.btn_green));
                            }
                            llButtonsContainer.addView(btn);
                        }
                    }

                    // Used both for fetch errors and for a missing current offering. It shows a
                    // short toast and then closes the screen.
                    private void onError() {
                        Toast.makeText(SubscriptionActivity.this, "Impossible d'acc\u00e8der aux abonnements", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    private void startPurchase(SubscriptionButton btn, Package offering, View view) {
                        // The buttons are locked before the purchase call. Every callback path
                        // unlocks them again, and only onSubscribed also closes the screen.
                        setButtonsLoadingState(btn, true);
                        SubscriptionManager.purchasePackage(SubscriptionActivity.this, offering, new SubscriptionManager.PurchaseCallback() {
                            @Override
                            public void onError(PurchasesError error, boolean userCanceled) {
                                setButtonsLoadingState(btn, false);
                            }

                            @Override
                            public void onNotSubscribed() {
                                setButtonsLoadingState(btn, false);
                            }

                            @Override
                            public void onSubscribed() {
                                setButtonsLoadingState(btn, false);
                                finish();
                            }
                        });
                    }
                }
        );
    }

    @OnClick(R.id.tv_restore_purchase)
    public void onRestoreClick() {
        // The link is dimmed to 25% opacity and disabled while the restore runs. Every callback
        // restores full opacity and clickability.
        tvRestorePurchase.setClickable(false);
        tvRestorePurchase.setAlpha(0.25f);

        SubscriptionManager.restorePurchase(new SubscriptionManager.PurchaseCallback() {
            @Override
            public void onError(PurchasesError error, boolean userCanceled) {
                tvRestorePurchase.setClickable(true);
                tvRestorePurchase.setAlpha(1f);
                // Cancellation stays silent, and other errors show the library's message.
                // SubscriptionManager.restorePurchase always passes false here, so restore errors
                // always show the toast.
                if (!userCanceled) {
                    Toast.makeText(SubscriptionActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNotSubscribed() {
                tvRestorePurchase.setClickable(true);
                tvRestorePurchase.setAlpha(1f);
            }

            @Override
            public void onSubscribed() {
                tvRestorePurchase.setClickable(true);
                tvRestorePurchase.setAlpha(1f);
                finish();
            }
        });
    }
}
