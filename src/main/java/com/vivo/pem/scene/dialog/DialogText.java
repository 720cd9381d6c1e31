package com.vivo.pem.scene.dialog;

import android.content.DialogInterface;

import com.vivo.pem.core.PemCore;

/**
 * Holds the title, message and button text of the common dialog, which are loaded from the app's
 * resources on construction, plus the listener that DialogUtils attaches to its negative button.
 */
public class DialogText {
    public String title, message, negativeText;
    DialogInterface.OnClickListener negativeListener;
    public DialogText() {
        negativeText = PemCore.appContext.getResources().getString(2131427428);
        title = PemCore.appContext.getResources().getString(2131427432);
        message = PemCore.appContext.getResources().getString(2131427431);
    }

    void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }
}
