/*
 * Drives PowerMonitor through PowerHost's simulated clock and the IPemr binder, with all steps
 * sharing one monitor. First, four apps each hold a resource for 60 s of three 300 s rounds, and
 * each round's charge is checked. Next, two uids are submitted with one package named to keep, and
 * only the other uid appears in the kill broadcast after a window. Last, a config change makes
 * powerLevels[4].factor move from ffpowerHigh to ffpowerFactor once the alarm fires.
 */
package com.vivo.pem.monitor;

import android.content.Intent;
import android.os.Parcel;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarms PowerMonitor arms arrive through AlarmControl at onEvent and run their cycle. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PowerMonitorCycleTest {

    @Test
    public void alarmsRunTheirCycles() throws Exception {
        // Gps, wake lock, audio and sensor 3 each hold 60 s of every 300 s round, one app each,
        // and are charged for those 60 s at the shipped hourly rates (100, 10, 50) and a sensor's
        // default 0.1, the sensor under the shipped cap (wsensor 100 an hour).
        PowerMonitor pm = PowerHost.start();
        // Expected charge per round, indexed by uid minus 10160: 60 s at 100 an hour is 6000 /
        // 3600 ≈ 1.667, at 10 about 0.167, at 50 about 0.833, and at 0.1 about 0.00167.
        double[] charged = {60 * 100 / 3600.0, 60 * 10 / 3600.0, 60 * 50 / 3600.0, 60 * 0.1 / 3600.0};
        IPemr pemr = PemHost.bind(PowerHost.app);
        for (int uid = 10160; uid <= 10163; uid++) {
            PemStateManager.obtainPkgState(uid, "com.example.use" + uid, true, null);
        }
        pemr.note(9, 0, 50); // on battery, where wake locks are charged
        for (int round = 0; round < 3; round++) {
            // Each round is 100000 + 60000 + 140000 = 300000 ms, so the holds start at 100 s into
            // the round and end at 160 s.
            PowerHost.advance(100000);
            pemr.note(11, 1, 10160);
            pemr.noteWhich(43, 10161, 0, "lock");
            pemr.note(12, 1, 10162);
            pemr.note(25, 3, 10163);
            PowerHost.advance(60000);
            pemr.note(11, 0, 10160);
            pemr.noteWhich(44, 10161, 0, "lock");
            pemr.note(12, 0, 10162);
            pemr.note(26, 3, 10163);
            PowerHost.advance(140000);
            // The same expected value is asserted in all three rounds, so cpuPower must hold the
            // last round's charge and not a running total.
            for (int uid = 10160; uid <= 10163; uid++) {
                assertEquals(charged[uid - 10160], ((State.AppState) State.AS.get(uid)).dr.levelRule.stats.cpuPower, 1e-9);
            }
        }

        PemStateManager.obtainPkgState(10150, "com.example.heavy", true, null);
        PemStateManager.obtainPkgState(10151, "com.example.kept", true, null);
        Parcel data = PowerHost.request(102);
        data.writeList(Arrays.asList(10150, 10151));
        PowerHost.call(pemr, 7, data);
        data = PowerHost.request(106);
        data.writeInt(5);
        data.writeString("com.example.kept");
        PowerHost.call(pemr, 7, data);

        PowerHost.advance(1000);
        // Nothing is sent 1000 ms after the requests; the kill broadcast waits for the window.
        assertTrue(sent("action.vivo.pem.killsend").isEmpty());
        PowerHost.advance(pm.config.windowMs);
        List<Intent> kills = sent("action.vivo.pem.killsend");
        assertEquals(1, kills.size());
        // One broadcast listing a single uid, 10150: the package named in the second request is
        // left out.
        assertEquals(1, kills.get(0).getIntExtra("size", 0));
        assertEquals(10150, kills.get(0).getIntExtra("uid0", 0));
        assertEquals(1, kills.get(0).getIntExtra("kill0", -1));

        pm.config.ffpowerHigh = 0.5;
        pm.config.ffpowerFactor = 0.2;
        pm.parserGlobalConfig("alarmtime", "60", true);
        pemr.note(8, 2, 0);
        pemr.note(8, 0, 0);
        // Right after note(8, 0, 0), level 4 carries ffpowerHigh. The test pairs alarmtime "60"
        // with a 60000 ms advance, after which the level holds ffpowerFactor.
        assertEquals(0.5, PowerMonitor.Defaults.powerLevels[4].factor, 0);
        PowerHost.advance(60000);
        assertEquals(0.2, PowerMonitor.Defaults.powerLevels[4].factor, 0);
    }

    /**
     * Collects every recorded broadcast with the given action, in send order, from the start of
     * the test, so the results include earlier steps.
     */
    private static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(PowerHost.app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }
}
