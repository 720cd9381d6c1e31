package com.vivo.pem.scene.dialog;

import android.content.DialogInterface;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.ForceStopUtils;
import com.vivo.pem.scene.SceneMonitor2.SceneConfig2;

import vivo.util.VLog;

class DialogConfirmListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        VLog.d("scene_dialog_utl", "front pkg:"+State.CSTATE.ptary.packageName+",level:"+State.CSTATE.ptary.processRecordState.sceneState.htpLevel+",killProcTemp:"+State.CSTATE.ptary.processRecordState.sceneState.htpTemp);
        SceneConfig2 sc = State.CSTATE.ptary.processRecordState.sceneState;
        // Force-stops the foreground app only when its level is below 3, the tick count has
        // reached killProcTemp, and the common dialog is still marked showing. The app uid is
        // passed, so the app is stopped in its own user.
        if (sc.htpLevel < 3 && sc.htpTemp <= PemCore.thermalTemp
                && DialogUtils.commonDialogShowing) {
            ForceStopUtils.forceStopPackage(State.CSTATE.ptary.packageName, State.CSTATE.uid);
        }
        // Cleared on every click so that a later dialog of either kind can show.
        DialogUtils.commonDialogShowing = false;
    }
}
