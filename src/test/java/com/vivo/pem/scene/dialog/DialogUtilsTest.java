/*
 * Tests the high-temperature dialog flow in DialogUtils. A hot app installed under uid 1010050 is
 * switched to with pem_htp_level at 3. The time dialog must show with a 10 s countdown, block the
 * common dialog, and on expiry force-stop the app only in its own user. A later common dialog's
 * negative button must close it without stopping anything.
 */
package com.vivo.pem.scene.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.pem.scene.SceneMonitor2Test;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DialogUtilsTest {

    /** Restarts the scene's policies, the shipped hightemp among them, after the test's setup. */
    static void startHighTemperaturePolicy(SceneMonitor2 scene) {
        // Stop then start reloads the scene's policies; the three-minute advance and idle let the
        // update posted by noteUpdateConfig run.
        scene.stop();
        scene.start();
        scene.noteUpdateConfig(true, 1);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        SceneMonitor2Test.idle();
    }

    @Test
    public void hotAppGetsTimeDialogWhoseCountdownStopsItInItsOwnUser() throws Exception {
        SceneMonitor2 scene = SceneMonitor2Test.startScene();
        Application app = (Application) PemCore.appContext;
        // Android splits a uid by 100000 per user, so 1010050 is user 10 with app id 10050; the
        // force-stop checks below rely on this.
        int uid = 1010050;
        PackageInfo hot = new PackageInfo();
        hot.packageName = "com.example.hot";
        hot.applicationInfo = new android.content.pm.ApplicationInfo();
        hot.applicationInfo.packageName = hot.packageName;
        hot.applicationInfo.uid = uid;
        hot.applicationInfo.nonLocalizedLabel = "Hot";
        shadowOf(app.getPackageManager()).installPackage(hot);
        // Maps the uid to the package so lookups by uid resolve to "Hot".
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, hot.packageName);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + hot.packageName))
                .putExtra(Intent.EXTRA_UID, uid));
        // Set before the policy starts, so the first note sees level 3.
        Settings.System.putInt(app.getContentResolver(), "pem_htp_level", 3);
        startHighTemperaturePolicy(scene);

        IPemr pemr = PemHost.bind(app);
        pemr.note(4, uid, 1);
        SceneMonitor2Test.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(0x7f0b0068), shadowOf(dialog).getTitle().toString());
        TextView text = dialog.findViewById(0x7f070030);
        assertEquals(app.getString(0x7f0b0065, "Hot"), text.getText().toString());
        // The negative button shows the countdown, starting at "(10 s)"; the loop below steps
        // through it one second at a time.
        assertEquals(app.getString(0x7f0b0064) + "(10 s)", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        DialogUtils.showCommonDialog();
        // Requested while the time dialog is up, so no common dialog opens.
        assertFalse("one dialog at a time", DialogUtils.commonDialogShowing);
        for (int i = 0; i < 10; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            SceneMonitor2Test.idle();
        }
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // Stopped as user 10, the user its uid belongs to, and not as user 0.
        assertTrue(shadowOf(am).isPackageForceStoppedAsUser(hot.packageName, 10));
        assertFalse(shadowOf(am).isPackageForceStoppedAsUser(hot.packageName, 0));
        assertFalse(dialog.isShowing());
        // Expiry also dismisses the dialog and clears timeDialogShowing, which lets the next
        // common dialog open.
        assertFalse(DialogUtils.timeDialogShowing);

        DialogUtils.showCommonDialog();
        AlertDialog common = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(0x7f0b0067), ((TextView) common.findViewById(0x7f070030)).getText().toString());
        // The negative button closes the common dialog without stopping the app in user 0.
        common.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SceneMonitor2Test.idle();
        assertFalse(shadowOf(am).isPackageForceStoppedAsUser(hot.packageName, 0));
        assertFalse(DialogUtils.commonDialogShowing);
    }
}
