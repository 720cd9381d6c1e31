package com.vivo.pem.scene.dialog;

import android.content.DialogInterface;

import com.vivo.pem.core.alarm.ForceStopUtils;

class TimeDialogClickListener implements DialogInterface.OnClickListener {
    final String pkgName;
    final int type;
    final TimeDialog timeDialog;

    TimeDialogClickListener(String pkgName, int type, TimeDialog timeDialog) {
        this.pkgName = pkgName;
        this.type = type;
        this.timeDialog = timeDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog's type is passed as the second argument of forceStopPackage.
        ForceStopUtils.forceStopPackage(pkgName,type);
        // Drops pending ticks so the countdown cannot click again, then frees the flag for the
        // next dialog.
        timeDialog.handler.removeMessages(0);
        DialogUtils.timeDialogShowing = false;
    }
}
