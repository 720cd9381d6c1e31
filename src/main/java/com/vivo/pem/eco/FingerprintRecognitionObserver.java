/*
 * Detects user edits to udfp_unlock_effect_style while its monitor is watching in eco mode. Each
 * change is re-read and compared with cachedAnimation. A difference updates the cache and sets the
 * user flag both in memory and in the store, so the monitor's onQuit will not overwrite the user's
 * choice.
 */
package com.vivo.pem.eco;

import android.database.ContentObserver;
import android.os.Handler;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class FingerprintRecognitionObserver extends ContentObserver {

    final FingerprintRecognitionMonitor monitor;

    FingerprintRecognitionObserver(FingerprintRecognitionMonitor monitor, Handler handler) {
        super(handler);
        this.monitor = monitor;
    }

    @Override
    public void onChange(boolean selfChange) {
        try {
            int tempFingerPrintRecognitionAnimation = monitor.loadBaseData();
            if (PemCore.isAndroid9) VLog.i("PEM_EMM", "onChange, fingerprintRecognitionAnimation from "
                    + monitor.cachedAnimation + " to " + tempFingerPrintRecognitionAnimation + ", mRegistered = " + monitor.registered);
            // Notifications after unregistering, or that repeat the cached value, are ignored.
            if (monitor.registered && monitor.cachedAnimation != tempFingerPrintRecognitionAnimation) {
                monitor.cachedAnimation = tempFingerPrintRecognitionAnimation;
                monitor.userOperationDuringEco = true;
                monitor.putBool("user_operation_udfpues_during_eco", true);
            }
            if (PemCore.isAndroid9) VLog.i("PEM_EMM", "Cur FingerprintRecognitionAnimation num : " + monitor.currentValue);
        } catch (Exception e) {
            if (PemCore.isAndroid9) VLog.i("PEM_EMM", "FingerprintRecognitionObserver error cause:" + e);
        }
    }
}
