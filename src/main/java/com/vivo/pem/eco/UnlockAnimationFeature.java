/*
 * Sets the unlock-to-launcher animation setting to 0 during the mode and puts the old value back
 * afterwards if the user did not change it. onEnter saves the pre-mode value in a field and
 * persistently under unlock_enter_launcher_animation, writes 0, and registers an
 * UnlockAnimationObserver. That observer records a user edit in userOperationDuringPsm. start
 * reloads the saved value and flag so they survive a restart. onQuit restores only a positive
 * saved value with no user edit, then resetStatus returns everything to -1 and unregisters.
 */
package com.vivo.pem.eco;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

import com.vivo.pem.core.PemCore;

public final class UnlockAnimationFeature extends PemItem {
    private int[] eventTypes = null;
    /**
     * -1 means nothing saved; a positive value is restored on quit; 0 means already off, so
     * nothing needs restoring.
     */
    private int animationBeforePsm = -1;
    /**
     * Package-private for UnlockAnimationObserver; persisted under user_operation_uela_during_psm.
     */
    boolean userOperationDuringPsm = false;
    /**
     * Baseline compared by the observer with each new reading; reset to -1 by resetStatus.
     */
    int currentAnimation = -1;
    boolean registered = false;
    /**
     * A single reused instance, so register and unregister act on the same object.
     */
    private final ContentObserver observer = new UnlockAnimationObserver(this, new Handler(EcoModeMonitor.getLooper()));

    final int loadBaseData() {
        // Returns 3 if the setting has no value.
        return Settings.System.getInt(PemCore.appContext.getContentResolver(), "unlock_enter_launcher_animation", 3);
    }

    private void loadParcelData() {
        try {
            // Skips registering when already registered, so repeated start or onEnter calls add no
            // second observer.
            if (!registered) {
                PemCore.appContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("unlock_enter_launcher_animation"), false, observer);
                currentAnimation = loadBaseData();
                if (PemCore.isAndroid9) {
                    VLog.i("PEM_EMM", "registerContentObserver, mCurUnlockEnterLauncherAnimation = " + currentAnimation);
                }
                registered = true;
            }
        } catch (Exception ex) {
            VLog.e("PEM_EMM", "registerContentObserver failed!", ex);
        }
    }

    private void resetStatus() {
        if (PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "resetStatus.");
        }
        animationBeforePsm = -1;
        // Persisted -1 tells a later start that nothing is saved.
        putInt("unlock_enter_launcher_animation", -1);
        userOperationDuringPsm = false;
        putBool("user_operation_uela_during_psm", false);
        currentAnimation = -1;
        unregisterObserver();
    }

    private void unregisterObserver() {
        try {
            if (registered) {
                PemCore.appContext.getContentResolver().unregisterContentObserver(observer);
                registered = false;
            }
        } catch (Exception ex) {
            VLog.e("PEM_EMM", "unregisterContentObserver failed!", ex);
        }
    }

    @Override
    public PemItem start() {
        if (!running) {
            return this;
        }

        animationBeforePsm = getInt("unlock_enter_launcher_animation", -1);
        userOperationDuringPsm = getBool("user_operation_uela_during_psm", false);
        // -1 means nothing saved, so reset. A positive value means the mode was in effect with a
        // value to restore, so the observer resumes. 0 or other negatives have nothing to restore,
        // so no observer.
        if (animationBeforePsm == -1) {
            resetStatus();
        } else if (animationBeforePsm > 0) {
            loadParcelData();
        } else {
        unregisterObserver();
    }
        return this;
    }

    @Override
    public int[] getSlotIds() {
        return eventTypes;
    }

    @Override
    public void onQuit() {
        if (!running) {
            return;
        }
        if (PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "quit, mUnlockEnterLauncherAnimationBeforePsm = " + animationBeforePsm
                    + ", mUserOperationDuringPsm = " + userOperationDuringPsm);
        }
        // The saved value is copied before resetStatus overwrites it with -1. Unregistering inside
        // resetStatus happens before the write, so the restore is not seen as a user edit.
        // Example: saved 2 and no edit, so 2 is written back.
        if (animationBeforePsm > 0 && !userOperationDuringPsm) {
            int temp = animationBeforePsm;
            resetStatus();
            setAnimation(temp);
        } else {
            resetStatus();
        }
    }

    @Override
    public void onEnter() {
        if (!running) {
            return;
        }
        // A saved value from an earlier enter or from start must not be replaced by the current 0.
        if (animationBeforePsm != -1) {
            return;
        }
        animationBeforePsm = loadBaseData();
        putInt("unlock_enter_launcher_animation", animationBeforePsm);
        if (PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "enter, mUnlockEnterLauncherAnimationBeforePsm = " + animationBeforePsm);
        }
        if (animationBeforePsm > 0) {
            // Writing 0 before registering and reading the baseline afterwards keeps PEM's own
            // write from counting as a user edit.
            setAnimation(0);
            loadParcelData();
        } else {
            unregisterObserver();
        }
    }

    private void setAnimation(int value) {
        Settings.System.putInt(PemCore.appContext.getContentResolver(), "unlock_enter_launcher_animation", value);
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean read) throws IllegalArgumentException {

    }

    @Override
    public boolean onEvent(int type, int count, Object obj) {
        return true;
    }

    @Override
    public void setArg(String arg1, String arg2) throws IllegalArgumentException {

    }
}
