/*
 * Parses a limiter with commands c31 to c33, a group gpone, an action policy and a monster policy.
 * It then checks which shell commands reach the daemon proxy as the screen, the foreground package
 * and the power_save_type setting change. A second parse adds an empty policy whose screen-off
 * start and stop commands run as the screen goes off and on. newCommands returns only what was
 * issued since its previous call, so each assertion sees one step's commands.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CommandPolicyTest {
    /**
     * Count of proxy commands already consumed. It starts at 0 for each test instance.
     */
    private int seen;

    private List<String> newCommands() {
        List<String> all = PemCore.dmServiceProxy.getCommands();
        // subList is a view backed by the proxy's list. seen moves to its end, so the next call
        // returns only later commands.
        List<String> fresh = all.subList(seen, all.size());
        seen = all.size();
        return fresh;
    }

    @Test
    public void limiterCommandsRunForActionMonsterAndEmptyPolicies() throws Exception {
        SceneMonitor2 scene = PolicyAHost.start("app monster");
        PolicyAHost.send(scene, 0, 0, State.CPKG);
        // Skips whatever the start and the first event issued, so the later checks count from
        // here.
        newCommands();
        PolicyAHost.parse(scene, "<limiter/><cmd c31=\"setprop a 1\" c32=\"setprop a 0\" c33=\"setprop b 1\"/><gp gpone=\"c33\"/>"
                + "<policy name=\"act\" type=\"action\"/><arg coldtime=\"5000\" start=\"c31c33\" stop=\"c32\" init=\"c33\" restore=\"c32\"/>"
                + "<policy name=\"monster2\" type=\"monster\" pri=\"4\"/><arg monster=\"c33\" normal=\"c32\"/>");
        shadowOf(SceneMonitor2.getLooper()).idle();
        // Once the parse has been processed, the only command issued is c33's setprop b 1.
        assertEquals(Arrays.asList("setprop b 1"), newCommands());

        Policy.limiter.limitGroup(0, Policy.limiter.getGroup("gpone"));
        // Limiting group gpone, which holds c33, issues setprop b 1 again.
        assertEquals(Arrays.asList("setprop b 1"), newCommands());

        StateBase.SCREEN = true;
        State.PackageState app = PolicyAHost.pkg(scene, "com.example.act", "policy", "act");
        PolicyAHost.send(scene, 1, 1, app);
        // With coldtime 5000 nothing runs on entering the action app. After 5 s its start commands
        // c31 and c33 run as one string joined by a semicolon.
        assertEquals(Collections.emptyList(), newCommands());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf(SceneMonitor2.getLooper()).idle();
        assertEquals(Arrays.asList("setprop a 1;setprop b 1"), newCommands());
        StateBase.SCREEN = false;
        PolicyAHost.send(scene, 1, 1, PolicyAHost.pkg(scene, "com.example.plain"));
        // Leaving the app while the screen is off runs its stop command c32.
        assertEquals(Arrays.asList("setprop a 0"), newCommands());
        PolicyAHost.send(scene, 4, 0, null);
        assertEquals(Arrays.asList("setprop a 0"), newCommands());
        PolicyAHost.send(scene, 4, 0, null);
        // The first event with code 4 issues setprop a 0, and an identical second one issues
        // nothing.
        assertEquals(Collections.emptyList(), newCommands());

        Settings.System.putInt(PemCore.appContext.getContentResolver(), "power_save_type", 5);
        shadowOf(SceneMonitor2.getLooper()).idle();
        // power_save_type 5 yields the monster command c33, and going back to 1 yields the normal
        // command c32.
        assertEquals(Arrays.asList("setprop b 1"), newCommands());
        Settings.System.putInt(PemCore.appContext.getContentResolver(), "power_save_type", 1);
        shadowOf(SceneMonitor2.getLooper()).idle();
        assertEquals(Arrays.asList("setprop a 0"), newCommands());

        PolicyAHost.parse(scene, "<limiter/><cmd c34=\"setprop cpu off\" c35=\"setprop cpu on\"/>"
                + "<policy name=\"empty2\" type=\"empty\"/><arg limit_screen_off=\"1\" screen_off_start=\"c34\" screen_off_stop=\"c35\" boot_delay_time=\"0\" cold_time=\"1000\"/>");
        StateBase.SCREEN = true;
        PolicyAHost.send(scene, 1, 1, PolicyAHost.pkg(scene, "com.example.idle", "policy", "empty2"));
        // One simulated second covers the empty policy's cold_time of 1000 ms before the screen
        // goes off.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(SceneMonitor2.getLooper()).idle();
        StateBase.SCREEN = false;
        PolicyAHost.send(scene, 4, 0, null);
        // Screen off runs screen_off_start c34; screen on then runs screen_off_stop c35.
        assertEquals(Arrays.asList("setprop cpu off"), newCommands());
        StateBase.SCREEN = true;
        PolicyAHost.send(scene, 4, 1, null);
        assertEquals(Arrays.asList("setprop cpu on"), newCommands());
    }
}
