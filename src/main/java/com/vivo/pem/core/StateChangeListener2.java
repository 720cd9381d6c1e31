/*
 * Callback pair for an app entering or exiting a state given by an integer type.
 */
package com.vivo.pem.core;

public interface StateChangeListener2 {
    void onStateEnter(State.AppState app, int type);

    void onStateExit(State.AppState app, int type);
}
