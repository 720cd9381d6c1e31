/*
 * Enables the thermal policy, brings packages with given config pairs to the front, and reads each
 * resulting level back from the limitcpu system property after draining the scene looper.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemProperties;

import com.vivo.pem.scene.SceneMonitor2;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * ThermalPolicy in SceneMonitor2's audioPolicy2 slot picks the thermal level of the foreground
 * package from its config and the scene mode, and writes it as persist.vivo.limitcpu.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ThermalPolicyTest {

    @Test
    public void levelFollowsPackageConfigAndMode() throws Exception {
        SceneMonitor2 scene = SceneHost.start();
        scene.parserGlobalConfig("thermal", "1", true);
        scene.start();
        assertEquals("1", level("none", "thermal", "-1"));
        // With thermal -1 the camera config gives 6 rather than the default 1, while a game's
        // thermal 2 gives 3 even with thermalCamera set.
        assertEquals("6", level("camera", "thermal", "-1", "thermalCamera", "1"));
        assertEquals("3", level("game", "thermal", "2", "thermalCamera", "1"));
        // The table package takes 40, the first entry of thermal_array; after sendLevelUpdate(1)
        // below it takes 45, the second.
        assertEquals("40", level("table", "thermal", "2", "thermal_array", "40,45,50"));

        scene.sendLevelUpdate(1);
        shadowOf(SceneMonitor2.getLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("45", SystemProperties.get("persist.vivo.limitcpu"));
    }

    /**
     * config is key, value pairs for the foreground package.
     */
    private String level(String name, String... config) {
        SceneHost.foreground(name, config);
        shadowOf(SceneMonitor2.getLooper()).idle();
        return SystemProperties.get("persist.vivo.limitcpu");
    }
}
