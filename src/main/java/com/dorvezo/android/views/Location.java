/*
 * Shows a map with the user's own position as a blue marker and server-supplied locations as red
 * markers whose info windows list opening hours. Work starts only once the map is ready
 * (`getMapAsync` from `onStart` leads to `onMapReady`) and the fragment is user-visible
 * (`setUserVisibleHint`); whichever happens second calls `onMapReadyAndUserVisible`. That method
 * checks location permission and requests the location list. A granted permission connects a
 * `GoogleApiClient` whose `onConnected` subscribes to fused location updates that move the user's
 * marker. The JSON list returns through `handleResponse`, is parsed into index-aligned arrays, and
 * `markLocations` clears the map, posts markers to the UI thread and fits the camera around them.
 */
package com.dorvezo.android.views;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.HttpRequests;
import com.dorvezo.android.R;
import com.dorvezo.android.VariableModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lib.logthisannotations.annotation.LogThis;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location extends Fragment implements OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, HttpRequests.ResponseHandler {
    private MapView mapView;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Matched in `onRequestPermissionsResult` to pick out the answer to the request made in
     * `checkLocationPermissions`.
     */
    private static final int FINE_LOCATION_REQUEST_CODE = 101;
    /**
     * Set by `setUserVisibleHint`; `onMapReady` reads it to decide whether to start work now or
     * leave that to the next visible hint.
     */
    private boolean is_visible = false;
    /**
     * Assigned in `onResume` and handed to `HttpRequests`, so it is null until the first resume.
     */
    private BaseActivity base_activity;
    /**
     * Null until `onMapReady`; `setupLocation`, `onLocationChanged` and `markLocations` all
     * dereference it, so they must run after the map is ready.
     */
    private GoogleMap map;
    /**
     * The user's blue marker; null means the next location fix creates a fresh one instead of
     * moving it.
     */
    private Marker your_marker;

    @LogThis
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_location, container, false);
        mapView = view.findViewById(R.id.mapview);
        // `MapView` needs each lifecycle call forwarded to it, which is why `onPause`, `onResume`,
        // `onDestroy` and `onLowMemory` below pass theirs on too.
        mapView.onCreate(savedInstanceState);

        return view;
    }

    @LogThis
    public void onStart() {
        super.onStart();
        // Asked on every start; `onMapReady` stores the map and starts work only if the fragment
        // is already visible.
        mapView.getMapAsync(this);
    }

    @LogThis
    public void onStop() {
        super.onStop();

        if (mGoogleApiClient != null) {
            // Ends the connection carrying location updates; `setupLocation` reconnects the same
            // client on the next visible, ready visit.
            mGoogleApiClient.disconnect();
        }
    }

    @LogThis
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @LogThis
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        base_activity = (BaseActivity) getActivity();
    }

    @LogThis
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @LogThis
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @LogThis
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            is_visible = true;

            if (map != null) {
                //onStart() was already run earlier so manually call any map requests we tried to make earlier
                //Must have it here since setUserVisibleHint() is called before onCreateView() is
                onMapReadyAndUserVisible();
            }
        } else {
            // Cleared so that a later `onMapReady` stores the map but waits for the next visible
            // hint.
            is_visible = false;

            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    @LogThis
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        if (is_visible) {
            onMapReadyAndUserVisible();
        }
    }

    /**
     * This runs every time the fragment becomes visible with a ready map, so locations are fetched
     * again on each visit and replace the markers of the last one.
     */
    @LogThis
    private void onMapReadyAndUserVisible() {
        checkLocationPermissions();

        // The location request goes out whether or not permission is granted, so markers load even
        // when the user's position cannot be shown.
        VariableModule mod = VariableModule.getInstance(getActivity());
        // This fragment is the response handler, so the JSON list arrives in `handleResponse`.
        new HttpRequests(base_activity, this).getLocations(mod.cardnumber());
    }

    @LogThis
    private void checkLocationPermissions() {
        // When already granted, location starts at once; otherwise the system dialog appears and
        // its answer arrives in `onRequestPermissionsResult`.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setupLocation();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_REQUEST_CODE);
        }
    }

    @LogThis
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == FINE_LOCATION_REQUEST_CODE) {
            // An empty result, as when the dialog is dismissed, or a denial leaves location off
            // and does nothing else.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && permissions.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                setupLocation();
            }
        }
    }

    @LogThis
    private void setupLocation() {
        try {
            // A `SecurityException` is only printed and setup continues, so the client still
            // connects.
            map.setMyLocationEnabled(true);
        } catch(SecurityException e) {
            e.printStackTrace();
        }

        // The client is built once and reused; each later visit only calls `connect` again.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getContext()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }

        // Connecting leads to `onConnected` on success or `onConnectionFailed` otherwise.
        mGoogleApiClient.connect();
    }

    @LogThis
    private LocationRequest setupIntervalLocationRequests() {
        LocationRequest mLocationRequest = new LocationRequest();
        // Asks for a fix about every 5000 ms but accepts them as often as every 1000 ms, at
        // balanced power accuracy.
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        return mLocationRequest;
    }

    @LogThis
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            // Passing this fragment as listener routes every fix to `onLocationChanged`.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, setupIntervalLocationRequests(), this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @LogThis
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The user's marker is taken off the map when location is unavailable. The next fix
        // creates it again.
        if (your_marker != null && your_marker.isVisible()) {
            your_marker.remove();
        }
        your_marker = null;
    }

    @LogThis
    @Override
    public void onConnectionSuspended(int cause) {
        if (your_marker != null && your_marker.isVisible()) {
            your_marker.remove();
        }
        // Clearing the field even when the marker was hidden ensures the next fix adds a new
        // marker rather than moving a removed one.
        your_marker = null;
    }

    @LogThis
    @Override
    public void onLocationChanged(@NonNull android.location.Location location) {
        LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
        // The first fix after a reset adds the blue marker; later fixes only move it.
        if (your_marker == null) {
            your_marker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)).position(loc));
        } else {
            your_marker.setPosition(loc);
        }
    }

    @LogThis
    private void markLocations(String[] marker_titles, LatLng[] address_coords, String[] operation_hours) {
        // The markers of an earlier visit go first, the user's too; the next fix creates it again.
        map.clear();
        your_marker = null;
        // The three arrays share indices; a null title marks an entry whose address was null in
        // `handleResponse`, and that entry is skipped.
        for (int i = 0; i < marker_titles.length; i++) {
            if (marker_titles[i] != null) {
                markLocation(marker_titles[i], address_coords[i], operation_hours[i]);
            }
        }

        // `moveCamera` skips null coordinates itself, so the full array is passed.
        getActivity().runOnUiThread(() -> moveCamera(address_coords));
    }

    @LogThis
    private void markLocation(String marker_title, LatLng address_coord, String operation_hours) {
        // The snippet carries the multi-line opening-hours text built by `parseOperationHours`.
        getActivity().runOnUiThread(() -> map.addMarker(new MarkerOptions().position(address_coord).title(marker_title).snippet(operation_hours).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))));
        // Every marker call installs a new adapter, replacing the previous one; all of them build
        // the same view.
        getActivity().runOnUiThread(() -> map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;//keep the default frame and fill it via getInfoContents()
            }

            @Override
            public View getInfoContents(Marker marker) {
                // The content is a vertical layout with a bold, centred, black title over a grey
                // snippet, drawn inside the default frame.
                LinearLayout info = new LinearLayout(Location.this.getContext());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(Location.this.getContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(Location.this.getContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        }));
    }

    @LogThis
    private void moveCamera(LatLng[] locations) {
        LatLngBounds.Builder bounds_builder = new LatLngBounds.Builder();
        boolean has_location = false;
        // Null entries, meaning locations without an address, are left out of the bounds.
        for (LatLng location : locations) {
            if (location != null) {
                bounds_builder.include(location);
                has_location = true;
            }
        }
        if (!has_location) {
            return;//no bounds can be built without any point
        }
        LatLngBounds bounds = bounds_builder.build();

        // The screen size stands in for the map size, which `newLatLngBounds` with explicit
        // dimensions accepts even before layout.
        int width = this.getResources().getDisplayMetrics().widthPixels;
        int height = this.getResources().getDisplayMetrics().heightPixels;
        // Padding is 20% of the screen height, for example 384 px on a 1920 px tall screen,
        // keeping edge markers clear of the border.
        int padding = (int) (height * 0.20);

        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
    }

    @LogThis
    private String parseOperationHours(JSONArray operations_hours_json) {
        int number_of_days_closed = 0;//offset into the json array for weekdays that have no entry (closed days)
        String[] days_of_week = getResources().getStringArray(R.array.days_of_week);
        String result = "";
        for (int j = 0; j < days_of_week.length; j++) {
            JSONObject day_of_week = operations_hours_json.optJSONObject(j - number_of_days_closed);
            try {
                // Day names must equal the resource strings exactly; any mismatch is reported as
                // closed.
                if (day_of_week != null && day_of_week.getString("weekday").equals(days_of_week[j])) {
                    result += day_of_week.getString("weekday") + ": " + day_of_week.getString("open") + " to " + day_of_week.getString("close") + "\n";
                } else {
                    number_of_days_closed++;
                    result += days_of_week[j] + ": " + getResources().getString(R.string.closed) + "\n";
                }
            } catch (JSONException e) {
                // A missing `weekday`, `open` or `close` drops that day's line without raising the
                // offset, so later days still read from the same index.
                e.printStackTrace();
            }
        }
        return result.trim();//remove trailing \n
    }

    @LogThis
    public void handleResponse(String response) { /* Response from getLocations */
        try {
            // The response is a top-level array with one object per location.
            JSONArray json_response = new JSONArray(response);
            int number_of_locations = json_response.length();
            String[] marker_titles = new String[number_of_locations];
            LatLng[] address_coords = new LatLng[number_of_locations];
            String[] operation_hours = new String[number_of_locations];
            for (int i = 0; i < number_of_locations; i++) {
                // An entry with a null address leaves all three slots null, and `markLocations`
                // skips it.
                if (!json_response.getJSONObject(i).isNull("address")) {
                    JSONObject address_json = json_response.getJSONObject(i).getJSONObject("address");
                    // The title is the address `name`, or `line1` when the name is null, followed
                    // by the city; `optString` yields an empty string for a missing key.
                    if (address_json.isNull("name")) {
                        marker_titles[i] = address_json.optString("line1") + ", " + address_json.optString("city");
                    } else {
                        marker_titles[i] = address_json.optString("name") + ", " + address_json.optString("city");
                    }
                    // A missing latitude or longitude throws, which abandons the whole response
                    // and leaves the map unchanged.
                    address_coords[i] = new LatLng(address_json.getDouble("latitude"), address_json.getDouble("longitude"));
                    operation_hours[i] = parseOperationHours(json_response.getJSONObject(i).getJSONArray("operation_hours"));
                }
            }
            markLocations(marker_titles, address_coords, operation_hours);
        } catch (JSONException e) {
            // Any parse error drops the entire list, so no markers are added and the camera does
            // not move.
            e.printStackTrace();
        }
    }
}
