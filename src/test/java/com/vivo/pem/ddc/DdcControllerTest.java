/*
 * Tests DdcController's answers to transaction 7 under an xxhdpi configuration. The first test
 * installs the game package and broadcasts PACKAGE_ADDED with uid 10101. It then queries selector
 * 3 for the resolution list and 120 and 121 for scene state. Selector 123 with type 1 and then
 * type 0 lowers the package's density and restores it, and selector 121 reports uid, dpi and
 * package after each change. The second test builds a controller directly on an xhdpi
 * configuration and calls doWhich on it.
 */
package com.vivo.pem.ddc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;

import com.vivo.pem.PemHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "xxhdpi")
public class DdcControllerTest {

    /**
     * The package the first test installs and queries; the assertions expect the controller to
     * accept it, while an unlisted name is refused.
     */
    private static final String GAME = "com.tencent.tmgp.sgame";

    @Test
    public void getListAnswersFromDpiConfig() throws Exception {
        Application app = PemHost.startApp();
        IBinder pemr = PemHost.bind(app).asBinder();
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME))
                .putExtra(Intent.EXTRA_UID, 10101));
        PemHost.idle();
        // A second pass runs any work that the first pass posted while the broadcast was handled.
        PemHost.idle();

        Parcel reply = getList(pemr, 3, null);
        assertEquals(1, reply.readInt());
        // Selector 3 replies with 1 and then the resolution entries, each written as an index, a
        // comma and a width by height.
        assertArrayEquals(new String[]{"1,1920x1080", "0,1280x720"}, reply.createStringArray());
        assertEquals("ddc scene is off in pem_global", 0, getList(pemr, 120, null).readInt());
        assertEquals(0, getList(pemr, 121, null).readInt());

        // Type 1 switches the game to the lower density, which the following 121 query reports.
        assertEquals(1, getList(pemr, 123, GAME, 1).readInt());
        reply = getList(pemr, 121, null);
        assertEquals(1, reply.readInt());
        assertEquals(10101, reply.readInt());
        // Worked value: xxhdpi is 480 dpi, and two thirds of 480 is 320.
        assertEquals("two thirds of the medium dpi", 320, reply.readInt());
        assertEquals(GAME, reply.readString());
        assertEquals(0, getList(pemr, 131, GAME).readInt());

        assertEquals(1, getList(pemr, 123, GAME, 0).readInt());
        reply = getList(pemr, 121, null);
        assertEquals(1, reply.readInt());
        assertEquals(10101, reply.readInt());
        assertEquals("back at the medium dpi", 480, reply.readInt());
        assertEquals("an unknown package", 0, getList(pemr, 123, "com.example.none", 1).readInt());
        // Only types 0 and 1 are accepted; type 2 gets a reply of 0, as does a package that was
        // never installed.
        assertEquals("a bad type", 0, getList(pemr, 123, GAME, 2).readInt());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void resolutionListAtLowestDensityAnswersNone() throws Exception {
        PemHost.startApp();
        // a controller made on a 320 dpi panel: index 0, with no resolution below it to offer
        DdcController ddc = new DdcController();
        // mRun is set by hand on a controller built outside the app's startup; doWhich is then
        // expected to return false and write 0 to reply.
        ddc.mRun = true;
        Parcel reply = Parcel.obtain();
        assertFalse(ddc.doWhich(3, reply, null));
        reply.setDataPosition(0);
        assertEquals(0, reply.readInt());
    }

    /**
     * Writes the token, the selector, any type ints and then the package string, which may be
     * null. The reply is returned rewound and past readException, so the caller's first read gets
     * the first result.
     */
    private static Parcel getList(IBinder pemr, int which, String pkg, int... type) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.vivo.pem.IPemr");
        data.writeInt(which);
        for (int t : type) {
            data.writeInt(t);
        }
        data.writeString(pkg);
        pemr.transact(7, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }
}
