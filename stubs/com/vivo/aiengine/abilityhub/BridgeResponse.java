/*
 * Stand-in for the response type of the phone's AI engine (com.vivo.aiengine ability hub), which
 * only the phone has: a response code and message, the ids it answers and the payload.
 */
package com.vivo.aiengine.abilityhub;

public class BridgeResponse {
    private final int respCode;
    private final String respMsg;
    private final int responseId;
    private final int callbackId;
    private final String payload;

    public BridgeResponse(int respCode, String respMsg, int responseId, int callbackId, String payload) {
        this.respCode = respCode;
        this.respMsg = respMsg;
        this.responseId = responseId;
        this.callbackId = callbackId;
        this.payload = payload;
    }

    public int getRespCode() {
        return respCode;
    }

    public String getRespMsg() {
        return respMsg;
    }

    public int getResponseId() {
        return responseId;
    }

    public int getCallbackId() {
        return callbackId;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "BridgeResponse{respCode=" + respCode + ", respMsg=" + respMsg + ", responseId=" + responseId
                + ", callbackId=" + callbackId + ", payload=" + payload + "}";
    }
}
