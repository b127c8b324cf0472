// Stand-in for the Google Maps SDK's OnMapReadyCallback (needs Play services, which don't run here): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
