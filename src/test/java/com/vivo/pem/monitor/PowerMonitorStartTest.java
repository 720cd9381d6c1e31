/*
 * Starts PowerMonitor through PowerHost and checks where it is registered, that its setting is
 * written and that its uid is reported to PowerHost.rms. Notes sent through the IPemr binder then
 * set busyFlags and everStates on the app's levelRule and change the resource states reported to
 * RMS. They also send wallpaper and activity broadcasts. Later steps check checkFlags for a
 * package added after a type_check config, registration with RMS again after its connection drops,
 * and the charging of held GPS and audio after one window. All steps share one monitor and one
 * app, so their order matters.
 */
package com.vivo.pem.monitor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.provider.Settings;

import com.vivo.pem.IPemr;
import com.vivo.pem.ModuleRegistry;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PowerMonitor is created, registered and started, and the registry hands it the host's notes. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PowerMonitorStartTest {

    @Test
    public void startsRegistersAndReceivesCallbacks() throws Exception {
        PowerMonitor pm = PowerHost.start();
        assertSame(ModuleRegistry.dispatchRule, pm);
        assertTrue(pm.mRun);
        assertTrue(pm.enabled);
        assertEquals(1, Settings.System.getInt(PowerHost.app.getContentResolver(), "powermonitor"));
        assertTrue(Arrays.asList(IoRegistry.deviceStateListeners).contains(pm));
        // The session is keyed by pm.getParcelSize().
        assertSame(pm, IoRegistry.sessions.get(pm.getParcelSize()));
        assertTrue("RMS bound", pm.downloadMonitoring);
        // The monitor's own uid is reported to RMS with freeze state 0.
        assertEquals(Long.valueOf(0), PowerHost.rms.freezeStates.get(android.os.Process.myUid()));

        IPemr pemr = PemHost.bind(PowerHost.app);
        int uid = 10123;
        State.AppState app = PemStateManager.obtainPkgState(uid, "com.example.app", true, null).appState;
        PowerMonitor.AppState power = app.dr.levelRule;

        pemr.note(18, 10077, 0);
        pemr.note(4, uid, 0);
        PowerHost.idle();
        List<Intent> sent = shadowOf(PowerHost.app).getBroadcastIntents();
        assertTrue(has(sent, "action.vivo.pem.wallpaper", 10077));
        assertTrue(has(sent, "action.vivo.pem.activity", uid));
        // Note 4 for the uid also sets busyFlags[4].
        assertTrue(power.busyFlags[4]);

        pemr.note(16, 1, uid);
        // Resource states per uid are three longs. Code 16 sets the middle one and flag 0, and its
        // release returns the array to zeros.
        assertArrayEquals(new long[]{0, 1, 0}, PowerHost.rms.resourceStates.get(uid));
        assertTrue(power.busyFlags[0]);
        pemr.note(16, 0, uid);
        assertArrayEquals(new long[]{0, 0, 0}, PowerHost.rms.resourceStates.get(uid));

        pemr.note(12, 1, uid);
        assertTrue(power.busyFlags[1] && power.everStates[1]);
        pemr.note(15, 1, uid);
        assertTrue(power.busyFlags[2]);
        pemr.note(15, 0, uid);
        assertFalse(power.busyFlags[2]);

        power.checkFlags = new boolean[10];
        power.checkFlags[3] = true;
        pemr.note(11, 1, uid);
        // With checkFlags[3] set, the first entry becomes 3, where code 16 left it at 0.
        assertArrayEquals(new long[]{3, 1, 0}, PowerHost.rms.resourceStates.get(uid));
        power.restricted = true;
        pemr.note(11, 0, uid);
        assertArrayEquals(new long[]{3, 0, 0}, PowerHost.rms.resourceStates.get(uid));
        // Releasing with code 11 clears the restricted value set just before.
        assertFalse(power.restricted);

        // type_check is parsed before the package is added. The added package ends with
        // checkFlags[3] set and checkFlags[0] clear.
        pm.parserGlobalConfig("type_check", "100,1000", true);
        PowerHost.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.ss.android.ugc.aweme"))
                .putExtra(Intent.EXTRA_UID, 10200));
        PowerHost.idle();
        boolean[] video = PemStateManager.getPkgState(10200, "com.ss.android.ugc.aweme").appState.dr.levelRule.checkFlags;
        assertTrue(video[3] && !video[0]);

        ComponentName rmsName = new ComponentName("com.vivo.abe", "com.vivo.rms.dispatcher.RmsService");
        // The map is cleared first, so the 0 checked after the rebind can only come from the new
        // registration.
        PowerHost.rms.freezeStates.clear();
        for (ServiceConnection c : shadowOf(PowerHost.app).getBoundServiceConnections()) {
            if (c instanceof RmsServiceConnection) {
                // Every bound RmsServiceConnection is told it lost the service, not just the
                // first.
                c.onServiceDisconnected(rmsName);
            }
        }
        assertFalse(pm.downloadMonitoring);
        // Within 10000 ms the connection is made again and downloadMonitoring is back on.
        PowerHost.advance(10000);
        assertTrue(pm.downloadMonitoring);
        assertEquals(Long.valueOf(0), PowerHost.rms.freezeStates.get(android.os.Process.myUid()));

        // With the shipped rates, background apps holding GPS or audio are charged each round.
        PemStateManager.obtainPkgState(10125, "com.example.gps", true, null);
        PemStateManager.obtainPkgState(10126, "com.example.audio", true, null);
        pemr.note(11, 1, 10125);
        pemr.note(12, 1, 10126);
        PowerHost.advance(pm.config.windowMs);
        for (int held : new int[]{10125, 10126}) {
            assertTrue(((State.AppState) State.AS.get(held)).dr.levelRule.stats.cpuPower > 0);
        }
    }

    private static boolean has(List<Intent> sent, String action, int uid) {
        for (Intent i : sent) {
            // The -1 default means an intent without a uid extra never matches a real uid.
            if (action.equals(i.getAction()) && i.getIntExtra("uid", -1) == uid) {
                return true;
            }
        }
        return false;
    }
}
