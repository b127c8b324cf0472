/*
 * Shows anecdote locations on a clustered map. onActivityCreated either asks for the location
 * permission or calls configureMap directly; the permission result path also calls configureMap.
 * configureMap waits for the map asynchronously, builds the ClusterManager and routes the map's
 * camera, marker and info-window events to it. It then calls loadPoint, which fetches coordinates
 * and adds them as cluster items. Cluster and item clicks record the clicked element only after a
 * subscription check. The two info-window adapters read that element, and info-window clicks open
 * anecdote lists or details.
 */
package com.elrelix.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.elrelix.activities.AnecdoteDetailActivity;
import com.elrelix.activities.AnecdoteListActivity;
import com.elrelix.activities.RootActivity;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.AnecdoteList;
import com.elrelix.api.model.Coordinates;
import com.elrelix.api.model.CoordinatesList;
import com.elrelix.generic.ActivityEvents;
import com.elrelix.generic.SCMBActivity;
import com.elrelix.subscription.SubscriptionManager;
import com.elrelix.utils.UI;

import java.util.ArrayList;
import java.util.List;

public class SCMBMapFragment extends SupportMapFragment {

    /**
     * The request code is matched in onRequestPermissionsResult to continue with configureMap.
     */
    private static final int REQUEST_CODE_LOCATION = 2;
    /**
     * This field and mClickedClusterItem are set only when the subscription check succeeds. While
     * they are null, the adapters return null and the map falls back to its default info window.
     */
    private Cluster mClickedCluster;
    private ClusterManager<Coordinates> mClusterManager;
    private Coordinates mClickedClusterItem;
    /**
     * Set in onActivityCreated; the map callbacks use it for strings, the proxy and the event
     * list.
     */
    private RootActivity rootActivity;

    private boolean hasGrantedLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static SCMBMapFragment newInstance() {
        return new SCMBMapFragment();
    }

    public void configureMap() {
        getMapAsync(new OnMapReadyCallback() {

            private boolean onClusterClick(final Cluster<Coordinates> cluster) {

                // The cluster is remembered only on the subscribed branch;
                // MyCustomAdapterForClusters reads it to build the info window.
                SubscriptionManager.control(getContext(), new SubscriptionManager.SubscriptionCallback() {
                    @Override
                    public void isSubscribed() {
                        mClickedCluster = cluster;
                    }

                    @Override
                    public void isNotSubscribed() {

                    }
                });

                // Returning false leaves the click unconsumed, so the map still applies its
                // default marker behaviour and opens the info window.
                return false;

            }

            private boolean onClusterItemClick(final Coordinates coordinates) {

                SubscriptionManager.control(getContext(), new SubscriptionManager.SubscriptionCallback() {
                    @Override
                    public void isSubscribed() {
                        mClickedClusterItem = coordinates;
                    }

                    @Override
                    public void isNotSubscribed() {

                    }
                });

                return false;
            }

            private void onClusterInfoWindowClick(Cluster<Coordinates> cluster) {

                // The items' anecdote ids are gathered in iteration order. For example, items with
                // ids 5, 9 and 12 produce {5, 9, 12} for the list screen.
                List<Integer> list = new ArrayList<>();
                for (Coordinates c : cluster.getItems())
                    list.add(c.anecdote.id);

                int[] idList = new int[list.size()];

                for (int i = 0; i < list.size(); i++)
                    idList[i] = list.get(i);


                startActivity(AnecdoteListActivity.createIntentIds(getActivity(), idList));
            }

            @Override
            @SuppressLint("MissingPermission")
            public void onMapReady(GoogleMap googleMap) {
                // The manager is created per ready map, and its listeners and adapters are
                // attached before the map forwards any events to it.
                mClusterManager = new ClusterManager<>(getContext(), googleMap);
                mClusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new MyCustomAdapterForClusters());
                mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MyCustomAdapterForClustersItems());

                mClusterManager.setOnClusterClickListener(cluster -> onClusterClick(cluster));
                mClusterManager.setOnClusterItemClickListener(coord -> onClusterItemClick(coord));
                mClusterManager.setOnClusterInfoWindowClickListener(cluster -> onClusterInfoWindowClick(cluster));
                mClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<Coordinates>() {
                    @Override
                    public void onClusterItemInfoWindowClick(Coordinates coordinates) {
                        // The id comes from the clicked item. Entry 0 of the fetched list opens in
                        // the detail view.
                        rootActivity.events.add(rootActivity.getProxy().getAnecdoteList(new int[]{coordinates.anecdote.id}).addCallback(new DeferredCallback() {
                            @Override
                            public Object onSuccess(Object o) throws Exception {
                                if (o instanceof AnecdoteList)
                                    startActivity(AnecdoteDetailActivity.createIntent(getActivity(), (AnecdoteList) o, 0, SCMBActivity.AnecdoteListType.IDS));
                                return super.onSuccess(o);
                            }
                        }));
                    }
                });

                // The map hands camera changes, marker clicks, info-window rendering and
                // info-window clicks to the cluster manager. The manager re-clusters when the
                // camera moves and dispatches the rest to its marker collections.
                googleMap.setOnCameraChangeListener(mClusterManager);
                googleMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
                googleMap.setOnMarkerClickListener(mClusterManager);
                googleMap.setOnInfoWindowClickListener(mClusterManager);
                // The my-location layer and its button turn on only when the permission is held.
                // That runtime check is why the lint warning is suppressed.
                googleMap.setMyLocationEnabled(hasGrantedLocationPermission());
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.setTrafficEnabled(false);
                // The camera starts at zoom level 3 on the same point that loadPoint sends to the
                // server.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.680793, -2.502588), 3));

                UiSettings uiSettings = googleMap.getUiSettings();
                uiSettings.setZoomControlsEnabled(true);
                uiSettings.setCompassEnabled(true);
                uiSettings.setMyLocationButtonEnabled(hasGrantedLocationPermission());
                uiSettings.setRotateGesturesEnabled(true);
                uiSettings.setScrollGesturesEnabled(true);
                uiSettings.setTiltGesturesEnabled(true);
                uiSettings.setZoomGesturesEnabled(true);

                // The host must be a RootActivity; its event list owns the coordinates request.
                RootActivity activity = (RootActivity) getActivity();
                loadPoint(activity.events, activity);
            }
        });
    }

    public void loadPoint(ActivityEvents activityEvents, Context context) {

        // The query uses the same fixed point as the initial camera position.
        activityEvents.add(SCMBApp.getProxy(context).getCoordinates(48.680793, -2.502588).addCallback(new DeferredCallback() {

            @Override
            public Object onFailure(Exception e) throws Exception {
                return super.onFailure(e);
            }

            @Override
            public Object onSuccess(Object o) throws Exception {

                // The result is cast directly, so any result type other than CoordinatesList
                // throws here.
                List<Coordinates> coordinates = ((CoordinatesList) o).coordinates;

                // configureMap calls this only after mClusterManager has been assigned in
                // onMapReady.
                mClusterManager.addItems(coordinates);
                // Adding items does not regroup the markers; cluster() recomputes and redraws
                // them.
                mClusterManager.cluster();

                return super.onSuccess(o);
            }
        }));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootActivity = (RootActivity) getActivity();

        rootActivity.setTitle(R.string.menu_geolocalisation);

        if (!hasGrantedLocationPermission()) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        } else {
            configureMap();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                // configureMap runs whether or not the permission was granted. Without it,
                // hasGrantedLocationPermission keeps the location layer and button off.
                configureMap();

                break;
        }
    }

    /**
     * Builds the info window contents for cluster markers from the last cluster clicked while
     * subscribed.
     */
    private class MyCustomAdapterForClusters implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoContents(Marker marker) {
            if (mClickedCluster != null) {
                TextView textView = new TextView(getActivity());
                // The item count fills the format string; for example, a cluster of 4 yields
                // x_anecdotes formatted with 4.
                textView.setText(String.format(rootActivity.getString(R.string.x_anecdotes), mClickedCluster.getItems().size()));
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info_outline_grey600_24dp, 0);
                textView.setCompoundDrawablePadding(UI.px(8f));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.black_alpha_87));
                return textView;
            }
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame, so only getInfoContents customises
            // the window.
            return null;
        }
    }

    /**
     * Builds the info window contents for single-item markers, showing the anecdote title of the
     * last item clicked while subscribed.
     */
    private class MyCustomAdapterForClustersItems implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoContents(Marker marker) {
            if (mClickedClusterItem != null) {
                TextView textView = new TextView(getActivity());
                textView.setText(mClickedClusterItem.anecdote.title);
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info_outline_grey600_24dp, 0);
                textView.setCompoundDrawablePadding(UI.px(8f));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.black_alpha_87));

                return textView;
            }
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }
}
