// Stand-in for the Play services LocationListener, for hosts without Google Play services
// (Robolectric). Receives locations forwarded by FusedLocationProviderApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
