/*
 * Keeps a system setting in step with eco mode: entering eco mode turns the setting off, and
 * quitting turns it back on. onEnter reads the setting and saves its current value in the shared
 * item store under itemKey. If the value was on, onEnter then writes it off. onQuit compares the
 * live setting with the saved value and writes the saved value back if they differ. A content
 * observer registered in start() copies later changes of the setting into the store. It skips the
 * one change that onEnter's own write causes, which it detects through the changeByPem flag.
 */
package com.vivo.pem.eco;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public final class HoldScreenOn extends PemItem {

    /**
     * Never assigned, so getSlotIds returns null, loadItems registers this item in no bucket, and
     * dispatchEvent never reaches it.
     */
    private int[] slotIds = null;
    private final String tag = "PEM_ECO_HSO";
    private final String itemKey =  "eco_hso";
    private final String settingKey = "bbk_keep_screen_enable_setting";
    /**
     * Set by onEnter just before it turns the setting off. The observer's next onChange clears it
     * and returns, so that write does not replace the saved value with false.
     */
    private boolean changeByPem = false;

    private class ScreenSettingObserver extends ContentObserver {
        public ScreenSettingObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any positive value counts as on; a missing setting reads as 0, which is off.
            boolean newState = Settings.System.getInt(PemCore.appContext.getContentResolver(),
                    settingKey, 0) > 0 ? true : false;
            // The current value is the default, so when nothing is stored yet store equals
            // newState and nothing is written.
            boolean store = getBool(itemKey, newState);
            if (PemCore.isAndroid9) {
                VLog.v(tag, "onChange newState = " + newState + ", store = " + store
                        + ", mChangeByPem = " + changeByPem);
            }
            // Ignore the change caused by our own write in onEnter()
            if (changeByPem) {
                changeByPem = false;
                return;
            }
            // Once loaded, a change made by anyone other than onEnter updates the saved value.
            // onQuit then restores that latest choice instead of the value seen on entry.
            if (PemCore.loaded && store != newState) {
                putBool(itemKey, newState);
            }
        }
    }

    /**
     * Write failures are only logged, so onEnter and onQuit carry on without throwing.
     */
    private void setScreenOnSetting(boolean enalbe) {
        try {
            Settings.System.putInt(PemCore.appContext.getContentResolver(), settingKey, enalbe ? 1 : 0);
        } catch (Exception e) {
            VLog.e(tag, "Exception: ", e);
        }
    }

    /**
     * Configuration arg attributes are accepted and ignored.
     */
    @Override
    public void setArg(String key, String value) throws IllegalArgumentException {
    }

    @Override
    public void parseArgs(XmlPullParser xml, boolean isBoot) throws IllegalArgumentException {
    }

    @Override
    public int[] getSlotIds() {
        return slotIds;
    }

    /**
     * Events are accepted with no action; dispatchEvent ignores the result.
     */
    @Override
    public boolean onEvent(int type, int param, Object arguments) {
        return true;
    }

    @Override
    public void onEnter() {
        // enterEcoMode sets ecoEnabled only after calling every onEnter. This returns only when
        // eco mode is already on, which keeps the value saved earlier from being overwritten by
        // the already-forced off state.
        if (ecoEnabled) {
            return;
        }
        boolean enable = Settings.System.getInt(PemCore.appContext.getContentResolver(),
                settingKey, 0) > 0 ? true : false;
        // The value is saved before it is changed. Example: the setting is 1, so true is stored
        // and 0 is written; at quit the setting reads 0, store is true, they differ, and 1 is
        // written back.
        putBool(itemKey, enable);
        if (PemCore.isAndroid9) {
            VLog.v(tag, "enter enable = " + enable);
        }
        if (enable == true) {
            changeByPem = true;
            setScreenOnSetting(false);
        }
    }

    @Override
    public void onQuit() {
        boolean enable = Settings.System.getInt(PemCore.appContext.getContentResolver(),
                settingKey, 0) > 0 ? true : false;
        boolean store = getBool(itemKey, enable);
        if (PemCore.isAndroid9) {
            VLog.v(tag, "quit enable = " + enable + ", storeData = " + store);
        }
        // Writes only on a difference, so a setting already at the saved value triggers no
        // observer callback.
        if (store != enable) {
            setScreenOnSetting(store);
        }
    }

    @Override
    public PemItem start() {
        // -123 is a sentinel default, returned by getInt when the setting has no integer value.
        int result = Settings.System.getInt(PemCore.appContext.getContentResolver(),
                settingKey, -123);
        // The setting does not exist on this device
        if (result == -123) {
            // A non-running item is skipped by enterEcoMode, exitEcoMode and dispatchEvent. The
            // observer below is still registered.
            running = false;
        }
        ScreenSettingObserver observer =
                new ScreenSettingObserver(PemCore.getHandler());
        // With notifyForDescendants set to true, callbacks run on PemCore's handler.
        PemCore.appContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(settingKey), true, observer);
        return this;
    }
}
