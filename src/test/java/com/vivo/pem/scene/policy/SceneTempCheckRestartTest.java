package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * pem_ply's scenetempcheck (entertemp 45) in SceneMonitor2's brightnessPolicy slot: a listed
 * camera activity at 46 degrees runs its start command every 30 s cycle, and the cycle comes
 * back after the monitor's stop and start.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SceneTempCheckRestartTest {
    private static final String START = "setprop sys.pem.scene.level 1";
    private static final String QUIT = "setprop sys.pem.scene.level 0";

    @Test
    public void checkLoopSurvivesStopAndStart() throws Exception {
        SceneMonitor2 scene = SceneHost.start();
        scene.stop();
        SceneHost.idle(0);
        PemCore.thermalTempPath = File.createTempFile("ntc", null).getPath();
        Files.write(Paths.get(PemCore.thermalTempPath), "46000\n".getBytes());
        scene.parserGlobalConfig("scenetempcheck", "1", true);
        scene.parserConfig("scenetempcheck", "1", State.CPKG, true);
        scene.parserConfig("tempcheck_activity", "com.example.Camera", State.CPKG, true);
        State.CPKG.lastActivity = "com.example.Camera";
        State.CPKG.cameraOpen = true;
        SceneHost.newCommands();

        scene.start();
        SceneHost.idle(30);
        assertEquals(List.of(START), levels());

        scene.stop();
        scene.start();
        SceneHost.idle(30);
        assertEquals(List.of(QUIT, START), levels());

        Files.write(Paths.get(PemCore.thermalTempPath), "43000\n".getBytes());
        SceneHost.idle(30);
        assertEquals(List.of(QUIT), levels());
    }

    /** The scene level commands since the last call; the shipped thermal and voice slots run too. */
    private static List<String> levels() {
        List<String> cmds = new ArrayList<>(SceneHost.newCommands());
        cmds.removeIf(cmd -> !cmd.startsWith("setprop sys.pem.scene.level"));
        return cmds;
    }
}
