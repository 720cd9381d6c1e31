package com.vivo.pem.core.alarm;

import android.content.Intent;
import android.os.UserHandle;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;

import vivo.util.VLog;

/**
 * Reports app state by broadcast to a fixed package for all users. The sys_temp extra carries
 * PemCore.thermalTemp.
 */
public class CarModeUtils {
    public static boolean videoCallActive;
    public static boolean tempAlertSent;

    public static void sendAppTempState(int appType, String packageName) {
        Intent intent = new Intent("vivo.intent.action.APP_TEMP_STATE_CHANGE");
        intent.setPackage("com.vivo.car.networking");
        intent.putExtra("app_type", appType);
        intent.putExtra("pack_name", packageName);
        intent.putExtra("sys_temp", PemCore.thermalTemp);
        PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL);
        if (PemCore.isAndroid9) {
            VLog.v("CarModeUtils", "sendBroadcast, appType = " + appType + ", temp = " + PemCore.thermalTemp + ", packName = " + packageName);
        }
    }

    /**
     * Game packages report type 1. Otherwise only the two listed activities with the camera in use
     * keep videoCallActive set, and they report type 2 once thermalTemp is 48 or more. Any other
     * activity clears both flags.
     */
    public static void onActivityChanged(State.PackageState pkg) {
        State.PackageState packageState = pkg;
        if (packageState == null) {
            return;
        }
        if (PemUtils2.isGamePackage(packageState)) {
            sendAppTempState(1, packageState.packageName);
        } else {
            if (PemCore.isAndroid9) {
                VLog.v("CarModeUtils", "pkg.activity = " + packageState.lastActivity + ", camera = " + packageState.cameraOpen + ", mCurTemp = " + PemCore.thermalTemp);
            }
            if ("com.tencent.mm.plugin.voip.ui.VideoActivity".equals(packageState.lastActivity)
                    || "com.tencent.mm.plugin.flutter.ui.CachedFlutterActivity".equals(packageState.lastActivity)) {
                if (packageState.cameraOpen) {
                    videoCallActive = true;
                    if (PemCore.thermalTemp >= 48) {
                        tempAlertSent = true;
                        sendAppTempState(2, packageState.packageName);
                    }
                } else {
                    videoCallActive = false;
                    tempAlertSent = false;
                }
            } else {
                videoCallActive = false;
                tempAlertSent = false;
            }
        }
    }

    /**
     * Sends the type 2 report from here at most once until the flags are cleared, once thermalTemp
     * reaches 48.
     */
    public static void reportVoipState() {
        if(videoCallActive && !tempAlertSent && PemCore.thermalTemp >= 48) {
            tempAlertSent = true;
            sendAppTempState(2, "com.tencent.mm");
        }
    }
}
