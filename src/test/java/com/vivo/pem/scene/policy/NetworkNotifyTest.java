package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.AccessNetworkConstants;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.VivoTelephonyApiParams;
import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.netpolicy.PemStateManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shipped network policy (user mode 0, notify on): with the screen off the phone is asked for
 * 4G, once the screen is on for 5G, and a day spent mostly on 5G posts notification 50303.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkNotifyTest {
    private final List<Boolean> endc = new CopyOnWriteArrayList<>();

    private void phone() {
        PemHost.phone(params -> {
            if ("API_TAG_enableEndc".equals(ReflectionHelpers.getField(params, "apiTag"))) {
                endc.add(params.getAsBoolean("enable"));
            }
            VivoTelephonyApiParams result = new VivoTelephonyApiParams("result");
            result.put("is_ok", true);
            return result;
        });
    }

    private static void advance(Duration time) {
        ShadowSystemClock.advanceBy(time);
        PemHost.idle();
        PemHost.idle();
        shadowOf(PemStateManager.getNetControlLooper()).idle();
    }

    private boolean lastEndc() {
        return endc.get(endc.size() - 1);
    }

    @Test
    public void fiveGOnScreenOnAndNotificationAfterADayOn5G() throws Exception {
        phone();
        Application app = PemHost.startApp();
        IPemr pemr = PemHost.bind(app);
        advance(Duration.ofSeconds(61));
        assertFalse(lastEndc());

        pemr.note(8, 2, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        advance(Duration.ZERO);
        assertTrue(lastEndc());

        NetworkRegistrationInfo nr = new NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN).build();
        nr.setNrState(NetworkRegistrationInfo.NR_STATE_CONNECTED);
        ServiceState state = new ServiceState();
        state.addNetworkRegistrationInfo(nr);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        advance(Duration.ofHours(23));
        assertNull(shadowOf(notifications).getNotification(50303));
        advance(Duration.ofHours(1));
        assertNotNull(shadowOf(notifications).getNotification(50303));
        assertTrue(lastEndc());
    }
}
