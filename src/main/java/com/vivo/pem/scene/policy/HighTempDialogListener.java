/*
 * Click handler for a high-temperature dialog. Any button only writes a debug log while
 * PemCore.isAndroid9 is set, and it leaves the dialog and policy state unchanged.
 */
package com.vivo.pem.scene.policy;

import android.content.DialogInterface;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class HighTempDialogListener implements DialogInterface.OnClickListener {

    final HighTemperaturePolicy outer;

    HighTempDialogListener(HighTemperaturePolicy outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (PemCore.isAndroid9) {
            VLog.d("PEM_HTP", "navigation high temp dialog, click konow!");
        }
    }
}
