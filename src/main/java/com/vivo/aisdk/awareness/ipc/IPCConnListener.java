package com.vivo.aisdk.awareness.ipc;

/**
 * Told when the AI engine's service comes or goes.
 */
public interface IPCConnListener {
    void onServiceConnected(String pkgName);

    void onServiceDisconnected(String pkgName);
}
