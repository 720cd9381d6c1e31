/*
 * Fills PemHost.unifiedConfig with five rows, sends the update broadcast and checks what
 * ConfigLoader wrote and reloaded. Valid rows are stored encrypted under their identifier, with
 * their versions listed in fileVersion. A row whose content is not XML, and a row whose identifier
 * points outside the directory, must leave no file. The reloaded package settings show up through
 * PemStateManager, and the global ra section reaches the daemon's command list by way of the
 * pem_ra looper. STALE, a global section at version 1 after GLOBAL's version 2, must produce no
 * command.
 */
package com.vivo.pem.core.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * The unified-config update: the broadcast makes ConfigLoader pull rows from the phone's
 * unified-config provider, store them encrypted in /data/bbkcore/pem/ and reload them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConfigLoaderTest {

    /**
     * A global model at version 2 with an ra attribute. Its value must appear in a daemon command
     * after the reload.
     */
    static final String GLOBAL = "<device><model name=\"global\" ver=\"2\"><ra mwlu=\"75000\"/></model></device>";
    static final String STALE = "<device><model name=\"global\" ver=\"1\"><ra mbd=\"9\"/></model></device>";
    /**
     * A package entry with type, ver and an ra pri. These numbers come back below as source.level,
     * processRecordState.level and groupState.fixPri.
     */
    static final String PKG = "<device><pkg name=\"com.android.phone\" type=\"100\" ver=\"2\"/><ra pri=\"3\"/></device>";

    /**
     * Every row gets fileversion 2 and its content as UTF-8 bytes. Rows build up in the rows list
     * shared through PemHost.unifiedConfig.
     */
    private static void row(String id, String identifier, String content) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("identifier", identifier);
        row.put("fileversion", "2");
        row.put("filecontent", content.getBytes(StandardCharsets.UTF_8));
        PemHost.unifiedConfig.rows.add(row);
    }

    @Test
    public void updateBroadcastPullsStoresAndReloads() throws Exception {
        Application app = PemHost.startApp();
        row("1", "pem_pkg", PKG);
        row("4", "pem_global", GLOBAL);
        row("2", "pem_ply", "not xml");
        row("5", "pem_model", STALE);
        // The identifier points into the parent directory, so no pem_map may appear there.
        row("3", "../pem_map", "<device/>");
        File dir = new File("/data/bbkcore/pem");
        app.sendBroadcast(new Intent("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_pemr"));
        PemHost.idle();
        PemHost.idle();

        byte[] stored = Files.readAllBytes(new File(dir, "pem_pkg").toPath());
        assertFalse("stored encrypted", Arrays.equals(PKG.getBytes(StandardCharsets.UTF_8), stored));
        // encryptBytes with false reverses the stored encryption. Applied to the file's bytes, it
        // must give back the original PKG text.
        assertEquals(PKG, new String(PemUtils2.encryptBytes(stored, false), StandardCharsets.UTF_8));
        String versions = new String(Files.readAllBytes(new File(dir, "fileVersion").toPath()));
        // fileVersion holds identifier,version entries, with more text after the second comma.
        assertTrue(versions, versions.contains("pem_pkg,2,") && versions.contains("pem_global,2,"));
        assertFalse("a row that is no config is dropped", new File(dir, "pem_ply").exists());
        assertFalse("an identifier outside the dir is dropped", new File(dir.getParentFile(), "pem_map").exists());

        State.PackageState phone = PemStateManager.getPkgStateByName("com.android.phone");
        assertEquals("reloaded", 3, phone.processRecordState.groupState.fixPri);
        assertEquals(100, phone.source.level);
        assertEquals(2, phone.processRecordState.level);

        // Ten seconds forward makes the delayed ra work due, so it runs when the pem_ra looper is
        // idled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        shadowOf(looper("pem_ra")).idle();
        assertTrue("the reloaded ra setting reaches the daemon", PemCore.dmServiceProxy.getCommands()
                .contains("echo 75000 > /sys/block/mmcblk0/queue/wbt_lat_usec"));
        assertFalse("a global section no newer than the last one is skipped", PemCore.dmServiceProxy.getCommands()
                .contains("echo 9 > /sys/block/mmcblk0/queue/max_bg_depth"));
    }

    /**
     * Finds the HandlerThread with the given name among all live threads; none fails the test.
     */
    private static Looper looper(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && name.equals(t.getName())) {
                return ((HandlerThread) t).getLooper();
            }
        }
        throw new AssertionError("no thread " + name);
    }
}
