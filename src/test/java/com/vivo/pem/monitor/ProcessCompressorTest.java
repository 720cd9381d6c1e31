/*
 * Starts PowerMonitor with compress set and opts two of three apps in through pro_compress. It
 * maps a pid to each app with noteWhich(1, ...), switches the foreground with note(4, uid), and
 * reads the shell commands recorded by the dm service proxy. When an opted app moves to the
 * foreground, its pid is echoed to fg_task, and when it leaves, to bg_task. The third app's pid
 * never appears. Turning pro_compress off for b writes its pid to fg_task again.
 */
package com.vivo.pem.monitor;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** With "compress" on, a foreground switch moves the apps' pids between the vmr task files. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProcessCompressorTest {

    @Test
    public void foregroundSwitchMovesPids() throws Exception {
        PowerMonitor pm = PowerHost.start("compress", "1");
        IPemr pemr = PemHost.bind(PowerHost.app);
        State.PackageState a = PemStateManager.obtainPkgState(10160, "com.example.a", true, null);
        State.PackageState b = PemStateManager.obtainPkgState(10161, "com.example.b", true, null);
        State.PackageState c = PemStateManager.obtainPkgState(10162, "com.example.c", true, null);
        pm.parserConfig("pro_compress", "1", a, true);
        pm.parserConfig("pro_compress", "1", b, true);
        pemr.noteWhich(1, 4001, 10160, "com.example.a");
        pemr.noteWhich(1, 4002, 10161, "com.example.b");
        pemr.noteWhich(1, 4003, 10162, "com.example.c");

        pemr.note(4, 10160, 0);
        PowerHost.idle();
        assertTrue(ran("echo 4001 > /sys/kernel/mm/vmr/fg_task"));
        pemr.note(4, 10161, 0);
        pemr.note(4, 10162, 0);
        PowerHost.idle();
        // When a leaves for b, 4001 goes to bg_task; when b leaves for c, 4002 goes to bg_task.
        assertTrue(ran("echo 4001 > /sys/kernel/mm/vmr/bg_task"));
        assertTrue(ran("echo 4002 > /sys/kernel/mm/vmr/fg_task"));
        assertTrue(ran("echo 4002 > /sys/kernel/mm/vmr/bg_task"));
        // c was never opted in.
        assertFalse(ran("echo 4003"));

        // The result of parserConfig is passed on to noteUpdateConfig.
        pm.noteUpdateConfig(true, pm.parserConfig("pro_compress", "0", b, true));
        PowerHost.idle();
        // The count is 2: once from b's foreground switch and once from turning its compression
        // off.
        assertEquals(2, count("echo 4002 > /sys/kernel/mm/vmr/fg_task"));
    }

    /**
     * Counts the recorded commands that contain part as a substring, over all commands sent since
     * start.
     */
    private static int count(String part) {
        int n = 0;
        for (String cmd : PemCore.dmServiceProxy.getCommands()) {
            n += cmd.contains(part) ? 1 : 0;
        }
        return n;
    }

    private static boolean ran(String part) {
        return count(part) > 0;
    }
}
