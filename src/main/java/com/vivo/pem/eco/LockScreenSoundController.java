/*
 * Saves the lock-screen sound setting under "BOEState_LockScreenSound" when eco mode is entered,
 * turns the sound off, and restores the saved value on quit. The observer stays registered from
 * start() onward and copies user changes into the saved value. It skips the single change caused
 * by this class's own write, which it detects through changedByPem. When ecoEnabled is already
 * set, onEnter leaves both the saved value and the setting untouched.
 */
package com.vivo.pem.eco;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;

public final class LockScreenSoundController extends PemItem {
    private int[] modes = null;
    /**
     * Set just before this class disables the sound; the next observer callback consumes and
     * clears it.
     */
    private boolean changedByPem = false;

    private class LockScreenSoundObserver extends ContentObserver {
        public LockScreenSoundObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            boolean curState = PemUtils2.isLockscreenSoundsEnabled();
            // Defaulting to the current state makes a missing key read as "no difference", so
            // nothing is written.
            boolean storeData = getBool("BOEState_LockScreenSound", curState);
            if (PemCore.isAndroid9) {
                VLog.v("ECO_LockScreenSound", "onChange curState = "
                        + curState + ", storeData = " + storeData
                        + ", mChangeByPem = " + changedByPem);
            }

            if (changedByPem) {
                changedByPem = false;
                return;
            }
            // Only after PemCore.loaded. Example: saved true and the sound off during eco; the
            // user turns it on (already saved true, no write), then off again, which saves false,
            // so quit leaves it off.
            if (PemCore.loaded && storeData != curState) {
                putBool("BOEState_LockScreenSound", curState);
            }
        }
    }

    private void loadBaseData() {
        ContentResolver resolver = PemCore.appContext.getContentResolver();
        if (resolver != null) {
            LockScreenSoundObserver observer = new LockScreenSoundObserver(PemCore.getHandler());
            resolver.registerContentObserver(Settings.System.getUriFor("lockscreen_sounds_enabled"),
                    true, observer);
        }
    }

    @Override
    public PemItem start() {
        loadBaseData();
        return this;
    }

    @Override
    public int[] getSlotIds() {
        return modes;
    }

    @Override
    public void onEnter() {
        if (ecoEnabled) {
            VLog.v("ECO_LockScreenSound", "before Eco Mode has enter, skip");
            return;
        }
        boolean curState = PemUtils2.isLockscreenSoundsEnabled();
        // The original state is saved before it is changed, so onQuit can restore it.
        putBool("BOEState_LockScreenSound", curState);
        if (PemCore.isAndroid9)
            VLog.v("ECO_LockScreenSound", "save curState = " + curState);

        if (curState) {
            changedByPem = true;
            PemUtils2.setLockscreenSounds(false);
        }
    }

    @Override
    public void onQuit() {
        boolean curState = PemUtils2.isLockscreenSoundsEnabled();
        boolean storeData = getBool("BOEState_LockScreenSound", curState);
        if (PemCore.isAndroid9)
            VLog.v("ECO_LockScreenSound", "quit, curState = " + curState + ", storeData = "
                    + storeData);

        // The setting is written only when it differs from the saved value, which avoids a
        // redundant change notification.
        if (storeData != curState) {
            PemUtils2.setLockscreenSounds(storeData);
        }
    }

    @Override
    public boolean onEvent(int msg, int paramsArg, Object objArg) {
        return true;
    }

    @Override
    public void setArg(String val1, String val2)
            throws IllegalArgumentException {

    }

    @Override
    public void parseArgs(XmlPullParser xmlPullParser, boolean service)
            throws IllegalArgumentException {
    }
}
