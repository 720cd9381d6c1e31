package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Two SIMs and the shipped network policies: when the default data card moves to SIM 2, NetControl
 * reads the new card, so the ENDC requests carry slot 1 and network_dualsim takes SIM 2's user
 * mode; when the phone process (link type 1) is gone, NetControl re-sends its ENDC state.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkDataCardTest {
    private List<Integer> slots;

    private int lastSlot() {
        return slots.get(slots.size() - 1);
    }

    @Test
    public void dataCardMoveReachesNetControl() throws Exception {
        slots = SceneHost.endcRequests(params -> params.getAsInteger("slotId"));
        PemHost.sims(2, 0);
        Application app = PemHost.startApp();
        IPemr pemr = PemHost.bind(app);
        SceneHost.advance(Duration.ofSeconds(61));
        assertEquals(0, lastSlot());

        Settings.Global.putInt(app.getContentResolver(), "data_network_access_change_sim2", 2);
        PemHost.dataCard(1);
        SceneHost.advance(Duration.ofSeconds(1));
        SceneHost.advance(Duration.ofSeconds(5));
        assertEquals(2, (int) ReflectionHelpers.getField(NetworkDualSimPolicy.sInstance, "userMode"));
        pemr.note(8, 2, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        SceneHost.advance(Duration.ZERO);
        assertEquals(1, lastSlot());

        pemr.noteWhich(41, 4321, 1001, "com.android.phone");
        int sent = slots.size();
        pemr.noteWhich(42, 4321, 1001, "died");
        SceneHost.advance(Duration.ZERO);
        SceneHost.advance(Duration.ofSeconds(3));
        assertEquals(sent + 1, slots.size());
        assertEquals(1, lastSlot());
    }
}
