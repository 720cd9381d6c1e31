/*
 * Stand-in for the server interface of the phone's AI engine before version 24000, which only
 * the phone has. AiEngineStandIn implements it on this machine.
 */
package com.vivo.aiengine.abilityhub;

import com.vivo.aiarch.easyipc.core.channel.IpcService;
import com.vivo.aiarch.easyipc.exception.EasyIpcException;

import java.util.ArrayList;

public interface IBridgeServer extends IpcService {
    int createBridgeClient(IBridgeClient client, String pkgName, int pid) throws EasyIpcException;

    int register(ArrayList<BridgeRequest> requests) throws EasyIpcException;

    int unregister(ArrayList<BridgeRequest> requests) throws EasyIpcException;

    int unregisterAll(String pkgName, int pid) throws EasyIpcException;

    BridgeResponse requestSync(BridgeRequest request) throws EasyIpcException;
}
