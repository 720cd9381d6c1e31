/*
 * Contract between the awareness client and the engine's service: listeners hear when the service
 * connects or drops, and each request method returns a ResponseResult.
 */
package com.vivo.aisdk.awareness.ipc;

import com.vivo.aiengine.abilityhub.BridgeRequest;
import com.vivo.aisdk.awareness.api.ResponseResult;

import java.util.ArrayList;

/**
 * The client's connection to the AI engine.
 */
public interface AwarenessConnection {
    void addConnListener(IPCConnListener l);

    void removeConnListener(IPCConnListener l);

    ResponseResult register(ArrayList<BridgeRequest> requests);

    ResponseResult unregister(ArrayList<BridgeRequest> requests);

    /**
     * Selects by package name and pid, the same pair RequestDispatcher stamps on each request.
     */
    ResponseResult unregisterAll(String pkgName, int pid);

    ResponseResult requestSync(BridgeRequest request);
}
