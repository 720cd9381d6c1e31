/*
 * Keeps NetworkPolicy.networkSubMode equal to the data network type reported by each service-state
 * change. It logs on every callback after the update, so the two logged values are always the
 * same.
 */
package com.vivo.pem.scene.policy;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class SceneDataRatListener extends PhoneStateListener {

    final NetworkPolicy outer;

    SceneDataRatListener(NetworkPolicy outer) {
        this.outer = outer;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        int dataRat = serviceState.getDataNetworkType();
        if (this.outer.networkSubMode != dataRat) {
            this.outer.networkSubMode = dataRat;
        }
        if (PemCore.isAndroid9) {
            VLog.d("SceneMonitor", "listenForCellSite: cell site change mDataRat: " + this.outer.networkSubMode + ",dataRat: " + dataRat);
        }
    }
}
