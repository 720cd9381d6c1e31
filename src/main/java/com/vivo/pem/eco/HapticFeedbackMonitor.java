/*
 * Turns haptic feedback off for eco mode and puts the earlier state back afterwards. onEnter
 * stores the current state under BOEState_HapticFeedback and switches haptics off if they were on.
 * SoundEffectObserver updates that stored state when the user changes haptics during eco mode, and
 * onQuit restores the stored state if it differs from the live one. changedByEco lets the observer
 * skip the one change caused by eco mode's own switch-off.
 */
package com.vivo.pem.eco;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public final class HapticFeedbackMonitor extends PemItem {

    /**
     * Set only when onEnter turns haptics off, and cleared by the first observer callback after
     * that.
     */
    private boolean changedByEco = false;
    private int[] levels = null;

    private void loadBaseData() {
        ContentResolver resolver =  PemCore.appContext.getContentResolver();
        if (resolver != null) {
            // Watches haptic_feedback_enabled with descendants, and re-reads the haptic state
            // through PemUtils2. Each start() registers another observer.
            SoundEffectObserver soundEffectObserver = new SoundEffectObserver(PemCore.getHandler());
            resolver.registerContentObserver(Settings.System.getUriFor("haptic_feedback_enabled"),
                    true, soundEffectObserver);
        }
    }

    @Override
    public void onEnter() {
        // When ecoEnabled is set, nothing is saved or changed.
        if (ecoEnabled) {
            VLog.v("ECO_HapticFeedback", "before Eco Mode has enter, skip");
            return;
        }
        boolean curState = PemUtils2.isHapticFeedbackEnabled();
        putBool("BOEState_HapticFeedback", curState);
        if (PemCore.isAndroid9) {
            VLog.v("ECO_HapticFeedback", "save curState = " + curState);
        }
        if (curState) {
            changedByEco = true;
            PemUtils2.setHapticFeedback(false);
        }
    }

    @Override
    public boolean onEvent(int paramInt1, int paramInt2, Object paramObject) {
        return true;
    }

    @Override
    public PemItem start() {
        loadBaseData();
        return this;
    }

    @Override
    public int[] getSlotIds() {
        return levels;
    }

    @Override
    public void onQuit() {
        boolean curState = PemUtils2.isHapticFeedbackEnabled();
        // Defaults to the live state, so with nothing stored the quit changes nothing.
        boolean storeData = getBool("BOEState_HapticFeedback", curState);
        if (PemCore.isAndroid9) {
            VLog.v("ECO_HapticFeedback", "quit, curState = " + curState + ", storeData = " + storeData);
        }
        if (storeData != curState) {
            PemUtils2.setHapticFeedback(storeData);
        }
    }

    @Override
    public void setArg(String name, String value) throws IllegalArgumentException {
    }

    @Override
    public void parseArgs(XmlPullParser xpp, boolean isOverride) throws IllegalArgumentException {
    }

    private class SoundEffectObserver extends ContentObserver {
        public SoundEffectObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            boolean curState = PemUtils2.isHapticFeedbackEnabled();
            boolean storeData = getBool("BOEState_HapticFeedback", curState);
            if (PemCore.isAndroid9) {
                VLog.v("ECO_HapticFeedback", "onChange curState = " + curState + ", storeData = " + storeData + ", mChangeByPem = " + changedByEco);
            }

            // This consumes the notification caused by onEnter's own switch-off, so the saved
            // state is not overwritten with false.
            if (changedByEco) {
                changedByEco = false;
                return;
            }
            if (!PemCore.loaded) {
                return;
            }
            // For example, if haptics were off at enter (false stored) and the user turns them on,
            // true is stored, and onQuit then leaves them on.
            if (storeData != curState) {
                putBool("BOEState_HapticFeedback", curState);
            }
        }
    }
}
