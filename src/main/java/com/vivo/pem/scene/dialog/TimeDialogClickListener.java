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
        // The dialog's type is the app's user id; forceStopPackage takes a uid, so a uid of that
        // user is passed and the app is stopped in its own user.
        ForceStopUtils.forceStopPackage(pkgName, android.os.UserHandle.getUid(type, 0));
        // Drops pending ticks so the countdown cannot click again, then frees the flag for the
        // next dialog.
        timeDialog.handler.removeMessages(0);
        DialogUtils.timeDialogShowing = false;
    }
}
