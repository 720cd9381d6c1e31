/*
 * Checks through the IPemr binder that an activity report naming a second package after "-pem-"
 * makes that package current, and that a later plain activity report for the host uid returns to
 * the host. A recording callback is appended to IoRegistry's static listener array, and both
 * package states are created through PemStateManager before the binder calls. The shadow clock is
 * moved between the host note and the activity report so the time credited to the host can be
 * measured. All assertions read static state in State, StateBase and IoRegistry, which persists
 * across tests in the same JVM.
 */
package com.vivo.pem.core.hide.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.TimeCallback;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PemServiceTest {

    @Test
    public void rolledActivitySwitchesThePackageAndBack() throws Exception {
        IPemr pemr = PemHost.bind(PemHost.startApp());
        List<Long> switches = new ArrayList<>();
        TimeCallback recorder = switches::add;
        // The array is copied one slot longer and the recorder goes in the last slot, so listeners
        // already registered are kept; each callback adds its long argument to switches.
        IoRegistry.pkgSwitchListeners = Arrays.copyOf(IoRegistry.pkgSwitchListeners, IoRegistry.pkgSwitchListeners.length + 1);
        IoRegistry.pkgSwitchListeners[IoRegistry.pkgSwitchListeners.length - 1] = recorder;
        State.PackageState host = PemStateManager.obtainPkgState(10801, "com.example.host", true, null);
        PemStateManager.obtainPkgState(10802, "com.example.inner", true, null);

        pemr.note(4, 10801, 0);
        // Three seconds pass between note(4, 10801, 0) and the activity report, and the check
        // below expects exactly 3000 ms added to host.lastTime when the host stops being current.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        long lastTime = host.lastTime;
        pemr.noteActivityV5(10801, 2, "InnerActivity-pem-com.example.inner");

        State.PackageState rolled = State.CPKG;
        assertEquals("com.example.inner", rolled.packageName);
        assertSame(rolled, State.CSTATE.serviceMap.get("com.example.inner"));
        assertTrue(rolled.isRunning);
        assertSame(rolled, State.CSTATE.ptary);
        assertSame(host, State.PPKG);
        // Bit 0 of level is cleared on the host and set on the rolled package; other bits are
        // masked off and not checked.
        assertEquals(0, host.level & 1);
        assertEquals(1, rolled.level & 1);
        assertEquals(3000, host.lastTime - lastTime);
        assertEquals("InnerActivity", StateBase.C_ACTIVITY);
        // The roll to the inner package fires the switch callback twice; the plain report below
        // fires it once more, giving 3.
        assertEquals(2, switches.size());

        pemr.noteActivityV5(10801, 0, "HostActivity");
        assertSame(host, State.CPKG);
        assertEquals(3, switches.size());
    }
}
