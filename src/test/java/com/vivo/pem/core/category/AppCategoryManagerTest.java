/*
 * Writes a pem_app_info.list cache before the app starts. It then installs two packages through
 * PemHost.install and checks the category data in each package's source. Fields in the file are
 * split by ",,,": first a lastupdatetime header, whose value comes back as order, then one line
 * per package with its name, description, level and optional ids. A recorder replaces
 * IoRegistry.appInfoItems so the test can see that an install passes the package to the listeners.
 */
package com.vivo.pem.core.category;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.hide.io.IoRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Categories the phone cached in /data/bbkcore/pem/pem_app_info.list reach a package when it is
 * installed, mapped through pem_map. The directory is the phone's, from the host.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppCategoryManagerTest {

    @Test
    public void cachedCategoryReachesInstalledPackage() throws Exception {
        // prepare comes before the file is written and startApp after, so the cache exists before
        // the app starts.
        PemHost.prepare();
        File dir = new File("/data/bbkcore/pem");
        dir.mkdirs();
        Files.write(new File(dir, "pem_app_info.list").toPath(), ("lastupdatetime,,,1000\n"
                + "com.example.cached,,,Cached,,,116\n"
                + "com.example.short,,,Short,,,100,,,13\n").getBytes(StandardCharsets.UTF_8));
        Application app = PemHost.startApp();
        final List<StateBase.PackageState> changed = new ArrayList<>();
        PackageChangeListener recorder = (pkg, pair) -> changed.add(pkg);
        // Replaces the whole array, so during the test only the recorder hears package changes.
        IoRegistry.appInfoItems = new PackageChangeListener[]{recorder};

        State.PackageState game = PemHost.install(app, "com.example.cached", 10150);
        assertEquals("Cached", game.source.description);
        assertEquals(116, game.source.level);
        // "game" is not written in the cache, and neither is the "short video" tag; both come from
        // the mapping applied at install.
        assertEquals("game", game.source.source);
        assertEquals(1000, game.source.order);
        assertTrue(changed.contains(game));

        State.PackageState video = PemHost.install(app, "com.example.short", 10151);
        assertEquals(100, video.source.level);
        assertArrayEquals(new int[]{13}, video.source.ids);
        assertArrayEquals(new String[]{"short video"}, video.source.tags);
    }
}
