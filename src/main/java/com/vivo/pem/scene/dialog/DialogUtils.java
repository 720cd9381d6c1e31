/*
 * Shows at most one of two system alert dialogs at a time: a common dialog, and a dialog whose
 * negative button counts down and then clicks itself. Two volatile flags enforce this. Each show
 * method returns early while either flag is set, then sets its own flag and clears it again if
 * show() throws. Otherwise the flag stays set until the negative button's listener clears it,
 * which is the only way out because neither dialog is cancelable. The last dialog built is kept in
 * a static field.
 */
package com.vivo.pem.scene.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

public class DialogUtils {

    /**
     * Cleared by DialogConfirmListener on click, which also reads it before force-stopping the
     * foreground app.
     */
    public static volatile boolean commonDialogShowing;
    /**
     * Cleared by TimeDialogClickListener on either a manual or an automatic click.
     */
    static volatile boolean timeDialogShowing;

    static AlertDialog dialog;

    public static void showCommonDialog() {
        if (commonDialogShowing || timeDialogShowing) {
            VLog.d("scene_dialog_utl", " has showDialog  return");
            return;
        }
        commonDialogShowing = true;
        VLog.d("scene_dialog_utl", "showCommonDialog ");
        DialogText commonData = new DialogText();
        commonData.setNegativeListener(new DialogConfirmListener());

        LayoutInflater inflater = (LayoutInflater) PemCore.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = inflater.inflate(2131296285, null);
        TextView textMessage = view.findViewById(2131165232);
        textMessage.setText(commonData.message);
        dialog = new AlertDialog.Builder(PemCore.appContext, 51314692)
                .setTitle(commonData.title)
                .setView(view)//自定义的布局文件
                .setNegativeButton(commonData.negativeText, commonData.negativeListener)
                .setCancelable(false)
                .create();
        // Set before show() so the window can appear over other apps from the application context,
        // which has no activity window token.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        try {
            dialog.show();//此处可能抛异常
        } catch (Exception e) {
            e.printStackTrace();
            commonDialogShowing = false;
        }
    }

    public static void showTimeDialog(int type, String pkgName, String pkgLabel, boolean isStartSourceExcute) {
        VLog.d("scene_dialog_utl", "showTimeDialog : " + pkgLabel + ", pkgName:" + pkgName);
        if (pkgName == null || pkgLabel == null)
            return;
        if (commonDialogShowing || timeDialogShowing) {
            VLog.d("scene_dialog_utl", " has showDialog,return");
            return;
        }
        timeDialogShowing = true;
        TimeDialog timeData = new TimeDialog(type, pkgLabel, isStartSourceExcute);
        timeData.setNegativeListener(new TimeDialogClickListener(pkgName, type, timeData));
        LayoutInflater inflater = (LayoutInflater) PemCore.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = inflater.inflate(2131296285, null);

        TextView textMessage = view.findViewById(2131165232);
        textMessage.setText(timeData.message);
        // With the default countdown this gives the text plus (10 s), which is the form
        // formatNegativeText rewrites on each tick.
        String negativeText = timeData.negativeText + "(" + timeData.countdownSeconds + " s)";

        dialog = new AlertDialog.Builder(PemCore.appContext, 51314692)
                .setTitle(timeData.title)
                .setView(view)//自定义的布局文件
                .setNegativeButton(negativeText, timeData.negativeClickListener)
                .setCancelable(false)
                .create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        try {
            dialog.show();//此处可能抛异常
        } catch (Exception e) {
            e.printStackTrace();
            timeDialogShowing = false;
        }

        // Fetched after show() because AlertDialog creates its buttons at that point. If the
        // button is null, startCountdown does nothing and the dialog waits for a manual click.
        timeData.setNegativeButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        timeData.startCountdown();
    }
}
