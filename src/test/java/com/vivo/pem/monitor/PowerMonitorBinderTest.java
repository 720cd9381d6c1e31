/*
 * Drives PowerMonitor.doWhich through raw IPemr transactions, note calls and an auto-start
 * over-limit broadcast. Transaction 6 with a uid array and 2 returns 1 and each uid's cpuPower,
 * with 0 for a uid that has no state. Selector 106 under transaction 7 sets the no-kill time for
 * value 5, while the value 123456 sets the RMS resource state and debug mode for 80 s. note 19
 * sets timerDeadline from config.timerDuration, and note 20 with 1 and then 2 negates bgTime and
 * restores it. The over-limit broadcast must lead to a black broadcast for the uid.
 */
package com.vivo.pem.monitor;

import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** doWhich answers its callers: IPemr transactions, the auto-start receiver. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PowerMonitorBinderTest {

    @Test
    public void answersBinderCallers() throws Exception {
        PowerMonitor pm = PowerHost.start();
        IPemr pemr = PemHost.bind(PowerHost.app);
        int uid = 10140;
        State.AppState app = PemStateManager.obtainPkgState(uid, "com.example.app", true, null).appState;
        // cpuPower is set directly so the reply to transaction 6 can be compared with a known
        // value.
        app.dr.levelRule.stats.cpuPower = 1.5;

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.vivo.pem.IPemr");
        // Uid 19999 has no package state, so its slot in the reply is 0.
        data.writeIntArray(new int[]{uid, 19999});
        data.writeInt(2);
        Parcel reply = PowerHost.call(pemr, 6, data);
        assertEquals(1, reply.readInt());
        assertArrayEquals(new double[]{1.5, 0}, reply.createDoubleArray(), 0);

        data = PowerHost.request(102);
        data.writeList(java.util.Arrays.asList(uid));
        assertEquals(1, PowerHost.call(pemr, 7, data).readInt());

        data = PowerHost.request(106);
        data.writeInt(5);
        data.writeString("com.example.app");
        assertEquals(1, PowerHost.call(pemr, 7, data).readInt());
        // With value 5, noKillTime becomes the current shadow time plus 310000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 310000, app.dr.levelRule.noKillTime);

        data = PowerHost.request(106);
        data.writeInt(123456);
        data.writeString("com.example.app");
        assertEquals(1, PowerHost.call(pemr, 7, data).readInt());
        // The resource state for the uid is {99, 1, 0} while debug mode is on and {99, 0, 0} after
        // 80 s, when debugMode has also gone back to false.
        assertArrayEquals(new long[]{99, 1, 0}, PowerHost.rms.resourceStates.get(uid));
        assertTrue(PowerMonitor.debugMode);
        PowerHost.advance(80000);
        assertArrayEquals(new long[]{99, 0, 0}, PowerHost.rms.resourceStates.get(uid));
        assertFalse(PowerMonitor.debugMode);

        pemr.note(19, uid, 5);
        assertEquals(SystemClock.elapsedRealtime() + pm.config.timerDuration, app.dr.levelRule.timerDeadline);
        app.dr.levelRule.bgTime = 5000;
        pemr.note(20, 1, uid);
        // Worked value: bgTime 5000 becomes -5000 after note(20, 1, uid) and 5000 again after
        // note(20, 2, uid).
        assertEquals(-5000, app.dr.levelRule.bgTime);
        pemr.note(20, 2, uid);
        assertEquals(5000, app.dr.levelRule.bgTime);

        PowerHost.app.sendBroadcast(new Intent("com.vivo.appfilter.autostart.over_limit")
                .putExtra("PACKAGE_NAME", "com.example.app"));
        PowerHost.idle();
        boolean black = false;
        for (Intent sent : shadowOf(PowerHost.app).getBroadcastIntents()) {
            // The results are combined with OR across every broadcast, so one matching black
            // broadcast for the uid is enough.
            black |= "action.vivo.pem.black".equals(sent.getAction()) && sent.getIntExtra("uid", -1) == uid;
        }
        assertTrue(black);
    }
}
