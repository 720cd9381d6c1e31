/*
 * On onEnter, saves the system global_animation_color_fade_style setting and writes -1 to it. On
 * onQuit, writes the saved style back unless the stored user-operation flag is set. The saved
 * style and that flag are persisted through putInt and putBool, so start() can resume after a
 * restart: it resets, re-registers the settings observer, or drops it, depending on the stored
 * value. The value -10300 marks that nothing is saved, both in the field and in the store.
 */
package com.vivo.pem.eco;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import org.xmlpull.v1.XmlPullParser;

import com.vivo.pem.core.PemCore;
import vivo.util.VLog;

public final class FadeAnimationController extends PemItem {
    /**
     * Never assigned in this class, so getSlotIds always returns null.
     */
    private int[] fadeStyles = null;

    int mScreenOnOrOffAnimation = -10300;
    boolean mUserOperationDuringEco = false;
    int mCurScreenOnOrOffAnimation = -1;
    boolean mObserverRegistered = false;
    /**
     * Observer callbacks run on EcoModeMonitor's looper.
     */
    private ContentObserver mSettingsObserver = new ScreenOnOffObserver(this, new Handler(EcoModeMonitor.getLooper()));

    /**
     * Returns -1 when there is no context or the setting is absent.
     */
    final int loadBaseData() {
        int ret = -1;
        if(PemCore.appContext != null) {
            ret = Settings.System.getInt(PemCore.appContext.getContentResolver(), "global_animation_color_fade_style", -1);
            if(PemCore.isAndroid9) {
                VLog.i("PEM_EMM", "numAnimation: " + ret);
            }
        }

        return ret;
    }

    /**
     * The flag prevents double registration. If registering throws, the flag stays false so a
     * later call retries. A successful registration also records the current setting in
     * mCurScreenOnOrOffAnimation.
     */
    private void loadParcelData() {
        try {
            if (!mObserverRegistered) {
                PemCore.appContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("global_animation_color_fade_style"), false, mSettingsObserver);
                mCurScreenOnOrOffAnimation = loadBaseData();
                if(PemCore.isAndroid9) {
                    VLog.i("PEM_EMM", "registerContentObserver, mCurScreenOnOrOffAnimation = " + mCurScreenOnOrOffAnimation);
                }
                mObserverRegistered = true;
            }
        } catch (Exception e) {
            if(PemCore.isAndroid9) {
                VLog.e("PEM_EMM", "registerContentObserver failed!", e);
            }
        }
    }

    /**
     * Clears both fields and their persisted copies, so a later start() reads -10300 and resets
     * again instead of restoring anything.
     */
    private void resetStatus() {
        if(PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "resetStatus.");
        }
        mScreenOnOrOffAnimation = -10300;
        putInt("global_animation_color_fade_style", mScreenOnOrOffAnimation);
        mUserOperationDuringEco = false;
        putBool("user_operation_soooa_during_eco", mUserOperationDuringEco);
        mCurScreenOnOrOffAnimation = -1;
        unregisterFadeObserver();
    }

    private void unregisterFadeObserver() {
        try {
            if (mObserverRegistered) {
                PemCore.appContext.getContentResolver().unregisterContentObserver(mSettingsObserver);
                mObserverRegistered = false;
            }
        } catch (Exception e) {
            if(PemCore.isAndroid9) {
                VLog.e("PEM_EMM", "unregisterContentObserver failed!", e);
            }
        }
    }

    @Override
    public PemItem start() {
        // Does nothing unless running is set; onQuit and onEnter check it the same way.
        if(!running){
            return this;
        }

        mScreenOnOrOffAnimation = getInt("global_animation_color_fade_style", -10300);
        mUserOperationDuringEco = getBool("user_operation_soooa_during_eco", false);
        // Example: a stored 2 re-registers the observer, a stored -1 drops it, and a stored -10300
        // clears everything.
        if (mScreenOnOrOffAnimation == -10300) {
            resetStatus();
        } else if (mScreenOnOrOffAnimation > -1) {
            loadParcelData();
        } else {
            unregisterFadeObserver();
        }
        return this;
    }

    @Override
    public int[] getSlotIds() {
        return fadeStyles;
    }

    @Override
    public void setArg(String key, String value) throws IllegalArgumentException {

    }

    @Override
    public void parseArgs(XmlPullParser source, boolean update) throws IllegalArgumentException {

    }

    /**
     * Returns true for every event without acting on it.
     */
    @Override
    public boolean onEvent(int what, int arg1, Object arg2) {
        return true;
    }

    @Override
    public void onQuit() {
        if(!running){
            return;
        }

        if(PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "quit, mScreenOnOrOffAnimation = " + mScreenOnOrOffAnimation + ", mUserOperationDuringEco = " + mUserOperationDuringEco);
        }
        if (mScreenOnOrOffAnimation > -1 && !mUserOperationDuringEco) {
            // The local copy is kept because resetStatus overwrites the field with -10300.
            // resetStatus also unregisters the observer before the saved style is written back.
            int curScreenOnOrOffAnimation = mScreenOnOrOffAnimation;
            resetStatus();
            setSystemFadeStyle(curScreenOnOrOffAnimation);
        } else {
            resetStatus();
        }
    }

    @Override
    public void onEnter() {
        if(!running){
            return;
        }
        // Saves only once. Otherwise a second onEnter, made after -1 was written, would save -1
        // and lose the real style. Example: setting 3 is saved and -1 written; a later onEnter
        // sees 3 and returns.
        if (mScreenOnOrOffAnimation != -10300) {
            return;
        }
        mScreenOnOrOffAnimation = loadBaseData();
        putInt("global_animation_color_fade_style", mScreenOnOrOffAnimation);
        if(PemCore.isAndroid9) {
            VLog.i("PEM_EMM", "enter, mScreenOnOrOffAnimation = " + mScreenOnOrOffAnimation);
        }
        if (mScreenOnOrOffAnimation > -1) {
            // Writing -1 before registering means the snapshot taken in loadParcelData reads -1
            // when the write succeeds.
            setSystemFadeStyle(-1);
            loadParcelData();
        } else {
            unregisterFadeObserver();
        }
    }

    /**
     * Skipped when there is no context. Failures are only logged, so the setting may keep its old
     * value.
     */
    private void setSystemFadeStyle(int style) {
        try {
            if(PemCore.appContext != null) {
                Settings.System.putInt(PemCore.appContext.getContentResolver(), "global_animation_color_fade_style", style);
            }
        } catch (Exception e) {
            if(PemCore.isAndroid9) {
                VLog.e("PEM_EMM", "Exception: " + e.toString());
            }
        }
    }
}
