/*
 * Checks what the alarm-alignment code hands to the AlarmManager. It scans the shadow's scheduled
 * alarms, uses the alarm type as the key to a command, and reads the Intent saved in that alarm's
 * PendingIntent. The work runs on the pem_alarmalign HandlerThread, so each step idles that looper
 * before reading. The steps are the startup list first, then state notes through IPemr, then
 * stopAll.
 */
package com.vivo.pem.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.category.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlarmAlignTest {

    @Test
    public void whitelistAndStatesReachTheAlarmManager() throws Exception {
        Application app = PemHost.startApp();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The thread is found by name among all live threads. It only exists once startApp has
        // run, so this call must follow startApp.
        Looper align = looper("pem_alarmalign");
        shadowOf(align).idle();

        // The type -10000 command carries its list as extras, read here through the size, pkg0 and
        // action0-0 keys.
        Intent start = command(alarms, -10000);
        assertEquals(1, start.getIntExtra("size", 0));
        assertEquals("com.vivo.daemonService", start.getStringExtra("pkg0"));
        assertEquals("android.intent.action.ALARM_KICK_NIGHT_PEARL", start.getStringExtra("action0-0"));

        IPemr pemr = PemHost.bind(app);
        // BATTERY is a static flag. It is set before the notes so their handling already sees it
        // on.
        StateBase.BATTERY = true;
        pemr.note(8, 2, 0);
        // Each note is handled on the align looper. Idling after each one lets the commands it
        // produces be scheduled before the next note arrives.
        shadowOf(align).idle();
        pemr.note(8, 1, 0);
        shadowOf(align).idle();
        assertEquals("com.vivo.pem.update", command(alarms, -12306).getAction());

        ConfigManager.stopAll();
        assertNotNull(command(alarms, -20000));
    }

    /**
     * Returns the saved intent of the first scheduled alarm with the given type, so if a type
     * appears twice, the one earlier in the shadow's list wins. No match fails the test.
     */
    private static Intent command(ShadowAlarmManager alarms, int type) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.type == type) {
                return shadowOf(alarm.operation).getSavedIntent();
            }
        }
        throw new AssertionError("no command " + type);
    }

    private static Looper looper(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && name.equals(t.getName())) {
                return ((HandlerThread) t).getLooper();
            }
        }
        throw new AssertionError("no thread " + name);
    }
}
