// Stand-in for the Play services GoogleApiClient, for hosts without Google Play services
// (Robolectric). connect() always succeeds and calls onConnected(null); disconnect() removes
// the LocationManager listeners registered through it by FusedLocationProviderApi.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) { client = new GoogleApiClient(context); }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            client.callbacks.add(callback);
            return this;
        }

        // Connecting never fails here, so the listener is never called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }
        public Builder addApi(Api api) { return this; }
        public GoogleApiClient build() { return client; }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final Map<Object, LocationListener> registrations = new HashMap<>();
    private boolean connected;

    private GoogleApiClient(Context context) { this.context = context; }

    /** Does nothing if already connected. */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        for (ConnectionCallbacks callback : callbacks) {
            // The stub calls back inside connect(), unlike Play services, which connects in the
            // background and reports later.
            callback.onConnected(null);
        }
    }

    public void disconnect() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationListener registered : registrations.values()) {
            manager.removeUpdates(registered);
        }
        registrations.clear();
        connected = false;
    }

    public boolean isConnected() { return connected; }

    public Context getContext() { return context; }

    /** Remembers the Android listener registered for key so disconnect() removes it. */
    public void rememberLocationUpdates(Object key, LocationListener registered) {
        registrations.put(key, registered);
    }

    /** Forgets and returns the Android listener registered for key, or null. */
    public LocationListener forgetLocationUpdates(Object key) { return registrations.remove(key); }
}
