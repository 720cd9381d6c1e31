/*
 * Turns the power_sleep_mode_enabled system setting on when the mode is entered and off when it
 * quits, unless the user has taken control. sleepModeState, persisted under user_sleep_mode, is 0
 * when PEM may switch the setting, 2 after PEM turned it on, and 1 after the observer saw an
 * outside change during the mode. setSleepMode writes the setting only on the 0 to on and 2 to off
 * transitions, so a user's own choice is not reversed. start registers the observer and loads both
 * values, and should run before onEnter.
 */
package com.vivo.pem.eco;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import org.xmlpull.v1.XmlPullParser;

import com.vivo.pem.core.PemCore;

public final class PowerSleepFeature extends PemItem {
    private int[] eventTypes = null;
    private ContentResolver contentResolver;
    public boolean sleepModeRequested = false;
    public boolean sleepModeEnabled = false;
    public int sleepModeState = -1;
    private boolean observing = false;

    /**
     * Returns false when the request matches sleepModeEnabled, and true otherwise even if nothing
     * was written. Trace: from state 0, enter writes 1 and moves to 2; quit from 2 writes 0 and
     * returns to 0. If the user switched it during the mode, state is 1 and quit only resets the
     * state to 0.
     */
    public boolean setSleepMode(boolean enabled) {
            if(enabled == sleepModeEnabled) {
                // Nothing to switch, but a user-owned state 1 is still cleared on turn-off so the
                // next enter can act.
                if(!enabled && sleepModeState == 1) {
                    sleepModeState = 0;
                    putInt("user_sleep_mode", sleepModeState);
                }
                return false;
            }
            // sleepModeEnabled is updated before the write, so the observer's callback for PEM's
            // own write finds no difference and does not mark state 1.
            if(enabled && sleepModeState == 0) {
                sleepModeEnabled = enabled;
                Settings.System.putInt(PemCore.appContext.getContentResolver(), "power_sleep_mode_enabled", enabled?1:0);
                sleepModeState = 2;
            }
            else if(!enabled && sleepModeState == 2) {
                sleepModeEnabled = enabled;
                Settings.System.putInt(PemCore.appContext.getContentResolver(), "power_sleep_mode_enabled", enabled?1:0);
                sleepModeState = 0;
            }
            else if(!enabled && sleepModeState == 1) {
                sleepModeState = 0;
            }
            // Persisted on every path past the early return, even when no branch matched.
            putInt("user_sleep_mode", sleepModeState);
            return true;
        }

    private class SleepModeObserver extends ContentObserver {
        public SleepModeObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            ContentResolver cr = PemCore.appContext.getContentResolver();
            boolean enabled = Settings.System.getInt(cr, "power_sleep_mode_enabled", 0) ==  1;
            if(sleepModeEnabled != enabled) {
                sleepModeEnabled = enabled;
                // Outside the mode, changes only update sleepModeEnabled; only while observing do
                // they hand control to the user.
                if(observing) {
                    sleepModeState = 1;
                    putInt("user_sleep_mode", sleepModeState);
                }
            }
        }
    }

    @Override
    public void onEnter() {
        if(!observing) {
            observing = true;
        }
        setSleepMode(true);
    }

    @Override
    public PemItem start() {
        contentResolver = PemCore.appContext.getContentResolver();
        if(contentResolver != null) {
            contentResolver.registerContentObserver(Settings.System.getUriFor("power_sleep_mode_enabled"), true, new SleepModeObserver(PemCore.getHandler()));
        }
        // Reads the live setting (absent means off) so setSleepMode compares against reality; the
        // state defaults to 0 when nothing was persisted.
        sleepModeEnabled = Settings.System.getInt(PemCore.appContext.getContentResolver(), "power_sleep_mode_enabled", 0) == 1;
        // load pem store data
        sleepModeState = getInt("user_sleep_mode", 0);
        return this;
    }

    @Override
    public int[] getSlotIds() {
        return eventTypes;
    }

    @Override
    public void onQuit() {
        if(observing) {
            observing = false;
        }
        setSleepMode(false);
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean read) throws  IllegalArgumentException {

    }

    @Override
    public boolean onEvent(int type, int count, Object obj) {
        return true;
    }

    @Override
    public void setArg(String arg1, String arg2) throws IllegalArgumentException {

    }
}
