/*
 * Watches the enter/exit app animation setting for an ExitAppAnimationFeature and flags user
 * edits. Only while the owner is registered, a reading that differs from owner.currentAnimation
 * becomes the new baseline. It also sets userOperationDuringPsm and persists that flag, so the
 * owner's onQuit leaves the user's value in place instead of restoring the saved one.
 */
package com.vivo.pem.eco;

import android.database.ContentObserver;
import android.os.Handler;

import vivo.util.VLog;

import com.vivo.pem.core.PemCore;

class ExitAppObserver extends ContentObserver {
    final ExitAppAnimationFeature owner;
    ExitAppObserver(ExitAppAnimationFeature mf, Handler handler) {
        super(handler);
        owner = mf;
    }

    @Override
    public void onChange(boolean selfChange) {
        int tmpDate = owner.loadBaseData();
        if(PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "onChange, enterExitAppAnimation from " + owner.currentAnimation
                    + " to " + tmpDate + ", mRegistered = " + owner.registered);
        }
        // Callbacks that arrive after unregistration are ignored, since registered is false then.
        if(owner.registered) {
            // Comparing with the baseline means a repeat notification for the same value does not
            // count as a user change.
            if(owner.currentAnimation != tmpDate) {
                owner.currentAnimation = tmpDate;
                owner.userOperationDuringPsm = true;
                owner.putBool("user_operation_eeaa_during_psm", true);
            }
        }
    }
}
