/*
 * Checks which codes the git and gitrun policies send to PemHost.surfaceFlinger as packages come
 * to the front, and when SceneMonitor2.forceFlag is set. switchTo clears the recorded codes,
 * switches the package and runs a second of scene time, so each assertion sees only that switch's
 * codes.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.category.AppCategoryManager;
import com.vivo.pem.scene.SceneMonitor2;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FpsPolicyTest {
    private SceneMonitor2 scene;

    private State.PackageState game(String name, String... keyValues) {
        State.PackageState ps = PolicyAHost.pkg(scene, name, keyValues);
        // Each package built here gets a category with order 1000, so the packages differ only in
        // their tags.
        ps.source = new AppCategoryManager.PackageCategoryInfo(name);
        ps.source.order = 1000;
        return ps;
    }

    private void switchTo(State.PackageState ps) {
        PemHost.surfaceFlinger.codes.clear();
        State.CPKG = ps;
        PolicyAHost.send(scene, 1, 1, ps);
        // One simulated second covers the git policy's coldtime and warmtime of 1000 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(SceneMonitor2.getLooper()).idle();
    }

    @Test
    public void fpsRequestsOnlyForFlaggedGames() throws Exception {
        scene = PolicyAHost.start("git app");
        PolicyAHost.parse(scene, "<policy name=\"git\" type=\"git\"/><arg coldtime=\"1000\" warmtime=\"1000\"/>"
                + "<policy name=\"gitrun\" type=\"gitrun\"/>");
        PolicyAHost.send(scene, 0, 0, State.CPKG);

        switchTo(game("com.example.game", "policy", "gitrun"));
        assertTrue(SceneMonitor2.forceFlag);
        // A gitrun game sets forceFlag and sends code 9996.
        assertEquals(Arrays.asList(9996), PemHost.surfaceFlinger.codes);
        switchTo(game("com.example.other"));
        assertEquals(false, SceneMonitor2.forceFlag);
        // Switching to an untagged package clears forceFlag and sends 9996 again. A second
        // untagged package sends nothing.
        assertEquals(Arrays.asList(9996), PemHost.surfaceFlinger.codes);
        switchTo(game("com.example.other2"));
        assertEquals(Collections.emptyList(), PemHost.surfaceFlinger.codes);

        switchTo(game("com.example.game2", "policy", "gitrun", "ftime", "16666666", "tfreq", "240"));
        // With ftime 16666666 and tfreq 240 the gitrun game sends 9997 instead.
        assertEquals(Arrays.asList(9997), PemHost.surfaceFlinger.codes);
    }
}
