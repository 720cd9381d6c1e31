/*
 * Exercises the brightnessPer and brightness policies through PolicyAHost and reads the limit they
 * write to the "brightness_for_pem" system setting. A package's limit_bri_per or tempbt value
 * picks a row of the parsed tables. The setting then follows the current brightness, or the core
 * temperature read from a temporary file. The tests also cover the pem_brightness_change_forbidden
 * setting, and a reduction that is dropped when the policy stops. Settings and static State fields
 * carry over between steps, so each step depends on the ones before it.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.provider.Settings;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BrightnessPolicyTest {
    private SceneMonitor2 scene;
    /**
     * Stays null until the temperature part of the first test creates it, and coreAt must not be
     * called before then.
     */
    private File ntc;

    private void coreAt(int degrees) throws Exception {
        // The temperature is written in thousandths of a degree, so 42 becomes "42000". The cached
        // PemCore.thermalTemp is set too, so both readings agree.
        Files.write(ntc.toPath(), (degrees * 1000 + "\n").getBytes());
        PemCore.thermalTemp = degrees;
    }

    private void switchTo(State.PackageState ps) {
        State.CPKG = ps;
        // CPKG is set before the event, so the policy sees the same package both through the event
        // and through State.
        PolicyAHost.send(scene, 1, 0, ps);
    }

    private void startOnUnlockedScreen() {
        StateBase.SCREEN = true;
        State.SCREEN_LOCK = false;
        StateBase.BRIGHTNESS = 100;
        PolicyAHost.send(scene, 0, 0, State.CPKG);
    }

    /**
     * Runs both the scene looper and the host for the given span of fake time.
     */
    private void advance(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        shadowOf(SceneMonitor2.getLooper()).idle();
        PemHost.idle();
    }

    @Test
    public void brightnessLimitFollowsAppTableAndTemperatureUnlessForbidden() throws Exception {
        scene = PolicyAHost.start("brightnessPer brightness");
        PolicyAHost.parse(scene, "<policy name=\"brightness_per\" type=\"brightnessPer\"/><arg briPercent_0=\"100,10;255,20\"/>"
                + "<policy name=\"brightness\" type=\"brightness\"/><arg tempArray_0=\"40,180;45,150\"/>");
        ContentResolver resolver = PemCore.appContext.getContentResolver();
        startOnUnlockedScreen();
        State.PackageState video = PolicyAHost.pkg(scene, "com.example.video", "limit_bri_per", "0");

        switchTo(video);
        // At brightness 100 the setting reads 1000, the 10 of the "100,10" row times 100. After
        // brightness moves to 200 it reads 2000, matching the "255,20" row.
        assertEquals(1000, Settings.System.getInt(resolver, "brightness_for_pem", -1));
        StateBase.BRIGHTNESS = 200;
        PolicyAHost.send(scene, 3, 200, null);
        // The new limit is checked only after 3 s of queued work has run.
        advance(3);
        assertEquals(2000, Settings.System.getInt(resolver, "brightness_for_pem", -1));

        Settings.System.putInt(resolver, "pem_brightness_change_forbidden", 1);
        // Runs the host's pending work after the settings write, before the package switch.
        PemHost.idle();
        switchTo(PolicyAHost.pkg(scene, "com.example.plain"));
        advance(12);
        // While forbidden is set, leaving the limited app for 12 s still leaves 2000 in place.
        assertEquals(2000, Settings.System.getInt(resolver, "brightness_for_pem", -1));
        advance(60);
        // After 60 more seconds the forbidden flag reads 0 again. Now a switch back to the limited
        // app and away clears the limit to 0.
        assertEquals(0, Settings.System.getInt(resolver, "pem_brightness_change_forbidden", -1));
        switchTo(video);
        switchTo(PolicyAHost.pkg(scene, "com.example.plain"));
        advance(12);
        assertEquals(0, Settings.System.getInt(resolver, "brightness_for_pem", -1));

        ntc = File.createTempFile("ntc", null);
        // The temporary file becomes the temperature source; coreAt writes to it.
        PemCore.thermalTempPath = ntc.getPath();
        coreAt(42);
        switchTo(PolicyAHost.pkg(scene, "com.example.game", "tempbt", "0"));
        // At 42 degrees, above the 40 entry of tempArray_0, the limit is written at once as 1000.
        // At 50 it reads 2500, and back at 30 it clears to 0 once 12 s have run.
        assertEquals(1000, Settings.System.getInt(resolver, "brightness_for_pem", -1));
        coreAt(50);
        PolicyAHost.send(scene, 37, 50, null);
        assertEquals(2500, Settings.System.getInt(resolver, "brightness_for_pem", -1));
        coreAt(30);
        PolicyAHost.send(scene, 37, 30, null);
        advance(12);
        assertEquals(0, Settings.System.getInt(resolver, "brightness_for_pem", -1));
    }

    @Test
    public void rampedReductionQueuedAtStopIsDropped() throws Exception {
        scene = PolicyAHost.start("brightnessPer");
        PolicyAHost.parse(scene, "<policy name=\"brightness_per\" type=\"brightnessPer\"/>"
                + "<arg briPercent_0=\"255,20\" briPercent_1=\"255,10\"/>");
        ContentResolver resolver = PemCore.appContext.getContentResolver();
        startOnUnlockedScreen();
        switchTo(PolicyAHost.pkg(scene, "com.example.video", "limit_bri_per", "0"));
        // At brightness 100, row 0 yields 2000.
        assertEquals(2000, Settings.System.getInt(resolver, "brightness_for_pem", -1));

        // the lower reduction waits for the ramp delay; the policy stops before it passes
        switchTo(PolicyAHost.pkg(scene, "com.example.reader", "limit_bri_per", "1"));
        PolicyAHost.send(scene, 15, 0, State.CPKG);
        // The setting reads 0 straight after the event with code 15 and again 12 s later, so the
        // lower step never lands.
        assertEquals(0, Settings.System.getInt(resolver, "brightness_for_pem", -1));
        advance(12);
        assertEquals(0, Settings.System.getInt(resolver, "brightness_for_pem", -1));
    }
}
