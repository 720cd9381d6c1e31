/*
 * Checks that modem power reported through the telephony misc-info call ends up in the collector's
 * usage items. PemHost.phone installs a responder that answers with the JSON in INFO, and
 * PemCore.platform is set. One ModemSupport interval is then run on its looper, and the growth of
 * the static eventCountA is measured. Finally a note makes the collector close an app item, whose
 * ltePower must hold the same amount.
 */
package com.vivo.pem.battery;

import android.app.Application;

import com.android.internal.telephony.VivoTelephonyApiParams;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.engine.MonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ModemSupportTest {
    /**
     * The misc-info response: a JSON object with counters and a one-entry base-station list. It is
     * returned under the "response" key of the params.
     */
    private static final String INFO = "{\"reselectionCount\":0,\"rrcConntime\":0,\"cdrxConfigtime\":0,"
            + "\"baseStation\":[{\"plmn\":\"46000\",\"rat\":14,\"band\":3,\"signalLevel\":4,\"counter\":100}]}";

    @Test
    public void modemLtePowerGoesIntoTheUsageItems() throws Exception {
        Application app = PemHost.startApp();
        PemHost.phone(params -> {
            VivoTelephonyApiParams result = new VivoTelephonyApiParams("API_TAG_sendMiscInfo");
            // values is read by reflection so the response can be put straight into the params.
            Map<String, Object> values = ReflectionHelpers.getField(result, "values");
            values.put("response", INFO);
            return result;
        });
        PemCore.platform = "SM8450";

        BatteryUsageCollector collector = ReflectionHelpers.getField(MonitorRegistry.monitors.get("bd"), "collector");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        shadowOf(BatteryUsageCollector.collectHandler.getLooper()).idle();
        // eventCountA is static and may still hold counts from earlier tests in the JVM, so only
        // the difference across one interval is checked.
        int before = BatteryUsageCollector.eventCountA;
        // Advancing by exactly intervalSec makes the next modem poll due, so it runs when that
        // looper is idled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(ModemSupport.intervalSec));
        shadowOf(ModemSupport.getLooper()).idle();
        assertEquals(300, BatteryUsageCollector.eventCountA - before);

        PemHost.bind(app).note(8, 2, 0);
        shadowOf(BatteryUsageCollector.collectHandler.getLooper()).idle();
        assertEquals(300, collector.appItems.get(0).ltePower);
    }
}
