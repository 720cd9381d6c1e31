/*
 * Sets the default time zone so the local clock reads 22:50, installs an AI engine package entry
 * and registers one engine object for both bridge interfaces. It then restarts the pattern monitor
 * so that it subscribes to the two ability ids. Predictions pushed through the engine set the
 * sleep window, and a few seconds later the sleep-mode dialog appears. Accepting the dialog writes
 * the setting and turns on sleepEnabled and userSwitchOn. The helpers at() and result() are shared
 * with AiSleepResultTest.
 */
package com.vivo.pem.pattern;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.provider.Settings;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vivo.aiarch.easyipc.EasyIpc;
import com.vivo.aiengine.AiEngineStandIn;
import com.vivo.aiengine.abilityhub.IBridgeServer;
import com.vivo.aiengine.abilityhub.IMixBridgeServer;
import com.vivo.pem.PemHost;
import com.vivo.pem.R;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.alarm.TimeWindowUtils;
import com.vivo.pem.core.engine.MonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AiSleepTimeTest {

    @Test
    public void aiEnginePredictionsSetTheSleepWindowAndThePromptTime() throws Exception {
        int utcMinute = (int) (System.currentTimeMillis() / 60000 % 1440);
        // Example: at 14:00 UTC (840) the offset is (1370 - 840) mod 1440 = 530, which is +8:50.
        // At 23:30 UTC (1410) it is 1400, which is over 720 and so becomes -40 minutes; offsets
        // stay within 12 hours either way.
        int offset = Math.floorMod(22 * 60 + 50 - utcMinute, 1440);
        TimeZone.setDefault(new SimpleTimeZone((offset > 720 ? offset - 1440 : offset) * 60000, "22:50"));
        Application app = PemHost.startApp();
        PackageInfo engineInfo = new PackageInfo();
        engineInfo.packageName = "com.vivo.aiengine";
        engineInfo.versionCode = 24100;
        engineInfo.applicationInfo = new ApplicationInfo();
        engineInfo.applicationInfo.packageName = engineInfo.packageName;
        engineInfo.applicationInfo.metaData = new Bundle();
        engineInfo.applicationInfo.metaData.putInt("com.vivo.aiengine.wakesleep.new.version", 1);
        // The package is installed before the monitor restarts, so the restart sees it.
        shadowOf(app.getPackageManager()).installPackage(engineInfo);
        AiEngineStandIn engine = new AiEngineStandIn();
        // One engine object serves both interfaces, so subscriptions and pushes go through the
        // same instance.
        EasyIpc.registerService("com.vivo.aiengine", IMixBridgeServer.class, engine);
        EasyIpc.registerService("com.vivo.aiengine", IBridgeServer.class, engine);

        PatternMonitor ptn = (PatternMonitor) MonitorRegistry.monitors.get("ptn");
        // The config is parsed first, and the stop and start follow it.
        ptn.parserGlobalConfig("ai_config", "0.6,21,9", false);
        ptn.stop();
        ptn.start();
        // The work handler is private and is read through reflection. Idling its looper and the
        // host's in turn three times also runs tasks that one looper's work posts to the other.
        Looper ptm = ((Handler) ReflectionHelpers.getField(ptn, "workHandler")).getLooper();
        for (int i = 0; i < 3; i++) {
            shadowOf(ptm).idle();
            PemHost.idle();
        }
        // installed eight days ago: the first prompt is due
        AiNotifyScheduler.reachBaseTimeA -= 8 * 86400000L;
        PemHost.bind(app).note(8, 2, 0);
        // Subscriptions are keyed by the hash code of each ability id string.
        assertTrue(engine.isSubscribed("0011-1_3_1".hashCode()) && engine.isSubscribed("0011-1_3_2".hashCode()));

        // A wake time of 6:40 and a sleep time of 23:10, both at confidence 0.9.
        assertTrue(engine.push("0011-1_3_1".hashCode(), result("0011-1_3_1", at(6, 40), 0.9)));
        assertTrue(engine.push("0011-1_3_2".hashCode(), result("0011-1_3_2", at(23, 10), 0.9)));
        PemHost.idle();
        shadowOf(ptm).idle();
        TimeWindowUtils.WeekSchedule window = PatternMonitor.config.defaultNetTimeWindow;
        // The string gives the end first, then the start.
        assertEquals("6:40-23:10", window.endHour + ":" + window.endMinute + "-" + window.startHour + ":" + window.startMinute);
        assertTrue(new File("/data/bbkcore/pem/user/user_ptm").exists());
        assertFalse(AiNotifyScheduler.userSwitchOn);

        // the prompt is due half an hour before the predicted 23:10
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        for (int i = 0; i < 3; i++) {
            shadowOf(ptm).idle();
            PemHost.idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.pem_sleep_mode_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PemHost.idle();
        // The work behind the click reaches PemCore's handler, whose looper is idled before the
        // setting is read.
        shadowOf(PemCore.getHandler().getLooper()).idle();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "power_sleep_mode_enabled"));
        assertTrue(PatternMonitor.config.sleepEnabled);
        shadowOf(ptm).idle();
        // userSwitchOn is set only after the work looper runs again.
        assertTrue(AiNotifyScheduler.userSwitchOn);
    }

    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    static String result(String id, long time, double confidence) {
        // Builds the JSON an ability result carries: the abilityId, plus params holding the time
        // in result and the confidence.
        return "{\"abilityId\":\"" + id + "\",\"params\":{\"result\":" + time + ",\"confidence\":" + confidence + "}}";
    }
}
