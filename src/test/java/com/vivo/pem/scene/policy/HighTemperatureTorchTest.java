/*
 * Starts the high-temperature policy with no torch limit, then parses a config that adds fhnt and
 * sends message 15 to the scene handler. The test passes if the policy ends disabled and no
 * exception escapes the scene looper.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertFalse;

import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HighTemperatureTorchTest {
    @Test
    public void torchLimitAfterStartLeavesTheUnregisteredReceiverAlone() throws Exception {
        SceneMonitor2 scene = PolicyAHost.start("hightemp");
        PolicyAHost.parse(scene, "<policy name=\"htp\" type=\"htp\"/>");
        PolicyAHost.send(scene, 0, 0, State.CPKG);
        // the torch limit comes with a later config, after a start that registered no receiver
        PolicyAHost.parse(scene, "<policy name=\"htp\" type=\"htp\"/><arg fhnt=\"45\"/>");
        PolicyAHost.send(scene, 15, 0, State.CPKG);
        // Message 15 must leave htp disabled.
        assertFalse(Policy.getByName("htp").enabled);
    }
}
