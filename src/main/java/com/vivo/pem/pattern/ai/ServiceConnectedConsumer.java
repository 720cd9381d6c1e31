/*
 * Relays one service-connected event, carrying the service name captured at construction, to each
 * IPCConnListener that ConnListener walks over in AiAbilityManager's listener set.
 */
package com.vivo.pem.pattern.ai;

import com.vivo.aisdk.awareness.ipc.IPCConnListener;

import java.util.function.Consumer;

class ServiceConnectedConsumer implements Consumer<IPCConnListener> {
    final ConnListener parent;
    final String serviceName;

    ServiceConnectedConsumer(ConnListener parent, String serviceName) {
        this.parent = parent;
        this.serviceName = serviceName;
    }

    @Override
    public void accept(IPCConnListener ipcConnListener) {
        ipcConnListener.onServiceConnected(serviceName);
    }
}
