/*
 * Tracks, per package, whether a floating window is switched on while that app has the camera
 * open, and reports a scene value of 1 or 0 through the shared SceneHandler path. Event 49 carries
 * a Bundle with the package name and sets the float-window switch from param. Event 32 carries a
 * PackageState and copies its camera flag. Both paths act only on packages whose scene config has
 * floatWinFps set and keep one ComposeData per package name. They then call report, which
 * recomputes the value and forwards it only when it has changed.
 */
package com.vivo.pem.scene.compose;

import android.os.Bundle;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State.PackageState;
import com.vivo.pem.scene.compose.ComposeSceneManager.SceneHandler;
import com.vivo.pem.scene.compose.ComposeSceneManager.SceneHandler.SceneState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import vivo.util.VLog;

class CameraFloatWinScene extends SceneHandler {
    /**
     * Keyed by package name. Entries are created on the first event and never removed here, so the
     * switch and camera flags from separate events combine into one state.
     */
    private final HashMap<String, ComposeData> dataByPkg = new HashMap<>();

    @Override
    void onEvent(int eventType, int param, Object extras) {
        ComposeData data = null;
        switch (eventType) {
            case 49: {
                Bundle bundle = (Bundle) extras;
                String pkgName = bundle.getString("pkgName");
                PackageState pkgInfo = PemUtils2.findAppState(pkgName);
                if (pkgInfo != null && pkgInfo.processRecordState.sceneState.floatWinFps) {
                    data = getOrCreateData(pkgInfo);
                    if (data != null) {
                        data.extras = bundle;
                        data.floatWinEnabled = pkgInfo.processRecordState.sceneState.floatWinFps;
                        if (data.floatWinEnabled) {
                            // Only a positive param counts as on; 0 or a negative value turns the
                            // switch off.
                            data.floatWinSwitch = (param > 0);
                        }
                    }
                    if (PemCore.isAndroid9)
                        VLog.d(tag, "event float win : " + (param > 0) + ", " + data);
                }
            } break;
            case 32: {
                PackageState  ps = (PackageState) extras;
                if (ps != null && ps.processRecordState.sceneState.floatWinFps) {
                    data = getOrCreateData(ps);
                    if (data != null)
                        data.cameraOpen = ps.cameraOpen;
                    if (PemCore.isAndroid9)
                        VLog.d(tag, "event camera open : " + ps.cameraOpen + ", " + data);
                }
            } break;
        }
        // Data is null when the event type is not handled, the package is unknown or floatWinFps
        // is off, and then nothing is reported. The bundle passed on is the last one from event
        // 49, so it stays null if only camera events have been seen.
        if (data != null)
            report(data.pkgInfo, data.extras, data, null);
    }

    @Override
    int computeValue(SceneState oldState, Object obj) {
        if (oldState == null) {
            return 0;
        }
        ComposeData data = (ComposeData) oldState;
        // Example: with the switch on and the camera closed the value is 0, the same as before, so
        // report stays silent. A later camera-open event makes it 1, and that change is reported.
        return data.floatWinEnabled && data.floatWinSwitch && data.cameraOpen ? 1 : 0;
    }

    @Override
    public List<Integer> getEventTypes() {
        return Arrays.asList(49, 32);
    }

    private ComposeData getOrCreateData(PackageState pkgInfo) {
        if (pkgInfo == null)
            return null;
        String pkgName = pkgInfo.packageName;
        if (pkgName == null)
            return null;
        // The stored entry keeps the PackageState it was created with; later events update only
        // its flags.
        ComposeData data = dataByPkg.get(pkgName);
        if (data == null) {
            data = new ComposeData(pkgInfo);
            dataByPkg.put(pkgName, data);
        }
        return data;
    }

    @Override
    String getName() {
        return "Scene[FloatWinCamera]";
    }

    @Override
    int getType() {
        return 59;
    }

    static class ComposeData extends SceneState {
        PackageState pkgInfo;
        boolean floatWinEnabled;
        boolean floatWinSwitch;
        boolean cameraOpen;
        Bundle extras;

        public ComposeData(PackageState pkgInfo) {
            this.pkgInfo = pkgInfo;
        }

        @Override
        public String toString() {
            return "ComposeData{pkg=" + (pkgInfo == null ? "null" : pkgInfo.packageName) +
                    ", fWF=" + floatWinEnabled + ", fWS=" + floatWinSwitch +
                    ", camera=" + cameraOpen + '}';
        }
    }
}
