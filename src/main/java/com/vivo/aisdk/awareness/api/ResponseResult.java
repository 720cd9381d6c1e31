/*
 * Mutable result bean, filled through its setters by the awareness client, or by RequestDispatcher
 * for an unknown api type, and then read by the caller. toString prints every field, including the
 * full JSON data, for logging.
 */
package com.vivo.aisdk.awareness.api;

import com.vivo.aisdk.model.ApiStat;

/**
 * Answer of an awareness request or event: code 200 is success, 81000-81007 are the SDK's error
 * codes; data carries the engine's JSON payload and bizId the subscription it belongs to.
 */
public class ResponseResult {
    /**
     * In results built by the dispatcher this is the request's reqId, which ties the answer back
     * to its request.
     */
    private int responseId;
    private int code;
    private String msg;
    /**
     * The api type of the request being answered; for example, the dispatcher copies in 6002 for
     * an unsupported type.
     */
    private int type;
    private int bizId;
    private String data;
    /**
     * May be null; the dispatcher's locally built result never sets it.
     */
    private ApiStat apiStat;

    public int getResponseId() {
        return responseId;
    }

    public void setResponseId(int responseId) {
        this.responseId = responseId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBizId() {
        return bizId;
    }

    public void setBizId(int bizId) {
        this.bizId = bizId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public ApiStat getApiStat() {
        return apiStat;
    }

    public void setApiStat(ApiStat apiStat) {
        this.apiStat = apiStat;
    }

    @Override
    public String toString() {
        return "ResponseResult{responseId=" + responseId + ", code=" + code + ", msg='" + msg + '\''
                + ", type=" + type + ", bizId=" + bizId + ", data='" + data + '\''
                + ", apiStat=" + apiStat + '}';
    }
}
