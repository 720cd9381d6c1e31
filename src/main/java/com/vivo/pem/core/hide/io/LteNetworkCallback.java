/*
 * Mirrors network availability for this callback into PemCore.stopped: true while a network is
 * available, false once one is lost.
 */
package com.vivo.pem.core.hide.io;

import android.net.ConnectivityManager;
import android.net.Network;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class LteNetworkCallback extends ConnectivityManager.NetworkCallback {
    final PemStateObserver observer;

    LteNetworkCallback(PemStateObserver pemStateObserver) {
        this.observer = pemStateObserver;
    }

    public void onAvailable(Network network) {
        if (PemCore.isAndroid9) {
            VLog.v("pem", "Lte onAvailable , net  is " + network);
        }
        PemCore.stopped = true;
    }

    public void onLost(Network network) {
        if (PemCore.isAndroid9) {
            VLog.v("pem", "Lte onLost , net  is " + network);
        }
        // The callback keeps no count of networks, so any single onLost clears the flag.
        PemCore.stopped = false;
    }
}
