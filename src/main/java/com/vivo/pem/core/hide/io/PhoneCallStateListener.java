/*
 * Turns telephony callbacks into shared state. Call state picks the uid stored in
 * StateBase.UNDER_PHONE_UID from the current or previous foreground state. Service state updates
 * the NR state, and signal strength is posted as a state message and handed to PemStateObserver.
 */
package com.vivo.pem.core.hide.io;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;

import vivo.util.VLog;

class PhoneCallStateListener extends PhoneStateListener {
    final PemStateObserver observer;

    PhoneCallStateListener(PemStateObserver pemStateObserver) {
        this.observer = pemStateObserver;
    }

    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // Cases 0, 1 and 2 match the TelephonyManager idle, ringing and off-hook values, and any
        // other value leaves UNDER_PHONE_UID unchanged.
        switch (state) {
            case 0:
                StateBase.UNDER_PHONE_UID = -1;
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "P idl, UNDER_UID = " + StateBase.UNDER_PHONE_UID);
                    return;
                }
                return;
            case 1:
                // When the in-call UI is the current package, the uid is taken from the previous
                // state instead.
                if ("com.android.incallui".equals(State.CSTATE.packageName)) {
                    StateBase.UNDER_PHONE_UID = State.PSTATE.uid;
                } else {
                    StateBase.UNDER_PHONE_UID = State.CSTATE.uid;
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "P rin, UNDER_UID = " + StateBase.UNDER_PHONE_UID + ", curName = " + State.CSTATE.packageName + ", preName = " + State.PSTATE.packageName);
                    return;
                }
                return;
            case 2:
                // Off-hook always uses the previous state's uid, whatever is current.
                StateBase.UNDER_PHONE_UID = State.PSTATE.uid;
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "P off, UNDER_UID = " + StateBase.UNDER_PHONE_UID + ", curName = " + State.CSTATE.packageName + ", preName = " + State.PSTATE.packageName);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void onServiceStateChanged(ServiceState serviceState) {
        // NR state is read from the service state only above API level 28, and is reset to -1
        // otherwise.
        if (PemCore.sdkVersion > 28) {
            PemUtils.updateNrState(serviceState);
        } else {
            PemCore.nrState = -1;
        }
    }

    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // getLevel gives the platform's coarse 0 to 4 bar level, which is posted under message
        // code 103.
        int tSimLevel = signalStrength.getLevel();
        if (PemCore.isAndroid9) {
            VLog.v("pem", "Cur Sim Level:" + tSimLevel);
        }
        PemStateObserver.postStateMessage(103, tSimLevel);
        PemStateObserver.noteSignalStrength(this.observer, signalStrength);
    }
}
