/*
 * Copies the user_experience_improve_plan system setting into PemCore.usingFallback whenever it
 * changes.
 */
package com.vivo.pem.core.hide.io;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class UserExperienceObserver extends ContentObserver {
    final PemStateObserver observer;

    UserExperienceObserver(PemStateObserver pemStateObserver, Handler handler) {
        super(handler);
        this.observer = pemStateObserver;
    }

    public void onChange(boolean selfChange) {
        boolean z = false;
        // A missing setting reads as 0, so any value other than 1 clears the flag.
        if (Settings.System.getInt(PemCore.appContext.getContentResolver(), "user_experience_improve_plan", 0) == 1) {
            z = true;
        }
        PemCore.usingFallback = z;
        if (PemCore.isAndroid9) {
            VLog.v("pem", "onChange IS_UEP_OPEN = " + PemCore.usingFallback);
        }
    }
}
