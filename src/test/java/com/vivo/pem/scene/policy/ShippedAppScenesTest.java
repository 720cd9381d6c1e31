/*
 * Brings two installed packages to the front through the bound IPemr and checks what their scene
 * values set: a setting, surface-flinger rates, dmServiceProxy commands and node writes logged
 * under tag "pem". Checks on later stretches slice each list at a saved size, so older entries do
 * not count. The temperature comes from a temp file that PemCore.thermalTempPath points at, so
 * rewriting the file moves the reading for the next cycle.
 */
package com.vivo.pem.scene.policy;

import android.app.Application;
import android.content.ContentResolver;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.scene.SceneMonitor2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/**
 * The shipped packages, installed and brought to the front: their pem_pkg scene values drive hbm,
 * the dfps rates, voice, the ess and acl nodes (acl by the light sensor's lux) and, for the game,
 * dfps_temp and the GPU cap at a shipped temperature, again on its return.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShippedAppScenesTest {

    @Test
    public void installedAppsGetTheirShippedSceneValues() throws Exception {
        Application app = PemHost.startApp();
        IPemr pemr = PemHost.bind(app);
        File ntc = File.createTempFile("ntc", null);
        PemCore.thermalTempPath = ntc.getPath();
        Files.write(ntc.toPath(), "42000\n".getBytes());
        pemr.note(8, 2, 0);
        // Uids 10100 and 10101 are what foreground() and the later notes name.
        PemHost.install(app, "com.ss.android.ugc.aweme", 10100);
        PemHost.install(app, "com.tencent.tmgp.sgame", 10101);
        ContentResolver resolver = app.getContentResolver();

        // Earlier rates are dropped so the check sees only this foreground's limit, a single 60.
        PemHost.surfaceFlinger.dfps.clear();
        foreground(pemr, 10100);
        // The default -9 tells a setting that was never written apart from a written 0.
        assertEquals(1, Settings.System.getInt(resolver, "vivo_max_hbm_limit", -9));
        assertEquals(List.of(60L), PemHost.surfaceFlinger.dfps);
        assertTrue(writes().containsAll(List.of("2 > /sys/lcm/ess", "2 > /sys/lcm/acl")));
        pemr.note(17, 0, 0);
        PemHost.idle();
        // Only the newest rate is checked, since the earlier 60 stays in the list.
        assertEquals(90L, (long) PemHost.surfaceFlinger.dfps.get(PemHost.surfaceFlinger.dfps.size() - 1));
        // The saved count makes the slice hold just what the three notes cause: voice on, then
        // off.
        int before = PemCore.dmServiceProxy.getCommands().size();
        pemr.note(12, 1, 10100);
        pemr.note(16, 1, 10100);
        pemr.note(16, 0, 10100);
        PemHost.idle();
        List<String> cmds = PemCore.dmServiceProxy.getCommands();
        assertEquals(List.of("setprop sys.pem.scene.voice 1", "setprop sys.pem.scene.voice 0"), cmds.subList(before, cmds.size()));

        foreground(pemr, 10101);
        assertEquals(2, Settings.System.getInt(resolver, "vivo_max_hbm_limit", -9));
        // The net-control looper runs ahead before the scene looper is drained; 10 more scene
        // seconds then let the cap be written at the 42000 reading.
        shadowOf(PemStateManager.getNetControlLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(SceneMonitor2.getLooper()).idle();
        assertEquals(50, State.FPS_SET);
        shadowOf(SceneMonitor2.getLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("1 > /sys/class/kgsl/kgsl-3d0/max_pwrlevel", last(writes(), "/sys/class/kgsl/kgsl-3d0/max_pwrlevel"));

        // bright light, then the video app again: acl leaves its dark level, the GPU cap goes
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
        // At 3000 lux the video app's acl value comes out 0 instead of the 2 it got earlier.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {3000f}).build(), light);
        before = PemCore.dmServiceProxy.getCommands().size();
        foreground(pemr, 10100);
        cmds = PemCore.dmServiceProxy.getCommands();
        // The cap is lifted by a dmServiceProxy command rather than a logged write.
        assertTrue(cmds.subList(before, cmds.size()).contains("echo 0 > /sys/class/kgsl/kgsl-3d0/max_pwrlevel"));
        assertEquals("0 > /sys/lcm/acl", last(writes(), "/sys/lcm/acl"));

        // the game back in the same band gets its cap again, and loses it in the cool
        int written = writes().size();
        foreground(pemr, 10101);
        shadowOf(SceneMonitor2.getLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("1 > /sys/class/kgsl/kgsl-3d0/max_pwrlevel",
                last(writes().subList(written, writes().size()), "/sys/class/kgsl/kgsl-3d0/max_pwrlevel"));
        // At 30000 the next cycle writes 0 to the cap node.
        Files.write(ntc.toPath(), "30000\n".getBytes());
        shadowOf(SceneMonitor2.getLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("0 > /sys/class/kgsl/kgsl-3d0/max_pwrlevel", last(writes(), "/sys/class/kgsl/kgsl-3d0/max_pwrlevel"));
    }

    /** The writes to the nodes the host cannot hold under /sys, as the app logs them. */
    private static List<String> writes() {
        // Each collected message has the form "value > node", kept in log order.
        List<String> writes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("pem")) {
            writes.add(item.msg);
        }
        return writes;
    }

    /**
     * Returns the last message ending in " > " plus the node, or null if none does; for ["1 > /n",
     * "0 > /n"] and node "/n" it gives "0 > /n".
     */
    private static String last(List<String> writes, String node) {
        String last = null;
        for (String w : writes) {
            if (w.endsWith(" > " + node)) {
                last = w;
            }
        }
        return last;
    }

    /**
     * After the note, the 2 scene seconds let the package's policies run before the caller checks.
     */
    private static void foreground(IPemr pemr, int uid) throws Exception {
        pemr.note(4, uid, 0);
        PemHost.idle();
        shadowOf(SceneMonitor2.getLooper()).idleFor(Duration.ofSeconds(2));
    }
}
