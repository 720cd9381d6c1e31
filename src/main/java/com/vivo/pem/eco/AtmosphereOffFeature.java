/*
 * Turns the screen-off animation off during the mode and puts back the user's choice on quit.
 * onEnter stores the current state under BOEState_AtmosphereLightingScreenOff and disables the
 * animation if it was on. It also sets changedByPem so the observer skips the change PEM itself
 * causes. The observer registered in start keeps the stored value in step with user edits made
 * during the mode, so onQuit restores the latest user choice rather than the value at entry. start
 * must run before onEnter for those edits to be tracked.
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

public final class AtmosphereOffFeature extends PemItem {
    /**
     * No event slots; getSlotIds returns null.
     */
    private int[] eventTypes = null;
    /**
     * Set just before PEM's own write, so the next onChange consumes it instead of saving PEM's
     * value as the user's.
     */
    private boolean changedByPem = false;

    private class AtmosphereOffObserver extends ContentObserver {
        public AtmosphereOffObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            boolean curState = PemUtils2.isScreenOffAnimationEnabled();
            boolean storeData = getBool("BOEState_AtmosphereLightingScreenOff", curState);
            if(PemCore.isAndroid9) {
                VLog.v("ECO_AtmosphereLightingScreenOff", "onChange curState = " + curState + ", storeData = " + storeData + ", mChangeByPem = " + changedByPem);
            }
            // The flag is cleared by the first callback after it is set, whatever that callback
            // reads.
            if(changedByPem) {
                changedByPem = false;
            } else {
                // Stores only once PemCore.loaded is true and only on a difference. curState is
                // getBool's default, so a missing key reads as unchanged and nothing is written.
                if(PemCore.loaded && storeData != curState) {
                    putBool("BOEState_AtmosphereLightingScreenOff", curState);
                }
            }
        }
    }

    private void loadBaseData() {
        ContentResolver cr = PemCore.appContext.getContentResolver();
        if(cr == null) {
            return;
        }
        ContentObserver observer = new AtmosphereOffObserver(PemCore.getHandler());
        // notifyForDescendants is true, and nothing in this class unregisters the observer.
        cr.registerContentObserver(Settings.System.getUriFor(PemUtils2.screenOffAnimationKey), true, observer);
    }

    @Override
    public void onEnter() {
        // If ecoEnabled is already true, nothing is saved or switched.
        if (PemItem.ecoEnabled) {
            VLog.v("ECO_AtmosphereLightingScreenOff", "before Eco Mode has enter, skip");
            return;
        }
        boolean curState = PemUtils2.isScreenOffAnimationEnabled(); //get state by yourself
        putBool("BOEState_AtmosphereLightingScreenOff", curState); //save states of yours
        if(PemCore.isAndroid9) {
            VLog.v("ECO_AtmosphereLightingScreenOff", "save curState = " + curState);
        }

        // Only an enabled animation is switched off. If it is already off, no write happens,
        // changedByPem stays false and no callback needs skipping.
        if(curState) {
            changedByPem = true;
            PemUtils2.setScreenOffAnimation(false); //turn off
        }
    }

    @Override
    public int[] getSlotIds() {
        return eventTypes;
    }

    @Override
    public void onQuit() {
        boolean curState = PemUtils2.isScreenOffAnimationEnabled();
        boolean storeData = getBool("BOEState_AtmosphereLightingScreenOff", curState);//load data
        if(PemCore.isAndroid9) {
            VLog.v("ECO_AtmosphereLightingScreenOff", "quit, curState = " + curState + ", storeData = " + storeData);
        }

        // A missing key falls back to curState, which means no write. For example, stored true
        // with current false writes true back.
        if(storeData != curState) {
            PemUtils2.setScreenOffAnimation(storeData);//restore states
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
