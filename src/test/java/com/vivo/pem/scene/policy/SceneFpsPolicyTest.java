/*
 * Starts the scene monitor, enables dfps and clears the fps values recorded during start. It then
 * foregrounds a package with normalfps 40 and touchfps 60 and checks SurfaceFlinger at 900 and
 * 1000 ms. The value handed over is 40, not 60. A following package with neither key brings 0.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.vivo.pem.PemHost;
import com.vivo.pem.scene.SceneMonitor2;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * SceneFpsPolicy (pem_ply's dfps, uid_delay 1000) in SceneMonitor2's videoPolicy slot hands the
 * foreground package's touch fps to SurfaceFlinger a second after the switch, and 0 when a
 * package without one follows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SceneFpsPolicyTest {

    @Test
    public void foregroundTouchFpsReachesSurfaceFlinger() throws Exception {
        SceneMonitor2 scene = SceneHost.start();
        scene.parserGlobalConfig("dfps", "1", true);
        scene.start();
        shadowOf(SceneMonitor2.getLooper()).idle();
        PemHost.surfaceFlinger.dfps.clear();

        SceneHost.foreground("none", "normalfps", "40", "touchfps", "60");
        // Nothing at 900 ms and 40 after 100 ms more, so the delay is one second.
        shadowOf(SceneMonitor2.getLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(List.of(), PemHost.surfaceFlinger.dfps);
        shadowOf(SceneMonitor2.getLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of(40L), PemHost.surfaceFlinger.dfps);

        SceneHost.foreground("plain");
        // Two seconds is enough for the second package's 0 to follow.
        shadowOf(SceneMonitor2.getLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(40L, 0L), PemHost.surfaceFlinger.dfps);
    }
}
