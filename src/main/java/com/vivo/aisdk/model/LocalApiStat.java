package com.vivo.aisdk.model;

import org.json.JSONObject;

/**
 * Timing of the local part of an API call: the whole call and its IPC, in milliseconds. total
 * stays 0 until setTotalEnd.
 */
public class LocalApiStat {

    String apiName;

    int total;

    int ipc;

    long totalStart;

    long ipcStart;

    public JSONObject convert2JSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("apiName", apiName);
            json.put("total", total);
            json.put("ipc", ipc);
        } catch (Exception e) {
            // JSONObject.put fails only for non-finite numbers; ints never are.
        }
        return json;
    }

    public int getTotal() {
        return total;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public void setTotalStart(long time) {
        totalStart = time;
    }

    public void setTotalEnd(long time) {
        total = (int) (time - totalStart);
    }

    public void setIpcStart(long time) {
        ipcStart = time;
    }

    public void setIpcEnd(long time) {
        ipc = (int) (time - ipcStart);
    }

    @Override
    public String toString() {
        return "{apiName=" + apiName + ", total=" + total + ", ipc=" + ipc + '}';
    }
}
