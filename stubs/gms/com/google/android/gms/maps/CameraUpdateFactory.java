// Stand-in for the Play services CameraUpdateFactory, for hosts without Google Play services
// (Robolectric). Makes CameraUpdates that just hold their arguments.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    private CameraUpdateFactory() { }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds, width, height, padding);
    }
}
