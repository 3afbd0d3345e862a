// Stand-in for the Play services Marker, for hosts without Google Play services (Robolectric).
// Made by GoogleMap.addMarker; remove() takes it out of its map's list and hides it.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> mapMarkers;
    private final String title, snippet;
    private LatLng position;
    private boolean visible = true;

    /** mapMarkers is the owning GoogleMap's marker list. */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        this.mapMarkers = mapMarkers;
        title = options.getTitle();
        snippet = options.getSnippet();
        position = options.getPosition();
    }

    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public boolean isVisible() { return visible; }

    public void remove() {
        mapMarkers.remove(this);
        visible = false;
    }
}
