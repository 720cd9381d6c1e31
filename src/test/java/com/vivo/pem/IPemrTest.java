/*
 * Calls the PEM binder interface as another process would, through PemHost's remote binder. It
 * checks that each note reaches the shared static State and StateBase, covering a package switch,
 * screen timing, config and list queries, a raw transact of code 7, process add and death, the
 * display list, wakelock nesting, audio timing and permission-gated brightness. The steps build on
 * one started app and one AppState, so they run in order in a single method.
 */
package com.vivo.pem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.TimeCallback;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IPemrTest {

    @Test
    public void bindersCodesReachStateAndListeners() throws Exception {
        IPemr pemr = PemHost.bind(PemHost.startApp());
        List<Long> switches = new ArrayList<>();
        TimeCallback recorder = switches::add;
        // The listener array grows by one with the recorder placed last, so existing listeners
        // stay and the package switch below is counted.
        IoRegistry.pkgSwitchListeners = Arrays.copyOf(IoRegistry.pkgSwitchListeners, IoRegistry.pkgSwitchListeners.length + 1);
        IoRegistry.pkgSwitchListeners[IoRegistry.pkgSwitchListeners.length - 1] = recorder;

        PemStateManager.obtainPkgState(10123, "com.example.game", true, null);
        pemr.note(4, 10123, 0);
        assertEquals(10123, State.CSTATE.uid);
        assertEquals("com.example.game", State.CPKG.packageName);
        assertEquals(1, State.CPKG.level & 1);
        assertEquals(1, switches.size());

        State.AppState floating = State.CSTATE;
        floating.floatWinShown = 1;
        State.floatWinList.put(10123, floating);
        pemr.note(8, 2, 0);
        assertTrue(StateBase.SCREEN);
        // The shadow clock moves 60 s between screen on and off, so the screen-off note adds 60000
        // ms to SCREEN_TIME.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        long before = StateBase.SCREEN_TIME;
        pemr.note(8, 1, 0);
        assertFalse(StateBase.SCREEN);
        assertEquals(60000, StateBase.SCREEN_TIME - before);
        assertTrue(floating.lockFloatWindow);

        int[] config = new int[64];
        assertTrue(pemr.getConfig(config));
        assertEquals(1, config[0]);
        assertEquals(0, config[4]);
        // Lengths 30, 40 and 51 are accepted and 29 is refused.
        for (int length : new int[]{30, 40, 51}) {
            assertTrue(pemr.getConfig(new int[length]));
        }
        assertFalse(pemr.getConfig(new int[29]));
        assertTrue(pemr.getList(101, null, null));
        assertFalse(pemr.getList(7777, null, null));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The Stub checks the interface token before it reads the count 2 and the two uids, so the
        // token has to be written first.
        data.writeInterfaceToken("com.vivo.pem.IPemr");
        data.writeInt(2);
        data.writeIntArray(new int[]{10123, 19999});
        pemr.asBinder().transact(7, data, reply, 0);
        reply.setDataPosition(0);
        // An AIDL reply starts with its exception header, so this read comes first; the later
        // reads follow the reply's layout in order, and the two bare readLong calls only step past
        // values.
        reply.readException();
        assertEquals(1, reply.readInt());
        assertEquals(0x5, reply.createByteArray()[4]);
        reply.readLong();
        reply.readLong();
        assertArrayEquals(new byte[6], reply.createByteArray());
        assertEquals(0, reply.readLong());
        assertEquals(-36000000L, reply.readLong());

        pemr.noteWhich(41, 4321, 10123, "com.example.game:remote");
        State.ProcessState ps = (State.ProcessState) floating.pidMap.get(4321);
        assertEquals("com.example.game:remote", ps.label);
        assertSame(ps, State.CPKG.pidMap.get(4321));
        pemr.noteWhich(42, 4321, 10123, "died");
        assertNull(floating.pidMap.get(4321));
        assertTrue(ps.flagA);

        floating.stateFlags[1] = 1;
        long[] keys = new long[64];
        long[] values = new long[64];
        assertTrue(pemr.getDisplayList(-123, new int[]{64}, keys, values, new double[64], new double[0]));
        int row = 0;
        while (keys[row] != 10123 && keys[row] != -1) {
            row++;
        }
        assertEquals(1, values[row]);
        floating.stateFlags[1] = 0;

        pemr.noteWhich(12, 1, 10123, 0);
        // Two acquires of the same tag nest, so the first release after 4.5 s leaves wakeTime at 0
        // and only the second adds the 4500 ms.
        pemr.noteWhich(43, 10123, 0, "wl");
        pemr.noteWhich(43, 10123, 0, "wl");
        ShadowSystemClock.advanceBy(Duration.ofMillis(4500));
        pemr.noteWhich(44, 10123, 0, "wl");
        assertEquals(0, floating.wakeTime);
        pemr.noteWhich(44, 10123, 0, "wl");
        assertEquals(4500, floating.wakeTime);
        long audio = floating.audioTime;
        pemr.noteWhich(12, 1000, 0, 0);
        assertEquals(0, floating.stateFlags[1]);
        assertEquals(4500, floating.audioTime - audio);

        int brightness = StateBase.BRIGHTNESS;
        // The brightness note is checked against the binder's calling uid, here 10123; with
        // permCode 3 the change is ignored, and with 1 it raises BRIGHTNESS by 7.
        ShadowBinder.setCallingUid(10123);
        floating.permCode = 3;
        pemr.note(2, brightness + 7, 0);
        assertEquals(brightness, StateBase.BRIGHTNESS);
        floating.permCode = 1;
        pemr.note(2, brightness + 7, 0);
        assertEquals(brightness + 7, StateBase.BRIGHTNESS);
    }
}
