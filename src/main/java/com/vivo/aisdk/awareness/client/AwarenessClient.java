/*
 * Keeps the client side of event subscriptions: one IPC connection, plus a table from integer ids
 * to sets of callbacks guarded by a single lock. register converts an ApiRequest into bridge
 * requests, sends them, and records the callback under each id only after a 200 reply. unregister
 * first detaches the callback locally and sends only the requests whose id has no callbacks left.
 * notifyEvent looks up incoming results by biz id and posts each matching callback to the main
 * handler, while unRegisterAll and clearEvents empty the whole table.
 */
package com.vivo.aisdk.awareness.client;

import android.text.TextUtils;
import android.util.SparseArray;

import com.vivo.aiengine.abilityhub.BridgeRequest;
import com.vivo.aisdk.SdkGlobalHolder;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.awareness.bridge.BridgeRequestConverter;
import com.vivo.aisdk.awareness.internal.ApiRequest;
import com.vivo.aisdk.awareness.internal.CommApiCallBack;
import com.vivo.aisdk.awareness.ipc.AwarenessConnImpl;
import com.vivo.aisdk.awareness.ipc.AwarenessConnection;
import com.vivo.aisdk.awareness.ipc.IPCConnListener;
import com.vivo.aisdk.awareness.ipc.MixBridgeConnection;
import com.vivo.aisdk.support.LogUtils;
import com.vivo.aisdk.support.PackageUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class AwarenessClient {

    private static final String TAG = "AwarenessClient";

    /**
     * Keyed by the ids that BridgeRequestConverter assigns to bridge requests; each set holds
     * every callback subscribed to that id. Every read and write in this class happens inside
     * synchronized (lock).
     */
    private final SparseArray<HashSet<CommApiCallBack<ResponseResult>>> callbacks;

    private final Object lock = new Object();

    /**
     * Public so AwarenessFrame can add and remove connection listeners directly; it is set once in
     * the constructor and never replaced.
     */
    public final AwarenessConnection ipcConnection;

    /**
     * INSTANCE is built when ClientHolder is first loaded, and JVM class initialization runs once
     * under its own locking, so construction happens a single time with no explicit
     * synchronization.
     */
    public static final class ClientHolder {
        private static final AwarenessClient INSTANCE = new AwarenessClient();

        private ClientHolder() {
        }

        public static AwarenessClient getInstance() {
            return INSTANCE;
        }
    }

    private static AwarenessClient getInstance() {
        return ClientHolder.getInstance();
    }

    /**
     * SdkGlobalHolder must already hold a context, because the installed engine package's version
     * code picks the connection: below 24000 AwarenessConnImpl is used, and 24000 or above
     * MixBridgeConnection.
     */
    private AwarenessClient() {
        if (PackageUtils.getVersionCode(SdkGlobalHolder.getInstance().getContext(), "com.vivo.aiengine") < 24000) {
            ipcConnection = new AwarenessConnImpl();
        } else {
            ipcConnection = new MixBridgeConnection();
        }
        callbacks = new SparseArray<>();
    }

    public final void clearEvents() {
        LogUtils.i(TAG, "disConnected destroyAllEvent");
        synchronized (lock) {
            callbacks.clear();
        }
    }

    public final ResponseResult unRegisterAll(ApiRequest request) {
        if (request == null) {
            return null;
        }
        ResponseResult result;
        synchronized (lock) {
            LogUtils.i(TAG, "unRegisterAll clear all observers first ");
            // Local callbacks are dropped before the IPC call and whatever its outcome, so events
            // arriving afterwards find no callback until something registers again.
            callbacks.clear();

        }
        if (request.apiStat != null) {
            request.apiStat.setLocalIpcStart();
        }
        result = ipcConnection.unregisterAll(request.pkgName, request.pid);
        if (request.apiStat != null) {
            request.apiStat.setLocalIpcEnd();
        }
        if (request.apiStat != null) {
            result.setApiStat(request.apiStat);
        }
        // Only code 200 is logged as success; any other code goes back to the caller unchanged.
        if (result.getCode() == 200) {
            LogUtils.i(TAG, "unRegisterAll success");
        }
        return result;
    }

    /**
     * 订阅事件类型的api
     *
     * @param request
     * @param callback
     * @return
     */
    public final ResponseResult register(ApiRequest request, CommApiCallBack<ResponseResult> callback) {
        if (request == null || callback == null) {
            return null;
        }
        ResponseResult result;
        // A null or empty conversion means the request data yielded nothing to subscribe, which
        // the else branch reports.
        ArrayList<BridgeRequest> bridgeRequests = BridgeRequestConverter.toBridgeRequests(request);

        if (bridgeRequests != null && !bridgeRequests.isEmpty()) {
            if (request.apiStat != null) {
                request.apiStat.setLocalIpcStart();
            }
            result = ipcConnection.register(bridgeRequests);
            if (request.apiStat != null) {
                request.apiStat.setLocalIpcEnd();
            }

            // Callbacks are stored only after the remote side accepts, so a failed register leaves
            // no local entry for notifyEvent to fire.
            if (result.getCode() == 200) {
                addCallbacks(BridgeRequestConverter.toCallbackIds(bridgeRequests), callback);
            }

        } else {
            LogUtils.e(TAG, "bridgeRequests is null");
            // Built locally without IPC, with code 81001 and type 6003, so it has the same shape
            // as the other register responses.
            result = new ResponseResult();
            result.setResponseId(request.reqId);
            result.setCode(81001);
            result.setMsg("register params illegal");
            result.setType(6003);
        }

        if (request.apiStat != null) {
            result.setApiStat(request.apiStat);
        }
        return result;
    }

    /**
     * 取消订阅事件api
     *
     * @param request
     * @param callback
     * @return
     */
    ResponseResult unregister(ApiRequest request, CommApiCallBack<ResponseResult> callback) {
        if (request == null || callback == null) {
            return null;
        }
        ResponseResult result;

        LogUtils.d(TAG, "unregister request = " + request.toString());

        ArrayList<BridgeRequest> bridgeRequests = BridgeRequestConverter.toBridgeRequests(request);
        // removeCallbacks decides what actually goes over IPC. Example: if id 5 holds callbacks A
        // and B, unregistering A leaves B, the returned list is empty and a local 200 follows;
        // unregistering B later empties the set, and the request for id 5 is sent.
        bridgeRequests = removeCallbacks(bridgeRequests, callback);
        if (bridgeRequests != null) {
            if (!bridgeRequests.isEmpty()) {
                if (request.apiStat != null) {
                    request.apiStat.setLocalIpcStart();
                }
                result = ipcConnection.unregister(bridgeRequests);
                if (request.apiStat != null) {
                    request.apiStat.setLocalIpcEnd();
                }
            } else {
                // The callback was detached, but every id still has other callbacks, so the remote
                // subscriptions stay and success is reported without IPC.
                result = new ResponseResult();
                result.setResponseId(request.reqId);
                result.setCode(200);
                result.setMsg("callback unregister event success");
                result.setType(6004);
            }
        } else {
            LogUtils.e(TAG, "newRemoveRequests is null");
            // null means none of the ids had a stored callback set, so this client had subscribed
            // nothing for them.
            result = new ResponseResult();
            result.setResponseId(request.reqId);
            result.setCode(81000);
            result.setMsg("callback not register event success yet");
            result.setType(6004);
        }
        if (request.apiStat != null) {
            result.setApiStat(request.apiStat);
        }
        return result;
    }

    /**
     * syncRequest接口
     *
     * @param request
     * @return
     */
    ResponseResult sendRequest(ApiRequest request) {
        if (request == null) {
            return null;
        }
        ResponseResult result;
        BridgeRequest bridgeRequest = BridgeRequestConverter.toBridgeRequest(request);
        if (request.apiStat != null) {
            request.apiStat.setLocalIpcStart();
        }
        result = ipcConnection.requestSync(bridgeRequest);
        if (request.apiStat != null) {
            request.apiStat.setLocalIpcEnd();
        }

        if (request.apiStat != null) {
            result.setApiStat(request.apiStat);
        }

        return result;
    }

    /**
     * 接收到事件回调，用于将结果提交到主线程
     *
     * @param data
     */
    public final void notifyEvent(ResponseResult data) {

        synchronized (lock) {
            // Results without a data payload are logged and dropped without looking at the table.
            if (!TextUtils.isEmpty(data.getData())) {

                try {

                    HashSet<CommApiCallBack<ResponseResult>> callback = callbacks.get(data.getBizId());
                    if (callback != null && !callback.isEmpty()) {
                        // The type is overwritten to 6006 on the one result object before posting,
                        // so every callback receives that same instance.
                        data.setType(6006);
                        for (final CommApiCallBack<ResponseResult> commApiCallBack : callback) {
                            // Delivery is deferred to the main thread, and the lock is held only
                            // while scheduling, not while callbacks run, so a callback can call
                            // register or unregister without waiting on this lock.
                            SdkGlobalHolder.getInstance().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    commApiCallBack.onCallBack(data);
                                }
                            });
                        }
                    } else {
                        LogUtils.w(TAG, "notifyEvent can not any callback result = " + data.toString());
                    }

                } catch (Exception e) {
                    // Exceptions from lookup or posting are logged, not rethrown, so the code that
                    // delivers events keeps running.
                    LogUtils.e(TAG, "onNotifyEvent error result = " + data.toString() + "e = " + e.toString());
                }
            } else {
                LogUtils.e(TAG, "onNotifyEvent result data is empty");
            }

        }

    }

    private void addCallbacks(ArrayList<Integer> bizIds, CommApiCallBack<ResponseResult> callback) {
        if (bizIds == null || callback == null) {
            return;
        }
        synchronized (lock) {
            for (Integer bizId : bizIds) {
                HashSet<CommApiCallBack<ResponseResult>> callbackHashSet = callbacks.get(bizId);
                if (callbackHashSet == null) {
                    callbackHashSet = new HashSet<>();
                    callbackHashSet.add(callback);
                    callbacks.put(bizId, callbackHashSet);
                    LogUtils.d(TAG, "add new callback to list and id = " + bizId + " callBack = " + callback);
                } else {
                    // The scan only logs an existing registration; the add below runs either way,
                    // and the HashSet keeps a single entry for an equal callback.
                    for (CommApiCallBack<ResponseResult> commApiCallBack : callbackHashSet) {
                        if (commApiCallBack == callback) {
                            LogUtils.d(TAG, "exist callback, no need to add "
                                    + " id= " + bizId + " callBack =" + callback);
                            break;
                        }
                    }
                    callbackHashSet.add(callback);
                    LogUtils.d(TAG, "add new callback to list and id = " + bizId + " callBack = " + callback);
                }
            }
        }
    }

    /**
     * Returns null when no request's id has a stored set, and otherwise the requests whose set
     * became empty, which can be none. Emptied ids are removed from the table, so a later register
     * starts a fresh set.
     */
    public final ArrayList<BridgeRequest> removeCallbacks(ArrayList<BridgeRequest> requests,
                                                          CommApiCallBack<ResponseResult> callback) {
        if (requests == null || callback == null || requests.isEmpty()) {
            return null;
        }
        ArrayList<BridgeRequest> newRemoveRequests = null;
        synchronized (lock) {
            for (BridgeRequest bridgeRequest : requests) {
                Set<CommApiCallBack<ResponseResult>> callBackHashSet = callbacks.get(bridgeRequest.getCallbackId());
                if (callBackHashSet != null) {
                    if (newRemoveRequests == null) {
                        newRemoveRequests = new ArrayList<>();
                    }
                    Iterator<CommApiCallBack<ResponseResult>> iterator = callBackHashSet.iterator();
                    while (iterator.hasNext()) {
                        CommApiCallBack<ResponseResult> commApiCallBack = iterator.next();
                        // Matched by identity, so a separate object that is merely equal to the
                        // callback stays registered.
                        if (commApiCallBack == callback) {
                            iterator.remove();
                        }
                    }

                    if (callBackHashSet.isEmpty()) {
                        newRemoveRequests.add(bridgeRequest);
                        callbacks.remove(bridgeRequest.getCallbackId());
                        LogUtils.i(TAG, "not callBack subscribe bizId = " + bridgeRequest.getCallbackId()
                                + " need to unRegister req = " + bridgeRequest.getPayload());
                    } else {
                        LogUtils.i(TAG, "have callBacks subscribe this bizId = " + bridgeRequest.getCallbackId()
                                + " not unRegister req = " + bridgeRequest.getPayload());
                    }
                }
            }
        }
        return newRemoveRequests;
    }


    private static void init() {

    }


    private void addListener(IPCConnListener listener) {
        if (listener != null) {
            ipcConnection.addConnListener(listener);
        }
    }

    private void removeListener(IPCConnListener listener) {
        if (listener != null) {
            ipcConnection.removeConnListener(listener);
        }
    }


}
