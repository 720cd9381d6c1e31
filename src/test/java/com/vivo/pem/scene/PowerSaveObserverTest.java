/*
 * Tests PowerSaveObserver. Writes to the power_save_type setting must flow into StateBase.PSM,
 * PemCore.loaded and SceneMonitor2.currentMode2, gated by the "psm" and "monster" global config.
 * It also writes power_save_type_performance and checks the service commands, the rewritten
 * power_save_type and notification 74018.
 */
package com.vivo.pem.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PowerSaveObserverTest {

    @Test
    public void powerSaveMonsterAndSuperModesReachSceneAndEco() throws Exception {
        SceneMonitor2 scene = SceneMonitor2Test.startScene();
        Application app = (Application) PemCore.appContext;
        ContentResolver cr = app.getContentResolver();
        // With "psm" at "0", a switch to type 2 must leave PemCore.loaded false.
        scene.parserGlobalConfig("psm", "0", true);
        Settings.System.putInt(cr, "power_save_type", 2);
        SceneMonitor2Test.idle();
        assertFalse("no psm support", PemCore.loaded);
        // Reset to 1 before enabling the config, so the next write of 2 is a fresh change for the
        // observer.
        Settings.System.putInt(cr, "power_save_type", 1);
        scene.parserGlobalConfig("psm", "1", true);
        scene.parserGlobalConfig("monster", "1", true);

        Settings.System.putInt(cr, "power_save_type", 2);
        SceneMonitor2Test.idle();
        assertEquals(2, StateBase.PSM);
        assertTrue(PemCore.loaded);
        // With "monster" enabled, type 2 maps the scene to fpsLimit.
        assertEquals(SceneMonitor2.fpsLimit, SceneMonitor2.currentMode2);

        // Type 5 unloads the core and moves the scene to endLevel.
        Settings.System.putInt(cr, "power_save_type", 5);
        SceneMonitor2Test.idle();
        assertFalse(PemCore.loaded);
        assertEquals(SceneMonitor2.endLevel, SceneMonitor2.currentMode2);

        // Empties the started-service queue so the next read returns only the service that super
        // mode starts.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        Settings.System.putInt(cr, "power_save_type_performance", 1);
        SceneMonitor2Test.idle();
        assertTrue(PowerSaveObserver.isSuperModeEnabled());
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals("intent.action.POWER_MODE_CHANGE_SERVICE", command.getAction());
        // Entering super mode rewrites the type to 6 and sends command 1014; leaving it restores
        // the prior 5, sends 1011 and cancels the notification.
        assertEquals(6, Settings.System.getInt(cr, "power_save_type", -1));
        assertEquals(1014, command.getIntExtra("command", 0));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(74018));

        Settings.System.putInt(cr, "power_save_type_performance", -1);
        SceneMonitor2Test.idle();
        assertFalse(PowerSaveObserver.isSuperModeEnabled());
        assertEquals(5, Settings.System.getInt(cr, "power_save_type", -1));
        assertEquals(1011, shadowOf(app).getNextStartedService().getIntExtra("command", 0));
        assertNull(shadowOf(nm).getNotification(74018));
    }
}
