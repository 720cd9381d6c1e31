/*
 * Makes the RMS service unbindable, starts the app and steps the clock. Message 17 must stay
 * queued until a last 30 s step, after which none is queued and downloadMonitoring stays off.
 */
package com.vivo.pem.monitor;

import android.app.Application;
import android.content.ComponentName;
import android.os.SystemProperties;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.engine.MonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An RMS service that cannot be bound is retried every 30 s, nine attempts in all. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RmsServiceConnectionTest {

    @Test
    public void failedBindIsRetriedEightTimes() throws Exception {
        // Set before startApp so the app starts with this property on.
        SystemProperties.set("sys.rms.is_supported", "true");
        Application app = PemHost.startApp();
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("com.vivo.abe", "com.vivo.rms.dispatcher.RmsService"));
        PowerMonitor pm = (PowerMonitor) MonitorRegistry.monitors.get("power");
        // PowerHost.start is not used here, so its app is set to the one started above.
        PowerHost.app = app;
        PowerHost.advance(2000);
        // The initial 2000 ms plus seven 30000 ms steps make 212000 ms, with message 17 still
        // queued; the eighth step, at 242000 ms, leaves none.
        for (int attempt = 1; attempt < 8; attempt++) {
            PowerHost.advance(30000);
        }
        assertTrue(pm.handler.hasMessages(17));
        PowerHost.advance(30000);
        assertFalse(pm.handler.hasMessages(17));
        assertFalse(pm.downloadMonitoring);
    }
}
