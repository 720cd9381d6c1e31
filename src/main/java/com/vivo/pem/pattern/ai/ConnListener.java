/*
 * Tracks the awareness service connection for AiAbilityManager. Each connect or disconnect event
 * sets the manager's connected flag first, then relays the service name to every listener added
 * through addConnListener.
 */
package com.vivo.pem.pattern.ai;

import com.vivo.aisdk.awareness.ipc.IPCConnListener;
import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class ConnListener implements IPCConnListener {

    final AiAbilityManager manager;

    ConnListener(AiAbilityManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(String s) {
        if (PemCore.isAndroid9) {
            VLog.d("AiAbilityManager", "onServiceConnected s=" + s);
        }
        this.manager.connected = true;
        this.manager.connListeners.forEach(new ServiceConnectedConsumer(this, s));
    }

    @Override
    public void onServiceDisconnected(String s) {
        if (PemCore.isAndroid9) {
            VLog.d("AiAbilityManager", "onServiceDisconnected s=" + s);
        }
        this.manager.connected = false;
        this.manager.connListeners.forEach(new ServiceDisconnectedConsumer(this, s));
    }

}
