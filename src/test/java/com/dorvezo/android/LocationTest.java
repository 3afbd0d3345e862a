/*
 * Checks the store-locations page of the pager from login through a live user position. The map
 * arrives through getMapAsync's callback, so an AtomicReference holds it for later reads.
 * Switching to page 1 makes the page ask for fine-location permission. The test first checks what
 * is drawn before any answer: two store markers with per-day hours, camera bounds and an
 * info-window adapter. It then grants the permission, pushes a GPS fix into the LocationManager
 * and waits for a third marker at that fix.
 */
package com.dorvezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The store locations page. */
public class LocationTest extends AppTestBase {

    @Test
    public void theLocationPageMarksTheStoresAndTheUserOnceThePermissionIsGranted() {
        ViewPagerActivity pager = follow(logIn("alice@example.com", "Secret123"), ViewPagerActivity.class);
        // Every later map.get() reads the map that the callback on the next line stores here.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) pager.findViewById(R.id.mapview)).getMapAsync(map::set);
        ((ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(1);

        // Selecting page 1 is what triggers the prompt. Its requestCode and permissions are
        // replayed into onRequestPermissionsResult below, so the request must be captured before
        // the grant.
        ShadowActivity.PermissionsRequest request = shadowOf(pager).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // GoogleMap.moveCamera only records the update, so a non-null update means the page has
        // placed the stores and framed them.
        await(() -> map.get().getCameraUpdate() != null);
        List<Marker> stores = map.get().getMarkers();
        assertEquals(2, stores.size());
        assertEquals("Dorvezo Queen West, Toronto", stores.get(0).getTitle());
        // Each snippet holds one line per weekday, starting with Monday at index 0, so index 6 is
        // Sunday; a closed day shows the localized closed text instead of hours.
        assertEquals("Monday: 9:00 AM to 9:00 PM", stores.get(0).getSnippet().split("\n")[0]);
        assertEquals("Sunday: " + string(R.string.closed), stores.get(0).getSnippet().split("\n")[6]);
        assertEquals("20 Bloor St E, Toronto", stores.get(1).getTitle());
        assertEquals("Tuesday: " + string(R.string.closed), stores.get(1).getSnippet().split("\n")[1]);
        assertEquals(new LatLng(43.6487, -79.3980), map.get().getCameraUpdate().getBounds().southwest);
        assertEquals(new LatLng(43.6710, -79.3850), map.get().getCameraUpdate().getBounds().northeast);
        // Only checks that the adapter builds contents for the second store, not what that view
        // shows.
        assertNotNull(map.get().getInfoWindowAdapter().getInfoContents(stores.get(1)));

        // Granting on the application makes later permission checks pass. Calling
        // onRequestPermissionsResult directly delivers the answer the system dialog would give.
        shadowOf(pager.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pager.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(map.get().isMyLocationEnabled());
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.65);
        here.setLongitude(-79.38);
        // Android treats a Location as incomplete unless both its wall-clock time and
        // elapsed-realtime are set, so both come from the current clocks.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // FusedLocationProviderApi registers a GPS forwarder on this same LocationManager, so the
        // simulated fix reaches the page's location listener.
        shadowOf((LocationManager) pager.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Delivery runs on the main looper and is not immediate, so the test waits. The user
        // marker is added after the two stores, which puts it at index 2.
        await(() -> map.get().getMarkers().size() == 3);
        Marker user = map.get().getMarkers().get(2);
        assertEquals(new LatLng(43.65, -79.38), user.getPosition());
    }
}
