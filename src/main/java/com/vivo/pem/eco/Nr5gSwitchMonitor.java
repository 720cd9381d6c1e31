/*
 * Turns off 5G (NR) on SIM slots 0 and 1 for eco mode and turns them back on when it ends. onEnter
 * saves each slot's current switch state in nrStates and then disables both slots. onQuit asks to
 * enable them again, based on the saved and live states. Both reads and writes go through the
 * phone service's telephony API, and any failure is only logged.
 */
package com.vivo.pem.eco;

import android.content.Context;
import android.os.ServiceManager;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.VivoTelephonyApiParams;

import com.vivo.pem.core.OverseasHelper;
import com.vivo.pem.core.PemCore;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public final class Nr5gSwitchMonitor extends PemItem {
    private int[] levels = null;
    /**
     * Indexed by slot id 0 and 1, and held only in memory; before any onEnter both entries are
     * false.
     */
    private boolean[] nrStates = new boolean[2];

    @Override
    public void onEnter() {
        nrStates[0] = getNrSwitchState(0);
        nrStates[1] = getNrSwitchState(1);
        set5GStatus(false);
    }

    @Override
    public void onQuit() {
        set5GStatus(true);
    }

    private boolean getNrSwitchState(int slotId) {
        String state = "";
        try {
            Context context = PemCore.appContext;
            ITelephony telephony = ITelephony.Stub.asInterface(ServiceManager.getService("phone"));
            VivoTelephonyApiParams params = new VivoTelephonyApiParams("API_TAG_getNRSwitchState");
            params.put("slotId", slotId);
            VivoTelephonyApiParams result = OverseasHelper.callVivoTelephony(telephony, params);
            if (result != null) {
                state = result.getAsString("response");
            } else {
                VLog.d("ECO_5G", "getSlotStatus:" + slotId + ", result is null");
            }
            VLog.d("ECO_5G", "get5GStatus,sloId:" + slotId + ",status:" + state);
        } catch (Exception e) {
            VLog.d("ECO_5G", "get5GStatus exception " + e.toString());
        }
        // Only the response string "1" counts as on, so a null result or an exception reads as
        // off.
        return "1".equals(state);
    }

    private void setNrSwitchState(int status, int slotId) {
        try {
            VivoTelephonyApiParams params = new VivoTelephonyApiParams("API_TAG_setNrSwitchState");
            Context context = PemCore.appContext;
            ITelephony telephony = ITelephony.Stub.asInterface(ServiceManager.getService("phone"));
            params.put("slotId", slotId);
            params.put("enable", status);
            OverseasHelper.callVivoTelephony(telephony, params);
            VLog.d("ECO_5G", "set5GStatus,sloId:" + slotId + ",enable:" + status);
        } catch (Exception e) {
            VLog.d("ECO_5G", "set5GStatus exception " + e.toString());
        }
    }

    // When enabling, compares the live state with the saved one; when disabling, the saved state with false.
    private void setNrState(int slotId, boolean state) {
        // Disabling: with saved true it sends 0, with saved false it skips. Enabling: with saved
        // true and live false it sends 1; with saved false and live false it skips, since the two
        // match.
        boolean nrState = state ? getNrSwitchState(slotId) : nrStates[slotId];
        if (nrState == (state ? nrStates[slotId] : state)) {
            return;
        }
        setNrSwitchState(state ? 1 : 0, slotId);
    }

    private void set5GStatus(boolean status) {
        VLog.d("ECO_5G", "set5Gstatus:" + status);
        // Slots are handled one after the other, so a failure on slot 0 does not stop slot 1.
        setNrState(0, status);
        setNrState(1, status);
    }

    @Override
    public PemItem start() {
        return this;
    }

    @Override
    public void setArg(String name, String value) throws IllegalArgumentException {
    }

    @Override
    public int[] getSlotIds() {
        return levels;
    }

    @Override
    public void parseArgs(XmlPullParser xpp, boolean isOverride) throws IllegalArgumentException {
    }

    @Override
    public boolean onEvent(int event, int arg, Object obj) {
        return true;
    }
}
