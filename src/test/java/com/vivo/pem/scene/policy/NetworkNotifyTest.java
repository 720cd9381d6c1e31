/*
 * Starts the app with a fake modem that records each ENDC request's enable flag. It then steps
 * time through the app threads and NetControl's looper. The test checks the last request after
 * startup and after a screen-on, then after a day of reported NR connection. Every check reads
 * only the most recent request.
 */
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

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The shipped network policy (user mode 0, notify on): with the screen off the phone is asked for
 * 4G, once the screen is on for 5G, and a day spent mostly on 5G posts notification 50303.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkNotifyTest {
    /**
     * Enable flags of ENDC requests in the order the modem received them.
     */
    private List<Boolean> endc;

    /**
     * The most recent request; with none recorded, get(-1) throws IndexOutOfBoundsException.
     */
    private boolean lastEndc() {
        return endc.get(endc.size() - 1);
    }

    @Test
    public void fiveGOnScreenOnAndNotificationAfterADayOn5G() throws Exception {
        endc = SceneHost.endcRequests(params -> params.getAsBoolean("enable"));
        Application app = PemHost.startApp();
        IPemr pemr = PemHost.bind(app);
        // 61 seconds with the screen off must produce at least one request, and the last one asks
        // for false.
        SceneHost.advance(Duration.ofSeconds(61));
        assertFalse(lastEndc());

        // The note plus the user-present broadcast is what switches the last request to true.
        pemr.note(8, 2, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        SceneHost.advance(Duration.ZERO);
        assertTrue(lastEndc());

        // A packet-switched WWAN registration with NR connected, set on the TelephonyManager
        // shadow so the service state reports 5G.
        NetworkRegistrationInfo nr = new NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN).build();
        nr.setNrState(NetworkRegistrationInfo.NR_STATE_CONNECTED);
        ServiceState state = new ServiceState();
        state.addNetworkRegistrationInfo(nr);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification must not exist after 23 hours and must exist after one more hour, which
        // places the threshold between 23 and 24 hours.
        SceneHost.advance(Duration.ofHours(23));
        assertNull(shadowOf(notifications).getNotification(50303));
        SceneHost.advance(Duration.ofHours(1));
        assertNotNull(shadowOf(notifications).getNotification(50303));
        assertTrue(lastEndc());
    }
}
