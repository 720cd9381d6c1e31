/*
 * Observes the unlock-to-launcher animation setting for an UnlockAnimationFeature and detects user
 * edits. Only while the owner is registered, a reading unlike owner.currentAnimation is adopted as
 * the new baseline. It also sets userOperationDuringPsm and persists it, so the owner's onQuit
 * keeps the user's value instead of restoring the pre-mode one.
 */
package com.vivo.pem.eco;

import android.database.ContentObserver;
import android.os.Handler;

import vivo.util.VLog;

import com.vivo.pem.core.PemCore;

class UnlockAnimationObserver extends ContentObserver {
    final UnlockAnimationFeature owner;
    UnlockAnimationObserver(UnlockAnimationFeature mf, Handler handler) {
        super(handler);
        owner = mf;
    }

    @Override
    public void onChange(boolean selfChange) {
        int tmpDate = owner.loadBaseData();
        if(PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "onChange, unlockEnterLauncherAnimation from " + owner.currentAnimation
                    + " to " + tmpDate + ", mRegistered = " + owner.registered);
        }
        // Notifications after unregistration see registered false and are ignored.
        if(owner.registered) {
            // A notification that repeats the baseline value is not treated as a user edit.
            if(owner.currentAnimation != tmpDate) {
                owner.currentAnimation = tmpDate;
                owner.userOperationDuringPsm = true;
                owner.putBool("user_operation_uela_during_psm", true);
            }
        }
    }
}
