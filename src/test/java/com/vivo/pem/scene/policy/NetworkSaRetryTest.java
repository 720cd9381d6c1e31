/*
 * The fake modem records the saValue of each ENDC request and answers is_ok as the opposite of
 * refuse. Because getAndSet clears the flag, only the first request after refuse.set(true) is
 * refused.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;

import com.android.internal.telephony.VivoTelephonyApiParams;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.netpolicy.NetControl;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * NetControl's SA switch: a request that the modem refuses is sent again after the retry interval,
 * asking for the same state.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkSaRetryTest {

    @Test
    public void refusedSaDisableIsRetriedAsDisable() throws Exception {
        // Copy-on-write, so the modem callback can append while the test reads.
        List<Integer> saValues = new CopyOnWriteArrayList<>();
        AtomicBoolean refuse = new AtomicBoolean();
        PemHost.phone(params -> {
            if ("API_TAG_enableEndc".equals(ReflectionHelpers.getField(params, "apiTag"))) {
                saValues.add(params.getAsInteger("saValue"));
            }
            VivoTelephonyApiParams result = new VivoTelephonyApiParams("result");
            result.put("is_ok", !refuse.getAndSet(false));
            return result;
        });
        PemHost.sims(1, 0);
        PemHost.startApp();
        SceneHost.advance(Duration.ofSeconds(61));
        // Requests made during startup are skipped by index.
        int sent = saValues.size();

        refuse.set(true);
        // changeDataNetworkSA(0) is seen at the modem as saValue 2.
        NetControl.changeDataNetworkSA(0);
        SceneHost.advance(Duration.ZERO);
        // Three seconds covers the retry interval, so the refused request and its retry both
        // arrive, each with saValue 2.
        SceneHost.advance(Duration.ofSeconds(3));
        assertEquals(List.of(2, 2), saValues.subList(sent, saValues.size()));
    }
}
