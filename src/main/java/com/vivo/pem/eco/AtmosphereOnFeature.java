/*
 * Keeps the screen-on animation disabled while the mode is active and restores the user's setting
 * on quit. onEnter saves the live state under BOEState_AtmosphereLightingScreenOn, then turns the
 * animation off if needed, marking changedByPem first. The observer from start skips that one
 * PEM-made change and records any later user change, so onQuit writes back the most recent user
 * value. The observer is only registered by start, so start has to precede onEnter.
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

public final class AtmosphereOnFeature extends PemItem {
    /**
     * getSlotIds hands back this null, so the feature has no events.
     */
    private int[] eventTypes = null;
    /**
     * Marks PEM's own toggle so the observer's next callback does not overwrite the saved user
     * value.
     */
    private boolean changedByPem = false;

    private class AtmosphereOnObserver extends ContentObserver {
        public AtmosphereOnObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            boolean curState = PemUtils2.isScreenOnAnimationEnabled();
            boolean storeData = getBool("BOEState_AtmosphereLightingScreenOn", curState);
            if(PemCore.isAndroid9) {
                VLog.v("ECO_AtmosphereLightingScreenOn", "onChange curState = " + curState + ", storeData = " + storeData + ", mChangeByPem = " + changedByPem);
            }
            // Consumed by the first callback after PEM's write, regardless of what that callback
            // reads.
            if(changedByPem) {
                changedByPem = false;
            } else {
                // Changes arriving before PemCore.loaded, or equal to the stored value, are not
                // saved. With curState as the default, an absent key never triggers a write.
                if(PemCore.loaded && storeData != curState) {
                    putBool("BOEState_AtmosphereLightingScreenOn", curState);
                }
            }
        }
    }

    private void loadBaseData() {
        ContentResolver cr = PemCore.appContext.getContentResolver();
        if(cr == null) {
            return;
        }
        ContentObserver observer = new AtmosphereOnObserver(PemCore.getHandler());
        // Observes the key named by PemUtils2.screenOnAnimationKey, including descendant URIs;
        // this class never unregisters it.
        cr.registerContentObserver(Settings.System.getUriFor(PemUtils2.screenOnAnimationKey), true, observer);
    }

    @Override
    public void onEnter() {
        // An already-set ecoEnabled leaves both the stored value and the setting untouched.
        if (PemItem.ecoEnabled) {
            VLog.v("ECO_AtmosphereLightingScreenOn", "before Eco Mode has enter, skip");
            return;
        }
        boolean curState = PemUtils2.isScreenOnAnimationEnabled(); //get state by yourself
        putBool("BOEState_AtmosphereLightingScreenOn", curState); //save states of yours
        if(PemCore.isAndroid9) {
            VLog.v("ECO_AtmosphereLightingScreenOn", "save curState = " + curState);
        }

        // No write when the animation is already off, so the flag is set only when a callback will
        // really follow.
        if(curState) {
            changedByPem = true;
            PemUtils2.setScreenOnAnimation(false); //turn off
        }
    }

    @Override
    public int[] getSlotIds() {
        return eventTypes;
    }

    @Override
    public void onQuit() {
        boolean curState = PemUtils2.isScreenOnAnimationEnabled();
        boolean storeData = getBool("BOEState_AtmosphereLightingScreenOn", curState);//load data
        if(PemCore.isAndroid9) {
            VLog.v("ECO_AtmosphereLightingScreenOn", "quit, curState = " + curState + ", storeData = " + storeData);
        }

        // Writes back only on a mismatch. If the user turned it on during the mode, the observer
        // stored true, current is true, and nothing is written.
        if(storeData != curState) {
            PemUtils2.setScreenOnAnimation(storeData);//restore states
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
