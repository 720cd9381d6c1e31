/*
 * Sets a product model, enables network_dualsim and network_eu, and checks that the 5G policy flag
 * is 1. It then writes core temperatures to a temp thermal file and collects the
 * TEMPERATURE_STATUS_CHANGE broadcasts sent since the last look. At 60 degrees the start sends two
 * high broadcasts. At 53 it sends nothing, and at 50 it sends two that are not high. The high
 * state therefore clears only somewhere between 53 and 50.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkPolicyTest {
    private File ntc;
    /**
     * Index into the application's sent broadcasts up to which temperatureBroadcasts has already
     * looked.
     */
    private int seen;

    /**
     * Collects temperature_high from matching broadcasts after seen, counting a missing extra as
     * false, and moves seen to the end so each broadcast is returned once.
     */
    private List<Boolean> temperatureBroadcasts() {
        List<Boolean> highs = new ArrayList<>();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : sent.subList(seen, sent.size())) {
            if ("vivo.intent.action.TEMPERATURE_STATUS_CHANGE".equals(intent.getAction())) {
                highs.add(intent.getBooleanExtra("temperature_high", false));
            }
        }
        seen = sent.size();
        return highs;
    }

    /**
     * Writes degrees as millidegrees, advances the clock by the given seconds and runs what is due
     * on the scene looper.
     */
    private void coreAt(int degrees, int seconds) throws Exception {
        Files.write(ntc.toPath(), (degrees * 1000 + "\n").getBytes());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        shadowOf(SceneMonitor2.getLooper()).idle();
    }

    @Test
    public void networkPoliciesReportModemTemperatureWithHysteresis() throws Exception {
        // The model property is overridden before the app starts.
        ShadowSystemProperties.override("ro.vivo.product.model", "PD2000F_EX");
        SceneMonitor2 scene = PolicyAHost.start("network_dualsim network_eu");
        ContentResolver resolver = PemCore.appContext.getContentResolver();
        assertEquals(1, Settings.Global.getInt(resolver, "pem_5g_policy_enable", -1));
        ntc = File.createTempFile("ntc", null);
        PemCore.thermalTempPath = ntc.getPath();
        // 60 degrees is written before the start, and the next call discards broadcasts already
        // sent so only those from the start are counted.
        coreAt(60, 0);
        temperatureBroadcasts();
        PolicyAHost.send(scene, 0, 0, State.CPKG);
        assertEquals(1, Settings.System.getInt(resolver, "pem_network_policy_start", -1));
        assertEquals(List.of(true, true), temperatureBroadcasts());

        // Ten seconds at 53 must send no broadcast; ten more at 50 sends two with temperature_high
        // false.
        coreAt(53, 10);
        assertEquals(List.of(), temperatureBroadcasts());
        coreAt(50, 10);
        assertEquals(List.of(false, false), temperatureBroadcasts());
    }
}
