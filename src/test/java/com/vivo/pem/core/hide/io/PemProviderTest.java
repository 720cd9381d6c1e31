/*
 * Queries the app's content provider for installed-package lists built from each package's
 * category info, and checks which packages appear under each path, that an unknown path throws
 * IllegalArgumentException, and that a caller with uid 10050 gets null.
 */
package com.vivo.pem.core.hide.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.category.AppCategoryManager;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowProcess;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PemProviderTest {

    /**
     * Creates the package state for the uid and lets posted work run, then gives the state a fresh
     * category info with the given level, order and ids, the only category fields this test sets.
     */
    private static void installed(int uid, String pkg, int level, int order, int... ids) {
        State.PackageState ps = PemStateManager.obtainPkgState(uid, pkg, true, null);
        PemHost.idle();
        ps.source = new AppCategoryManager.PackageCategoryInfo(pkg);
        ps.source.level = level;
        ps.source.order = order;
        ps.source.ids = ids;
    }

    private static Map<String, Integer> rows(ContentResolver resolver, String path) {
        Map<String, Integer> rows = new HashMap<>();
        try (Cursor c = resolver.query(Uri.parse("content://com.vivo.pem.provider/" + path), null, null, null, null)) {
            while (c.moveToNext()) {
                rows.put(c.getString(0), c.getColumnCount() > 1 ? c.getInt(1) : 0);
            }
        }
        return rows;
    }

    @Test
    public void listsGamesVideosAndMusicOnlyToTheSystemUid() throws Exception {
        ContentResolver resolver = PemHost.startApp().getContentResolver();
        installed(10501, "com.example.game", 7, 1000);
        installed(10502, "com.example.video", 100, -1, 5, 13);
        installed(10503, "com.example.music", 136, -1);
        installed(10504, "com.example.other", 100, -1, 5);
        installed(10505, "com.example.sandboxgame", 7, 1000);
        // This package has the same category as com.example.game, but its visible app state keeps
        // it out of installedgames.
        State.obtainAppState(10505, null, false).isVisible = true;

        Map<String, Integer> games = rows(resolver, "installedgames");
        assertTrue(games.containsKey("com.example.game"));
        assertFalse(games.containsKey("com.example.video") || games.containsKey("com.example.sandboxgame"));
        Map<String, Integer> gamesVideos = rows(resolver, "installedgamesandvideos");
        // In the combined list the game (level 7, order 1000) maps to 2 and the video (level 100,
        // ids 5 and 13) maps to 1, while level 100 with id 5 alone is left out.
        assertEquals(2, (int) gamesVideos.get("com.example.game"));
        assertEquals(1, (int) gamesVideos.get("com.example.video"));
        assertFalse(gamesVideos.containsKey("com.example.other") || gamesVideos.containsKey("com.example.music"));
        Map<String, Integer> videoMusic = rows(resolver, "installedvideoandmusic");
        assertTrue(videoMusic.containsKey("com.example.video") && videoMusic.containsKey("com.example.music"));
        assertFalse(videoMusic.containsKey("com.example.game"));

        try {
            resolver.query(Uri.parse("content://com.vivo.pem.provider/nothing"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Only the calling uid changes here, so the null result comes from the uid and not from
        // the path.
        ShadowProcess.setUid(10050);
        assertNull(resolver.query(Uri.parse("content://com.vivo.pem.provider/installedgames"), null, null, null, null));
    }
}
