package com.vivo.pem.monitor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The malice-list broadcasts make PowerMonitor read the list provider into per-app limits. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PowerMonitorMaliceTest {

    /** The host's high-power list provider: one row per listed app. */
    public static class MaliceProvider extends ContentProvider {
        static Object[][] rows = {};
        static String selection;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MaliceProvider.selection = selection;
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = column(row, projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        private static Object column(Object[] row, String name) {
            switch (name) {
                case "id": return row[0];
                case "package": return row[1];
                case "userKill": return row[2];
                case "level": return row[3];
                case "maxPower": return row[4];
                case "maxPowerScreenOff": return row[5];
                default: return 0;
            }
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void maliceListSetsAppLimits() throws Exception {
        PowerHost.start();
        Robolectric.setupContentProvider(MaliceProvider.class, "com.vivo.abe.highpower.provider");
        State.AppState hog = PemStateManager.obtainPkgState(10190, "com.example.hog", true, null).appState;
        State.AppState eased = PemStateManager.obtainPkgState(10191, "com.example.eased", true, null).appState;
        MaliceProvider.rows = new Object[][]{{7, "com.example.hog", 0, 1, 7200.0, 3600.0},
                {8, "com.example.eased", 1, 3, 0.0, 0.0}};
        PowerHost.app.sendBroadcast(new Intent("com.vivo.abe.malice.update.all").putExtra("abe_systemapp_maxpower", 360));
        PowerHost.idle();
        PowerMonitor.PowerConfig limit = hog.dr.levelRule.powerConfig;
        assertEquals(2.0, limit.cpuLimit, 1e-9);
        assertEquals(1.0, limit.drainLimit, 1e-9);
        assertEquals(1, limit.flags & 1);
        assertNull(eased.dr.levelRule.powerConfig);
        assertEquals(0.1, PowerMonitor.PowerConfig.POWER_FACTOR, 1e-9);

        MaliceProvider.rows = new Object[][]{{7, "com.example.hog", 1, 1, 3600.0, 3600.0}};
        PowerHost.app.sendBroadcast(new Intent("com.vivo.abe.malice.update.id")
                .putIntegerArrayListExtra("abe_malice_id_list", new ArrayList<>(Arrays.asList(7, 9, 7))));
        PowerHost.idle();
        assertEquals("id=7 or id=9", MaliceProvider.selection);
        assertEquals(1.0, hog.dr.levelRule.powerConfig.cpuLimit, 1e-9);
        assertEquals(0, hog.dr.levelRule.powerConfig.flags & 1);
    }
}
