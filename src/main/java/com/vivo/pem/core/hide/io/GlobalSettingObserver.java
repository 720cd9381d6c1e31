/*
 * Re-reads the fingerprint unlock state on each settings change and starts or stops the motion
 * sensor to match, using the same rule UdfpWakeObserver applies.
 */
package com.vivo.pem.core.hide.io;

import android.database.ContentObserver;
import android.os.Handler;

import com.vivo.pem.core.StateBase;

class GlobalSettingObserver extends ContentObserver {
    final PemStateObserver observer;

    GlobalSettingObserver(PemStateObserver pemStateObserver, Handler handler) {
        super(handler);
        this.observer = pemStateObserver;
    }

    public void onChange(boolean selfChange) {
        // Runs before the check so the check sees whatever updateFingerUnlockState has just set.
        this.observer.updateFingerUnlockState();
        if (PemStateObserver.fingerUnlockOpen && this.observer.modeFlag) {
            this.observer.startMotionSensorInner("global");
        } else if (StateBase.mMotionSensorRegisted) {
            this.observer.stopMotionSensorInner("global");
        }
    }
}
