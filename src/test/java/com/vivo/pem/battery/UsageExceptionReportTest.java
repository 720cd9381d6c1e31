/*
 * Feeds hand-built UsageItems to the collector's private reportByType and checks the lines it
 * appends to cloud_data in the app's files dir. Six items go in: two long screen-off items, a
 * short screen-off item, two app items and a screen-on item. Only four lines come out, so two of
 * the items stay below their thresholds. Each line is 100, a space, then a JSON record whose dt
 * object carries the exception type fields; the lines are checked in the order they were written.
 */
package com.vivo.pem.battery;

import android.app.Application;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.engine.MonitorRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UsageExceptionReportTest {
    private BatteryUsageCollector collector;

    @Test
    public void drainingItemsAreReportedToTheCloudByTheirThresholds() throws Exception {
        Application app = PemHost.startApp();
        collector = ReflectionHelpers.getField(MonitorRegistry.monitors.get("bd"), "collector");
        UsageItem standby = item(2 * 3600000L, 80, 300);
        report(UsageItem.EventType.TYPE_SCREEN_OFF, standby);
        report(UsageItem.EventType.TYPE_SCREEN_OFF, item(2 * 3600000L, 60, 300));
        report(UsageItem.EventType.TYPE_SCREEN_OFF, item(30 * 60000L, 150, 0));
        report(UsageItem.EventType.TYPE_APP_OUT, item(3 * 60000L, 500, 0));
        UsageItem app1 = item(3 * 60000L, 600, 0);
        app1.nrPower = 13;
        report(UsageItem.EventType.TYPE_APP_OUT, app1);
        UsageItem screen = item(2 * 60000L, 90, 0);
        // levelDiff 21 over the item's 2 minutes gives the 10.5 per minute that the last line's
        // blspeedpermin must hold.
        screen.levelDiff = 21;
        report(UsageItem.EventType.TYPE_SCREEN_ON, screen);

        // readAllLines needs the file to exist, so a missing cloud_data fails with an exception
        // rather than an assertion.
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "cloud_data").toPath());
        assertEquals(4, lines.size());
        JSONObject dt = dt(lines.get(0));
        assertEquals("6 2 2048", dt.getInt("extype") + " " + dt.getInt("subextype") + " " + dt.getInt("reason"));
        dt = dt(lines.get(1));
        assertEquals("6 3 0", dt.getInt("extype") + " " + dt.getInt("subextype") + " " + dt.getInt("reason"));
        dt = dt(lines.get(2));
        assertEquals("5 64", dt.getInt("extype") + " " + dt.getInt("reason"));
        dt = dt(lines.get(3));
        assertEquals("7 10.5", dt.getInt("extype") + " " + dt.getDouble("blspeedpermin"));
    }

    /**
     * Builds an item that started timeLast ms ago by the wall clock, with the given average
     * current and ltePower. All other fields keep UsageItem's defaults.
     */
    private static UsageItem item(long timeLast, float current, int ltePower) {
        UsageItem item = new UsageItem();
        item.timeStart = System.currentTimeMillis() - timeLast;
        item.timeLast = timeLast;
        item.aveEleCurrent = current;
        item.ltePower = ltePower;
        return item;
    }

    /**
     * reportByType is called by reflection. Each argument is passed with its declared type so the
     * method lookup matches its signature.
     */
    private void report(UsageItem.EventType type, UsageItem item) {
        ReflectionHelpers.callInstanceMethod(collector, "reportByType",
                ClassParameter.from(UsageItem.EventType.class, type), ClassParameter.from(UsageItem.class, item));
    }

    /**
     * Splits the line at its first space. The head must be 100, and the rest must be a JSON record
     * with id 00001|012; its dt object is returned.
     */
    private static JSONObject dt(String line) throws Exception {
        assertEquals("100", line.substring(0, line.indexOf(' ')));
        JSONObject record = new JSONObject(line.substring(line.indexOf(' ') + 1));
        assertEquals("00001|012", record.getString("id"));
        return record.getJSONObject("dt");
    }
}
