/*
 * Runnable that resets the setting "pem_brightness_change_forbidden" to 0 while holding
 * BrightnessUtils.lock, so the write cannot interleave with the observer's update.
 */
package com.vivo.pem.scene.policy;

import android.provider.Settings;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class BrightnessRecoverTask implements Runnable {
    @Override
    public void run() {
        synchronized (BrightnessUtils.lock) {
            if(PemCore.isAndroid9)
                VLog.d("BrightnessUtils", "recover forbidden");
            Settings.System.putInt(PemCore.appContext.getContentResolver(),
                    "pem_brightness_change_forbidden", 0);
        }
    }
}
