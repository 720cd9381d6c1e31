/*
 * A request object whose fields are final, built through its Builder: each setter returns the
 * Builder for chaining, and build copies the four values into a new request. RequestDispatcher
 * reads the api type to choose the client call and passes the callback on only for subscribe and
 * unsubscribe.
 */
package com.vivo.aisdk.awareness.api;

import com.vivo.aisdk.awareness.internal.CommApiCallBack;

/**
 * One awareness request: its id, its api type (6001 query, 6003 subscribe, 6004 unsubscribe,
 * 6005 unsubscribe all), its JSON data and, for subscriptions, the caller's callback.
 */
public final class AwarenessSynRequest {
    private final int reqId;
    private final int apiType;
    private final String data;
    /**
     * Null unless withCallBack was called. RequestDispatcher passes it only for 6003 and 6004.
     */
    private final CommApiCallBack<ResponseResult> callBack;

    private AwarenessSynRequest(Builder builder) {
        this.reqId = builder.reqId;
        this.apiType = builder.apiType;
        this.data = builder.data;
        this.callBack = builder.callBack;
    }

    public int getReqId() {
        return reqId;
    }

    public int getApiType() {
        return apiType;
    }

    public String getData() {
        return data;
    }

    public CommApiCallBack<ResponseResult> getCallBack() {
        return callBack;
    }

    public static final class Builder {
        /**
         * Unset fields keep Java defaults (reqId and apiType 0, data and callBack null). An
         * apiType of 0 reaches the dispatcher's default branch and is answered with code 81001.
         */
        private int reqId;
        private int apiType;
        private String data;
        private CommApiCallBack<ResponseResult> callBack;

        public Builder reqId(int reqId) {
            this.reqId = reqId;
            return this;
        }

        public Builder apiType(int apiType) {
            this.apiType = apiType;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder withCallBack(CommApiCallBack<ResponseResult> callBack) {
            this.callBack = callBack;
            return this;
        }

        /**
         * Checks nothing; any combination of values, including unset ones, gives a request.
         */
        public AwarenessSynRequest build() {
            return new AwarenessSynRequest(this);
        }
    }
}
