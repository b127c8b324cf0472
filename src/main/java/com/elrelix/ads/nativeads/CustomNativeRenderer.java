package com.elrelix.ads.nativeads;

import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;
import com.elrelix.R;
import com.elrelix.fragments.SettingsFragment;

import java.util.Map;

/**
 * This class is an implementation of a MoPubStaticNativeAdRenderer that also shows the sponsored text,
 * the rating and the user's text size
 */
public class CustomNativeRenderer extends MoPubStaticNativeAdRenderer {

    private RatingBar ratingBar;
    private TextView sponsored;

    /**
     * Default constructor
     *
     * @param binder the view binder
     */
    public CustomNativeRenderer(ViewBinder binder) {
        super(binder);
    }

    @Override
    public void renderAdView(View view, StaticNativeAd nativeResponse) {
        // Base rendering runs first so the standard fields are bound before the sponsored label,
        // rating and text size are applied.
        super.renderAdView(view, nativeResponse);

        // Views are looked up on each render because one renderer can serve several ad views. Both
        // ids must exist in the ad layout.
        this.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        this.sponsored = (TextView) view.findViewById(R.id.sponsored_text);

        // Manage the Extra
        Map<String, Object> extras = nativeResponse.getExtras();
        // Without a sponsored label from the ad, the default French label is shown.
        if (extras.containsKey("sponsoredtext")) {
            this.sponsored.setText(extras.get("sponsoredtext").toString());
        } else {
            this.sponsored.setText("Sponsorisé");
        }

        // Set Rating, if present
        if (extras.containsKey("rating") || extras.containsKey("starrating")) {
            this.ratingBar.setVisibility(View.VISIBLE);

            String rate;
            if (extras.containsKey("rating")) {
                rate = nativeResponse.getExtra("rating").toString();
            } else {
                rate = nativeResponse.getExtra("starrating").toString();
            }

            try {
                // (1) uRate between 0 and 10
                Float uRate = Float.valueOf(rate);
                // (2) We need it to be between 0 and 5
                Float nRate = uRate * 5 / 10f;
                ratingBar.setRating(nRate);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Hide the rating when it can't be read
                Log.w("CustomNativeRenderer", rate);
                this.ratingBar.setVisibility(View.GONE);
            }
        } else {
            this.ratingBar.setVisibility(View.GONE);
        }

        // Set text size
        TextView textview = (TextView) view.findViewById(R.id.native_text);
        // The size is applied in raw pixels, so the display density doesn't scale it again.
        float scaledSize = SettingsFragment.getTextSize(view.getContext());
        textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize);
    }

}
