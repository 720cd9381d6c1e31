/*
 * Drives BatteryUsageCollector through host notes and checks what it gathers and uploads. The
 * collector is taken by reflection from the "bd" monitor. Its work runs on the static
 * collectHandler looper, so every note is followed by idling that looper. The first test follows
 * items from notes through to the uploads, read back from Tracker as module|event pairs. The
 * second shows that the modem power count starts again from zero after a daily upload. Both tests
 * share static state within one JVM, such as eventCountA and the collect looper.
 */
package com.vivo.pem.battery;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.vcode.Tracker;
import com.vivo.vcode.bean.SingleEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BatteryUsageCollectorTest {

    @Test
    public void collectsItemsFromHostNotesAndUploadsDaily() throws Exception {
        Application app = PemHost.startApp();
        // The experience-plan setting is turned on before idling, so the startup work that runs
        // during PemHost.idle sees it.
        Settings.System.putInt(app.getContentResolver(), "user_experience_improve_plan", 1);
        PemHost.idle();
        BatteryUsageCollector collector = ReflectionHelpers.getField(MonitorRegistry.monitors.get("bd"), "collector");
        // Moves the shadow clock 61 seconds ahead, so work the collector delayed by up to that
        // long runs on the next idle; collectingData is then expected to be true.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        shadowOf(BatteryUsageCollector.collectHandler.getLooper()).idle();
        assertTrue(collector.collectingData);

        IPemr pemr = PemHost.bind(app);
        // Registers package states for both uids, so the uid notes below resolve to these package
        // names.
        PemStateManager.obtainPkgState(10123, "com.example.app", true, null);
        PemStateManager.obtainPkgState(10124, "com.example.other", true, null);
        pemr.note(8, 2, 0);
        shadowOf(BatteryUsageCollector.collectHandler.getLooper()).idle();
        // Pushing lastAppEventTime 20 seconds back before each app note makes the item that note
        // closes at least 20 s long. The later check timeLast >= 20000 relies on this.
        for (int uid : new int[]{10123, 10124}) {
            collector.lastAppEventTime -= 20000;
            pemr.note(4, uid, 0);
            shadowOf(BatteryUsageCollector.collectHandler.getLooper()).idle();
        }
        pemr.note(9, 0, 50);
        // Both notes are queued before a single idle, so the collect looper handles them in order
        // in one pass.
        pemr.note(8, 0, 0);
        shadowOf(BatteryUsageCollector.collectHandler.getLooper()).idle();
        assertEquals(1, collector.usingItems.get(2).chargeMiddleList.size());
        assertEquals(1, collector.appItems.size());
        assertEquals(3, collector.usingItems.size());
        assertEquals(1, collector.standbyItems.size());
        UsageItem left = collector.usingItems.get(1);
        assertEquals("com.example.app", left.pkgName);
        assertTrue(left.timeLast >= 20000);
        // An hour later, idling triggers the upload that sends A31|10030 and A31|10029. Those
        // events arrive asynchronously, so the loop polls Tracker up to 100 times, 100 ms apart
        // (about ten seconds), rather than reading once.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        shadowOf(BatteryUsageCollector.collectHandler.getLooper()).idle();
        for (int i = 0; i < 100 && !events().containsAll(Set.of("A31|10030", "A31|10029")); i++) {
            Thread.sleep(100);
        }
        assertTrue(events().toString(), events().containsAll(Set.of("A31|10030", "A31|10029")));

        // The bd broadcast starts the daily upload; afterwards the item lists are expected to be
        // empty.
        app.sendBroadcast(new Intent("com.vivo.pem.bd"));
        PemHost.idle();
        // shutdown still lets already submitted tasks finish. awaitTermination therefore returns
        // true only once the upload work is done, and the events can then be read.
        collector.executor.shutdown();
        assertTrue(collector.executor.awaitTermination(10, TimeUnit.SECONDS));
        Set<String> events = events();
        assertTrue(events.toString(), events.contains("A31|10027") && events.contains("A31|10026"));
        assertTrue(collector.usingItems.isEmpty() && collector.standbyItems.isEmpty());
    }

    @Test
    public void nextItemAfterDailyUploadCountsModemPowerFromZero() throws Exception {
        Application app = PemHost.startApp();
        Settings.System.putInt(app.getContentResolver(), "user_experience_improve_plan", 1);
        PemHost.idle();
        // restarted, the monitor has a collector of its own whatever ran before in this JVM
        BaseMonitor bd = MonitorRegistry.monitors.get("bd");
        bd.stop();
        bd.start();
        BatteryUsageCollector collector = ReflectionHelpers.getField(bd, "collector");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        shadowOf(BatteryUsageCollector.collectHandler.getLooper()).idle();
        IPemr pemr = PemHost.bind(app);
        // eventCountA is static. Setting it to 10 before the first note makes the first app item's
        // ltePower 10, counted from zero.
        BatteryUsageCollector.eventCountA = 10;
        pemr.note(8, 2, 0);
        shadowOf(BatteryUsageCollector.collectHandler.getLooper()).idle();
        assertEquals(10, collector.appItems.get(0).ltePower);

        // Called directly rather than through the broadcast. The executor is then drained, so the
        // upload has finished before the counter moves on.
        collector.uploadDataByDay();
        collector.executor.shutdown();
        assertTrue(collector.executor.awaitTermination(10, TimeUnit.SECONDS));
        // Only the 3 added after the upload may show in the next item. Seeing 3 rather than 13
        // shows the count restarted from zero.
        BatteryUsageCollector.eventCountA += 3;
        pemr.note(8, 0, 0);
        shadowOf(BatteryUsageCollector.collectHandler.getLooper()).idle();
        assertEquals(3, collector.usingItems.get(0).ltePower);
    }

    /**
     * Collects every tracked event as moduleId|eventId. Because it is a set, the same event
     * uploaded twice counts once.
     */
    private static Set<String> events() {
        Set<String> events = new HashSet<>();
        for (SingleEvent event : Tracker.getEvents()) {
            events.add(event.getModuleId() + "|" + event.getEventId());
        }
        return events;
    }
}
