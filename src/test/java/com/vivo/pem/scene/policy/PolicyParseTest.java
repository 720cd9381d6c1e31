/*
 * Starts the app so the shipped config is parsed, then checks what it built. It checks each listed
 * policy's class and priority, the scene monitor's static slot fields, a lookup by category order
 * and how many init commands reach the daemon. All checks read shared static state left by the
 * single startApp call.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.category.AppCategoryManager;
import com.vivo.pem.scene.SceneMonitor2;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/** The app's res/xml/pem_ply.xml parsed by Policy.parse at start: types, auto map, init tasks, slots. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PolicyParseTest {

    @Test
    public void pemPlyBuildsPoliciesAndSlots() throws Exception {
        PemHost.startApp();

        // Each row holds a policy name, the exact class expected and the expected priority; the
        // name is the assert message so a failure says which policy.
        Object[][] built = {{"normal_app", NormalPolicy.class, 1}, {"normal_pri", NormalPriorityPolicy.class, 2},
                {"music", ScenePolicy.class, 1}, {"timed", TimedScene.class, 0}, {"game_perf", PerfdScenePolicy.class, 3},
                {"plug", PlugActionPolicy.class, 0}, {"record", RecordingSceneMonitor.class, 0},
                {"temp_limit", TempLimitFreqPolicy.class, 0}, {"tmm", UltrasoundPolicy.class, 0}};
        for (Object[] b : built) {
            Policy p = Policy.getByName((String) b[0]);
            assertSame(b[1], p.getClass());
            assertEquals((String) b[0], ((Integer) b[2]).intValue(), p.priority);
        }
        assertEquals("TempLimitFreq", Policy.getByName("temp_limit").type);

        // Each pair is a static field of SceneMonitor2, read by reflection, and the policy name
        // that field must hold.
        String[][] slots = {{"fingerPrintPolicy", "psm"}, {"audioPolicy2", "thermal"}, {"audioPolicy", "voice"},
                {"downloadPolicy", "network"}, {"videoPolicy", "dfps"}, {"lowLatencyPolicy", "panel_fps"},
                {"cameraLikePolicy", "video_fps"}, {"gpuPolicy", "tempcheck"}, {"brightnessPolicy", "scenetempcheck"}};
        for (String[] s : slots) {
            assertSame(s[0], Policy.getByName(s[1]), ReflectionHelpers.getStaticField(SceneMonitor2.class, s[0]));
        }

        // Category order 1000 finds game_perf; order 7 finds nothing.
        State.PackageState game = new State.PackageState(State.CPKG.appState, "com.example.game");
        game.source = new AppCategoryManager.PackageCategoryInfo("com.example.game");
        game.source.order = 1000;
        assertSame(Policy.getByName("game_perf"), Policy.find(game));
        game.source.order = 7;
        assertNull(Policy.find(game));

        // normal_app, normal_pri, music, timed, game_perf, plug, tmm, psm, action, monster close with init="c5"
        shadowOf(SceneMonitor2.getLooper()).idle();
        // Counts exact matches among all recorded commands, after the init tasks have run on the
        // scene looper.
        assertEquals(10, Collections.frequency(PemCore.dmServiceProxy.getCommands(), "setprop sys.pem.scene.init 1"));
    }
}
