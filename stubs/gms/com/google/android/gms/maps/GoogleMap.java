// Stand-in for the Play services GoogleMap, for hosts without Google Play services
// (Robolectric). Draws nothing; keeps markers, adapter, last camera update and my-location flag.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private CameraUpdate cameraUpdate;
    private boolean myLocationEnabled;

    GoogleMap() { }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options); // Marker.remove() takes it out of markers
        markers.add(marker);
        return marker;
    }

    public void clear() { new ArrayList<>(markers).forEach(Marker::remove); }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void moveCamera(CameraUpdate update) { cameraUpdate = update; }
    /**
     * This only sets a flag; Play services throws SecurityException without the location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }
    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }
    public CameraUpdate getCameraUpdate() { return cameraUpdate; }
}
