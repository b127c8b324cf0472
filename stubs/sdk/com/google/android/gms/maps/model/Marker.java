// Stand-in for the Google Maps SDK's Marker (needs Play services, which don't run here): a marker kept by the map.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final LatLng position;
    private final List<Marker> map;
    private String title;
    private String snippet;
    private boolean visible = true;

    /**
     * Made by GoogleMap.addMarker: map is the map's list of markers.
     */
    public Marker(LatLng position, List<Marker> map) {
        this.position = position;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public void remove() {
        map.remove(this);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
