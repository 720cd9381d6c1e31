/*
 * Starts the app and checks what PemBootstrap.start produced: the handshake note first and a later
 * 10001 note, the version and status flags, the started PemService, running power and scene
 * monitors with power registered as an I/O session, the pstart broadcast and a registered
 * PackageReceiver.
 */
package com.vivo.pem.core.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.core.hide.io.PackageReceiver;
import com.vivo.pem.core.hide.io.PemService;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PemBootstrapTest {

    @Test
    public void startRunsHandshakeServiceMonitorsAndAnnouncesIt() throws Exception {
        Application app = PemHost.startApp();

        List<long[]> notes = PemHost.batteryStats.getNotes();
        // The handshake is the first note, with 10003, 1651 and the app's version code.
        assertArrayEquals(new long[]{10003, 1651, PemCore.versionCode}, notes.get(0));
        int version = -1;
        // Finds the index of the last note whose first entry is 10001; an index above 0 means it
        // came after the handshake.
        for (int i = 0; i < notes.size(); i++) {
            version = notes.get(i)[0] == 10001 ? i : version;
        }
        assertTrue(version > 0);
        assertTrue(State.VS_VERSION);
        assertTrue(PemStateManager.statusFlag);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, PemService.class), service.getComponent());

        BaseMonitor power = MonitorRegistry.monitors.get("power");
        assertTrue(power.mRun && MonitorRegistry.monitors.get("scene").mRun);
        // Sessions are keyed by the monitor's parcel size, as IoRegistryTest shows with 4242; the
        // key 90527 must lead to the power monitor itself.
        assertSame(power, IoRegistry.sessions.get(90527));
        assertTrue(IoRegistry.pkgSwitchListeners.length > 0);

        boolean pstart = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            pstart |= "com.vivo.pem.pstart".equals(sent.getAction());
        }
        assertTrue(pstart);
        // Checks the registered receivers by type, because the app registers its package receiver
        // at run time.
        boolean packageReceiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            packageReceiver |= w.broadcastReceiver instanceof PackageReceiver;
        }
        assertTrue(packageReceiver);
    }
}
