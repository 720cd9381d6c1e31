/*
 * Installs a launchable package with uid 10170 through the shadow package manager and broadcasts
 * PACKAGE_ADDED so PemStateManager holds its state. It then calls
 * FrozenMonitor.forceFreezePackages for that app twice. The first call returns an empty list, and
 * 10 s later exactly one power-control broadcast names uid 10170. After another 140 s the second
 * call returns the app and forceFreezeCount is 1. PowerHost.start binds the RMS service and runs
 * the power monitor's init before any of this.
 */
package com.vivo.pem.monitor;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A stock framework has no freeze call, so every freeze fails: the app is held back for 140 s and
 * the power monitor kills it as a frozen-fail app (doWhich 125, message 26).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FrozenMonitorTest {

    @Test
    public void failedFreezeIsDeferredThenKilled() throws Exception {
        PowerHost.start();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.frozen";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 10170;
        shadowOf(PowerHost.app.getPackageManager()).installPackage(info);
        // Registers a MAIN/LAUNCHER activity for the package in the shadow package manager,
        // alongside the PackageInfo installed above.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = info.packageName;
        launcher.activityInfo.name = "com.example.frozen.Main";
        shadowOf(PowerHost.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName), launcher);
        PowerHost.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.frozen"))
                .putExtra(Intent.EXTRA_UID, 10170));
        PowerHost.idle();
        State.AppState app = PemStateManager.getPkgState(10170, "com.example.frozen").appState;
        // switchTime is set to the current shadow elapsed time just before the first freeze
        // request.
        app.switchTime = android.os.SystemClock.elapsedRealtime();

        List<PowerMonitor.AppStats> back = FrozenMonitor.getInstance().forceFreezePackages(
                new ArrayList<>(Arrays.asList(new PowerMonitor.AppStats(app))));
        // The first request returns no apps, because the failed freeze is held back rather than
        // reported.
        assertTrue(back.isEmpty());
        PowerHost.advance(10000);
        List<Intent> kills = new ArrayList<>();
        // Only power-control broadcasts are kept, so any other broadcast the app sent does not
        // change the count.
        for (Intent i : shadowOf(PowerHost.app).getBroadcastIntents()) {
            if ("action.vivo.powercontrol".equals(i.getAction())) {
                kills.add(i);
            }
        }
        assertEquals(1, kills.size());
        // The uid is read from extra "uid0", the first of the numbered uid extras that
        // PowerHost.restricted reads in a loop.
        assertEquals(10170, kills.get(0).getIntExtra("uid0", 0));

        PowerHost.advance(140000);
        back = FrozenMonitor.getInstance().forceFreezePackages(
                new ArrayList<>(Arrays.asList(new PowerMonitor.AppStats(app))));
        // 150 s after the first request, the same app comes back in the list and forceFreezeCount
        // has reached 1.
        assertEquals(1, back.size());
        assertEquals(1, app.forceFreezeCount);
    }
}
