/*
 * Fills the rows of PemHost.maliceList, sends an update broadcast and idles, then reads the
 * resulting powerConfig on each app's levelRule. The first broadcast reads all rows. The second
 * names ids, and only those rows are read again, so edits to other rows go unseen.
 */
package com.vivo.pem.monitor;

import android.content.ContentValues;
import android.content.Intent;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The malice-list broadcasts make PowerMonitor read the list provider into per-app limits. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PowerMonitorMaliceTest {

    /**
     * Builds one row using the column names the list is read by; maxPower and maxPowerScreenOff
     * are hourly amounts.
     */
    private static ContentValues row(int id, String pkg, int userKill, int level, double maxPower, double maxPowerOff) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("package", pkg);
        row.put("userKill", userKill);
        row.put("level", level);
        row.put("maxPower", maxPower);
        row.put("maxPowerScreenOff", maxPowerOff);
        return row;
    }

    @Test
    public void maliceListSetsAppLimits() throws Exception {
        PowerHost.start();
        State.AppState hog = PemStateManager.obtainPkgState(10190, "com.example.hog", true, null).appState;
        State.AppState eased = PemStateManager.obtainPkgState(10191, "com.example.eased", true, null).appState;
        List<ContentValues> rows = PemHost.maliceList.rows;
        rows.add(row(7, "com.example.hog", 0, 1, 7200.0, 3600.0));
        rows.add(row(8, "com.example.eased", 1, 3, 0.0, 0.0));
        PowerHost.app.sendBroadcast(new Intent("com.vivo.abe.malice.update.all").putExtra("abe_systemapp_maxpower", 360));
        PowerHost.idle();
        PowerMonitor.PowerConfig limit = hog.dr.levelRule.powerConfig;
        // Hourly amounts become per-second limits: 7200 / 3600 = 2.0 and 3600 / 3600 = 1.0.
        assertEquals(2.0, limit.cpuLimit, 1e-9);
        assertEquals(1.0, limit.drainLimit, 1e-9);
        // With userKill 0, bit 0 of flags is set; after the row changes to userKill 1, the bit is
        // clear.
        assertEquals(1, limit.flags & 1);
        // A row with both limits at 0 leaves powerConfig null.
        assertNull(eased.dr.levelRule.powerConfig);
        assertEquals(0.1, PowerMonitor.PowerConfig.POWER_FACTOR, 1e-9);

        rows.set(0, row(7, "com.example.hog", 1, 1, 3600.0, 3600.0));
        rows.set(1, row(8, "com.example.eased", 0, 1, 7200.0, 3600.0));
        PowerHost.app.sendBroadcast(new Intent("com.vivo.abe.malice.update.id")
                .putIntegerArrayListExtra("abe_malice_id_list", new ArrayList<>(Arrays.asList(7, 9, 7))));
        PowerHost.idle();
        assertNull("only the listed ids are read", eased.dr.levelRule.powerConfig);
        // After the second read, 3600 / 3600 = 1.0.
        assertEquals(1.0, hog.dr.levelRule.powerConfig.cpuLimit, 1e-9);
        assertEquals(0, hog.dr.levelRule.powerConfig.flags & 1);
    }
}
