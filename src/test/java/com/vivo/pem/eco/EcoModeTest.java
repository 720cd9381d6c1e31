/*
 * Tests eco mode as driven by Settings values. Setting power_save_type to 2 turns haptic feedback
 * off, and setting it to 1 restores it unless the user changed it while eco mode was on. With the
 * power-save flags set, falling battery notes start the power-mode change service with command
 * 1005. The eco notification 2100 is removed after 5 s. power_save_type_performance set to 1 shows
 * ongoing notification 74018, whose cancel action sets that setting to -1 and removes the
 * notification. The second test checks that two low notes start the service only once. The app
 * starts once per JVM, so that test resets the eco monitor before use.
 */
package com.vivo.pem.eco;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.R;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.scene.SceneMonitor2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EcoModeTest {
    private ContentResolver resolver;

    @Test
    public void ecoModeTurnsItemsOffAndRestoresThem() throws Exception {
        Application app = PemHost.startApp();
        resolver = app.getContentResolver();
        idle();
        // The HapticFeedback item must be running before eco mode starts, or it would have nothing
        // to turn off.
        assertTrue(PemItem.getItem("HapticFeedback").running);
        Settings.System.putInt(resolver, "haptic_feedback_enabled", 1);
        // the app sees the user's setting before eco mode starts, not as a change during it
        idle();
        Settings.System.putInt(resolver, "power_save_type", 2);
        idle();
        assertTrue(PemCore.loaded);
        // Entering eco mode turned the user's 1 into 0.
        assertEquals(0, Settings.System.getInt(resolver, "haptic_feedback_enabled"));

        Settings.System.putInt(resolver, "power_save_type", 1);
        idle();
        // Leaving eco mode puts back the 1 saved on entry.
        assertEquals(1, Settings.System.getInt(resolver, "haptic_feedback_enabled"));

        Settings.System.putInt(resolver, "power_save_type", 2);
        idle();
        // The user turns the setting on and then off again while eco mode is on; the last value,
        // 0, is what must survive leaving.
        Settings.System.putInt(resolver, "haptic_feedback_enabled", 1);
        idle();
        Settings.System.putInt(resolver, "haptic_feedback_enabled", 0);
        idle();
        Settings.System.putInt(resolver, "power_save_type", 1);
        idle();
        assertEquals("the user's change during eco mode is kept", 0,
                Settings.System.getInt(resolver, "haptic_feedback_enabled"));

        IPemr pemr = PemHost.bind(app);
        // Worked value: 0x80 | 15 is 143, both parts set at once.
        Settings.System.putInt(resolver, "vivo_power_save_flags", 0x80 | 15);
        idle();
        pemr.note(10, 0, 50);
        // The second value falls from 50 to 12, and only after this call is the service expected
        // to have started.
        pemr.note(10, 0, 12);
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("intent.action.POWER_MODE_CHANGE_SERVICE", service.getAction());
        // getIntExtra defaults to 0 here, so a missing command extra fails the check rather than
        // passing.
        assertEquals(1005, service.getIntExtra("command", 0));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Settings.System.putInt(resolver, "power_save_type", 2);
        idle();
        pemr.note(10, 1, 100);
        idle();
        assertEquals(app.getString(R.string.pem_ecoNotification),
                shadowOf(nm).getNotification(2100).extras.getString(Notification.EXTRA_TITLE));
        // The eco notification is gone once the main looper has run 5 s of posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(nm).getNotification(2100));

        Settings.System.putInt(resolver, "power_save_type_performance", 1);
        idle();
        Notification ongoing = shadowOf(nm).getNotification(74018);
        // The small icon must load as a bitmap, while the app's own manifest icon stays
        // ic_launcher.
        assertTrue(ongoing.getSmallIcon().loadDrawable(app) instanceof BitmapDrawable);
        assertEquals(R.drawable.ic_launcher, app.getApplicationInfo().icon);
        assertEquals(app.getString(R.string.cancel), ongoing.actions[0].title.toString());
        // Fires the cancel action's pending intent as a tap would; after the drain the setting
        // reads -1 and the notification is gone.
        ongoing.actions[0].actionIntent.send();
        idle();
        assertEquals(-1, Settings.System.getInt(resolver, "power_save_type_performance"));
        assertNull(shadowOf(nm).getNotification(74018));
    }

    @Test
    public void lowBatteryStartsThePowerSaveServiceOnce() throws Exception {
        Application app = PemHost.startApp();
        resolver = app.getContentResolver();
        IPemr pemr = PemHost.bind(app);
        Settings.System.putInt(resolver, "vivo_power_save_flags", 0x80 | 15);
        // The app starts once per JVM: leave the eco mode an earlier case left on and let the
        // monitor read and observe the settings of this case.
        PemCore.loaded = false;
        BaseMonitor eco = MonitorRegistry.monitors.get("eco");
        // doWhich(104, 0, 0) is called before stop and start so that the restart runs against this
        // case's settings.
        eco.doWhich(104, 0, 0);
        eco.stop();
        eco.start();
        idle();
        pemr.note(10, 0, 12);
        idle();
        // A further drop from 12 to 11 must not start a second service.
        pemr.note(10, 0, 11);
        idle();
        // Only intents with the power-mode change action are counted, so other services the app
        // starts do not affect the count of 1.
        long started = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> "intent.action.POWER_MODE_CHANGE_SERVICE".equals(i.getAction())).count();
        assertEquals(1, started);
    }

    private void idle() {
        for (int i = 0; i < 2; i++) {
            PemHost.idle();
            shadowOf(((SceneMonitor2) MonitorRegistry.monitors.get("scene")).handler.getLooper()).idle();
            shadowOf(PemCore.getHandler().getLooper()).idle();
            shadowOf(EcoModeMonitor.getLooper()).idle();
        }
    }
}
