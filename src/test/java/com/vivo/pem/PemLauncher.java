/*
 * Boots the application under Robolectric and checks its startup in order: PemService was started,
 * a bound IPemr answers getConfig, the pstart broadcast went out, the power monitor runs and the
 * scene monitor has dispatched its policies. Every check reads global state left behind by
 * PemHost.startApp: the shadow's started-service queue and broadcast list,
 * MonitorRegistry.monitors, and Policy's static policiesByName map. For that reason the steps only
 * make sense after startApp returns.
 */
package com.vivo.pem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.hide.io.PemService;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.pem.scene.policy.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: Robolectric creates PemApplication from the manifest as the system
 * uid, the app starts PemService through PemBootstrap.start, and a client binds it through IPemr.
 * The app's log is printed. Run: mvn -B test -Dtest=PemLauncher
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PemLauncher {

    @Test
    public void start() throws Exception {
        // Sends Robolectric's captured Log output to standard output. It is set before startApp so
        // that log lines written during startup are printed too.
        ShadowLog.stream = System.out;
        Application app = PemHost.startApp();

        // peekNextStartedService returns the oldest started-service intent without removing it. A
        // null result means startup started no service.
        Intent started = shadowOf(app).peekNextStartedService();
        assertNotNull("PemBootstrap.start starts PemService", started);
        assertTrue(started.getComponent().equals(new ComponentName(app, PemService.class)));
        IPemr pemr = PemHost.bind(app);
        // getConfig fills the array the caller passes in. It gets 64 slots, and the whole array is
        // printed next to the returned value.
        int[] config = new int[64];
        System.out.println("IPemr.getConfig: " + pemr.getConfig(config) + " " + java.util.Arrays.toString(config));
        boolean pstart = false;
        // The OR keeps pstart true once any broadcast carries the action, so where it sits among
        // the sent broadcasts does not matter.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            pstart |= "com.vivo.pem.pstart".equals(sent.getAction());
        }
        assertTrue("ConfigManager.startAll ran to its end", pstart);
        StringBuilder running = new StringBuilder();
        // Gathers the tags of monitors whose mRun flag is set, for the printed summary only; only
        // the power monitor's flag is asserted.
        for (BaseMonitor monitor : MonitorRegistry.monitors.values()) {
            if (monitor.mRun) {
                running.append(' ').append(monitor.getTag());
            }
        }
        // get returns null when nothing is registered under "power", and the test then fails with
        // a NullPointerException rather than an assertion message.
        assertTrue(MonitorRegistry.monitors.get("power").mRun);
        System.out.println("monitors started:" + running);
        // Runs the messages queued on the scene monitor's looper, so its pending dispatch has
        // happened before the released field is read.
        shadowOf(SceneMonitor2.getLooper()).idle();
        assertFalse("the scene monitor dispatched its policies",
                ReflectionHelpers.<Boolean>getField(MonitorRegistry.monitors.get("scene"), "released"));
        StringBuilder enabled = new StringBuilder();
        // policiesByName is read by reflection. Copying it into a TreeMap prints the enabled
        // policies sorted by name, whatever order the map itself keeps.
        Map<String, Policy> policies = ReflectionHelpers.getStaticField(Policy.class, "policiesByName");
        for (Policy policy : new TreeMap<>(policies).values()) {
            if (policy.enabled) {
                enabled.append(' ').append(policy.name);
            }
        }
        System.out.println("scene monitor running, policies enabled:" + (enabled.length() > 0 ? enabled : " none"));
    }
}
