/*
 * Callback told when an app state enters or exits, with a reason code.
 */
package com.vivo.pem.core;

public interface StateChangeListener {
    void onStateEnter(State.AppState appState, int reason);

    void onStateExit(State.AppState appState, int reason);
}
