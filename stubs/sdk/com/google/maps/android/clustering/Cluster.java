// Stand-in for the Google Maps Android utility library's Cluster (it works only on a real map): items grouped under one marker.
package com.google.maps.android.clustering;

import java.util.Collection;
import java.util.List;

public class Cluster<T extends ClusterItem> {
    private final List<T> items;

    Cluster(List<T> items) {
        this.items = items;
    }

    public Collection<T> getItems() {
        return items;
    }
}
