/*
 * Sets PemCore.thermalTemp, hands it to each registered priority listener, and reads the last
 * temperature broadcast. The ctlInfo it carries is checked for three readings, and the last value
 * must also land in a system property.
 */
package com.vivo.pem.monitor;

import android.content.Intent;
import android.os.SystemProperties;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.hide.io.IoRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A temperature tick reaches ProcessTrace through the registry and is reported by the shipped bands. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProcessTraceTest {

    @Test
    public void temperatureIsReportedByBand() throws Exception {
        PowerHost.start();
        // 46 gives off, 42 gives hold and 39 gives on.
        assertEquals("off", tick(46));
        assertEquals("hold", tick(42));
        assertEquals("on", tick(39));
        assertEquals("on", SystemProperties.get("persist.sys.pem.temperature_ctlinfo"));
    }

    private static String tick(int temp) {
        PemCore.thermalTemp = temp;
        for (PriorityListener l : IoRegistry.priorityListeners) {
            l.onPriority(PemCore.thermalTemp);
        }
        PowerHost.idle();
        List<Intent> sent = shadowOf(PowerHost.app).getBroadcastIntents();
        // Broadcasts from earlier ticks stay in the list, so the last match is the one for this
        // tick. If nothing matched, last stays null and the test fails at the assertion below.
        Intent last = null;
        for (Intent i : sent) {
            if ("com.vivo.pem.temperature_has_changed".equals(i.getAction())) {
                last = i;
            }
        }
        assertEquals(temp, last.getIntExtra("temperature", 0));
        return last.getStringExtra("ctlInfo");
    }
}
