/*
 * Stand-in for the request type of the phone's AI engine (com.vivo.aiengine ability hub), which
 * only the phone has. It carries a request id, the callback id of the ability and the payload.
 */
package com.vivo.aiengine.abilityhub;

public class BridgeRequest {
    private final int requestId;
    private final int callbackId;
    private final String payload;

    public BridgeRequest(int requestId, int callbackId, String payload) {
        this.requestId = requestId;
        this.callbackId = callbackId;
        this.payload = payload;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getCallbackId() {
        return callbackId;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "BridgeRequest{requestId=" + requestId + ", callbackId=" + callbackId + ", payload=" + payload + "}";
    }
}
