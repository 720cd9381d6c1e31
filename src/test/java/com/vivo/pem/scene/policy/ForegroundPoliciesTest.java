/*
 * Uses SceneHost to put a package with a named policy in front, and reads back through
 * SceneHost.newCommands the setprop commands the scene thread issues. Notes go through the bound
 * IPemr and temperatures through the file at PemCore.thermalTempPath. Battery changes go through
 * noteBatteryState and time passes through the idle helpers. Each expected list covers only
 * commands issued since the previous read, so the steps run in order over shared static state. The
 * second test checks that leaving a recording app issues the record stop.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.scene.SceneMonitor2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Foreground packages configured with pem_ply's recordaction, TempLimitFreq, plugaction, game,
 * normal_audio, maction and tmm policies, driven by the events SceneMonitor2 dispatches to its
 * current policy (record and audio from IPemr notes 16 and 12).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ForegroundPoliciesTest {
    /**
     * Expected commands: the scene level, game, audio and record properties, each set to 1 or 0.
     */
    private static final String LEVEL1 = "setprop sys.pem.scene.level 1";
    private static final String LEVEL0 = "setprop sys.pem.scene.level 0";
    private static final String GAME1 = "setprop sys.pem.scene.game 1";
    private static final String AUDIO1 = "setprop sys.pem.scene.audio 1";
    private static final String AUDIO0 = "setprop sys.pem.scene.audio 0";
    private static final String RECORD1 = "setprop sys.pem.scene.record 1";
    private static final String RECORD0 = "setprop sys.pem.scene.record 0";
    private SceneMonitor2 scene;

    @Test
    public void currentPolicyRunsItsCommands() throws Exception {
        scene = SceneHost.start();
        IPemr pemr = PemHost.bind(RuntimeEnvironment.getApplication());
        SceneHost.idle(0);
        // Skips the start-up commands, so the first check sees only the record app's.
        SceneHost.newCommands();

        foreground("record");
        assertEquals(List.of(LEVEL1), SceneHost.newCommands());
        // Later notes reuse this uid, including the audio notes sent while the music app is in
        // front.
        int uid = State.CPKG.appState.uid;
        // A begin and an end note with code 16 give record 1, then record 0, once the scene thread
        // runs.
        pemr.note(16, 1, uid);
        pemr.note(16, 0, uid);
        SceneHost.idle(0);
        assertEquals(List.of(RECORD1, RECORD0), SceneHost.newCommands());

        // A fresh temporary file becomes the temperature source before 43 degrees is written to
        // it.
        PemCore.thermalTempPath = File.createTempFile("ntc", null).getPath();
        temperature(43);
        foreground("temp_limit");
        // Switching in at 43 degrees issues level 0 three times and then level 1.
        assertEquals(List.of(LEVEL0, LEVEL0, LEVEL0, LEVEL1), SceneHost.newCommands());
        for (int temp : new int[]{46, 44, 42, 37}) {
            temperature(temp);
            // The scene thread's own temperature reads fall on the same instants as the ticks:
            // held back, they cannot hand a tick a reading that is not yet taken.
            shadowOf(SceneMonitor2.getLooper()).pause();
            // Each reading gets 10 s of ticks on the net-control looper before the scene thread is
            // drained.
            shadowOf(PemStateManager.getNetControlLooper()).idleFor(Duration.ofSeconds(10));
            shadowOf(SceneMonitor2.getLooper()).unPause();
            SceneHost.idle(0);
        }
        assertEquals(List.of(LEVEL0, LEVEL1 + ";setprop sys.pem.scene.thermal 1", LEVEL0, LEVEL1, LEVEL0),
                SceneHost.newCommands());

        foreground("plug");
        assertEquals(List.of(LEVEL0, LEVEL1), SceneHost.newCommands());
        StateBase.BATTERY = true;
        // Charging is set and announced, and the plug policy answers with level 0.
        scene.noteBatteryState();
        SceneHost.idle(0);
        assertEquals(List.of(LEVEL0), SceneHost.newCommands());

        foreground("game_perf");
        assertEquals(List.of(LEVEL1, GAME1), SceneHost.newCommands());
        // A tick with argument 0 followed by one second of scene time repeats level 1 with game 1,
        // then issues level 1.
        scene.onTick(0);
        SceneHost.idle(1);
        assertEquals(List.of(LEVEL1 + ";" + GAME1, LEVEL1), SceneHost.newCommands());
        foreground("none");
        // Leaving the game clears the game property.
        assertEquals(List.of(LEVEL1 + ";" + GAME1, "setprop sys.pem.scene.game 0"), SceneHost.newCommands());

        foreground("music");
        assertEquals(List.of(LEVEL0), SceneHost.newCommands());
        // Marked foreground before the audio notes with code 12. Those notes issue audio 1 and
        // audio 0 ahead of the switch's level 1.
        State.CPKG.appState.isForeground = true;
        pemr.note(12, 1, uid);
        pemr.note(12, 0, uid);
        foreground("none");
        assertEquals(List.of(AUDIO1, AUDIO0, LEVEL1), SceneHost.newCommands());

        Policy timed = Policy.getByName("timed");
        String[][] stages = {{"start2", "c6"}, {"stop2", "c7"}, {"start3", "c8"}, {"stop3", "c9"}};
        for (String[] stage : stages) {
            // Gives the timed policy stage commands c6 to c9 before it comes to the front. Idling
            // 60 s then yields level 1 and audio 1. A further 30 s and leaving yield record 1,
            // record 0, audio 0 and level 0.
            timed.setAttribute(stage[0], stage[1]);
        }
        foreground("timed");
        SceneHost.idle(60);
        assertEquals(List.of(LEVEL1, AUDIO1), SceneHost.newCommands());
        SceneHost.idle(30);
        foreground("none");
        assertEquals(List.of(RECORD1, RECORD0, AUDIO0, LEVEL0), SceneHost.newCommands());

        // For the tmm app, an open camera whose last activity is the video-camera class gives
        // level 1 on the next onTime2 pass. Another activity gives level 0.
        State.PackageState camera = SceneHost.foreground("tmm");
        SceneHost.idle(0);
        camera.cameraOpen = true;
        camera.lastActivity = "com.android.camera.VideoCamera";
        scene.onTime2(0);
        SceneHost.idle(0);
        camera.lastActivity = "com.android.camera.Gallery";
        scene.onTime2(0);
        SceneHost.idle(0);
        assertEquals(List.of(LEVEL1, LEVEL0), SceneHost.newCommands());
    }

    @Test
    public void leavingRecordingAppStopsTheRecord() throws Exception {
        scene = SceneHost.start();
        IPemr pemr = PemHost.bind(RuntimeEnvironment.getApplication());
        SceneHost.idle(0);
        // read the daemon handle itself: this JVM's earlier start leaves SceneHost's count behind
        int seen = PemCore.dmServiceProxy.getCommands().size();

        foreground("record");
        pemr.note(16, 1, State.CPKG.appState.uid);
        SceneHost.idle(0);
        foreground("none");
        List<String> commands = PemCore.dmServiceProxy.getCommands();
        // The record app's level 1 and record 1 come first, then leaving issues level 0 and record
        // 0.
        assertEquals(List.of(LEVEL1, RECORD1, LEVEL0, RECORD0), commands.subList(seen, commands.size()));
    }

    private void foreground(String policy) {
        SceneHost.foreground(policy);
        // 31 s of scene time lets delayed work from the switch finish before the next read.
        SceneHost.idle(31);
    }

    private void temperature(int celsius) throws Exception {
        // Writes thousandths of a degree, for example 43 as "43000". Only the file changes;
        // PemCore.thermalTemp is left as it is.
        Files.write(Paths.get(PemCore.thermalTempPath), (celsius * 1000 + "\n").getBytes());
    }
}
