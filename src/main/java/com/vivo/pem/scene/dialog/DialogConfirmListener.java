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
        VLog.d("scene_dialog_utl", "front pkg:"+State.CSTATE.frontApp.packageName+",level:"+State.CSTATE.frontApp.sceneInfo.config.level+",killProcTemp:"+State.CSTATE.frontApp.sceneInfo.config.killProcTemp);
        SceneConfig2 sc = State.CSTATE.frontApp.sceneInfo.config;
        // Force-stops the foreground app only when its level is below 3, the tick count has
        // reached killProcTemp, and the common dialog is still marked showing.
        if (sc.level < 3 && sc.killProcTemp <= PemCore.tickCount
                && DialogUtils.commonDialogShowing) {
            ForceStopUtils.forceStopPackage(State.CSTATE.frontApp.packageName, State.CSTATE.userId);
        }
        // Cleared on every click so that a later dialog of either kind can show.
        DialogUtils.commonDialogShowing = false;
    }
}
