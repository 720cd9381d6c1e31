/*
 * Holds the fields of one IPC call request: request id, type, version, caller app id, package
 * name, pid, extras and an arbitrary data payload, plus optional call statistics. Most fields are
 * public and are set directly by callers. The accessors for all of them are private, and version
 * and extras have no public route in at all. toString renders every field for logging.
 */
package com.vivo.aisdk.awareness.internal;

import com.vivo.aisdk.SdkGlobalHolder;
import com.vivo.aisdk.model.ApiStat;

/**
 * AIDL调用请求
 */
public final class ApiRequest {
    public int reqId;
    public int type;
    private String version;
    public String appId;
    public String pkgName;
    public int pid;
    private String extras;
    public Object data;
    public ApiStat apiStat;

    /**
     * Statistics are created only when the global holder enables them. Otherwise apiStat stays
     * null, so anything that reads it must check for null first. When enabled, the stat is started
     * as the request is constructed.
     */
    public ApiRequest() {
        if (SdkGlobalHolder.getInstance().isApiStatEnable()) {
            this.apiStat = new ApiStat();
            this.apiStat.setStart();
        }
    }

    private ApiStat getApiStat() {
        return this.apiStat;
    }

    private int getReqId() {
        return this.reqId;
    }

    private void setReqId(int reqId) {
        this.reqId = reqId;
    }

    private int getType() {
        return this.type;
    }

    private void setType(int type) {
        this.type = type;
    }

    private String getVersion() {
        return this.version;
    }

    private void setVersion(String version) {
        this.version = version;
    }

    private String getAppId() {
        return this.appId;
    }

    private void setAppId(String appId) {
        this.appId = appId;
    }

    private String getPkgName() {
        return this.pkgName;
    }

    private void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    private int getPid() {
        return this.pid;
    }

    private void setPid(int pid) {
        this.pid = pid;
    }

    private String getExtras() {
        return this.extras;
    }

    private void setExtras(String extras) {
        this.extras = extras;
    }

    private Object getData() {
        return this.data;
    }

    private void setData(Object data) {
        this.data = data;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ApiRequest{");
        sb.append("reqId=").append(this.reqId);
        sb.append(", type=").append(this.type);
        sb.append(", version='").append(this.version).append('\'');
        sb.append(", appId='").append(this.appId).append('\'');
        sb.append(", pkgName='").append(this.pkgName).append('\'');
        sb.append(", pid=").append(this.pid);
        sb.append(", extras='").append(this.extras).append('\'');
        // A null data value prints as an empty string. The null string fields above print as
        // "null", because StringBuilder appends null that way.
        sb.append(", data=").append(this.data != null ? this.data.toString() : "");
        sb.append('}');
        return sb.toString();
    }
}
