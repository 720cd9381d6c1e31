/*
 * Drives the negative-button countdown of a TimeDialog with one what-0 message per tick. Each tick
 * decrements the dialog's countdown and rewrites the button label, and once the count is zero the
 * button is clicked. Messages with a null obj come from startCountdown. Messages carrying the
 * dialog come from startCountdownWithDialog; these also enable the button on each tick and reset
 * its label at the end. The handler reads and writes the dialog's fields directly on the thread
 * whose Looper the TimeDialog was built on.
 */
package com.vivo.pem.scene.dialog;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class CountdownHandler extends Handler {
    final TimeDialog timeDialog;

    CountdownHandler(TimeDialog timeDialog) {
        this.timeDialog = timeDialog;
    }

    @Override
    public void handleMessage(Message msg){
        switch (msg.what) {
            case 0:
                VLog.d("scene_dialog_utl", "mNegativeCount = " + timeDialog.countdown);
                if (timeDialog.countdown > 0) {
                    timeDialog.countdown--;
                    if (timeDialog.negativeButton != null) {
                        String nText = (String) timeDialog.negativeButton.getText();
                        nText = timeDialog.formatNegativeText(nText, timeDialog.countdown);
                        timeDialog.negativeButton.setText(nText);
                    }
                    if (msg.obj == null) {
                        // With 10 seconds, the ticks at 1 s through 9 s take the count from 10
                        // down to 1. The step to 1 re-posts with no delay, which takes the count
                        // to 0, and the tick one second later clicks the button, about 10 s after
                        // the start. The label keeps showing (1 s) for that last second, because
                        // formatNegativeText leaves the text unchanged at 0.
                        if (timeDialog.countdown == 1) {
                            timeDialog.handler.sendEmptyMessageDelayed(0, 0);
                        } else {
                            timeDialog.handler.sendEmptyMessageDelayed(0, 1000);
                        }
                    } else {
                        timeDialog.negativeButton.setEnabled(true);
                        Message msg2 = Message.obtain();
                        msg2.what = 0;
                        msg2.obj = msg.obj;
                        if (timeDialog.countdown == 1) {
                            timeDialog.handler.sendMessage(msg2);
                        }
                        else {
                            timeDialog.handler.sendMessageDelayed(msg2, 1000);
                        }
                    }
                }
                else if(timeDialog.negativeButton != null) {
                    if( msg.obj == null ) {
                        if( timeDialog.negativeButton.isEnabled() ) {
                            // stop the countdown before the automatic click
                            timeDialog.handler.removeMessages(0);
                            timeDialog.negativeButton.performClick();
                        }
                        else {
                            // A disabled button is enabled instead of clicked, and no further
                            // message is posted, so the countdown ends without a click.
                            timeDialog.negativeButton.setEnabled(true);
                        }
                    }
                    else if( msg.obj instanceof AlertDialog ) {
                        // The label is reset to the resource string, without the seconds suffix,
                        // before the click.
                        timeDialog.negativeButton.setText(
                                PemCore.appContext.getResources().getString(2131427428) );
                        if( timeDialog.negativeButton.isEnabled() ) {
                            // stop the countdown before the automatic click
                            timeDialog.handler.removeMessages(0);
                            timeDialog.negativeButton.performClick();
                        }
                        else {
                            timeDialog.negativeButton.setEnabled(true);
                        }
                    }
                }
                break;
        }
    }
}
