/*
 * Keeps BrightnessUtils.forbidCount in step with the system setting
 * "pem_brightness_change_forbidden", holding BrightnessUtils.lock while it does so. While the
 * count is positive, BrightnessUtils.refreshTask is posted to run 60 seconds later; at zero or
 * below, any pending run is cancelled.
 */
package com.vivo.pem.scene.policy;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class BrightnessObserver extends ContentObserver {

    BrightnessObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        synchronized (BrightnessUtils.lock) {
            // A missing setting reads as 0, which cancels the pending task.
            BrightnessUtils.forbidCount = Settings.System.getInt(PemCore.appContext.getContentResolver(),
                    "pem_brightness_change_forbidden", 0);
            if(PemCore.isAndroid9)
                VLog.d("BrightnessUtils", "Brightness forbidden : "+BrightnessUtils.forbidCount);
            if(BrightnessUtils.forbidCount>0) {
                PemCore.getHandler().postDelayed(BrightnessUtils.refreshTask, 60000L);
            } else {
                PemCore.getHandler().removeCallbacks(BrightnessUtils.refreshTask);
            }
        }
    }
}
