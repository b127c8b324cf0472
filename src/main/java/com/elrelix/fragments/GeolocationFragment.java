/*
 * Shows a map once fine location permission is granted, and otherwise a prompt whose button asks
 * for it. onViewCreated picks one of the two states from the current permission.
 * onRequestPermissionsResult switches to the map when this fragment's request is granted. showMap
 * hides the prompt and adds a SCMBMapFragment as a child in the container, unless a fragment is
 * already there, so repeated calls do not stack maps.
 */
package com.elrelix.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrelix.R;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class GeolocationFragment extends Fragment {

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this fragment's own
     * request.
     */
    private static final int REQUEST_CODE_LOCATION = 4;

    @BindView(R.id.btn_access_geolocation)
    Button btnAccessGeolocation;

    @BindView(R.id.fl_container)
    FrameLayout flContainer;

    @BindView(R.id.scrollview_container)
    ScrollView locationAskingLayout;

    private boolean hasGrantedLocationPermission() {
        // With no context the permission counts as not granted, so the prompt is shown.
        if (getContext() == null) return false;
        return ContextCompat.checkSelfPermission(getContext(), ACCESS_FINE_LOCATION) ==
               PackageManager.PERMISSION_GRANTED;
    }

    public static GeolocationFragment newInstance() {
        return new GeolocationFragment();
    }

    private void showLocationPermissionAsking() {
        locationAskingLayout.setVisibility(View.VISIBLE);
        // Calling requestPermissions on the fragment routes the answer to this fragment's
        // onRequestPermissionsResult.
        btnAccessGeolocation.setOnClickListener(
                view -> requestPermissions(new String[]{ ACCESS_FINE_LOCATION },
                                           REQUEST_CODE_LOCATION));
    }

    private void showMap() {
        locationAskingLayout.setVisibility(View.GONE);
        // commitAllowingStateLoss does not throw when called after the state has been saved. The
        // added map may then be lost on restore. A map the child manager restored is kept.
        if (getChildFragmentManager().findFragmentById(flContainer.getId()) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(flContainer.getId(), SCMBMapFragment.newInstance())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_geolocation, container, false);
        // Binding here, in onCreateView, means the views exist by the time onViewCreated chooses
        // which state to show.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only a granted answer for exactly the fine location permission shows the map; a denial
        // changes nothing, so the prompt and its button stay available.
        if (requestCode == REQUEST_CODE_LOCATION &&
            permissions.length == 1 &&
            permissions[0].equals(ACCESS_FINE_LOCATION) &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showMap();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (hasGrantedLocationPermission()) {
            showMap();
        }
        else {
            showLocationPermissionAsking();
        }
    }
}
