/*
 * Tests the sleep mode of the weak-net controller, entered through the "ptn" monitor's doWhich.
 * They cover the pem_in_sleepmode setting, Wi-Fi being closed, reopened by an alarm and closed
 * again after offNetTime, the exit broadcast, and the stored location switch. enterSleepMode
 * caches the monitor's work looper in ptm. idle then drains that looper, WeakNetController's
 * netHandler looper and PemHost in turn.
 */
package com.vivo.pem.pattern.weaknet;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.pattern.PatternMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WeakNetControllerTest {
    /**
     * Set by enterSleepMode and used by idle; idle needs enterSleepMode to have run first.
     */
    private Looper ptm;

    @Test
    public void sleepModeClosesAndReopensTheRadios() throws Exception {
        Application app = PemHost.startApp();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi starts on so the test can see sleep mode close it and later reopen it.
        wifi.setWifiEnabled(true);
        enterSleepMode();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "pem_in_sleepmode"));
        assertFalse(wifi.isWifiEnabled());
        // At most 25 steps of 10 s, or 250 s of simulated time; the loop ends as soon as Wi-Fi is
        // back on, and the assertion below reports a timeout.
        for (int i = 0; i < 25 && !wifi.isWifiEnabled(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            idle();
        }
        assertTrue("the alarm reopens the radio it closed", wifi.isWifiEnabled());

        // Once reopened, passing offNetTime by a second must close the radio again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(PatternMonitor.config.offNetTime + 1000));
        idle();
        assertFalse(wifi.isWifiEnabled());
        // Scoped to the app's own package so the exit broadcast reaches its receiver there.
        app.sendBroadcast(new Intent("com.vivo.pem.action.EXIT_SLEEPMODE").setPackage("com.vivo.pem"));
        idle();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "pem_in_sleepmode"));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void locationTurnedOnByTheUserDuringSleepModeIsNotRestoredAgain() throws Exception {
        Application app = PemHost.startApp();
        LocationManager location = app.getSystemService(LocationManager.class);
        location.setLocationEnabledForUser(true, Process.myUserHandle());
        // Set before sleep mode is entered, so entering it also turns location off.
        PatternMonitor.config.sleepOffLocation = true;
        BaseMonitor ptn = enterSleepMode();
        assertFalse(location.isLocationEnabledForUser(Process.myUserHandle()));

        // Location is turned back on from outside during sleep mode; after exit, the stored
        // locSwitch must be false. A missing key reads as true and also fails.
        location.setLocationEnabledForUser(true, Process.myUserHandle());
        ptn.doWhich(2, "enter", "exit");
        idle();
        assertFalse("a later init must not switch location again", PemStateManager
                .getPemSharedPreferences("data/system/pem/", "weak_net").getBoolean("locSwitch", true));
    }

    private BaseMonitor enterSleepMode() {
        BaseMonitor ptn = MonitorRegistry.monitors.get("ptn");
        ptm = ((Handler) ReflectionHelpers.getField(ptn, "workHandler")).getLooper();
        // One second of clock and a full drain run before doWhich, so work queued at start-up is
        // handled first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        idle();
        ptn.doWhich(2, "enter", "always");
        idle();
        return ptn;
    }

    private void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(ptm).idle();
            // Read on every round because netHandler can be null until the controller creates it;
            // a null handler is skipped.
            Handler net = ReflectionHelpers.getField(WeakNetController.getInstance(), "netHandler");
            if (net != null) {
                shadowOf(net.getLooper()).idle();
            }
            PemHost.idle();
        }
    }
}
