/*
 * Drives the high-temperature policy through the scene monitor and checks the level it publishes
 * in StateBase and Settings. checkAt writes a core temperature to a temp file that PemCore reads
 * as its thermal path, then moves the clock on and drains the scene looper. The test walks the
 * level up and down across the published thresholds. It also covers a per-package htp_temp that
 * brings a dialog, a forced stop at the top level, and the return to 0. It ends with a torch
 * temperature that toasts only at the higher of two readings.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.vivo.pem.PemHost;
import com.vivo.pem.R;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.scene.SceneMonitor2;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HighTemperaturePolicyTest {
    /**
     * Temp file whose path is put in PemCore.thermalTempPath; each checkAt call rewrites its
     * content.
     */
    private File ntc;

    /**
     * Writes millidegrees with a newline, e.g. 51 gives "51000\n", then advances 30 seconds so the
     * policy's next periodic check falls due and idles the scene looper to run it.
     */
    private void checkAt(int degrees) throws Exception {
        Files.write(ntc.toPath(), (degrees * 1000 + "\n").getBytes());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        shadowOf(SceneMonitor2.getLooper()).idle();
    }

    @Test
    public void levelFollowsTheCoreTemperatureEveryPeriodAndTorchWarns() throws Exception {
        SceneMonitor2 scene = PolicyAHost.start("hightemp hbm");
        ntc = File.createTempFile("ntc", null);
        PemCore.thermalTempPath = ntc.getPath();
        PolicyAHost.parse(scene, "<policy name=\"htp\" type=\"htp\"/><arg fhnt=\"45\" flnt=\"40\"/>"
                + "<policy name=\"hbm\" type=\"hbm\"/>");
        ContentResolver resolver = PemCore.appContext.getContentResolver();
        // After parsing, six thresholds are published two degrees apart.
        assertEquals("48-50-52-54-56-58", Settings.System.getString(resolver, "pem_htp_thred"));
        PolicyAHost.send(scene, 0, 0, State.CPKG);

        // 51 is past 50 but not 52 in the published list, so the level is 2, and with hbm enabled
        // the brightness limit reads 1.
        checkAt(51);
        assertEquals(2, StateBase.HTP_LEVEL);
        assertEquals(2, Settings.System.getInt(resolver, "pem_htp_level", -1));
        assertEquals(1, Settings.System.getInt(resolver, "vivo_max_hbm_limit", -9));

        // Falling back under a threshold does not lower the level at once: 49 keeps level 2 and
        // only 47 brings it to 1.
        checkAt(49);
        assertEquals(2, StateBase.HTP_LEVEL);
        checkAt(47);
        assertEquals(1, StateBase.HTP_LEVEL);
        // With the screen on and a foreground package carrying htp_temp 50, a reading of 52 gives
        // level 3 and a showing dialog.
        StateBase.SCREEN = true;
        State.CPKG = PolicyAHost.pkg(scene, "com.example.game", "htp_temp", "50");
        State.CSTATE.ptary = State.CPKG;
        checkAt(52);
        assertEquals(3, StateBase.HTP_LEVEL);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // 70 is above every threshold, giving the top level 6 and a forced stop of the foreground
        // package for user 0; a repeat reading keeps level 6.
        checkAt(70);
        assertEquals(6, StateBase.HTP_LEVEL);
        assertTrue(shadowOf(PemCore.activityManager).isPackageForceStoppedAsUser("com.example.game", 0));
        checkAt(70);
        assertEquals(6, StateBase.HTP_LEVEL);

        // 30 is below every threshold: level 0 is written, and the brightness limit is set to -1
        // rather than left at the -9 default.
        checkAt(30);
        assertEquals(0, StateBase.HTP_LEVEL);
        assertEquals(0, Settings.System.getInt(resolver, "pem_htp_level", -1));
        assertEquals(-1, Settings.System.getInt(resolver, "vivo_max_hbm_limit", -9));

        // Torch temperatures go to a second temp file; 38000 brings no toast on the torch
        // broadcast, 42000 brings the front flashlight warning.
        File flash = File.createTempFile("flash", null);
        TemperatureMonitor.flashLightPath = flash.getPath();
        Files.write(flash.toPath(), "38000\n".getBytes());
        PemCore.appContext.sendBroadcast(new Intent("FlashIntents.FLASHSTATE_TORCH"));
        PemHost.idle();
        assertNull(ShadowToast.getLatestToast());
        Files.write(flash.toPath(), "42000\n".getBytes());
        PemCore.appContext.sendBroadcast(new Intent("FlashIntents.FLASHSTATE_TORCH"));
        PemHost.idle();
        assertEquals(PemCore.appContext.getString(R.string.front_flashlight_warning), ShadowToast.getTextOfLatestToast());
    }
}
