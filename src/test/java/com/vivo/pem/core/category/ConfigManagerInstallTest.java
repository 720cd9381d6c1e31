/*
 * Installs a short-video package and a game package into a started app, then checks the package
 * state built for each, the content URIs the app notifies, the broadcast that announces an
 * installed game and the app-type answer of the bound PEM service. PemHost.startApp must come
 * first so that the host services and the started PemService exist. PemHost.install sends
 * PACKAGE_ADDED and idles twice, so the state it returns is already filled in. The steps share one
 * running app, so each later step sees what the earlier installs left behind.
 */
package com.vivo.pem.core.category;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConfigManagerInstallTest {

    @Test
    public void installedPackagesGetTheirConfigAndCategory() throws Exception {
        Application app = PemHost.startApp();
        // Counts the URIs notified during start-up, so notified only looks at notices sent after
        // this point.
        int start = shadowOf(app.getContentResolver()).getNotifiedUris().size();

        State.PackageState video = PemHost.install(app, "com.ss.android.ugc.aweme", 10100);
        assertEquals(10100, video.appState.uid);
        assertEquals(100, video.source.level);
        assertArrayEquals(new int[]{13}, video.source.ids);
        assertEquals("short video", video.source.tags[0]);
        assertEquals("pem_pkg's ra pri", 0, video.processRecordState.groupState.fixPri);
        assertEquals("action", video.processRecordState.sceneState.policy.name);
        // A video package changes only the combined games-and-videos URI; the games-only URI stays
        // quiet until the game below is installed.
        assertTrue(notified(app, start, "content://com.vivo.pem.provider/installedgamesandvideos"));
        assertFalse(notified(app, start, "content://com.vivo.pem.provider/installedgames"));

        State.PackageState game = PemHost.install(app, "com.tencent.tmgp.sgame", 10101);
        assertEquals(10101, game.appState.uid);
        assertEquals(1000, game.source.order);
        assertTrue(game.fixed);
        assertEquals("gitrun", game.processRecordState.sceneState.policy.name);
        assertTrue(notified(app, start, "content://com.vivo.pem.provider/installedgames"));
        // Advances the config thread's clock by 500 ms so that work delayed on it can run; idling
        // the main looper afterwards delivers the broadcasts that work sent.
        shadowOf(ConfigManager.getHandler().getLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(Looper.getMainLooper()).idle();
        Intent installed = null;
        // Keeps the last matching intent, so if the broadcast went out more than once, the latest
        // copy is the one checked.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            installed = "com.vivo.pem.gameinstalled".equals(sent.getAction()) ? sent : installed;
        }
        assertNotNull(installed);
        assertEquals(10101, installed.getIntExtra("uid", 0));
        assertEquals("com.tencent.tmgp.sgame", installed.getStringExtra("packagename"));

        // PemHost.bind wraps the service's binder as a remote one, so this transaction is
        // unparcelled by IPemr's Stub exactly as another process's would be.
        IBinder pemr = PemHost.bind(app).asBinder();
        // The reply holds the uid, then a type value, then the order, and then the ids array; for
        // the video, the order is -1 and the ids match source.ids.
        Parcel type = appType(pemr, 10100);
        assertEquals(10100, type.readInt());
        assertEquals(100, type.readInt());
        assertEquals(-1, type.readInt());
        assertArrayEquals(new int[]{13}, type.createIntArray());
        // For the game, the third int is 1000, which matches game.source.order as asserted above.
        type = appType(pemr, 10101);
        assertEquals(10101, type.readInt());
        assertEquals(116, type.readInt());
        assertEquals(1000, type.readInt());
    }

    /**
     * Sends transaction code 15 with the interface token and the uid, then rewinds the reply;
     * readException throws if the service wrote an exception, so the caller reads the result
     * fields right after it.
     */
    private static Parcel appType(IBinder pemr, int uid) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.vivo.pem.IPemr");
        data.writeInt(uid);
        pemr.transact(15, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    /**
     * Searches only the notices from index from onward. For example, with from = 5, the first five
     * start-up notices are skipped.
     */
    private static boolean notified(Application app, int from, String uri) {
        List<ShadowContentResolver.NotifiedUri> all = shadowOf(app.getContentResolver()).getNotifiedUris();
        for (ShadowContentResolver.NotifiedUri n : all.subList(from, all.size())) {
            if (n.uri.toString().equals(uri)) {
                return true;
            }
        }
        return false;
    }
}
