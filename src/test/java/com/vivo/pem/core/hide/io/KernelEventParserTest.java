/*
 * Feeds one buffer of semicolon-separated kernel event records straight to the parser and checks
 * which records change app state: only uid 10701 gains state, the records for 10702 and 10703
 * leave none, and pemEnabled ends up false.
 */
package com.vivo.pem.core.hide.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class KernelEventParserTest {

    /**
     * Encodes the records as US-ASCII and calls the private static parseEvent(byte[], int) by
     * reflection, passing the whole array length as the count to parse.
     */
    private static void read(String events) {
        byte[] data = events.getBytes(StandardCharsets.US_ASCII);
        ReflectionHelpers.callStaticMethod(KernelEventParser.class, "parseEvent",
                ClassParameter.from(byte[].class, data), ClassParameter.from(int.class, data.length));
    }

    @Test
    public void eventRecordsOfOneReadReachTheirState() throws Exception {
        PemHost.startApp();
        StateBase.WIFI_ON = false;
        // Set true first so that the final assertFalse shows this one read switched it off.
        PemCore.pemEnabled = true;

        read("u:10701,456,443;u:10703,4x,80;u:10702,0,80;n:10701,77,wlan0;t:0,0;");

        State.AppState app = (State.AppState) StateBase.AS.get(10701);
        assertEquals(1, app.appRequestCount);
        assertEquals(1, app.mobileRequestCount);
        assertEquals(1, app.netWakeCount);
        assertEquals(1, app.mobileWakeCount);
        assertNull(StateBase.AS.get(10702));
        assertNull(StateBase.AS.get(10703));
        assertFalse(PemCore.pemEnabled);
    }
}
