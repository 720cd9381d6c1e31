/*
 * Drives the game-hang switch with raw binder transaction 7 and selector 130, sending a start flag
 * and a uid, and checks the State.GAMEHANG fields. Starting sets the flag and the uid. Stopping
 * clears the flag, resets GAMEHANGUID to -1 and keeps the last uid in GAMEHANGUID_END. A negative
 * uid is refused with a reply of 0 and leaves the flag off.
 */
package com.vivo.pem.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProcessControllerTest {

    @Test
    public void gameHangThroughGetList130() throws Exception {
        IBinder pemr = PemHost.bind(PemHost.startApp()).asBinder();

        assertEquals(1, gameHang(pemr, 1, 10101));
        assertTrue(State.GAMEHANG);
        assertEquals(10101, State.GAMEHANGUID);

        assertEquals(1, gameHang(pemr, 0, 10101));
        assertFalse(State.GAMEHANG);
        assertEquals(-1, State.GAMEHANGUID);
        assertEquals(10101, State.GAMEHANGUID_END);

        assertEquals("a negative uid", 0, gameHang(pemr, 1, -5));
        assertFalse(State.GAMEHANG);
    }

    /**
     * The data parcel is written in the order the handler reads it: interface token, selector 130,
     * start flag, uid. The reply is rewound before readException so that an exception written by
     * the handler is rethrown here, and only then is the int result read.
     */
    private static int gameHang(IBinder pemr, int start, int uid) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.vivo.pem.IPemr");
        data.writeInt(130);
        data.writeInt(start);
        data.writeInt(uid);
        pemr.transact(7, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply.readInt();
    }
}
