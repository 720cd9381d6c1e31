/*
 * Mutes touch sound effects during the mode and restores the user's setting on quit. onEnter saves
 * the current state under BOEState_TouchSound and turns effects off if they were on, setting
 * changedByPem so the observer ignores that write. The observer registered in start on
 * sound_effects_enabled records any later user change into the stored value. onQuit therefore
 * restores what the user last chose. start has to run first for user changes to be captured.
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

public final class TouchSoundFeature extends PemItem {
    /**
     * Null event list; the feature reacts to no events.
     */
    private int[] eventTypes = null;
    /**
     * Lets the observer tell PEM's own write apart from a user change.
     */
    private boolean changedByPem = false;

    private class TouchSoundObserver extends ContentObserver {
        public TouchSoundObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            boolean curState = PemUtils2.isSoundEffectsEnabled();
            boolean storeData = getBool("BOEState_TouchSound", curState);
            if(PemCore.isAndroid9) {
                VLog.v("ECO_TouchSound", "onChange curState = " + curState + ", storeData = " + storeData + ", mChangeByPem = " + changedByPem);
            }
            // The first callback after PEM's write is dropped and clears the flag, whatever it
            // reads.
            if(changedByPem) {
                changedByPem = false;
            } else {
                // Saves a user change only after PemCore.loaded and only on a difference; a
                // missing key defaults to curState and is not written.
                if(PemCore.loaded && storeData != curState) {
                    putBool("BOEState_TouchSound", curState);
                }
            }
        }
    }

    private void loadBaseData() {
        ContentResolver cr = PemCore.appContext.getContentResolver();
        if(cr == null) {
            return;
        }
        ContentObserver observer = new TouchSoundObserver(PemCore.getHandler());
        // Observes sound_effects_enabled with descendants; no code here unregisters it.
        cr.registerContentObserver(Settings.System.getUriFor("sound_effects_enabled"), true, observer);
    }

    @Override
    public void onEnter() {
        // With ecoEnabled already set, the stored value and the setting are left as they are.
        if (PemItem.ecoEnabled) {
            VLog.v("ECO_TouchSound", "before Eco Mode has enter, skip");
            return;
        }
        boolean curState = PemUtils2.isSoundEffectsEnabled(); //get state by yourself
        putBool("BOEState_TouchSound", curState); //save states of yours
        if(PemCore.isAndroid9) {
            VLog.v("ECO_TouchSound", "save curState = " + curState);
        }

        // Effects that are already off need no write, so the flag is not set and no callback is
        // skipped.
        if(curState) {
            changedByPem = true;
            PemUtils2.setSoundEffects(false); //turn off
        }
    }

    @Override
    public int[] getSlotIds() {
        return eventTypes;
    }

    @Override
    public void onQuit() {
        boolean curState = PemUtils2.isSoundEffectsEnabled();
        boolean storeData = getBool("BOEState_TouchSound", curState);//load data
        if(PemCore.isAndroid9) {
            VLog.v("ECO_TouchSound", "quit, curState = " + curState + ", storeData = " + storeData);
        }

        // Example: stored true and current false writes true back; a missing key reads as current,
        // so nothing is written.
        if(storeData != curState) {
            PemUtils2.setSoundEffects(storeData);//restore states
        }
    }

    @Override
    public PemItem start() {
        loadBaseData();
        return this;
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
