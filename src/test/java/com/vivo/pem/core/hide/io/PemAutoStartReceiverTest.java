/*
 * Sends two autostart over-limit broadcasts, one without a package name and one naming a package
 * that has state for uid 10401, then counts the black-list broadcasts the app sends back: exactly
 * one, for 10401.
 */
package com.vivo.pem.core.hide.io;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PemAutoStartReceiverTest {

    @Test
    public void overLimitAutostartOfABackgroundAppIsReportedBlack() throws Exception {
        Application app = PemHost.startApp();
        PemStateManager.obtainPkgState(10401, "com.example.autostart", true, null);
        // The power monitor's handler is read by reflection so that its looper can be drained on
        // its own below.
        Handler power = ReflectionHelpers.getField(MonitorRegistry.monitors.get("power"), "handler");

        // This broadcast has no PACKAGE_NAME extra, and the count below expects it to produce no
        // report.
        app.sendBroadcast(new Intent("com.vivo.appfilter.autostart.over_limit"));
        app.sendBroadcast(new Intent("com.vivo.appfilter.autostart.over_limit")
                .putExtra("PACKAGE_NAME", "com.example.autostart"));
        PemHost.idle();
        shadowOf(power.getLooper()).idle();

        List<Integer> black = new ArrayList<>();
        // Collects the uid extra, or -1 when it is absent, of each action.vivo.pem.black broadcast
        // sent so far.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("action.vivo.pem.black".equals(sent.getAction())) {
                black.add(sent.getIntExtra("uid", -1));
            }
        }
        assertEquals(1, black.size());
        assertEquals(10401, (int) black.get(0));
    }
}
