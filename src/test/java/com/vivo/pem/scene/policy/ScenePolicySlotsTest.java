package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * With the shipped configs, SceneMonitor2's start dispatches the policy in each slot (VoicePolicy
 * then plays its sounds for an app's audio start and stop); a foreground package's policy runs its
 * commands through the limiter; a stop with the screen off is restored at the next screen-off
 * event; power-save mode switches to psm (its eco command set once the eco monitor runs) and back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScenePolicySlotsTest {
    private static final String LEVEL1 = "setprop sys.pem.scene.level 1";
    private static final String LEVEL0 = "setprop sys.pem.scene.level 0";

    @Test
    public void sceneDispatchesPolicies() throws Exception {
        SceneMonitor2 scene = SceneHost.start();
        SceneHost.idle(0);
        String[] slots = {"audio", "cabc", "acl", "hbm", "camera", "ess", "dfps", "thermal", "brightness",
                "brightness_per", "voice", "network", "network_dualsim", "panel_fps", "video_fps",
                "scenetempcheck", "htp", "dfps_temp", "wifi_auto_open", "pack"};
        for (String name : slots) {
            assertTrue(name, Policy.getByName(name).enabled);
        }
        List<String> cmds = SceneHost.newCommands();
        assertTrue(cmds.contains("setprop sys.pem.scene.thermal 1"));
        assertTrue(cmds.contains("setprop sys.pem.scene.voice 0"));
        assertTrue(PemHost.surfaceFlinger.codes.contains(9999));

        scene.parserConfig("voice", "1", State.CPKG, true);
        State.CPKG.appState.stateFlags[1] = 1;
        scene.onAppStopped(State.CPKG.appState);
        scene.onAppStarted(State.CPKG.appState);
        SceneHost.idle(0);
        assertEquals(List.of("setprop sys.pem.scene.voice 1", "setprop sys.pem.scene.voice 0"),
                SceneHost.newCommands());

        SceneHost.foreground("normal_app");
        SceneHost.idle(31);
        assertEquals(List.of(LEVEL1), SceneHost.newCommands());
        StateBase.SCREEN = false;
        SceneHost.foreground("none");
        scene.noteScreenState();
        SceneHost.idle(0);
        assertEquals(List.of(LEVEL0, LEVEL0), SceneHost.newCommands());

        scene.sendStatusUpdate(1);
        SceneHost.idle(120);
        scene.sendStatusUpdate(0);
        SceneHost.idle(0);
        assertEquals(List.of(LEVEL1, LEVEL0), SceneHost.newCommands());
    }
}
