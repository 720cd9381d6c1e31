/*
 * Checks that the dfps_temp policy sets State.FPS_SET from tempArray_1 for a package tagged
 * temp_dt 1. A reading of 42 gives 90, 47 gives 60, and 55, in the "50,-1" band, gives 0. Each
 * temperature is written to a temporary file and to PemCore.thermalTemp, then announced with an
 * event of code 37. An event with code 27 and value 120 then sets 120 once the temperature cap is
 * gone.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DfpsTempPolicyTest {
    private SceneMonitor2 scene;
    private File ntc;

    private void temperature(int degrees) throws Exception {
        Files.write(ntc.toPath(), (degrees * 1000 + "\n").getBytes());
        PemCore.thermalTemp = degrees;
        // The event is sent only after both the file and the cached value hold the new reading.
        PolicyAHost.send(scene, 37, degrees, null);
    }

    @Test
    public void displayFpsFollowsTemperatureBandsAndGameFrame() throws Exception {
        scene = PolicyAHost.start("dfps_temp");
        PolicyAHost.parse(scene, "<policy name=\"dfps_temp\" type=\"dfps_temp\"/><arg tempArray_1=\"40,90;45,60;50,-1\" delay_appframe_set=\"0\"/>");
        State.PackageState game = PolicyAHost.pkg(scene, "com.example.game", "temp_dt", "1");
        State.CPKG = game;
        ntc = File.createTempFile("ntc", null);
        PemCore.thermalTempPath = ntc.getPath();
        Files.write(ntc.toPath(), "30000\n".getBytes());
        PemCore.thermalTemp = 30;
        // Cleared so the check below shows that starting at 30 degrees, under every band, sends no
        // code.
        PemHost.surfaceFlinger.codes.clear();
        PolicyAHost.send(scene, 0, 0, game);
        assertTrue(PemHost.surfaceFlinger.codes.isEmpty());

        temperature(42);
        assertEquals(90, State.FPS_SET);
        // Entering the 40-degree band also sends code 9999 to PemHost.surfaceFlinger.
        assertTrue(PemHost.surfaceFlinger.codes.contains(9999));
        temperature(47);
        assertEquals(60, State.FPS_SET);
        // At 44 the rate stays 60 even though 44 is under 45, so it drops back only at a lower
        // reading. 42 restores 90.
        temperature(44);
        assertEquals(60, State.FPS_SET);
        temperature(42);
        assertEquals(90, State.FPS_SET);

        temperature(55);
        assertEquals(0, State.FPS_SET);
        // With FPS_SET at 0, the code 27 event for the game sets 120 at once, since
        // delay_appframe_set is 0.
        PolicyAHost.send(scene, 27, 120, game);
        assertEquals(120, State.FPS_SET);
    }
}
