package com.vivo.pem.monitor;

import android.content.ContentValues;
import android.content.Intent;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;


import static org.junit.Assert.assertEquals;

/** With the shipped configs, an app on the malice list is restricted only above its own limit. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PowerMonitorMaliceLimitTest {

    @Test
    public void maliceAppIsRestrictedOnlyAboveItsLimit() throws Exception {
        PowerHost.start();
        IPemr pemr = PemHost.bind(PowerHost.app);
        PemStateManager.obtainPkgState(10192, "com.example.drain", true, null);
        // 72 an hour, screen on or off: 6 per 300 s round.
        ContentValues row = new ContentValues();
        row.put("id", 9);
        row.put("package", "com.example.drain");
        row.put("userKill", 1);
        row.put("level", 1);
        row.put("maxPower", 72.0);
        row.put("maxPowerScreenOff", 72.0);
        PemHost.maliceList.rows.add(row);
        PowerHost.app.sendBroadcast(new Intent("com.vivo.abe.malice.update.all"));
        PowerHost.idle();

        // GPS at the shipped 100 an hour: 60 s of a round is 1.67, under the limit.
        PowerHost.advance(100000);
        pemr.note(11, 1, 10192);
        PowerHost.advance(60000);
        pemr.note(11, 0, 10192);
        PowerHost.advance(140000);
        assertEquals("[]", PowerHost.restricted().toString());

        // The whole round is 8.33, over it.
        pemr.note(11, 1, 10192);
        PowerHost.advance(300000);
        assertEquals("[10192]", PowerHost.restricted().toString());
    }
}
