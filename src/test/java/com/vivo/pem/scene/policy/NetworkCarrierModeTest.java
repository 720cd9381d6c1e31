package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.scene.SceneMonitor2;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * NetworkPolicy in SceneMonitor2's downloadPolicy slot: when the default data card changes, a SIM
 * of a listed carrier the user has not set gets data_network_default(_sim2) 1, any other SIM 0,
 * and a SIM the user has set is left alone.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkCarrierModeTest {
    private static final String CARD_CHANGED = "android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED";

    @Test
    public void carrierDecidesDefaultMode() throws Exception {
        PemHost.sims(2, 0);
        SceneMonitor2 scene = SceneHost.start();
        PemCore.registered = true;
        PemCore.operatorCust = "CN";
        Policy.getByName("network").setAttribute("carrier_code", "US//g1:31000;CN//g1:46000,46002-g2:46011");
        scene.parserGlobalConfig("network", "1", true);
        scene.start();
        shadowOf(SceneMonitor2.getLooper()).idle();
        shadowOf(PemStateManager.getNetControlLooper()).idle();
        ContentResolver resolver = PemCore.appContext.getContentResolver();

        // NetControl reads the data card from the phone; the carriers it would read with it need
        // the vendor firewall method its init looks up first, which this host lacks
        carriers("46011-x", "31000-y", 0);
        scene.noteBroadcast(CARD_CHANGED, new Intent(CARD_CHANGED));
        shadowOf(SceneMonitor2.getLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, Settings.Global.getInt(resolver, "data_network_default", -1));
        assertEquals(0, Settings.Global.getInt(resolver, "data_network_default_sim2", -1));

        Settings.Global.putInt(resolver, "data_network_access_change_sim2", 1);
        carriers("31000-x", "46000-y", 1);
        PemHost.dataCard(1);
        PemHost.idle();
        shadowOf(SceneMonitor2.getLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, Settings.Global.getInt(resolver, "data_network_default", -1));
        assertEquals(0, Settings.Global.getInt(resolver, "data_network_default_sim2", -1));
    }

    private static void carriers(String sim1, String sim2, int dataSlot) {
        StateBase.SIM1_CARRIER = sim1;
        StateBase.SIM2_CARRIER = sim2;
        StateBase.DEFAULT_CARRIER = dataSlot == 0 ? sim1 : sim2;
    }
}
