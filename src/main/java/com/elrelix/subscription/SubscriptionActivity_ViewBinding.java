/*
 * Connects SubscriptionActivity to its layout. It looks up the button container and the restore
 * link in a root view, assigns them to the activity's fields, and attaches debounced click
 * listeners that call onRestoreClick and onCloseClick. unbind undoes all of this once, clearing
 * the fields and listeners.
 */
package com.elrelix.subscription;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrelix.R;

public class SubscriptionActivity_ViewBinding implements Unbinder {
    private SubscriptionActivity target;

    private View restorePurchaseView;
    private View closeView;

    @UiThread
    public SubscriptionActivity_ViewBinding(SubscriptionActivity target) {
        // The window's decor view is the search root, so the activity's content view must already
        // be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SubscriptionActivity_ViewBinding(final SubscriptionActivity target, View source) {
        this.target = target;

        // findRequiredView throws if the id is absent, and the quoted text names the field or
        // method in the error message.
        target.llButtonsContainer = Utils.findRequiredViewAsType(source, R.id.ll_buttons_container, "field 'llButtonsContainer'", LinearLayout.class);
        View view = Utils.findRequiredView(source, R.id.tv_restore_purchase, "field 'tvRestorePurchase' and method 'onRestoreClick'");
        target.tvRestorePurchase = Utils.castView(view, R.id.tv_restore_purchase, "field 'tvRestorePurchase'", TextView.class);
        restorePurchaseView = view;
        // The debouncing listener ignores rapid repeat clicks, so a double tap does not start two
        // restores.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRestoreClick();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_close, "method 'onCloseClick'");
        closeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCloseClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        SubscriptionActivity target = this.target;
        // target is nulled first, so a second unbind hits this check and throws instead of
        // releasing the views twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.llButtonsContainer = null;
        target.tvRestorePurchase = null;

        restorePurchaseView.setOnClickListener(null);
        restorePurchaseView = null;
        closeView.setOnClickListener(null);
        closeView = null;
    }
}
