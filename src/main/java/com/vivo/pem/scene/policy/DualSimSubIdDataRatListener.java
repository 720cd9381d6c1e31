/*
 * Follows the data radio technology of one subscription for NetworkDualSimPolicy. Each
 * service-state callback compares the data network type with the policy's lastCellType and, on a
 * difference, logs and stores it. This is the same work as the listener without an id.
 */
package com.vivo.pem.scene.policy;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class DualSimSubIdDataRatListener extends PhoneStateListener {

    final NetworkDualSimPolicy outer;

    DualSimSubIdDataRatListener(NetworkDualSimPolicy outer, Integer subId) {
        // The subscription id goes to the PhoneStateListener constructor, so callbacks concern
        // only that subscription.
        super(subId);
        this.outer = outer;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        int dataRat = serviceState.getDataNetworkType();
        if (this.outer.lastCellType != dataRat) {
            if (PemCore.isAndroid9) {
                VLog.d("NetworkDualSimPly", "listenForCellSite: cell site change mDataRat: " + this.outer.lastCellType + ",dataRat: " + dataRat);
            }
            this.outer.lastCellType = dataRat;
        }
    }
}
