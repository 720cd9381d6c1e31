/*
 * Keeps NetworkPolicy.networkSubMode equal to the data network type of one subscription. The id is
 * passed to the PhoneStateListener constructor, and each callback logs after the update, so both
 * logged values match.
 */
package com.vivo.pem.scene.policy;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class SceneSubIdDataRatListener extends PhoneStateListener {

    final NetworkPolicy outer;

    SceneSubIdDataRatListener(NetworkPolicy outer, Integer subId) {
        super(subId);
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
