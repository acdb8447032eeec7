/*
 * Checks App's location tracking and GeoZoneManager's polygon zones. The first test counts local
 * geolocation broadcasts while simulated GPS fixes arrive, before and after tracking stops. The
 * second writes a one-zone JSON file, loads it, and asks which zone holds a point, then reloads
 * the manager from its own exported JSON.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.obletec.host.Host;
import com.obletec.utils.io.ARIO;
import com.obletec.utils.location.GeoZoneManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void trackingBroadcastsEachFixUntilStopped() {
        App app = (App) Host.app();
        // Before any fix arrives, the user location already has a latitude of 55.751667.
        assertEquals(55.751667, app.getUserLocation().getLatitude(), 1e-6);
        AtomicInteger updates = new AtomicInteger();
        // Each local geolocation broadcast raises the counter, which is how the test tells whether
        // a fix was passed on.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter(App.MESSAGE_LOCAL_GEOLOCATION_UPDATE));

        app.startTracking();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9386);
        fix.setLongitude(30.3141);
        fix.setTime(System.currentTimeMillis());
        fix.setAccuracy(5);
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The test waits for both a broadcast and a stored last location, and the user location
        // then follows the new fix.
        assertTrue(Host.await(() -> updates.get() > 0 && app.getLastLocation() != null));
        assertTrue(app.isLocationAvailable());
        assertEquals(59.9386, app.getUserLocation().getLatitude(), 1e-6);

        // After stopTracking, a new fix at latitude 60.0 brings no broadcast, and the user
        // location stays at the last tracked fix.
        app.stopTracking();
        Host.await(() -> true);
        int before = updates.get();
        fix.setLatitude(60.0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.await(() -> true);
        assertEquals(before, updates.get());
        assertEquals(59.9386, app.getUserLocation().getLatitude(), 1e-6);
    }

    @Test
    public void zonesLoadFromAFileAndTellWhichHoldsAPoint() throws Exception {
        File file = new File(Host.app().getFilesDir(), "zones.json");
        // The zone is the rectangle from latitude 55.70 to 55.80 and longitude 37.50 to 37.70;
        // (55.75, 37.62) lies inside, and (55.90, 37.62) lies north of it, so no zone matches and
        // the result is null.
        ARIO.writeStringToFile(file.getParent(), file.getName(), "{\"zones\":[{\"id\":1,\"name\":\"Центр\",\"points\":["
                + "{\"lat\":55.70,\"lng\":37.50},{\"lat\":55.80,\"lng\":37.50},{\"lat\":55.80,\"lng\":37.70},{\"lat\":55.70,\"lng\":37.70}]}]}");
        GeoZoneManager zones = GeoZoneManager.getInstance();
        zones.loadZonesFromFile(file.getPath());
        assertEquals("Центр", zones.getZoneForPoint(55.75, 37.62).name);
        assertNull(zones.getZoneForPoint(55.90, 37.62));

        // Exporting and reloading must keep the zone: (55.71, 37.69), close to a corner, still
        // falls in zone 1.
        zones.loadZones(new JSONObject(zones.getJSONObject().toString()));
        assertEquals(1, zones.getZoneForPoint(55.71, 37.69).id);
    }
}
