/*
 * Sets the enter/exit app animation setting to 0 during the mode and restores it afterwards unless
 * the user changed it meanwhile. onEnter saves the pre-mode value in a field and via putInt,
 * writes 0, and registers an ExitAppObserver. The observer sets userOperationDuringPsm when the
 * setting moves away from currentAnimation. start reloads the saved value and flag, so this state
 * survives a restart, and re-registers the observer. onQuit writes the saved value back only if it
 * is positive and the user left the setting alone, then clears everything with resetStatus.
 */
package com.vivo.pem.eco;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

import com.vivo.pem.core.PemCore;

public final class ExitAppAnimationFeature extends PemItem {
    private int[] eventTypes = null;
    /**
     * -1 means nothing saved. A positive value is restored on quit. 0 means the animation was
     * already off, so there is nothing to restore.
     */
    private int animationBeforePsm = -1;
    /**
     * Package-private so ExitAppObserver can set it; persisted under
     * user_operation_eeaa_during_psm.
     */
    boolean userOperationDuringPsm = false;
    /**
     * Baseline the observer compares new readings against; -1 when not registered.
     */
    int currentAnimation = -1;
    boolean registered = false;
    /**
     * One instance is reused, so the same object can be registered and unregistered.
     */
    private final ContentObserver observer = new ExitAppObserver(this, new Handler(EcoModeMonitor.getLooper()));

    final int loadBaseData() {
        // Reads 3 when the setting is absent.
        return Settings.System.getInt(PemCore.appContext.getContentResolver(), "enter_exit_app_animation", 3);
    }

    private void loadParcelData() {
        try {
            // The registered flag keeps the observer from being added twice.
            if (!registered) {
                PemCore.appContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("enter_exit_app_animation"), false, observer);
                currentAnimation = loadBaseData();
                if (PemCore.isAndroid9) {
                    VLog.i("PEM_EMM", "registerContentObserver, mCurEnterExitAppAnimation = " + currentAnimation);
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
        // Persisting -1 lets a later start see that nothing is saved.
        putInt("enter_exit_app_animation", -1);
        userOperationDuringPsm = false;
        putBool("user_operation_eeaa_during_psm", false);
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

        animationBeforePsm = getInt("enter_exit_app_animation", -1);
        userOperationDuringPsm = getBool("user_operation_eeaa_during_psm", false);
        // -1 resets everything. A positive value means the mode was left active with a value to
        // restore, so the observer watches again. 0 or any other negative has nothing to restore,
        // so no observer is kept.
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
            VLog.i("PEM_EMM", "quit, mEnterExitAppAnimationBeforePsm = " + animationBeforePsm + ", mUserOperationDuringPsm = " + userOperationDuringPsm);
        }
        // temp keeps the saved value because resetStatus sets the field to -1. resetStatus also
        // unregisters first, so the restore write is not counted as a user change. Example: saved
        // 3 and no user change, so 3 is written back.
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
        // A saved value means the mode was already entered or reloaded by start. Returning here
        // keeps the current 0 from replacing it.
        if (animationBeforePsm != -1) {
        return;
    }
        animationBeforePsm = loadBaseData();
        putInt("enter_exit_app_animation", animationBeforePsm);
        if (PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "enter, mEnterExitAppAnimationBeforePSM = " + animationBeforePsm);
        }
        if (animationBeforePsm > 0) {
            // 0 is written before the observer registers and currentAnimation is read afterwards,
            // so PEM's own write becomes the baseline rather than a user change.
            setAnimation(0);
            loadParcelData();
        } else {
            unregisterObserver();
        }
    }

    private void setAnimation(int value) {
        Settings.System.putInt(PemCore.appContext.getContentResolver(), "enter_exit_app_animation", value);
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
