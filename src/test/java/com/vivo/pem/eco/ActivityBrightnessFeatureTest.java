/*
 * Checks the brightness percentage the app writes to pem_down_brightness_percent while
 * power_save_type is 2, following the camera's state. It starts at 0.8 and is still 0.8 right
 * after a close-camera broadcast. It drops to 0.5 only once the shadow clock has moved 2 s, and
 * returns to 0.8 two seconds after an open-camera broadcast. A camera package state with
 * lastActivity set is created before the setting changes, and every step drains the loopers
 * through idle().
 */
package com.vivo.pem.eco;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.scene.SceneMonitor2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ActivityBrightnessFeatureTest {
    private Application app;

    @Test
    public void dimsTheListedActivityUnlessTheCameraIsOpen() throws Exception {
        app = PemHost.startApp();
        State.PackageState camera = PemStateManager.obtainPkgState(10130, "com.android.camera", true, null);
        // The activity name is set directly on the package state, so no activity report is needed
        // for the camera to count as showing this screen.
        camera.lastActivity = "com.android.camera.CameraActivity";
        Settings.System.putInt(app.getContentResolver(), "power_save_type", 2);
        idle();
        assertEquals(0.8f, brightness(), 0.001f);

        app.sendBroadcast(new Intent("com.android.camera.ACTION_CLOSE_CAMERA").putExtra("packageName", "com.android.camera"));
        idle();
        // Still 0.8 straight after the close broadcast, before the clock moves, so the drop is
        // delayed rather than immediate.
        assertEquals(0.8f, brightness(), 0.001f);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        idle();
        // After 2 s of shadow time and another drain, the percentage has dropped to 0.5.
        assertEquals(0.5f, brightness(), 0.001f);

        app.sendBroadcast(new Intent("com.android.camera.ACTION_OPEN_CAMERA").putExtra("packageName", "com.android.camera"));
        idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        idle();
        // Opening the camera again brings the value back to 0.8 once the same 2 s have passed.
        assertEquals(0.8f, brightness(), 0.001f);
    }

    private float brightness() throws Exception {
        return Settings.System.getFloat(app.getContentResolver(), "pem_down_brightness_percent");
    }

    /**
     * Two rounds over the host, scene monitor, core handler and eco-mode loopers, so that a
     * message one looper posts to another during the first round still runs before the assertion.
     */
    private void idle() {
        for (int i = 0; i < 2; i++) {
            PemHost.idle();
            shadowOf(((SceneMonitor2) MonitorRegistry.monitors.get("scene")).handler.getLooper()).idle();
            shadowOf(PemCore.getHandler().getLooper()).idle();
            shadowOf(EcoModeMonitor.getLooper()).idle();
        }
    }
}
