/*
 * Reads the udfp_move_wake system setting into the observer's modeFlag, then starts or stops the
 * motion sensor under the same rule as GlobalSettingObserver.
 */
package com.vivo.pem.core.hide.io;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;

class UdfpWakeObserver extends ContentObserver {
    final PemStateObserver observer;

    UdfpWakeObserver(PemStateObserver pemStateObserver, Handler handler) {
        super(handler);
        this.observer = pemStateObserver;
    }

    public void onChange(boolean selfChange) {
        boolean z;
        PemStateObserver pemStateObserver = this.observer;
        // Only a stored 1 turns the flag on; a missing setting reads as 0, and any other value
        // counts as off.
        if (Settings.System.getInt(PemCore.appContext.getContentResolver(), "udfp_move_wake", 0) == 1) {
            z = true;
        } else {
            z = false;
        }
        pemStateObserver.modeFlag = z;
        // Both flags must be on to start; otherwise the sensor is stopped only if StateBase marks
        // it registered.
        if (PemStateObserver.fingerUnlockOpen && this.observer.modeFlag) {
            this.observer.startMotionSensorInner("global");
        } else if (StateBase.mMotionSensorRegisted) {
            this.observer.stopMotionSensorInner("global");
        }
    }
}
