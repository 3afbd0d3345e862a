// Stand-in for the Play services CameraUpdate, for hosts without Google Play services
// (Robolectric). Holds the bounds, size and padding it was made from.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * The Play services CameraUpdate exposes none of these getters.
     */
    public LatLngBounds getBounds() { return bounds; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPadding() { return padding; }
}
