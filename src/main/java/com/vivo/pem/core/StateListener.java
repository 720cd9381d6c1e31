/*
 * Callback interface that hands one State.AppState value to its implementer through onState.
 */
package com.vivo.pem.core;

public interface StateListener {
    void onState(State.AppState state);
}
