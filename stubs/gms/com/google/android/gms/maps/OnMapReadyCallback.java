// Stand-in for the Play services OnMapReadyCallback, for hosts without Google Play services
// (Robolectric). Receives the map from MapView.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
