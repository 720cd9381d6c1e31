/*
 * Drives cabc, ess, hbm and acl policies through PolicyAHost and checks their outputs as the
 * foreground app and the light level change. acl and ess write to temporary files and cabc issues
 * echo commands through the daemon proxy. hbm writes a max-HBM-limit system setting, taken from a
 * package tag or matched from its category order.
 */
package com.vivo.pem.scene.policy;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.category.AppCategoryManager;
import com.vivo.pem.scene.SceneMonitor2;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DisplayPolicyTest {
    /**
     * Trims the trailing newline so node values compare as bare digits.
     */
    private static String read(File node) throws Exception {
        return new String(Files.readAllBytes(node.toPath())).trim();
    }

    @Test
    public void displayPoliciesFollowTheForegroundApp() throws Exception {
        StateBase.SCREEN = true;
        SceneMonitor2 scene = PolicyAHost.start("cabc ess hbm acl");
        File ess = File.createTempFile("ess", null);
        File acl = File.createTempFile("acl", null);
        PolicyAHost.parse(scene, "<policy name=\"ess\" type=\"ess\"/><arg path=\"" + ess + "\" openType=\"1\" enterLux=\"100\" quitLux=\"200\"/>"
                + "<policy name=\"hbm\" type=\"hbm\"/><arg suptype=\"1000,2\"/>"
                + "<policy name=\"acl\" type=\"acl\"/><arg path=\"" + acl + "\" openType=\"0\" enterLux=\"100\" quitLux=\"200\" delayForStep=\"1000\"/>");
        // 50 lux lies under the enterLux of 100 for both ess and acl. 300 lux, used later, lies
        // above their quitLux of 200.
        StateBase.LIGHT_LUX = 50;
        Settings.System.putInt(PemCore.appContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        PolicyAHost.send(scene, 0, 0, State.CPKG);
        // The command count after start is kept, so the first cabc command of the switch sits at
        // that index.
        int before = PemCore.dmServiceProxy.getCommands().size();

        State.PackageState game = PolicyAHost.pkg(scene, "com.example.game", "cabc", "2", "cabc_brightness", "50", "ess", "2", "hbm", "3", "acl", "2");
        State.CPKG = game;
        PolicyAHost.send(scene, 1, 0, game);
        // acl steps toward its tag value: 1 at once, then 2 after its delayForStep of 1000 ms.
        assertEquals("1", read(acl));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(SceneMonitor2.getLooper()).idle();
        assertEquals("2", read(acl));
        assertEquals("echo 2 > /sys/lcm/cabc", PemCore.dmServiceProxy.getCommands().get(before));
        assertEquals("2", read(ess));
        // The hbm tag 3 is written as the limit unchanged.
        assertEquals(3, Settings.System.getInt(PemCore.appContext.getContentResolver(), "vivo_max_hbm_limit", -9));

        StateBase.LIGHT_LUX = 300;
        PolicyAHost.send(scene, 7, 0, null);
        // At 300 lux, above quitLux 200, acl writes 0.
        assertEquals("0", read(acl));

        State.CPKG = PolicyAHost.pkg(scene, "com.example.plain");
        PolicyAHost.send(scene, 1, 0, State.CPKG);
        List<String> cmds = PemCore.dmServiceProxy.getCommands();
        // An untagged app gets cabc 1, ess 1 and a limit of -1.
        assertEquals("echo 1 > /sys/lcm/cabc", cmds.get(cmds.size() - 1));
        assertEquals("1", read(ess));
        assertEquals(-1, Settings.System.getInt(PemCore.appContext.getContentResolver(), "vivo_max_hbm_limit", -9));

        State.PackageState racer = PolicyAHost.pkg(scene, "com.example.racer");
        // This package has no hbm tag but a category order of 1000, which matches suptype
        // "1000,2", so the limit becomes 2. onPackageChanged is called with the category in place
        // before the switch event.
        racer.source = new AppCategoryManager.PackageCategoryInfo("com.example.racer");
        racer.source.order = 1000;
        scene.onPackageChanged(racer, null);
        State.CPKG = racer;
        PolicyAHost.send(scene, 1, 0, racer);
        assertEquals(2, Settings.System.getInt(PemCore.appContext.getContentResolver(), "vivo_max_hbm_limit", -9));
    }
}
