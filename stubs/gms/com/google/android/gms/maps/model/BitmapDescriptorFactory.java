// Stand-in for the Play services BitmapDescriptorFactory, for hosts without Google Play
// services (Robolectric). Makes hue-only BitmapDescriptors.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_BLUE = 240f;

    private BitmapDescriptorFactory() { }

    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(hue); }
}
