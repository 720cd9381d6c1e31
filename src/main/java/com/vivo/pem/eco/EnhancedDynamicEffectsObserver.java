/*
 * Detects user edits to the enhanced_dynamic_effects setting while its monitor is watching in eco
 * mode. It reads the live value, compares it with the monitor's cachedAnimation, and on a
 * difference marks the user flag both in memory and in the store, so onQuit will leave the setting
 * as the user chose.
 */
package com.vivo.pem.eco;

import android.database.ContentObserver;
import android.os.Handler;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class EnhancedDynamicEffectsObserver extends ContentObserver {

    final EnhancedDynamicEffectsMonitor monitor;

    EnhancedDynamicEffectsObserver(EnhancedDynamicEffectsMonitor monitor, Handler handler) {
        super(handler);
        this.monitor = monitor;
    }

    @Override
    public void onChange(boolean selfChange) {
        try {
            int tempDynamicEffectsAnimation = monitor.loadBaseData();
            if (PemCore.isAndroid9) VLog.i("PEM_EMM", "onChange, enhancedDynamicEffectsAnimation from "
                    + monitor.cachedAnimation + " to " + tempDynamicEffectsAnimation + ", mRegistered = " + monitor.registered);
            // Notifications that arrive after unregistering, or that carry the cached value,
            // change nothing.
            if (monitor.registered && monitor.cachedAnimation != tempDynamicEffectsAnimation) {
                monitor.cachedAnimation = tempDynamicEffectsAnimation;
                monitor.userOperationDuringEco = true;
                monitor.putBool("user_operation_ede_during_eco", true);
            }
            if (PemCore.isAndroid9) VLog.i("PEM_EMM", "Cur EnhancedDynamicEffectsAnimation num : " + monitor.currentValue);
        } catch (Exception e) {
            if (PemCore.isAndroid9) VLog.i("PEM_EMM", "EnhancedDynamicEffectsObserver error cause:" + e);
        }
    }
}
