/*
 * Holds a request id and a raw response body, and toString renders both as a single JSON object.
 */
package com.vivo.aisdk.response;

import android.text.TextUtils;

import com.vivo.aisdk.support.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    private static final String TAG = "ApiResponse";
    private String requestId;
    private String body;
    private static final String REQUEST_ID_KEY = "requestId";
    private static final String DATA_KEY = "data";
    private static final String OBJECT_PREFIX = "{";
    private static final String ARRAY_PREFIX = "[";

    public String getRequestId() {
        return requestId;
    }

    public String getBody() {
        return body;
    }

    /**
     * Turns the body into an object. Text starting with { is parsed as it is, text starting with [
     * goes under data as an array, and any other text goes under data as a string. Example: body
     * [1,2] with id r1 gives {"data":[1,2],"requestId":"r1"}.
     */
    private JSONObject toJsonObject() {
        JSONObject jsonObject = null;
        try {
            if (!TextUtils.isEmpty(body)) {
                if (body.startsWith(OBJECT_PREFIX)) {
                    jsonObject = new JSONObject(body);
                } else if (body.startsWith(ARRAY_PREFIX)) {
                    JSONArray jsonArray = new JSONArray(body);
                    jsonObject = new JSONObject();
                    jsonObject.put(DATA_KEY, jsonArray);
                } else {
                    jsonObject = new JSONObject();
                    jsonObject.put(DATA_KEY, body);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "parse response error " + e);
        } finally {
            // An empty body or a parse error still yields an object. requestId is written last, so
            // it replaces any requestId key from the body, and org.json drops the key when the id
            // is null.
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            try {
                jsonObject.put(REQUEST_ID_KEY, requestId);
            } catch (JSONException e) {
                LogUtils.e(TAG, "parse response error: " + e);
            }
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
