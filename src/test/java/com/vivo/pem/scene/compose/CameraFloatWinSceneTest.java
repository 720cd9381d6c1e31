/*
 * Tests ComposeSceneManager callbacks for a float window while a camera is open. A PACKAGE_ADDED
 * broadcast registers the app state, and float_win_fps is set for it. A noteWhich records the
 * window with pid 4321. Camera open and close broadcasts must then each report once, with the
 * package and pid.
 */
package com.vivo.pem.scene.compose;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.BundleCallback;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.pem.scene.SceneMonitor2Test;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CameraFloatWinSceneTest {

    @Test
    public void floatWindowWithCameraOpenIsReportedOnceEachWay() throws Exception {
        SceneMonitor2 scene = SceneMonitor2Test.startScene();
        Application app = (Application) PemCore.appContext;
        // The uid extra lets the package state be created, so findAppState finds it below.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.cam"))
                .putExtra(Intent.EXTRA_UID, 10070));
        SceneMonitor2Test.idle();
        State.PackageState cam = PemUtils2.findAppState("com.example.cam");
        scene.parserConfigBase("float_win_fps", "1", cam, true);
        final List<String> results = new ArrayList<>();
        ComposeSceneManager.getInstance().attach(new BundleCallback() {
            @Override
            public void onResult(int type, int value, Object pkg, Bundle extras) {
                // Each callback is recorded as type:value:package:pkgName extra:pid, so the list
                // compares as one string.
                results.add(type + ":" + value + ":" + ((State.PackageState) pkg).packageName
                        + ":" + extras.getString("pkgName") + ":" + extras.getInt("pid"));
            }
        });

        IPemr pemr = PemHost.bind(app);
        pemr.noteWhich(33, 2038, 10070, 4321, "com.example.cam");
        SceneMonitor2Test.idle();
        // The window note alone produces no callback.
        assertEquals(0, results.size());

        Intent open = new Intent("com.android.camera.ACTION_OPEN_CAMERA").putExtra("packageName", "com.example.cam");
        app.sendBroadcast(open);
        // The open broadcast is sent twice, yet only one value-1 result appears, so a repeated
        // open is not reported again.
        app.sendBroadcast(open);
        SceneMonitor2Test.idle();
        app.sendBroadcast(new Intent("com.android.camera.ACTION_CLOSE_CAMERA").putExtra("packageName", "com.example.cam"));
        SceneMonitor2Test.idle();
        assertEquals("[59:1:com.example.cam:com.example.cam:4321, 59:0:com.example.cam:com.example.cam:4321]",
                results.toString());
    }
}
