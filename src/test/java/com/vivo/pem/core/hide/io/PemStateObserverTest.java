/*
 * Sends broadcasts through the test application and checks that the app's dynamically registered
 * receivers update shared state for camera open and close, package freeze and unfreeze by uid, and
 * headset plug. Each group of broadcasts is sent first, then PemHost.idle() runs the queued work,
 * and only then are the results asserted. T_CAMERA_APP is read before sending, so the test checks
 * the change (+1, then back to the start) rather than an absolute count left over from earlier
 * tests.
 */
package com.vivo.pem.core.hide.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.netpolicy.PemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PemStateObserverTest {

    @Test
    public void dynamicReceiverTracksCameraFreezeAndHeadset() throws Exception {
        Application app = PemHost.startApp();
        State.PackageState camera = PemStateManager.obtainPkgState(10901, "com.example.camera", true, null);
        long cameras = StateBase.T_CAMERA_APP;

        app.sendBroadcast(new Intent("com.android.camera.ACTION_OPEN_CAMERA").putExtra("packageName", "com.example.camera"));
        app.sendBroadcast(new Intent("vivo.intent.action.PACKAGE_FREEZE").putExtra(Intent.EXTRA_UID, 10901));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        PemHost.idle();
        assertTrue(camera.cameraOpen);
        assertSame(camera, State.CAMERA_PKG);
        assertEquals(cameras + 1, StateBase.T_CAMERA_APP);
        assertEquals(1, ((State.AppState) camera.appState).frozen);
        assertTrue(StateBase.HEADSET);

        // This close intent carries no package name, yet the assertions below expect the camera
        // package recorded at open to be cleared.
        app.sendBroadcast(new Intent("com.android.camera.ACTION_CLOSE_CAMERA"));
        app.sendBroadcast(new Intent("vivo.intent.action.PACKAGE_UNFREEZE").putExtra(Intent.EXTRA_UID, 10901));
        PemHost.idle();
        assertFalse(camera.cameraOpen);
        assertNull(State.CAMERA_PKG);
        // The camera-app counter is back to its value from before the open broadcast.
        assertEquals(cameras, StateBase.T_CAMERA_APP);
        assertEquals(0, ((State.AppState) camera.appState).frozen);
    }
}
