/*
 * Turns off the input-method key sound when eco mode is entered, and turns it back on at quit only
 * if this class was the one that turned it off. soundState is persisted under "user_key_sound": 0
 * means neutral, 2 means switched off here, and 1 means the user changed the sound while eco mode
 * was active. The observer keeps soundEnabled in step with the setting. start() must run before
 * onEnter/onQuit so the observer is registered and the persisted state is loaded.
 */
package com.vivo.pem.eco;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import org.xmlpull.v1.XmlPullParser;

import com.vivo.pem.core.PemCore;

public final class KeySoundController extends PemItem {
    private int[] modes = null;

    public boolean pendingSound = false;
    public boolean soundEnabled = false;
    /**
     * Stays -1 until start() loads the persisted value, which defaults to 0.
     */
    public int soundState = -1;
    /**
     * True only between onEnter and onQuit. Changes the observer sees in that window count as user
     * changes.
     */
    private boolean registered = false;
    private ContentResolver resolver;

    private class SoundSettingObserver extends ContentObserver {
        public SoundSettingObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            boolean enabled = false;
            if (Settings.System.getInt(PemCore.appContext.getContentResolver(),
                    "bbk_input_method_sound", 0) == 1) {
                enabled = true;
            }
            // This class's own writes do not reach this branch, because setSoundEnabled updates
            // soundEnabled before it writes the setting.
            if (soundEnabled != enabled) {
                soundEnabled = enabled;
                if (registered) {
                    soundState = 1;
                    putInt("user_key_sound", soundState);
                }
            }
        }
    }

    /**
     * Returns false when the requested state already matches the cached soundEnabled; otherwise it
     * persists soundState and returns true. Example: sound on with state 0; onEnter turns it off
     * and sets 2; onQuit turns it on again and sets 0.
     */
    public boolean setSoundEnabled(boolean enabled) {
        if (enabled == soundEnabled) {
            // The sound is already on but marked as a user change, so the mark is cleared without
            // touching the setting.
            if (enabled && soundState == 1) { //认为用户在eco过程中开启键盘音
                soundState = 0;
                putInt("user_key_sound", soundState);
            }
            return false;
        }
        // The sound is turned off only from the neutral state 0. With state 1 or 2, a disable
        // request leaves the setting alone but still persists the state.
        if (!enabled && soundState == 0) {
            soundEnabled = enabled;
            Settings.System.putInt(PemCore.appContext.getContentResolver(),
                    "bbk_input_method_sound", enabled ? 1 : 0);
            soundState = 2;
        } else if (enabled && soundState == 2) {
            soundEnabled = enabled;
            Settings.System.putInt(PemCore.appContext.getContentResolver(),
                    "bbk_input_method_sound", enabled ? 1 : 0);
            soundState = 0;
        } else if (enabled && soundState == 1) { //认为用户在eco过程中开启键盘音
            soundState = 0;
        }
        putInt("user_key_sound", soundState);
        return true;
    }

    @Override
    public PemItem start() {
        resolver = PemCore.appContext.getContentResolver();
        if (resolver != null)
            resolver.registerContentObserver(
                    Settings.System.getUriFor("bbk_input_method_sound"), true,
                    new SoundSettingObserver(PemCore.getHandler()));
        // Read after the observer is registered, so a change made in between is still seen by the
        // observer.
        soundEnabled = Settings.System.getInt(PemCore.appContext.getContentResolver(),
                "bbk_input_method_sound", 0) == 1;
        soundState = getInt("user_key_sound", 0);
        return this;
    }

    @Override
    public int[] getSlotIds() {
        return modes;
    }

    @Override
    public void onEnter() {
        if (!registered) {
            registered = true;
        }
        setSoundEnabled(false);
    }

    @Override
    public void onQuit() {
        if (registered) {
            registered = false;
        }
        setSoundEnabled(true);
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
