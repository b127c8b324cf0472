// Stand-in for the Google Maps Android utility library's ClusterItem (it works only on a real map): an item the ClusterManager places.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
