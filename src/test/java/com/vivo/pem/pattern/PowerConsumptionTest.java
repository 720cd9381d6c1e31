/*
 * Robolectric tests that drive the "ptn" monitor through IPemr note calls and a shadowed clock.
 * They check that a standby drain posts the drain notification, and that signal sampling is set as
 * an elapsed-realtime alarm. Each test first runs screenOffPastStart, which pins local time to
 * 02:00, caches the monitor's work looper in ptm, replays setup notes and idles past offStartTime.
 * Notes only take effect once idle has drained PemHost, the core handler looper and ptm, so an
 * idle call follows each batch.
 */
package com.vivo.pem.pattern;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.R;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.pattern.ui.PemNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PowerConsumptionTest {
    /**
     * Work looper of the "ptn" monitor, read by reflection in screenOffPastStart; idle drains it,
     * so that helper must run before idle is called.
     */
    private Looper ptm;

    @Test
    public void standbyDrainIsNotifiedOnUnlock() throws Exception {
        Application app = PemHost.startApp();
        IPemr pemr = screenOffPastStart(app);
        pemr.note(10, 0, 60);
        // After minCheckTime with only the 60 note, no drain notification may exist yet.
        ShadowSystemClock.advanceBy(Duration.ofMillis(PatternMonitor.config.minCheckTime));
        idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification(PemNotificationManager.notificationId));

        pemr.note(17, 26, 0);
        pemr.note(8, 2, 0);
        idle();
        Notification n = shadowOf(nm).getNotification(PemNotificationManager.notificationId);
        // The title is formatted with 20, which is the 80 set up in the helper minus the 60 noted
        // above.
        assertEquals(app.getString(R.string.pem_power_notify_title, 20), n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void signalSamplingIsScheduledOneIntervalAhead() throws Exception {
        Application app = PemHost.startApp();
        // a sampling interval shorter than the other elapsed alarms, so it heads their queue
        PatternMonitor.config.getSignalTime = 60000;
        screenOffPastStart(app);
        ShadowAlarmManager.ScheduledAlarm sample = shadowOf(app.getSystemService(AlarmManager.class))
                .getScheduledAlarms().stream().filter(a -> a.getType() == AlarmManager.ELAPSED_REALTIME)
                .findFirst().get();
        // The expected trigger is the current elapsed time plus 60000, so the alarm is set one
        // full interval after the helper's last clock advance.
        assertEquals(SystemClock.elapsedRealtime() + 60000, sample.getTriggerAtMs());
    }

    /** Local time 02:00, battery at 80%: the screen goes on and off, then offStartTime passes. */
    private IPemr screenOffPastStart(Application app) throws Exception {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Offset that moves the current UTC hour to 02:00, e.g. UTC 14 gives floorMod(-12, 24) =
        // 12 and "GMT+12"; UTC 5 gives 21, which exceeds 12 and becomes "GMT-3".
        int offset = Math.floorMod(2 - utcHour, 24);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 12 ? "-" + (24 - offset) : "+" + offset)));
        // Fails if the monitor has no field named workHandler or it holds no Handler.
        ptm = ((Handler) ReflectionHelpers.getField(MonitorRegistry.monitors.get("ptn"), "workHandler")).getLooper();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        IPemr pemr = PemHost.bind(app);
        pemr.note(10, 0, 80);
        pemr.note(8, 2, 0);
        pemr.note(8, 0, 0);
        idle();
        // One extra second makes the clock pass offStartTime strictly rather than land on it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(PatternMonitor.config.offStartTime + 1000));
        idle();
        return pemr;
    }

    private void idle() {
        // Two rounds, so work that one looper posts to another during the first round is still run
        // before returning.
        for (int i = 0; i < 2; i++) {
            PemHost.idle();
            shadowOf(PemCore.getHandler().getLooper()).idle();
            shadowOf(ptm).idle();
        }
    }
}
