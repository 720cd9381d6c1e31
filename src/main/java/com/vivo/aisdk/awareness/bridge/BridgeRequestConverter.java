package com.vivo.aisdk.awareness.bridge;

import com.vivo.aiengine.abilityhub.BridgeRequest;
import com.vivo.aisdk.awareness.internal.ApiRequest;
import com.vivo.aisdk.support.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns the SDK's requests into the engine's bridge requests. A subscription's data is
 * {"abilities":"[{\"abilityId\":...}, ...]"} (the array held as a string) and gives one bridge
 * request per ability; a query's data is {"abilityId":...,"params":...} and gives one. The
 * callback id of a request is derived from its ability id, so subscribe, unsubscribe and the
 * engine's events for one ability all carry the same id.
 */
public final class BridgeRequestConverter {

    private static final String TAG = "BridgeRequestConverter";

    private BridgeRequestConverter() {
    }

    public static ArrayList<BridgeRequest> toBridgeRequests(ApiRequest request) {
        if (request == null || request.data == null) {
            return null;
        }
        try {
            JSONObject data = new JSONObject(request.data.toString());
            JSONArray abilities = new JSONArray(data.getString("abilities"));
            ArrayList<BridgeRequest> requests = new ArrayList<>();
            for (int i = 0; i < abilities.length(); i++) {
                JSONObject ability = abilities.getJSONObject(i);
                requests.add(new BridgeRequest(request.reqId, callbackIdOf(ability.getString("abilityId")),
                        ability.toString()));
            }
            return requests;
        } catch (Exception e) {
            LogUtils.e(TAG, "toBridgeRequests error data = " + request.data + " e = " + e);
            return null;
        }
    }

    public static BridgeRequest toBridgeRequest(ApiRequest request) {
        if (request == null || request.data == null) {
            return null;
        }
        String payload = request.data.toString();
        try {
            return new BridgeRequest(request.reqId, callbackIdOf(new JSONObject(payload).getString("abilityId")), payload);
        } catch (Exception e) {
            LogUtils.e(TAG, "toBridgeRequest error data = " + payload + " e = " + e);
            return null;
        }
    }

    public static ArrayList<Integer> toCallbackIds(ArrayList<BridgeRequest> requests) {
        if (requests == null) {
            return null;
        }
        ArrayList<Integer> ids = new ArrayList<>(requests.size());
        for (BridgeRequest request : requests) {
            ids.add(request.getCallbackId());
        }
        return ids;
    }

    private static int callbackIdOf(String abilityId) {
        return abilityId.hashCode();
    }
}
