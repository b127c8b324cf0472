// Stand-in for the Google Maps Android utility library's ClusterManager (it works only on a real map): groups items into markers on the stand-in map.
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * cluster() cuts the map's view into squares of CELL_SIZE pixels at the current zoom: a square
 * holding two items or more gets one cluster marker, at their mean position, in the cluster
 * marker collection; a lone item gets its own marker in the marker collection. A zoom change
 * clusters again. Marker and info window taps on the map, routed here, go to the listeners.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    static final int CELL_SIZE = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection clusterMarkers;
    private final MarkerManager.Collection markers;
    private final List<T> items = new ArrayList<>();
    private final Map<Marker, Cluster<T>> clusterOfMarker = new HashMap<>();
    private final Map<Marker, T> itemOfMarker = new HashMap<>();
    private float clusteredZoom = -1;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterInfoWindowClickListener<T> onClusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> onClusterItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        markerManager = new MarkerManager(map);
        clusterMarkers = markerManager.newCollection();
        markers = markerManager.newCollection();
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    /**
     * Clusters at once on the calling thread, unlike the library, whose cluster() works in the
     * background and shows its markers through a renderer; the grouping here is fixed squares of
     * pixels, not the library's grouping by distance in density-independent pixels.
     */
    public void cluster() {
        clusteredZoom = map.getCameraPosition().zoom;
        clusterMarkers.clear();
        markers.clear();
        clusterOfMarker.clear();
        itemOfMarker.clear();

        Projection projection = map.getProjection();
        Map<Point, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            Point point = projection.toScreenLocation(item.getPosition());
            Point cell = new Point(Math.floorDiv(point.x, CELL_SIZE), Math.floorDiv(point.y, CELL_SIZE));
            cells.computeIfAbsent(cell, key -> new ArrayList<>()).add(item);
        }
        for (List<T> cellItems : cells.values()) {
            if (cellItems.size() == 1) {
                T item = cellItems.get(0);
                itemOfMarker.put(markers.addMarker(new MarkerOptions().position(item.getPosition())), item);
            } else {
                double latitude = 0;
                double longitude = 0;
                for (T item : cellItems) {
                    // Each item adds its share of the mean: items at longitude 10 and 20 give 5 +
                    // 10 = 15. The library's default algorithm instead places a cluster at the
                    // position of one of its items.
                    latitude += item.getPosition().latitude / cellItems.size();
                    longitude += item.getPosition().longitude / cellItems.size();
                }
                Marker marker = clusterMarkers.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
                clusterOfMarker.put(marker, new Cluster<>(cellItems));
            }
        }
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != clusteredZoom) {
            cluster();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cluster = clusterOfMarker.get(marker);
        T item = itemOfMarker.get(marker);
        if (cluster != null && onClusterInfoWindowClickListener != null) {
            onClusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
        } else if (item != null && onClusterItemInfoWindowClickListener != null) {
            onClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    /**
     * True when the listener took the tap.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = clusterOfMarker.get(marker);
        T item = itemOfMarker.get(marker);
        if (cluster != null && onClusterClickListener != null) {
            return onClusterClickListener.onClusterClick(cluster);
        } else if (item != null && onClusterItemClickListener != null) {
            return onClusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        onClusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        onClusterItemInfoWindowClickListener = listener;
    }
}
