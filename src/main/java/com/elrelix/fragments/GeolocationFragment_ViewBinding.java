/*
 * Fills GeolocationFragment's map container, permission prompt layout and permission button from
 * the inflated view by id when ButterKnife.bind runs in onCreateView. unbind nulls all three, so
 * the fragment no longer refers to those views.
 */
package com.elrelix.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelix.R;

public class GeolocationFragment_ViewBinding implements Unbinder {

    private GeolocationFragment target;

    @UiThread
    public GeolocationFragment_ViewBinding(GeolocationFragment target, View source) {
        this.target = target;

        // Each required lookup throws, naming the field, if the id is missing from the bound view
        // or the view has another type, so all three must be present for the fragment to be
        // created.
        target.flContainer = Utils
            .findRequiredViewAsType(source, R.id.fl_container, "field 'flContainer'",
                                    FrameLayout.class);
        target.locationAskingLayout = Utils.findRequiredViewAsType(source,
                                                                                       R.id.scrollview_container,
                                                                                       "field 'locationAskingLayout'",
                                                                                       ScrollView.class);
        target.btnAccessGeolocation = Utils.findRequiredViewAsType(source,
                                                                                       R.id.btn_access_geolocation,
                                                                                       "field 'btnAccessGeolocation'",
                                                                                       Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        GeolocationFragment target = this.target;
        // Guards against a second unbind: target is cleared before the fields, so a repeat call
        // finds null and throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.flContainer = null;
        target.locationAskingLayout = null;
        target.btnAccessGeolocation = null;
    }
}
