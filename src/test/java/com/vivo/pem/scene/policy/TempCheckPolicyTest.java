/*
 * Loads a tempcheck policy from inline XML, enables it, and puts a game in front whose category
 * order matches the policy's scenetype. Four NTC readings, each followed by one 10 s cycle, cross
 * the bands set by temp. Both the NTC and the node are temp files, so the test sets the
 * temperature and reads the node back itself.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.category.AppCategoryManager;
import com.vivo.pem.scene.SceneMonitor2;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.xmlpull.v1.XmlPullParser;

/**
 * TempCheckPolicy in SceneMonitor2's gpuPolicy slot, configured by a downloaded policy config:
 * for a game in front it reads the NTC every 10 s and runs the level command and node value of
 * the temperature band, once per change.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TempCheckPolicyTest {

    @Test
    public void gameTemperatureBandsRunLevels() throws Exception {
        SceneMonitor2 scene = SceneHost.start();
        File ntc = File.createTempFile("ntc", null);
        File node = File.createTempFile("gpu", null);
        PemCore.thermalTempPath = ntc.getPath();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<device><policy name='tempcheck' type='tempcheck' ver='1000'/>"
                + "<arg path='" + node.getPath() + "'/><args scenetype='1000' temp='0-40-45-0' level0='c1'"
                + " level1='c10' stop='c2' nodelevel0='1' nodelevel1='2' nodestop='0'/></device>"));
        // Moves the parser from the document start onto the device tag before Policy.parse reads
        // it.
        parser.next();
        Policy.parse(parser, true, false);
        scene.parserGlobalConfig("tempcheck", "1", true);
        SceneHost.idle(0);
        // Discards the commands so far so the final check sees only the band commands.
        SceneHost.newCommands();

        State.PackageState game = new State.PackageState(State.CPKG.appState, "com.example.game");
        game.source = new AppCategoryManager.PackageCategoryInfo("com.example.game");
        // 1000 is the args' scenetype.
        game.source.order = 1000;
        SceneHost.foreground(game);
        String[] readings = {"42000", "43000", "46000", "38000"};
        for (String reading : readings) {
            Files.write(ntc.toPath(), reading.getBytes());
            SceneHost.idle(10);
            // 42000 and 43000 fall in the same band, so the second reading runs nothing new, and
            // the node still holds nodelevel0's 1.
            if (reading.equals("43000")) {
                assertEquals("1", new String(Files.readAllBytes(node.toPath())).trim());
            }
        }
        // Three band changes over four readings give one command each: 42000 enters a band, 46000
        // moves up, and 38000 drops below 40 and stops.
        assertEquals(List.of("setprop sys.pem.scene.level 1", "setprop sys.pem.scene.thermal 1",
                "setprop sys.pem.scene.level 0"), SceneHost.newCommands());
        assertEquals("0", new String(Files.readAllBytes(node.toPath())).trim());
    }
}
