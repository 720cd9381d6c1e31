package com.vivo.aisdk.model;

import org.json.JSONObject;

/**
 * Timing of the cloud part of an API call, in milliseconds.
 */
public class CloudApiStat {

    int total;

    long callStart;

    public JSONObject convert2JSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("total", total);
        } catch (Exception e) {
            // JSONObject.put fails only for non-finite numbers; an int never is.
        }
        return json;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public long getCallStart() {
        return callStart;
    }

    @Override
    public String toString() {
        return "{total=" + total + '}';
    }
}
