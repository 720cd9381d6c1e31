/*
 * Stand-in for the connection listener of the phone's EasyIpc channel, which only the phone has.
 */
package com.vivo.aiarch.easyipc.core.channel;

public interface IpcListener {
    void onIpcConnected(String pkgName, Class<? extends IpcService> serviceClass);

    void onIpcDisconnected(String pkgName, Class<? extends IpcService> serviceClass);
}
