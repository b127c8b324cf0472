package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;

/**
 * One geolocated anecdote shown on the map; its latitude and longitude place it in the clusters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Coordinates implements ClusterItem, Serializable {
    public Anecdote anecdote;
    public double latitude;
    public double longitude;

    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }
}
