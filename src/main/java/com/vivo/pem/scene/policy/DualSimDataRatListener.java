/*
 * Follows the data radio technology for NetworkDualSimPolicy. Each service-state callback reads
 * the data network type and, if it differs from the policy's lastCellType, logs the old and new
 * values and stores the new one.
 */
package com.vivo.pem.scene.policy;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class DualSimDataRatListener extends PhoneStateListener {

    final NetworkDualSimPolicy outer;

    DualSimDataRatListener(NetworkDualSimPolicy outer) {
        this.outer = outer;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        int dataRat = serviceState.getDataNetworkType();
        // The comparison limits logging to real changes of the stored value.
        if (this.outer.lastCellType != dataRat) {
            if (PemCore.isAndroid9) {
                VLog.d("NetworkDualSimPly", "listenForCellSite: cell site change mDataRat: " + this.outer.lastCellType + ",dataRat: " + dataRat);
            }
            this.outer.lastCellType = dataRat;
        }
    }
}
