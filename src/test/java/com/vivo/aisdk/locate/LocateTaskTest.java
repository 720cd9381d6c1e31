/*
 * Checks that LocateTask gives the caller a location only with the fine location permission.
 * Without it, the callback gets null at once. With it, a network fix simulated on the shadow
 * LocationManager reaches the callback exactly once and is kept as LocationHolder's latest
 * location. The locate thread's looper is idled before the fix so the request is in place, and
 * after it so the update is delivered.
 */
package com.vivo.aisdk.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.vivo.aisdk.AISdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocateTaskTest {

    @Test
    public void networkFixReachesTheCallerOnceAndOnlyWithPermission() {
        Application app = RuntimeEnvironment.getApplication();
        new AISdkManager.Builder().context(app).init();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // Without the location permission the caller is answered at once with no location.
        final Location[] got = {new Location("none")};
        // got starts as a non-null placeholder, so the null assertion below proves the callback
        // actually ran.
        new LocateTask().startLocate(location -> got[0] = location);
        assertNull(got[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final int[] calls = {0};
        new LocateTask().startLocate(location -> {
            calls[0]++;
            got[0] = location;
        });
        shadowOf(LocationHolder.getInstance().getLocateThread().getLooper()).idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.54);
        fix.setLongitude(114.05);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(LocationHolder.getInstance().getLocateThread().getLooper()).idle();
        assertEquals(1, calls[0]);
        assertEquals(22.54, got[0].getLatitude(), 1e-9);
        assertEquals(114.05, LocationHolder.getInstance().getLatestLocationInfo().getLongitude(), 1e-9);
        LocationHolder.getInstance().release();
    }
}
