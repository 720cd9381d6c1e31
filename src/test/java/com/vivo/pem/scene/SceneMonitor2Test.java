/*
 * Holds startScene and idle, shared by the other scene tests, plus a test that a started scene
 * wires its listeners and policies. It also checks that the game_perf config runs once the package
 * is switched to and 30 s pass. startScene boots the app and runs the scene looper's start-up
 * work. idle drains PemHost then the scene looper.
 */
package com.vivo.pem.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.scene.policy.BrightnessPolicy;
import com.vivo.pem.scene.policy.DfpsTempPolicy;
import com.vivo.pem.scene.policy.MonsterModePolicy;
import com.vivo.pem.scene.policy.Policy;
import com.vivo.pem.scene.policy.freeze.PackPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SceneMonitor2Test {

    /**
     * Idles the scene looper once so start-up posts run before the registered monitor is returned.
     */
    public static SceneMonitor2 startScene() throws Exception {
        PemHost.startApp();
        shadowOf(SceneMonitor2.getLooper()).idle();
        return (SceneMonitor2) MonitorRegistry.monitors.get("scene");
    }

    /**
     * A single pass: work the scene looper posts back to PemHost stays queued until the next call.
     */
    public static void idle() {
        PemHost.idle();
        shadowOf(SceneMonitor2.getLooper()).idle();
    }

    @Test
    public void startedSceneRunsThePackagesPolicyOnAppSwitch() throws Exception {
        SceneMonitor2 scene = startScene();
        assertTrue(scene.mRun);
        // The private released flag is false for a started scene.
        assertFalse(ReflectionHelpers.<Boolean>getField(scene, "released"));
        assertTrue(Arrays.asList(IoRegistry.pkgSwitchListeners).contains(scene));
        // Each static policy slot must hold the expected subclass after start.
        assertTrue(ReflectionHelpers.getStaticField(SceneMonitor2.class, "frameRatePolicy") instanceof PackPolicy);
        assertTrue(ReflectionHelpers.getStaticField(SceneMonitor2.class, "batteryPolicy") instanceof BrightnessPolicy);
        assertTrue(ReflectionHelpers.getStaticField(SceneMonitor2.class, "cameraPolicy") instanceof DfpsTempPolicy);
        assertTrue(ReflectionHelpers.getStaticField(SceneMonitor2.class, "idlePolicy") instanceof MonsterModePolicy);

        IPemr pemr = PemHost.bind((Application) PemCore.appContext);
        pemr.note(4, 10050, 1);
        scene.parserConfigBase("policy", "game_perf", State.CPKG, true);
        pemr.note(4, 1000, 1);
        pemr.note(4, 10050, 1);
        idle();
        // Checked before the 30 s wait.
        assertFalse(SceneMonitor2.dfpsEnabled);
        // The policy becomes current only after 30 s pass, and switching to it records the setprop
        // command with value 1.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        idle();
        assertEquals("game_perf", ReflectionHelpers.<Policy>getField(scene, "currentPolicy2").name);
        assertTrue(PemCore.dmServiceProxy.getCommands().contains("setprop sys.pem.scene.game 1"));
    }
}
