/*
 * Copies an AwarenessSynRequest into an ApiRequest, stamps it with this app's package name and
 * pid, and calls the AwarenessClient singleton method selected by the api type, returning its
 * result. An unknown type never reaches the client and gets a locally built 81001 result.
 */
package com.vivo.aisdk.awareness.client;

import com.vivo.aisdk.SdkGlobalHolder;
import com.vivo.aisdk.awareness.api.AwarenessSynRequest;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.awareness.internal.ApiRequest;
import com.vivo.aisdk.support.LogUtils;

/**
 * Hands an awareness request to the client call its api type names, on the caller's thread.
 */
final class RequestDispatcher {

    private static final String TAG = "RequestDispatcher";

    ResponseResult dispatch(AwarenessSynRequest request) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.reqId = request.getReqId();
        apiRequest.type = request.getApiType();
        apiRequest.data = request.getData();
        // Null when SdkGlobalHolder.init has not run.
        apiRequest.pkgName = SdkGlobalHolder.getInstance().getPackageName();
        apiRequest.pid = SdkGlobalHolder.getInstance().getPid();
        // This method never assigns apiStat, so timing happens only if the ApiRequest already
        // carries one.
        if (apiRequest.apiStat != null) {
            apiRequest.apiStat.setApiType(apiRequest.type);
            apiRequest.apiStat.setLocalStart();
        }
        AwarenessClient client = AwarenessClient.ClientHolder.getInstance();
        ResponseResult result;
        switch (request.getApiType()) {
            case 6001:
                result = client.sendRequest(apiRequest);
                break;
            case 6003:
                result = client.register(apiRequest, request.getCallBack());
                break;
            case 6004:
                result = client.unregister(apiRequest, request.getCallBack());
                break;
            case 6005:
                result = client.unRegisterAll(apiRequest);
                break;
            // For example, apiType 6002 ends here: the result has responseId equal to reqId, code
            // 81001, type 6002, and null data and bizId 0.
            default:
                LogUtils.e(TAG, "unknown api type " + request.getApiType());
                result = new ResponseResult();
                result.setResponseId(request.getReqId());
                result.setCode(81001);
                result.setMsg("unknown api type");
                result.setType(request.getApiType());
                break;
        }
        // Reached after every branch, including the default one, so the end time also covers the
        // client call.
        if (apiRequest.apiStat != null) {
            apiRequest.apiStat.setEnd();
        }
        return result;
    }
}
