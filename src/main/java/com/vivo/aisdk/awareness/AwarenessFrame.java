/*
 * Exposes the awareness operations to the router framework. Each request method checks its
 * arguments, builds an AwarenessSynRequest with a fresh id from CommonUtils.generateId() and a
 * fixed api type, and passes it to the shared AwarenessReqMsgProcessor singleton, returning
 * whatever that processor returns. Subscribe and unsubscribe carry the caller's callback so that
 * later events can reach it. The one-shot request and unsubscribe-all carry no callback. The IPC
 * listener methods skip the processor and attach directly to the connection held by the
 * AwarenessClient singleton.
 */
package com.vivo.aisdk.awareness;

import android.text.TextUtils;

import com.vivo.aisdk.awareness.api.AwarenessSynRequest;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.awareness.client.AwarenessClient;
import com.vivo.aisdk.awareness.client.AwarenessReqMsgProcessor;
import com.vivo.aisdk.awareness.internal.CommApiCallBack;
import com.vivo.aisdk.awareness.ipc.IPCConnListener;
import com.vivo.aisdk.awareness.utils.CommonUtils;
import com.vivo.aisdk.router.IFrame;
import com.vivo.aisdk.support.LogUtils;

/**
 * 提供框架调用的api
 *
 */

public class AwarenessFrame implements IFrame {

    private static final String TAG = "AwarenessFrame";

    /**
     * No request is held in this class, so there is nothing to clear; every request goes straight
     * to the processor.
     */
    @Override
    public void clearTasks() {
    }

    /**
     * 订阅事件类型的api
     *
     * @param data
     * @param callback
     * @return
     */
    public ResponseResult register(String data, CommApiCallBack<ResponseResult> callback) {
        // Null or empty data, or a missing callback, returns null without building a request, so
        // callers must handle a null result as well as error codes.
        if (TextUtils.isEmpty(data) || callback == null) {
            LogUtils.e("register", "params or callBack is null");
            return null;
        }
        // Type 6003 is also the type AwarenessClient puts on its locally built rejection for a
        // register call.
        AwarenessSynRequest awarenessSynRequest = new AwarenessSynRequest.Builder()
                .reqId(CommonUtils.generateId())
                .apiType(6003)
                .data(data)
                .withCallBack(callback)
                .build();

        ResponseResult responseResult = AwarenessReqMsgProcessor.ProcessorHolder.getInstance().process(awarenessSynRequest);
        return responseResult;
    }

    /**
     * 取消订阅事件api
     *
     * @param data
     * @param callback
     * @return
     */
    public ResponseResult unRegister(String data, CommApiCallBack<ResponseResult> callback) {
        // Only null data is rejected here, so an empty data string, unlike in register, still
        // reaches the processor.
        if (data == null || callback == null) {
            LogUtils.e("unRegister", "params or callBack is null");
            return null;
        }
        AwarenessSynRequest awarenessSynRequest = new AwarenessSynRequest.Builder()
                .reqId(CommonUtils.generateId())
                .apiType(6004)
                .data(data)
                .withCallBack(callback)
                .build();
        ResponseResult responseResult = AwarenessReqMsgProcessor.ProcessorHolder.getInstance().process(awarenessSynRequest);
        return responseResult;
    }

    /**
     * 一次性请求的api
     *
     * @param data
     * @return
     */
    public ResponseResult syncRequest(String data) {
        if (TextUtils.isEmpty(data)) {
            LogUtils.e("syncRequest", "params is null");
            return null;
        }
        // No callback is attached, so the answer arrives only as the return value.
        AwarenessSynRequest awarenessSynRequest = new AwarenessSynRequest.Builder()
                .reqId(CommonUtils.generateId())
                .apiType(6001)
                .data(data)
                .build();

        ResponseResult responseResult = AwarenessReqMsgProcessor.ProcessorHolder.getInstance().process(awarenessSynRequest);
        return responseResult;
    }

    /**
     * 取消所有已订阅的事件，清除已注册的事件
     *
     * @return
     */
    public ResponseResult unRegisterAll() {
        LogUtils.i(TAG, "unRegisterAll");
        AwarenessSynRequest awarenessSynRequest = new AwarenessSynRequest.Builder()
                .reqId(CommonUtils.generateId())
                .apiType(6005)
                .build();

        ResponseResult responseResult = AwarenessReqMsgProcessor.ProcessorHolder.getInstance().process(awarenessSynRequest);
        return responseResult;
    }

    /**
     * The listener goes to the connection object chosen in the AwarenessClient constructor, so the
     * first call here can also trigger that construction.
     */
    public void addIpcConnListener(IPCConnListener ipcConnListener) {
        if (ipcConnListener != null) {
            AwarenessClient awarenessClient = AwarenessClient.ClientHolder.getInstance();
            if (ipcConnListener != null) {
                awarenessClient.ipcConnection.addConnListener(ipcConnListener);
            }
        }
    }

    public void removeIpcConnListener(IPCConnListener ipcConnListener) {
        if (ipcConnListener != null) {
            AwarenessClient awarenessClient = AwarenessClient.ClientHolder.getInstance();
            if (ipcConnListener != null) {
                awarenessClient.ipcConnection.removeConnListener(ipcConnListener);
            }
        }
    }


}
