// Stand-in for the Play services BitmapDescriptor, for hosts without Google Play services
// (Robolectric). Holds only a default marker's hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) { this.hue = hue; }

    /**
     * getHue exists only in this stub.
     */
    public float getHue() { return hue; }
}
