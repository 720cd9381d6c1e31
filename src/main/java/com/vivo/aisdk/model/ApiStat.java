/*
 * Collects timing figures for one API call, in milliseconds, and serializes them for reporting.
 * setStart and setEnd bracket the whole call; setEnd fills in totals for the cloud and local parts
 * when they were started but not finished. The setLocal* methods record start, IPC and end times
 * on an optional LocalApiStat, and image compression has its own start/end pair. convert2JSON and
 * toString emit the type, the totals and any nested stats, but not the raw timestamps.
 */
package com.vivo.aisdk.model;

import android.text.TextUtils;

import com.vivo.aisdk.support.LogUtils;

import org.json.JSONObject;

public class ApiStat {

    int apiType;

    int total;

    CloudApiStat cloudStat;

    LocalApiStat localStat;
    int imageCompress;
    long startTime;
    long endTime;

    long imageCompressStart;
    long imageCompressEnd;

    public ApiStat() {
    }

    public JSONObject convert2JSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("apiType", apiType);
            json.put("total", total);
            json.put("imageCompress", imageCompress);
            // Nested stats are added only when present, so the JSON has no cloudStat or localStat
            // key when they are missing.
            if (cloudStat != null) {
                json.put("cloudStat", cloudStat.convert2JSON());
            }

            if (localStat != null) {
                json.put("localStat", localStat.convert2JSON());
            }
        } catch (Exception e) {
            LogUtils.e("ApiStat convert2JSON exception:"+e.toString());
        }

        return json;
    }

    public int getApiType() {
        return apiType;
    }

    public CloudApiStat getCloudStat() {
        return cloudStat;
    }

    public int getImageCompress() {
        return imageCompress;
    }

    public long getImageCompressEnd() {
        return imageCompressEnd;
    }

    public long getImageCompressStart() {
        return imageCompressStart;
    }

    public LocalApiStat getLocalStat() {
        return localStat;
    }

    public int getTotal() {
        return total;
    }

    public void setApiType(int apiType) {
        this.apiType = apiType;
    }

    public void setCloudStat(CloudApiStat cloudAPIStat) {
        this.cloudStat = cloudAPIStat;
    }

    public void setEnd() {
        endTime = System.currentTimeMillis();

        // Fills in the cloud total only when it was not set and a call start was recorded, e.g.
        // start 1,200 and end 1,500 give 300.
        if (cloudStat != null && cloudStat.getTotal() == 0 && cloudStat.getCallStart() > 0) {
            cloudStat.setTotal((int) (endTime - cloudStat.getCallStart()));
        }
        if (localStat != null) {
            if (localStat.getTotal() == 0) {
                setLocalEnd();
            }
        }

        // Example: startTime 1,000 and endTime 1,350 give 350. If setStart was never called,
        // startTime is 0 and total becomes the raw clock value truncated to int.
        total = (int) (endTime - startTime);
    }

    public void setImageCompress(int imageCompress) {
        this.imageCompress = imageCompress;
    }

    public void setImageCompressEnd() {
        imageCompressEnd = System.currentTimeMillis();
        // The duration is measured from setImageCompressStart and overwrites any value given to
        // setImageCompress.
        imageCompress = (int) (imageCompressEnd - imageCompressStart);
    }

    public void setImageCompressStart() {
        imageCompressStart = System.currentTimeMillis();
    }

    public void setLocalApiName(String localApiName) {
        if (localStat != null) {
            // TextUtils.isEmpty treats null and "" alike, so both are recorded as "unknow".
            if (TextUtils.isEmpty(localApiName)) {
                localApiName = "unknow";
            }
            localStat.setApiName(localApiName);
        }
    }

    public void setLocalEnd() {
        if (localStat != null) {
            localStat.setTotalEnd(System.currentTimeMillis());
        }
    }

    public void setLocalIpcEnd() {
        if (localStat != null) {
            localStat.setIpcEnd(System.currentTimeMillis());
        }
    }

    public void setLocalIpcStart() {
        if (localStat != null) {
            localStat.setIpcStart(System.currentTimeMillis());
        }
    }

    public void setLocalStart() {
        // Creates the local stat on demand; the other setLocal* methods do nothing until it
        // exists, so this one has to come first.
        if (localStat == null) {
            localStat = new LocalApiStat();
        }

        localStat.setTotalStart(System.currentTimeMillis());
    }

    public void setLocalStat(LocalApiStat localAPIStat) {
        this.localStat = localAPIStat;
    }

    public void setStart() {
        startTime = System.currentTimeMillis();
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String toJsonString() {
        return convert2JSON().toString();
    }

    @Override
    public String toString() {
        return "{" +
                "apiType=" + apiType +
                ", total=" + total +
                ", imageCompress=" + imageCompress +
                ", cloudStat=" + (cloudStat == null ? null : cloudStat.toString()) +
                ", localStat=" + (localStat == null ? null : localStat.toString()) +
                '}';
    }
}
