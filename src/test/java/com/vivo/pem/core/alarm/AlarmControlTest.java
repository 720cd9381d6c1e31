/*
 * Tests AlarmFacade against the shadow AlarmManager and the pem_time_control looper. Each alarm is
 * set with a magic number and an EventListener, and the listener records (magic, type, delay). The
 * test finds system alarms by the action of their PendingIntent, then either sends one or advances
 * the clock. It then idles the loopers so the events reach the listener. The first test covers the
 * daily wakeup alarm, relative alarms, cancelling, moving an alarm later and an unknown type; the
 * second covers moving the earliest alarm earlier.
 */
package com.vivo.pem.core.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.EventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlarmControlTest {

    @Test
    public void alarmsReachAlarmManagerAndListeners() throws Exception {
        // noon here, so the next hour is not the app's own daily 00:00:01 in the RTC box
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // The zone offset is (12 - utcHour) hours, which makes local time noon. For example, at 03
        // UTC the offset is +9 h, and at 20 UTC it is -8 h. The zone is set before startApp so the
        // app's own alarms are computed in it.
        TimeZone.setDefault(new SimpleTimeZone((12 - utcHour) * 3600000, "noon"));
        Application app = PemHost.startApp();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        final List<long[]> events = new ArrayList<>();
        EventListener listener = (magic, type, delay) -> events.add(new long[]{magic, type, delay});
        Calendar at = Calendar.getInstance();
        // The hour after the current local one, wrapping 23 to 0. With local time at noon this is
        // 13, far from the 00:00:01 daily alarm.
        int hour = (at.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        AlarmFacade.setDailyAlarm(true, 41, listener, hour);
        ScheduledAlarm daily = find(alarms, "com.vivo.pem.PEM_RTC_WAKEUP");
        assertEquals(AlarmManager.RTC_WAKEUP, daily.type);
        // The alarm is set for the next local hour, so its trigger can be at most an hour ahead.
        assertTrue("the daily wakeup alarm is in the RTC_WAKEUP box",
                daily.triggerAtTime - System.currentTimeMillis() <= 3600 * 1000L);
        // No RTC alarm may sit at hour:00:01. That rules out a copy of the daily alarm outside the
        // RTC_WAKEUP box.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            at.setTimeInMillis(alarm.triggerAtTime);
            assertFalse("no daily wakeup alarm in the RTC box", alarm.type == AlarmManager.RTC
                    && at.get(Calendar.HOUR_OF_DAY) == hour && at.get(Calendar.MINUTE) == 0 && at.get(Calendar.SECOND) == 1);
        }

        AlarmFacade.setRelativeAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, 5000, 42, listener);
        ScheduledAlarm elapsed = find(alarms, "com.vivo.pem.PEM_ELAPSED_REALTIME_WAKEUP");
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsed.type);
        // The shadow clock has not moved since the set, so elapsedRealtime now equals the time at
        // the set, and the trigger is that plus 5000.
        assertEquals(SystemClock.elapsedRealtime() + 5000, elapsed.triggerAtTime);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Sending the alarm's PendingIntent delivers its intent. Idling the main looper and then
        // the time-control looper lets that delivery reach the listener.
        elapsed.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(timeLooper()).idle();
        assertEquals(1, events.size());
        assertEquals(42, events.get(0)[0]);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, events.get(0)[1]);
        assertEquals(0, events.get(0)[2]);

        // 43 is cancelled right after it is set. 44 is set for 2 s and then reset to 8 s. 45 uses
        // type 7, which must never fire.
        AlarmFacade.setRelativeAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, 5000, 43, listener);
        AlarmFacade.cancelAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, 43, listener);
        AlarmFacade.setRelativeAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, 2000, 44, listener);
        AlarmFacade.setRelativeAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, 8000, 44, listener);
        AlarmFacade.setRelativeAlarm(7, 1000, 45, listener);
        // After 5 s only 44's original 2 s time has passed, so seeing no new event proves the move
        // took hold. After 3 more seconds (8 s in total), 44 fires.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf(timeLooper()).idle();
        assertEquals("cancelled, moved later and unknown-type alarms are not due", 1, events.size());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        shadowOf(timeLooper()).idle();
        assertEquals(2, events.size());
        assertEquals("a set with the same magic and listener moves the alarm", 44, events.get(1)[0]);
    }

    @Test
    public void headAlarmMovedEarlierFiresAtItsNewTime() throws Exception {
        PemHost.startApp();
        final List<Integer> fired = new ArrayList<>();
        EventListener listener = (magic, type, delay) -> fired.add(magic);
        // The same magic and listener are set first at 8 s and then at 2 s. After 2 s the alarm
        // must already have fired once.
        AlarmFacade.setRelativeAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, 8000, 46, listener);
        AlarmFacade.setRelativeAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, 2000, 46, listener);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        shadowOf(timeLooper()).idle();
        assertEquals("the head alarm moved earlier fires at its new time", 1, fired.size());
    }

    /**
     * Returns the first alarm whose PendingIntent's saved intent has the given action. None fails
     * the test.
     */
    private static ScheduledAlarm find(ShadowAlarmManager alarms, String action) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    /**
     * Finds the HandlerThread by name among all live threads. Both tests call this only after the
     * app has started.
     */
    private static Looper timeLooper() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && "pem_time_control".equals(t.getName())) {
                return ((HandlerThread) t).getLooper();
            }
        }
        throw new AssertionError("no pem_time_control thread");
    }
}
