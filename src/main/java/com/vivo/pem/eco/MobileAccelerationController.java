/*
 * Saves the mobile data acceleration switch, read from NetworkManager, when eco mode is entered,
 * turns it off, and restores it on quit. dataNetworkOn caches the last state seen and is set up in
 * loadBaseData. The observer ignores notifications that do not change that cache. After an
 * accepted change it skips one callback if changedByPem marks it as this class's own write;
 * otherwise it copies the user's change into "BOEMobileAcceleration" once PemCore.loaded is set.
 */
package com.vivo.pem.eco;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.alarm.NetworkManager;

public final class MobileAccelerationController extends PemItem {
    /**
     * Set just before this class disables acceleration; the next observer callback that sees a
     * real change consumes it.
     */
    private boolean changedByPem = false;
    private int[] modes = null;
    protected ContentResolver resolver = null;
    /**
     * Cached switch state; onEnter saves this value instead of reading the switch again.
     */
    private boolean dataNetworkOn = false;

    private class MobileAccelerationObserver extends ContentObserver {
        public MobileAccelerationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            boolean curState = NetworkManager.getInstance(PemCore.appContext).isSlaEnabled();
            // Repeated notifications with no real state change stop here, so they neither clear
            // changedByPem nor touch the saved value.
            if (dataNetworkOn == curState) {
                return;
            } else {
                dataNetworkOn = curState;
            }
            // Defaulting to the current state makes a missing key count as equal, so nothing is
            // written.
            boolean storeData = getBool("BOEMobileAcceleration", curState);
            if (PemCore.isAndroid9) {
                VLog.v("ECO_MA", "onChange curState = " + curState + ", storeData = " + storeData
                        + ", mChangeByPem = " + changedByPem
                        + ", mCurDataNetwork = " + dataNetworkOn);
            }

            if (changedByPem) {
                changedByPem = false;
                return;
            }

            // Example: saved true and eco turned it off; the user turns it back on during eco
            // (same as saved, no write), then off again (saved false), so quit does not restore
            // it.
            if (PemCore.loaded && storeData != curState) {
                putBool("BOEMobileAcceleration", curState);
            }
        }
    }

    private void loadBaseData() {
        // The resolver is fetched only once and kept in the field for later calls.
        if (resolver == null) {
            resolver = PemCore.appContext.getContentResolver();
        }
        if (resolver != null) {
            MobileAccelerationObserver observer = new MobileAccelerationObserver(
                    PemCore.getHandler());
            // Watches the global "use_data_network_accelerate" setting, which is where changes are
            // expected to be signalled.
            resolver.registerContentObserver(Settings.Global.getUriFor("use_data_network_accelerate"),
                    true, observer);
            // 初始化dataNetworkOn
            dataNetworkOn = NetworkManager.getInstance(PemCore.appContext).isSlaEnabled();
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
            VLog.v("ECO_MA", "before Eco Mode has enter, skip");
            return;
        }
        // Saves the cached state, so the switch must have been read in loadBaseData first, meaning
        // start() must have run.
        putBool("BOEMobileAcceleration", dataNetworkOn);
        if (PemCore.isAndroid9)
            VLog.v("ECO_MA", "save curState = " + dataNetworkOn);
        if (dataNetworkOn) {
            // The flag is raised before the write so the resulting observer callback is not taken
            // for a user change.
            changedByPem = true;
            NetworkManager.getInstance(PemCore.appContext).enableSla(false);
        }
    }

    @Override
    public void onQuit() {
        boolean curState = NetworkManager.getInstance(PemCore.appContext).isSlaEnabled();
        // Defaults to the current state, so if nothing was saved, quit changes nothing.
        boolean storeData = getBool("BOEMobileAcceleration", curState);

        if (PemCore.isAndroid9) {
            VLog.v("ECO_MA", "quit, curState = " + curState + ", storeData = " + storeData);
        }
        if (storeData != curState) {
            NetworkManager.getInstance(PemCore.appContext).enableSla(storeData);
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
