/*
 * Watches the realtime blur setting for RealtimeBlurController while blur is forced off. On each
 * change it reads the current value through owner.loadBaseData. If the owner's observer is
 * registered and the value differs from owner.lastAnimation, it updates that baseline and marks a
 * user change, both in the field and in the persisted "user_operation_rbs_during_eco" flag, so
 * onQuit will not restore the original. Any exception is swallowed and logged only when
 * PemCore.isAndroid9.
 */
package com.vivo.pem.eco;

import android.database.ContentObserver;
import android.os.Handler;

import vivo.util.VLog;

import com.vivo.pem.core.PemCore;

class RealtimeBlurObserver extends ContentObserver {
    final RealtimeBlurController owner;

    RealtimeBlurObserver(RealtimeBlurController controller, Handler handler) {
        super(handler);
        this.owner = controller;
    }

    @Override
    public void onChange(boolean selfChange) {
        try {
            int curAnimationState = owner.loadBaseData();
            if (PemCore.isAndroid9)
                VLog.i("PEM_EMM", "onChange, realtimeBlurStateAnimation from " +
                        owner.lastAnimation + " to " + curAnimationState + ", mRegistered = "
                        + owner.observerRegistered);
            // The registered check ignores callbacks that arrive after unregistering. The value
            // comparison ignores callbacks that report no real change.
            if (owner.observerRegistered
                    && owner.lastAnimation != curAnimationState) {
                owner.lastAnimation = curAnimationState;
                owner.userChangedDuringEco = true;
                owner.putBool("user_operation_rbs_during_eco", true);
            }

            if (PemCore.isAndroid9)
                VLog.i("PEM_EMM", "Cur RealtimeBlurStateAnimation num : " + owner.animationState);
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.i("PEM_EMM", "RealtimeBlurStateObserver error cause:" + e);
            }
        }
    }
}
