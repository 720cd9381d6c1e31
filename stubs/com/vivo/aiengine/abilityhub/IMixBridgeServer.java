/*
 * Stand-in for the server interface of the phone's AI engine from version 24000 on, which only
 * the phone has. AiEngineStandIn implements it on this machine.
 */
package com.vivo.aiengine.abilityhub;

import com.vivo.aiarch.easyipc.core.channel.IpcService;
import com.vivo.aiarch.easyipc.exception.EasyIpcException;

import java.util.ArrayList;

public interface IMixBridgeServer extends IpcService {
    BridgeResponse createBridge(IBridgeClient client, String pkgName, int pid) throws EasyIpcException;

    BridgeResponse subscribe(ArrayList<BridgeRequest> requests) throws EasyIpcException;

    BridgeResponse unsubscribe(ArrayList<BridgeRequest> requests) throws EasyIpcException;

    BridgeResponse unsubscribeAll(String pkgName, int pid) throws EasyIpcException;

    BridgeResponse querySync(BridgeRequest request) throws EasyIpcException;
}
