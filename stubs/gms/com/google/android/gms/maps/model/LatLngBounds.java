// Stand-in for the Play services LatLngBounds, for hosts without Google Play services
// (Robolectric). Builder gives the min/max latitude and longitude of the included points.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {
        private LatLng sw, ne;

        public Builder include(LatLng p) {
            if (sw == null) {
                sw = p;
                ne = p;
            } else {
                // Plain min/max here; Play services may span the antimeridian instead.
                sw = new LatLng(Math.min(sw.latitude, p.latitude), Math.min(sw.longitude, p.longitude));
                ne = new LatLng(Math.max(ne.latitude, p.latitude), Math.max(ne.longitude, p.longitude));
            }
            return this;
        }

        public LatLngBounds build() {
            if (sw == null) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(sw, ne);
        }
    }
}
