// Stand-in for the Google Maps SDK's MarkerOptions (needs Play services, which don't run here): the position of a new marker.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
