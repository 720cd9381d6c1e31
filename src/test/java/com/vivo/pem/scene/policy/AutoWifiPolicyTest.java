/*
 * Checks the wifi_auto_open policy, which is parsed with a 10-minute interval while one saved
 * network is present. Wi-Fi must come back on a few seconds after the start event. After a
 * screen-off with recent input, it must come back on only once the interval has passed.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AutoWifiPolicyTest {
    /**
     * Moves the fake clock, then drains the scene looper, the host and the scene looper again. The
     * second scene pass is needed because the host may post work to the scene thread while it
     * idles.
     */
    private static void advance(int minutes, int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes).plusSeconds(seconds));
        shadowOf(SceneMonitor2.getLooper()).idle();
        PemHost.idle();
        shadowOf(SceneMonitor2.getLooper()).idle();
    }

    @Test
    public void wifiTurnsOnSoonAfterBootAndAfterIdleScreenOff() throws Exception {
        SceneMonitor2 scene = PolicyAHost.start("wifi_auto_open");
        WifiManager wifi = (WifiManager) PemCore.appContext.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration expects the SSID wrapped in literal quotes.
        home.SSID = "\"home\"";
        wifi.addNetwork(home);
        PolicyAHost.parse(scene, "<policy name=\"wifi_auto_open\" type=\"wifiAutoOpen\"/><arg interval_time_in_min=\"10\"/>");
        StateBase.SCREEN = true;
        PolicyAHost.send(scene, 0, 0, State.CPKG);
        // Five simulated seconds after the start event are enough for Wi-Fi to be turned on.
        advance(0, 5);
        assertTrue(wifi.isWifiEnabled());

        wifi.setWifiEnabled(false);
        // The last input is stamped at the current fake time just before the screen-off event.
        StateBase.mLastInputTime = android.os.SystemClock.elapsedRealtime();
        StateBase.SCREEN = false;
        PolicyAHost.send(scene, 4, 0, null);
        // At 9 minutes the 10-minute interval has not passed, so Wi-Fi stays off. One more minute
        // and a second, 10:01 in total, turns it on.
        advance(9, 0);
        assertFalse(wifi.isWifiEnabled());
        advance(1, 1);
        assertTrue(wifi.isWifiEnabled());
    }
}
