/*
 * Starts the app once and checks, in order: the device level and which monitors are running, the
 * pstart broadcast, the note the app sends battery stats when it enables the network server, and
 * the state of two system packages. It then checks that a Wi-Fi connectivity broadcast moves
 * NET_STATE from 2 to 1 with one listener call. After that, 25 seconds on the clock run the
 * version-refresh alarm. Finally, stopAll removes the observer on the density setting. Each step
 * builds on the state the earlier ones left, so their order matters.
 */
package com.vivo.pem.core.category;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.HandlerThread;
import android.provider.Settings;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.NetStateListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConfigManagerTest {

    @Test
    public void startLoadsConfigsAndServesNetworkAndAlarms() throws Exception {
        Application app = PemHost.startApp();

        assertEquals(1, PemCore.deviceLevel);
        // Each tag is also the assertion message, so a monitor that isn't running is named in the
        // failure.
        for (String tag : new String[]{"alarm", "ra", "process_controller", "ddc", "cr", "scene", "power", "eco", "ptn"}) {
            assertTrue(tag, MonitorRegistry.monitors.get(tag).mRun);
        }
        boolean pstart = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            pstart |= "com.vivo.pem.pstart".equals(sent.getAction());
        }
        assertTrue(pstart);
        boolean netNote = false;
        // Each note holds the notePem arguments, in order; a note whose first two entries are
        // 30002 and 32 is the network-server note named in the message.
        for (long[] note : PemHost.batteryStats.getNotes()) {
            netNote |= note[0] == 30002 && note[1] == 32;
        }
        assertTrue("notePem(30002, 32, net_server_enable)", netNote);
        State.PackageState phone = PemStateManager.getPkgStateByName("com.android.phone");
        assertEquals(1001, phone.appState.uid);
        assertFalse(phone.categoryUpdatable);
        assertEquals(0, PemStateManager.getAppCacheByName("com.android.systemui").groupStats.priority);

        // The host starts on the mobile value 2, so the Wi-Fi broadcast below must produce a
        // change to 1.
        assertEquals("the host's mobile network", 2, StateBase.NET_STATE);
        final List<int[]> changes = new ArrayList<>();
        // Replaces every network-state listener with one that records each (old, new) pair, so the
        // app's own listeners are not called here.
        IoRegistry.netStateItems = new NetStateListener[]{(o, n) -> changes.add(new int[]{o, n})};
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        PemHost.idle();
        assertEquals(1, StateBase.NET_STATE);
        assertTrue(StateBase.WIFI_ON && StateBase.WIFI_ON_TIME > 0);
        // Exactly one change is expected, from 2 to 1, even though the broadcast went through
        // several loopers.
        assertEquals(1, changes.size());
        assertArrayEquals(new int[]{2, 1}, changes.get(0));

        assertEquals(null, phone.version);
        // PemHost.idle does not cover the pem_time_control thread, so its looper is found by
        // thread name and idled by hand after the clock is moved forward.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("pem_time_control".equals(t.getName())) {
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
        PemHost.idle();
        assertEquals("the version-refresh alarm ran", "0.0.0.0", phone.version);

        // The density setting is watched by ddc. There is one observer while the app is running
        // and none after stopAll.
        Uri density = Settings.Secure.getUriFor("vivo_settings_density_index");
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(density).size());
        ConfigManager.stopAll();
        assertTrue("ddc stopped", shadowOf(app.getContentResolver()).getContentObservers(density).isEmpty());
    }
}
