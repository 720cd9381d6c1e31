/*
 * Holds the text and countdown state of the self-clicking dialog that DialogUtils shows, together
 * with the Handler that runs the countdown. The caller sets the listener, builds the dialog and
 * passes the shown negative button in with setNegativeButton. Only then does it start the
 * countdown, because both start methods do nothing while the button is null or countdownSeconds is
 * not positive. CountdownHandler then decrements countdown on each tick and rewrites the label
 * through formatNegativeText.
 */
package com.vivo.pem.scene.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

public class TimeDialog{
    /**
     * Stays at 10 when the three-argument constructor is used.
     */
    public int countdownSeconds = 10;
    public Button negativeButton;
    int type = -1;
    String appName;
    public String title, message, negativeText;
    int countdown;
    DialogInterface.OnClickListener negativeClickListener;
    /**
     * Created with the Handler default constructor, so it binds to the Looper of the thread that
     * builds this object.
     */
    public Handler handler = new CountdownHandler(this);

    public TimeDialog(int countdownSeconds) {
        this.countdownSeconds = countdownSeconds;
        negativeText = PemCore.appContext.getResources().getString(2131427428);
    }

    public void startCountdown() {
        if (this.countdownSeconds <= 0) {
            return;
        }
        if (negativeButton != null) {
            countdown = countdownSeconds;
            handler.sendEmptyMessageDelayed(0, 1000);
            VLog.d("scene_dialog_utl", "initButton, mNegativeCount "+ countdown);
        }
    }


    public TimeDialog(int type, String appName,boolean isStartSourceExcute){
        this.appName = appName;
        this.type = type;
        negativeText = PemCore.appContext.getResources().getString(2131427428);
        title = PemCore.appContext.getResources().getString(2131427432);
        // Chooses between a fixed message and one formatted with the app name.
        if (isStartSourceExcute){
            message = PemCore.appContext.getResources().getString(2131427430);
        } else {
            message = PemCore.appContext.getResources().getString(2131427429, this.appName);
        }
    }

    public void startCountdownWithDialog(AlertDialog dialog) {
        if (this.countdownSeconds <= 0) {
            return;
        }
        if (negativeButton != null) {
            countdown = countdownSeconds;

            Message msg2 = Message.obtain();
            msg2.what = 0;
            // A non-null obj selects the CountdownHandler branch that enables the button on every
            // tick and resets its label before the click.
            msg2.obj = dialog;
            handler.sendMessageDelayed(msg2, 1000);
            VLog.d("scene_dialog_utl", "initButton, mNegativeCount "+ countdown);
        }
    }

    final String formatNegativeText(String negativeText, int countdown) {
        if (negativeText != null && negativeText.length() > 0 && countdown > 0) {
            int n = negativeText.indexOf("(");
            // Example: OK(10 s) with countdown 9 becomes OK(9 s). Text with no bracket, or with
            // one at index 0, gets the suffix appended instead. Null or empty text, or a countdown
            // of 0, is returned unchanged.
            if (n > 0) {
                return negativeText.substring(0, n) + "(" + countdown + " s)";
            }
            negativeText += ("(" + countdown + " s)");
        }
        return negativeText;
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        negativeClickListener = listener;
    }

    public void setNegativeButton(Button button) {
        negativeButton = button;
    }
}
