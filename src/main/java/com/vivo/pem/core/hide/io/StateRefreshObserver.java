/*
 * Calls updateFaceUnlockState on the observer for every change notification of the watched
 * setting, whatever selfChange is.
 */
package com.vivo.pem.core.hide.io;

import android.database.ContentObserver;
import android.os.Handler;

class StateRefreshObserver extends ContentObserver {
    final PemStateObserver observer;

    StateRefreshObserver(PemStateObserver pemStateObserver, Handler handler) {
        super(handler);
        this.observer = pemStateObserver;
    }

    public void onChange(boolean selfChange) {
        this.observer.updateFaceUnlockState();
    }
}
