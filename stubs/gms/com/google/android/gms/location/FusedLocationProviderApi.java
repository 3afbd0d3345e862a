// Stand-in for the Play services FusedLocationProviderApi, for hosts without Google Play
// services (Robolectric). Forwards Android LocationManager GPS updates (request's interval,
// distance 0, main Looper); the client remembers each registration for disconnect().
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    FusedLocationProviderApi() { }

    /** May throw SecurityException without the location permission. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        removeLocationUpdates(client, listener); // one registration per listener
        LocationManager manager = manager(client);
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        android.location.LocationListener forwarder = listener::onLocationChanged;
        // Only the interval is used here; the fastest interval and priority are ignored, unlike
        // Play services.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                forwarder, Looper.getMainLooper());
        client.rememberLocationUpdates(listener, forwarder);
        if (last != null) {
            listener.onLocationChanged(last);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = client.forgetLocationUpdates(listener);
        if (forwarder != null) {
            manager(client).removeUpdates(forwarder);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
