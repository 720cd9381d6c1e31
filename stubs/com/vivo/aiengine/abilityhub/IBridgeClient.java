/*
 * Stand-in for the client callback interface of the phone's AI engine, which only the phone has:
 * the engine pushes ability events back through it.
 */
package com.vivo.aiengine.abilityhub;

public interface IBridgeClient {
    void onCallback(BridgeResponse response);
}
