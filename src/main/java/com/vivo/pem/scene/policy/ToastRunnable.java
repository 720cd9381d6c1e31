/*
 * Shows the high-temperature toast text using PemCore.appContext. The duration 0 is
 * Toast.LENGTH_SHORT, and Toast requires running on a thread with a Looper.
 */
package com.vivo.pem.scene.policy;

import android.content.Context;
import android.widget.Toast;

import com.vivo.pem.R;
import com.vivo.pem.core.PemCore;

class ToastRunnable implements Runnable {

    final HighTemperaturePolicy.PolicyHandler outer;

    ToastRunnable(HighTemperaturePolicy.PolicyHandler outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Context context = PemCore.appContext;
        Toast.makeText(context, context.getString(R.string.high_temp_toast_text), 0).show();
    }
}
