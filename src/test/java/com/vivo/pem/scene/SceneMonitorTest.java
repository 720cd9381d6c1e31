/*
 * Tests the super power save notification with id 1007. A SUPER_POWER_SAVE_ACTION broadcast
 * without sps_exit_reason posts nothing. Reason 1 while locked posts it, and unlock with
 * USER_PRESENT removes it. Reason 2 while unlocked posts it and removes it after 5 s.
 */
package com.vivo.pem.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SceneMonitorTest {

    @Test
    public void superPowerSaveNotificationStaysWhileLockedAndGoesAfterUnlock() throws Exception {
        SceneMonitor2Test.startScene();
        Application app = (Application) com.vivo.pem.core.PemCore.appContext;
        // The keyguard is locked before the broadcasts, so the reason-1 notice is posted on a
        // locked screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(SceneMonitor.SUPER_POWER_SAVE_ACTION));
        SceneMonitor2Test.idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNull("no exit reason, no notification", shadowOf(nm).getNotification(1007));

        app.sendBroadcast(new Intent(SceneMonitor.SUPER_POWER_SAVE_ACTION).putExtra("sps_exit_reason", 1));
        SceneMonitor2Test.idle();
        Notification shown = shadowOf(nm).getNotification(1007);
        assertNotNull(shown);
        // The summary icon extra must name a drawable resource, not just any id.
        int icon = shown.extras.getInt("vivo.summaryIconRes");
        assertEquals("drawable", app.getResources().getResourceTypeName(icon));
        Intent target = shadowOf(shown.contentIntent).getSavedIntent();
        // The content intent must target this activity class.
        assertEquals("com.iqoo.powersaving.PowerSavingManagerActivity", target.getComponent().getClassName());

        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        // Both the unlocked keyguard and the USER_PRESENT broadcast come before the check.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        SceneMonitor2Test.idle();
        assertNull(shadowOf(nm).getNotification(1007));

        app.sendBroadcast(new Intent(SceneMonitor.SUPER_POWER_SAVE_ACTION).putExtra("sps_exit_reason", 2));
        SceneMonitor2Test.idle();
        assertNotNull(shadowOf(nm).getNotification(1007));
        // With reason 2 the notice is removed after 5 s without an unlock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        SceneMonitor2Test.idle();
        assertNull(shadowOf(nm).getNotification(1007));
    }
}
