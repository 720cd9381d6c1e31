package com.vivo.pem.core;

/**
 * Told when the connected network type changes (old and new NET_STATE: 0 none, 1 Wi-Fi, 2 mobile).
 */
public interface NetStateListener {
    void onNetStateChanged(int oldState, int newState);
}
