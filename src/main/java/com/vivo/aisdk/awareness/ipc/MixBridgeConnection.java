/*
 * Keeps an awareness-event channel to the remote service in package com.vivo.aiengine through
 * EasyIpc. Subscriptions go out through register, unregister and unregisterAll, one-off queries go
 * through requestSync, and pushed results come back through a bridge client that forwards them to
 * the AwarenessClient singleton. Each outgoing call looks up the remote server lazily, and the
 * subscription calls first make sure the callback bridge exists. Subscribed requests are cached by
 * callback id so repeats are not sent again. A connection listener resets the server reference,
 * readiness flag, cache and client events when the IPC link drops, so the next call rebuilds them.
 */
package com.vivo.aisdk.awareness.ipc;

import android.text.TextUtils;
import android.util.SparseArray;

import com.vivo.aiarch.easyipc.EasyIpc;
import com.vivo.aiarch.easyipc.core.channel.IpcListener;
import com.vivo.aiarch.easyipc.core.channel.IpcService;
import com.vivo.aiarch.easyipc.exception.EasyIpcException;
import com.vivo.aiengine.abilityhub.BridgeRequest;
import com.vivo.aiengine.abilityhub.BridgeResponse;
import com.vivo.aiengine.abilityhub.IBridgeClient;
import com.vivo.aiengine.abilityhub.IMixBridgeServer;
import com.vivo.aisdk.SdkGlobalHolder;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.awareness.client.AwarenessClient;
import com.vivo.aisdk.support.LogUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every result returned here carries a type that tells which operation produced it: 6001 for
 * requestSync, 6003 for register, 6004 for unregister and 6005 for unregisterAll.
 */
public final class MixBridgeConnection implements AwarenessConnection {
    private static final String LOG_TAG = "AwarenessMixBridgeConn";
    /**
     * Callback handed to the remote side in createBridge; it is built once in the constructor and
     * reused each time the bridge is created again.
     */
    private final IBridgeClient bridgeClient;
    /**
     * Remote proxy, fetched lazily from EasyIpc by each public call and set back to null by the
     * disconnect listener.
     */
    IMixBridgeServer bridgeServer;
    private static final String SERVICE_NAME = "com.vivo.aiengine";
    /**
     * Requests known to be subscribed, keyed by callback id. It is also its own monitor, and when
     * both monitors are held it is always taken inside lock.
     */
    final SparseArray<BridgeRequest> registeredRequests = new SparseArray<>();
    /**
     * Serializes register, unregister, unregisterAll and the disconnect reset, so a reset cannot
     * interleave with a subscription call in progress.
     */
    final Object lock = new Object();
    /**
     * True only after createBridge answered 200; cleared on disconnect so that ensureBridge tries
     * again.
     */
    AtomicBoolean bridgeReady;
    /**
     * Listeners told of connect and disconnect; guarded by the list's own monitor, not by lock.
     */
    final ArrayList<IPCConnListener> connListeners;
    
    public MixBridgeConnection() {
        this.bridgeReady = new AtomicBoolean(false);
        this.connListeners = new ArrayList<>(2);
        // Registered once at construction, so this connection sees link changes even before any
        // request is made.
        EasyIpc.addIpcListener(
                "com.vivo.aiengine",
                new IpcListener() {
                    @Override
                    public final void onIpcConnected(String pkgName, Class<? extends IpcService> cls) {
                        LogUtils.i("AwarenessMixBridgeConn",
                                "onIpcConnected pkgName : " + pkgName + ", class : " + cls);
                        // A connect event only forwards the package name; the server proxy and
                        // bridge are set up lazily by the next call.
                        Object object = MixBridgeConnection.this.connListeners;
                        synchronized (object) {
                            for (IPCConnListener connListener : MixBridgeConnection.this.connListeners) {
                                connListener.onServiceConnected(pkgName);
                            }
                        }
                    }
    
                    @Override
                    public final void onIpcDisconnected(String pkgName, Class<? extends IpcService> cls) {
                        LogUtils.e("AwarenessMixBridgeConn",
                                "onIpcDisconnected msg : " + pkgName + ", class : " + cls);
                        // The reset runs under lock, so an in-flight register or unregister
                        // finishes before state is wiped; the cache monitor nests inside, the same
                        // order the request methods use.
                        Object object = MixBridgeConnection.this.lock;
                        synchronized (object) {
                            // Dropping the proxy and the readiness flag forces the next call to
                            // fetch the service and call createBridge again.
                            MixBridgeConnection.this.bridgeServer = null;
                            MixBridgeConnection.this.bridgeReady.set(false);
                            Object requestsLock = MixBridgeConnection.this.registeredRequests;
                            synchronized (requestsLock) {
                                // With the cache cleared, subscriptions made before the drop are
                                // sent again on the next register instead of being reported as all
                                // events in cache.
                                MixBridgeConnection.this.registeredRequests.clear();
                            }
    
                            AwarenessClient.ClientHolder.getInstance().clearEvents();
                        }
    
                        // Listeners are notified only after the reset is complete and lock is
                        // released, so they observe the cleared state.
                        object = MixBridgeConnection.this.connListeners;
                        synchronized (object) {
                            for (IPCConnListener connListener : MixBridgeConnection.this.connListeners) {
                                connListener.onServiceDisconnected(pkgName);
                            }
                        }
                    }
                });
        // Receives pushed results and copies their fields one to one into a ResponseResult, with
        // the callback id becoming the biz id; null responses are dropped without notifying
        // anyone.
        IBridgeClient iBridgeClient = new IBridgeClient() {
            @Override
            public final void onCallback(BridgeResponse response) {
                LogUtils.d("AwarenessMixBridgeConn",
                        "bridge onCallback response = " + response);
                if (response != null) {
                    ResponseResult result = new ResponseResult();
                    result.setCode(response.getRespCode());
                    result.setMsg(response.getRespMsg());
                    result.setResponseId(response.getResponseId());
                    result.setBizId(response.getCallbackId());
                    result.setData(response.getPayload());
                    LogUtils.d("AwarenessMixBridgeConn",
                            "get a response " + result.toString());
                    AwarenessClient.ClientHolder.getInstance().notifyEvent(result);
                }
            }
        };
        this.bridgeClient = iBridgeClient;
    }
    
    /**
     * Returns the requests whose callback id is not yet cached, in input order; for example, with
     * cache {1} and input [1,2,3] the result is [2,3]. Two inputs that share an id both pass,
     * because the cache is only updated after a successful subscribe.
     */
    private ArrayList<BridgeRequest> filterUnregistered(ArrayList<BridgeRequest> event) {
        Object object = registeredRequests;
        synchronized (object) {
            ArrayList<BridgeRequest> newReg = new ArrayList<>();
            for (BridgeRequest request : event) {
                if (registeredRequests.get(request.getCallbackId()) == null) {
                    newReg.add(request);
                }
            }
    
            return newReg;
        }
    }
    
    /**
     * Called only after subscribe returned 200; a later request with the same callback id replaces
     * the earlier entry.
     */
    private void cacheRequests(ArrayList<BridgeRequest> request) {
        if (request != null) {
            Object object = registeredRequests;
            synchronized (object) {
                for (BridgeRequest bridgeRequest : request) {
                    registeredRequests.put(bridgeRequest.getCallbackId(), bridgeRequest);
                }
    
            }
        }
    }
    
    /**
     * Removes entries by callback id; SparseArray.remove ignores ids that are not present.
     */
    private void removeRequests(ArrayList<BridgeRequest> request) {
        if (request != null) {
            Object object = registeredRequests;
            synchronized (object) {
                for (BridgeRequest bridgeRequest : request) {
                    registeredRequests.remove(bridgeRequest.getCallbackId());
                }
    
            }
        }
    }
    
    @Override
    public final void addConnListener(IPCConnListener l) {
        // Null listeners are ignored; the same listener added twice is stored twice and notified
        // twice.
        if (l != null) {
            Object object = connListeners;
            synchronized (object) {
                if (l != null) {
                    connListeners.add(l);
                }
            }
        }
    }
    
    @Override
    public final void removeConnListener(IPCConnListener l) {
        // ArrayList.remove drops only the first matching occurrence, so a listener added twice
        // needs two removals.
        if (l != null) {
            Object object = connListeners;
            synchronized (object) {
                if (l != null) {
                    connListeners.remove(l);
                }
            }
        }
    }
    
    // Registers this client's callback with the remote bridge once; returns whether the bridge is usable.
    private boolean ensureBridge() {
        // When the bridge is already ready this returns without any IPC; otherwise the outcome is
        // worked out again from scratch.
        if (!this.bridgeReady.get()) {
            // Stays -1 when the proxy is missing or when createBridge throws or returns null, and
            // each of these leaves the bridge not ready.
            int code = -1;
            if (this.bridgeServer == null) {
                this.bridgeServer = EasyIpc.getService("com.vivo.aiengine", IMixBridgeServer.class);
            }
    
            IMixBridgeServer iMixBridgeServer = this.bridgeServer;
            if (iMixBridgeServer != null) {
                try {
                    // Identifies this caller to the remote side by the package name and pid from
                    // SdkGlobalHolder, together with the callback.
                    BridgeResponse respRet = iMixBridgeServer
                            .createBridge(this.bridgeClient, SdkGlobalHolder.getInstance().getPackageName(), SdkGlobalHolder.getInstance().getPid());
                    if (respRet != null) {
                        code = respRet.getRespCode();
                    }
                } catch (EasyIpcException e) {
                    LogUtils.e("AwarenessMixBridgeConn",
                            "createBridgetClient e = " + e.toString());
                }
            }
    
            LogUtils.i("AwarenessMixBridgeConn",
                    "createBridgetClient ret = " + code);
            // Only 200 counts as success; any other code, for example 401, leaves bridgeReady
            // false so the next call tries again.
            if (code == 200) {
                this.bridgeReady.set(true);
            } else {
                this.bridgeReady.set(false);
            }
        }
    
        return this.bridgeReady.get();
    }
    
    @Override
    public final ResponseResult unregister(ArrayList<BridgeRequest> requests) {
        Object object = lock;
        synchronized (object) {
            ResponseResult result = new ResponseResult();
            // A null or empty list skips all work and falls through to the 81001 params error at
            // the end.
            if (requests != null) {
                if (!requests.isEmpty()) {
                    if (requests != null) {
                        // Cache entries are dropped before the remote call, so they stay dropped
                        // even if the bridge or unsubscribe fails, and a later register then
                        // subscribes them again.
                        object = this.registeredRequests;
                        synchronized (object) {
                            for (BridgeRequest bridgeRequest : requests) {
                                this.registeredRequests.remove(bridgeRequest.getCallbackId());
                            }
    
                        }
                    }
    
                    int code = -1;
                    // If the proxy is still null after this lookup, code stays -1 and the 81000
                    // ipc error below is returned.
                    if (this.bridgeServer == null) {
                        this.bridgeServer = EasyIpc.getService("com.vivo.aiengine", IMixBridgeServer.class);
                    }
    
                    if (this.bridgeServer != null) {
                        // If the bridge cannot be created, the method returns 81000 without
                        // calling unsubscribe.
                        if (!this.ensureBridge()) {
                            result.setCode(81000);
                            result.setMsg("create bridget client ipc error");
                            result.setType(6004);
                            return result;
                        }
    
                        try {
                            for (BridgeRequest bridgeRequest : requests) {
                                LogUtils.i("AwarenessMixBridgeConn",
                                        "unregister req = " + bridgeRequest.getPayload() + " bizId = " + bridgeRequest.getCallbackId() + " reqId = " + bridgeRequest.getRequestId());
                            }
    
                            IMixBridgeServer server = this.bridgeServer;
                            BridgeResponse respRet = server.unsubscribe(requests);
                            if (respRet != null) {
                                code = respRet.getRespCode();
                            }
    
                            LogUtils.i("AwarenessMixBridgeConn",
                                    "unRegister event ret = " + code);
                            // On 200 the remote message is kept when it is non-empty, otherwise a
                            // default success text is used, and the ids and payload are copied
                            // from the response.
                            if (code == 200) {
                                result.setCode(200);
                                if (!TextUtils.isEmpty(respRet.getRespMsg())) {
                                    result.setMsg(respRet.getRespMsg());
                                } else {
                                    result.setMsg("ipc unregister event success");
                                }
    
                                result.setResponseId(respRet.getResponseId());
                                result.setBizId(respRet.getCallbackId());
                                result.setData(respRet.getPayload());
                                result.setType(6004);
                                return result;
                            }
                        } catch (EasyIpcException e) {
                            LogUtils.e("AwarenessMixBridgeConn", "unregister e = " + e.toString());
                        }
                    }
    
                    // Code -1 here means there was no proxy, an exception, or a null response. Any
                    // other value is a non-200 remote code mapped by setResultFromCode; for
                    // example, 404 gives 81003.
                    ResponseResult clearResult = new ResponseResult();
                    if (code == -1) {
                        clearResult.setCode(81000);
                        clearResult.setMsg("unregister ipc error");
                        clearResult.setType(6004);
                        return clearResult;
                    }

                    setResultFromCode(code, clearResult);
                    clearResult.setType(6004);
                    return clearResult;
                }
            }
    
            result.setCode(81001);
            result.setMsg("params error, unregister request is null");
            result.setType(6004);
    
            return result;
        }
    }
    
    @Override
    public final ResponseResult register(ArrayList<BridgeRequest> requests) {
        Object object = lock;
        synchronized (object) {
            ResponseResult result = new ResponseResult();
            if (requests != null) {
                if (!requests.isEmpty()) {

                    // Only requests that are not already cached are sent. If every callback id is
                    // cached, the call returns 200 without IPC and with no response id or data.
                    ArrayList<BridgeRequest> filtered = this.filterUnregistered(requests);
                    if (filtered.isEmpty()) {
                        LogUtils.i("AwarenessMixBridgeConn",
                                "all events in cache");
                        result.setCode(200);
                        result.setMsg("all events in cache");
                        result.setType(6003);
                        return result;
                    }
    
                    int code = -1;
                    if (this.bridgeServer == null) {
                        this.bridgeServer = EasyIpc.getService("com.vivo.aiengine",
                                IMixBridgeServer.class);
                    }
    
                    if (this.bridgeServer != null) {
                        if (!this.ensureBridge()) {
                            result.setCode(81000);
                            result.setMsg("create bridget client ipc error");
                            result.setType(6003);
                            return result;
                        }
    
                        try {
                            for (BridgeRequest bridgeRequest : filtered) {
                                LogUtils.i("AwarenessMixBridgeConn",
                                        "register req = " + bridgeRequest.getPayload() + " bizId = " + bridgeRequest.getCallbackId() + " reqId = " + bridgeRequest.getRequestId());
                            }
    
                            IMixBridgeServer server = this.bridgeServer;
                            // Only the filtered subset is subscribed, so the remote response
                            // describes those requests, not the whole input list.
                            BridgeResponse respRet = server.subscribe(filtered);
                            if (respRet != null) {
                                code = respRet.getRespCode();
                            }
    
                            LogUtils.i("AwarenessMixBridgeConn",
                                    "register event ret = " + code);
                            if (code == 200) {
                                // Caching happens only on 200, so after a failed subscribe the ids
                                // stay uncached and the next register retries them.
                                this.cacheRequests(filtered);
                                if (!TextUtils.isEmpty(respRet.getRespMsg())) {
                                    result.setMsg(respRet.getRespMsg());
                                } else {
                                    result.setMsg("success");
                                }
    
                                result.setResponseId(respRet.getResponseId());
                                result.setBizId(respRet.getCallbackId());
                                result.setData(respRet.getPayload());
                                result.setCode(200);
                                result.setType(6003);
                                return result;
                            }
                        } catch (EasyIpcException e) {
                            LogUtils.e("AwarenessMixBridgeConn", "register e = " + e.toString());
                        }
                    }
    
                    // Reaching the mapping below means the remote answered with a code other than
                    // 200.
                    if (code == -1) {
                        result.setCode(81000);
                        result.setMsg("register ipc error");
                        result.setType(6003);
                        return result;
                    }
    
                    setResultFromCode(code, result);
                    result.setType(6003);
                    return result;
                }
            }
    
            result.setCode(81001);
            result.setMsg("params error, register request is null");
            result.setType(6003);
    
            return result;
        }
    }
    
    @Override
    public final ResponseResult unregisterAll(String packageName, int pid) {
        Object object = this.lock;
        synchronized (object) {
            ResponseResult result = new ResponseResult();
            // The whole cache is cleared first, whether or not the remote call later succeeds.
            object = this.registeredRequests;
            synchronized (object) {
                this.registeredRequests.clear();
                LogUtils.i("AwarenessMixBridgeConn",
                        "clear cache register event map");
            }
            int code = -1;
            if (this.bridgeServer == null) {
                this.bridgeServer = EasyIpc.getService("com.vivo.aiengine", IMixBridgeServer.class);
            }

            if (this.bridgeServer != null) {
                if (!this.ensureBridge()) {
                    result.setCode(81000);
                    result.setMsg("create bridget client ipc error");
                    result.setType(6005);
                    return result;
                }
    
                try {
                    IMixBridgeServer server = this.bridgeServer;
                    // Unsubscribes by the package name and pid the caller passes in, not the
                    // SdkGlobalHolder values used in createBridge.
                    BridgeResponse respRet = server.unsubscribeAll(packageName, pid);
                    if (respRet != null) {
                        code = respRet.getRespCode();
                    }
    
                    LogUtils.i("AwarenessMixBridgeConn",
                            "unRegister All events ret = " + code + " pkg = " + packageName + " pid = " + pid);
                    if (code == 200) {
                        result.setCode(200);
                        if (!TextUtils.isEmpty(respRet.getRespMsg())) {
                            result.setMsg(respRet.getRespMsg());
                        } else {
                            result.setMsg("ipc unRegisterAll success");
                        }
    
                        result.setResponseId(respRet.getResponseId());
                        result.setBizId(respRet.getCallbackId());
                        result.setData(respRet.getPayload());
                        result.setType(6005);
                        return result;
                    }
                } catch (EasyIpcException e) {
                    LogUtils.e("AwarenessMixBridgeConn", "unregister e = " + e.toString());
                }
            }
    
            if (code == -1) {
                result.setCode(81000);
                result.setMsg("unregisterAll ipc error");
                result.setType(6005);
                return result;
            }
            setResultFromCode(code, result);
            result.setType(6005);
            return result;
        }
    }
    
    @Override
    public final ResponseResult requestSync(BridgeRequest request) {
        // Runs without lock and without ensureBridge; the query needs only the proxy, not the
        // callback bridge.
        ResponseResult result = new ResponseResult();
        result.setType(6001);
        if (request == null) {
            result.setCode(81001);
            result.setMsg("params error, requestSync request is null");
            return result;
        }
        // Ids from the request are set first so that even error results can be matched to their
        // request; a non-null response overwrites them.
        result.setResponseId(request.getRequestId());
        result.setBizId(request.getCallbackId());
        if (this.bridgeServer == null) {
            this.bridgeServer = EasyIpc.getService("com.vivo.aiengine",
                    IMixBridgeServer.class);
        }

        // The field is read once into a local, so the rest of the call works on one reference even
        // if the disconnect listener sets the field to null meanwhile.
        IMixBridgeServer server = this.bridgeServer;
        if (server != null) {
            try {

                LogUtils.d("AwarenessMixBridgeConn",
                        "requestSync req = " + request.getPayload() + " bizId = " + request.getCallbackId() + " reqId = " + request.getRequestId());
                BridgeResponse response = server.querySync(request);
                if (response != null) {
                    // The code and default message come from setResultFromCode, and a non-empty
                    // remote message then replaces that message; for example, 419 with message
                    // "busy" yields 81006 and "busy".
                    setResultFromCode(response.getRespCode(), result);
                    result.setResponseId(response.getResponseId());
                    if (!TextUtils.isEmpty(response.getRespMsg())) {
                        result.setMsg(response.getRespMsg());
                    }
    
                    result.setBizId(response.getCallbackId());
                    result.setData(response.getPayload());
                } else {
                    // A null response gets its own code, 81005, distinct from the 81000 returned
                    // when the proxy is missing or querySync throws.
                    result.setCode(81005);
                    result.setMsg("requestSync response is null");
                    LogUtils.w("AwarenessMixBridgeConn", "requestSync response is null");
                }
    
                return result;
            } catch (EasyIpcException e) {
                LogUtils.e("AwarenessMixBridgeConn",
                        "requestSync error req = " + request.toString() + " e = " + e);
            }
        }
    
        result.setCode(81000);
        result.setMsg("requestSync ipc error ");
        return result;
    }
    
    // Maps a remote response code onto the SDK result code and message.
    private static void setResultFromCode(int code, ResponseResult result) {
        // Code 200 returns early without logging; every other code is mapped and then logged as a
        // warning.
        if (code == 200) {
            result.setCode(200);
            result.setMsg("success");
            return;
        } else if (code == 400) {
            result.setCode(81001);
            result.setMsg("params error, service bad request code = " + code);
        } else if (code != 401 && code != 405) {
            if (code == 404) {
                result.setCode(81003);
                result.setMsg("remote server error, not support this ability code = " + code);
            } else if (code == 419) {
                result.setCode(81006);
                result.setMsg("request too much , limited code = " + code);
            } else {
                result.setCode(81007);
                result.setMsg("remote server error, code = " + code);
            }
        } else {
            result.setCode(81004);
            result.setMsg("remote server error, unauthorized code = " + code);
        }
    
        LogUtils.w("AwarenessMixBridgeConn",
                "handleResponseCode code = " + result.getCode() + ",message" + result.getMsg());
    }
}
