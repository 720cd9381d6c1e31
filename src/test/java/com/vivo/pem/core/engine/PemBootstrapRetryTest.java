/*
 * Checks that start gives up when the root daemon is missing. It runs the main looper in 3-second
 * steps until retryCount reaches 6, then supplies the daemon and checks that 30 more seconds bring
 * no battery-stats note and no started service.
 */
package com.vivo.pem.core.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Looper;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.services.daemon.VivoDmServiceProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PemBootstrapRetryTest {

    @Test
    public void withoutTheDaemonStartRetriesFiveTimesThenGivesUp() throws Exception {
        PemHost.prepare();
        // prepare fills in the daemon proxy, so setting it to null afterwards is what makes start
        // fail. Creating the application on the next line then runs start.
        PemCore.dmServiceProxy = null;
        RuntimeEnvironment.getApplication();
        // Seven steps of 3 seconds give the retries 21 seconds of main-looper time.
        for (int i = 0; i < 7; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertEquals(6, PemBootstrap.retryCount);

        // The daemon only appears once the retries are over; the checks below show that nothing
        // restarts because of it.
        PemCore.dmServiceProxy = VivoDmServiceProxy.asInterface(new Binder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(PemHost.batteryStats.getNotes().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
