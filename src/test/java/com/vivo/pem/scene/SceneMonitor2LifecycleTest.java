/*
 * Tests the SceneMonitor2 lifecycle around SurfaceFlinger and stop/start. While SurfaceFlinger is
 * unavailable, a configured game_perf policy is not applied. Once it is available, new notes apply
 * the policy after 30 s. stop must disable the policy, issue the setprop reset and then ignore
 * notes. start must apply notes again.
 */
package com.vivo.pem.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.scene.policy.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SceneMonitor2LifecycleTest {

    /**
     * Reads the private currentPolicy2 by reflection; throws NullPointerException when no policy
     * is current.
     */
    private static String current(SceneMonitor2 scene) {
        return ReflectionHelpers.<Policy>getField(scene, "currentPolicy2").name;
    }

    @Test
    public void sceneWaitsForSurfaceFlingerAndIgnoresEventsWhileStopped() throws Exception {
        // Made unavailable before startApp, so the scene starts without SurfaceFlinger.
        ShadowServiceManager.setServiceAvailability("SurfaceFlinger", false);
        Application app = PemHost.startApp();
        SceneMonitor2 scene = (SceneMonitor2) MonitorRegistry.monitors.get("scene");
        IPemr pemr = PemHost.bind(app);
        pemr.note(4, 10050, 1);
        scene.parserConfigBase("policy", "game_perf", State.CPKG, true);
        // The 1000 note then the 10050 note give the policy registered above a new event for the
        // uid it was noted with earlier.
        pemr.note(4, 1000, 1);
        pemr.note(4, 10050, 1);
        SceneMonitor2Test.idle();
        assertNotEquals("game_perf", current(scene));

        ShadowServiceManager.setServiceAvailability("SurfaceFlinger", true);
        // The same note pair is replayed after SurfaceFlinger becomes available; only these notes
        // lead to game_perf after the 30 s wait.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        SceneMonitor2Test.idle();
        pemr.note(4, 1000, 1);
        pemr.note(4, 10050, 1);
        SceneMonitor2Test.idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        SceneMonitor2Test.idle();
        assertEquals("game_perf", current(scene));
        assertTrue(Policy.getByName("game_perf").enabled);

        // Counted before stop so the search below covers only commands issued by stop.
        int before = PemCore.dmServiceProxy.getCommands().size();
        scene.stop();
        SceneMonitor2Test.idle();
        assertFalse(Policy.getByName("game_perf").enabled);
        List<String> commands = PemCore.dmServiceProxy.getCommands();
        assertTrue(commands.subList(before, commands.size()).contains("setprop sys.pem.scene.game 0"));
        pemr.note(4, 1000, 1);
        SceneMonitor2Test.idle();
        // The note after stop leaves the current policy unchanged.
        assertEquals("game_perf", current(scene));

        scene.start();
        // After restart, a single 10050 note re-enables the policy.
        SceneMonitor2Test.idle();
        pemr.note(4, 10050, 1);
        SceneMonitor2Test.idle();
        assertTrue(Policy.getByName("game_perf").enabled);
    }
}
