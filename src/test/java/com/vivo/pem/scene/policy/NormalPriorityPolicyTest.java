package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * pem_ply's normal_priority policy with a screen-off case added: the higher-priority case
 * replaces the low-CPU case while the screen is off, and on screen on the queue is drained from
 * the highest priority down, back to the low-CPU case.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NormalPriorityPolicyTest {
    private static final String LEVEL1 = "setprop sys.pem.scene.level 1";

    @Test
    public void higherPriorityCaseWinsAndDrainsInOrder() throws Exception {
        SceneMonitor2 scene = SceneHost.start();
        Policy policy = Policy.getByName("normal_pri");
        policy.setAttribute("screenoff_start", "c6");
        policy.setAttribute("screenoff_stop", "c7");
        policy.setAttribute("enableCase", "0,0,1,1");
        SceneHost.idle(0);
        SceneHost.newCommands();

        SceneHost.foreground("normal_pri");
        SceneHost.idle(31);
        assertEquals(List.of(LEVEL1), SceneHost.newCommands());

        StateBase.SCREEN = false;
        scene.noteScreenState();
        SceneHost.idle(0);
        assertEquals(List.of("setprop sys.pem.scene.level 0", "setprop sys.pem.scene.audio 1"), SceneHost.newCommands());

        StateBase.SCREEN = true;
        scene.noteScreenState();
        SceneHost.idle(0);
        assertEquals(List.of("setprop sys.pem.scene.audio 0", LEVEL1), SceneHost.newCommands());
    }
}
