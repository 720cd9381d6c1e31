/*
 * Manages this client's IPC link to the AI engine's bridge service. It looks up the remote
 * IBridgeServer through EasyIpc, registers the local IBridgeClient once per connection, and
 * forwards register, unregister, unregisterAll and synchronous requests, translating remote status
 * codes into ResponseResult codes. Register-type calls and the disconnect handler synchronize on
 * lock. requestCache, keyed by callback id, lets repeated registrations skip the remote call. On
 * disconnect, the proxy, the connected flag, the cache and ClientHolder's events are reset, so the
 * next register-type call reconnects. Engine callbacks become ResponseResults handed to
 * ClientHolder, and connection listeners hear about both connect and disconnect.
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
import com.vivo.aiengine.abilityhub.IBridgeServer;
import com.vivo.aisdk.SdkGlobalHolder;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.awareness.client.AwarenessClient.ClientHolder;
import com.vivo.aisdk.support.LogUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 客户端与协处理器连接管理
 */
public final class AwarenessConnImpl implements AwarenessConnection {

    private static final String TAG = "AwarenessConn";

    /**
     * 协处理器服务调用代理类
     */
    IBridgeServer bridgeServer;

    /**
     * 已注册事件缓存，以callbackId为键
     */
    final SparseArray<BridgeRequest> requestCache = new SparseArray<>();

    /**
     * 用于维护对象锁的状态
     */
    final Object lock = new Object();

    /**
     * 标志客户端与协处理器是否已建立连接
     */
    AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * 协处理器服务状态订阅者
     */
    final ArrayList<IPCConnListener> connListeners = new ArrayList<>(2);

    /**
     * 协处理器请求事件回调分发接收端
     */
    private final IBridgeClient bridgeClient;

    /**
     * AI引擎包名
     */
    private static final String AI_ENGINE_PKG = "com.vivo.aiengine";

    /**
     * Registers for EasyIpc connect and disconnect events of the engine package. It also builds
     * the single IBridgeClient that connectBridge hands to the server, so every connection reuses
     * that same callback object.
     */
    public AwarenessConnImpl() {
        EasyIpc.addIpcListener(AI_ENGINE_PKG, new IpcListener() {

            @Override
            public void onIpcConnected(String pkgName, Class<? extends IpcService> aClass) {
                LogUtils.i(TAG, "onIpcConnected pkgName : " + pkgName + ", class : " + aClass);
                // A connect event only notifies listeners. The bridge client is not created here;
                // it is created lazily, through connectBridge, by the next register, unregister or
                // unregisterAll call.
                synchronized (connListeners) {
                    for (IPCConnListener l : connListeners) {
                        l.onServiceConnected(pkgName);
                    }
                }
            }

            @Override
            public void onIpcDisconnected(String pkgName, Class<? extends IpcService> aClass) {
                LogUtils.e(TAG, "onIpcDisconnected msg : " + pkgName + ", class : " + aClass);
                // The reset runs under lock, so it cannot interleave with a register or unregister
                // in progress. lock is taken before requestCache, which is the same order those
                // methods use.
                synchronized (lock) {
                    //重置bridgeServer和bridgeClient的连接状态
                    bridgeServer = null;
                    // Clearing connected forces connectBridge to call createBridgeClient again
                    // after a reconnect. Clearing the cache makes earlier registrations get sent
                    // again instead of being skipped as already cached.
                    connected.set(false);
                    synchronized (requestCache) {
                        requestCache.clear();
                    }
                    ClientHolder.getInstance().clearEvents();
                }
                // lock is no longer held while listeners run, so a listener's own register or
                // unregister call does not wait on this handler.
                synchronized (connListeners) {
                    for (IPCConnListener l : connListeners) {
                        l.onServiceDisconnected(pkgName);
                    }
                }
            }
        });
        this.bridgeClient = new IBridgeClient() {
            @Override
            public void onCallback(final BridgeResponse response) {
                LogUtils.d(TAG, "bridge onCallback response = " + response);
                // A null response is dropped without notifying anyone. The other fields are copied
                // one to one into a new result.
                if (response != null) {
                    ResponseResult responseResult = new ResponseResult();
                    responseResult.setCode(response.getRespCode());
                    responseResult.setMsg(response.getRespMsg());
                    responseResult.setResponseId(response.getResponseId());
                    //此处为注册事件ID
                    responseResult.setBizId(response.getCallbackId());
                    responseResult.setData(response.getPayload());
                    LogUtils.d(TAG, "get a response " + responseResult.toString());
                    //处理收到的事件，并将其发送至该事件关联的所有客户端
                    ClientHolder.getInstance().notifyEvent(responseResult);
                }
            }
        };
    }

    @Override
    public void addConnListener(IPCConnListener l) {
        // Null listeners are ignored. Duplicates are not checked, so a listener added twice is
        // notified twice, and one remove call deletes only its first copy.
        if (l == null) {
            return;
        }
        synchronized (connListeners) {
            if (l != null) {
                connListeners.add(l);
            }
        }
    }

    @Override
    public void removeConnListener(IPCConnListener l) {
        if (l == null) {
            return;
        }
        synchronized (connListeners) {
            if (l != null) {
                connListeners.remove(l);
            }
        }
    }

    /**
     * 建立客户端与协处理器通道
     *
     * @return 标志是否连接成功，true表示连接成功，false表示连接失败
     */
    private boolean connectBridge() {
        // ret starts at -1 and stays there when no proxy is found or createBridgeClient throws, so
        // connected ends up false in those cases. Only a return of exactly 200 marks the link as
        // connected.
        int ret = -1;
        // Once connected, later calls return true at once without contacting the server, until a
        // disconnect clears the flag.
        if (!connected.get()) {
            if (bridgeServer == null) {
                bridgeServer = EasyIpc.getService(AI_ENGINE_PKG, IBridgeServer.class);
            }
            if (bridgeServer != null) {
                try {
                    ret = this
                            .bridgeServer.createBridgeClient(this.bridgeClient, SdkGlobalHolder.getInstance().getPackageName(),
                            SdkGlobalHolder.getInstance().getPid());
                } catch (EasyIpcException e) {
                    LogUtils.e(TAG, "createBridgetClient e = " + e.toString());
                }
            }
            LogUtils.i(TAG, "createBridgetClient ret = " + ret);
            connected.set(ret == 200);
        }
        return connected.get();
    }

    /**
     * 请求数组里的所有request解除注册
     *
     * @return 标志是否解除注册成功
     */
    @Override
    public ResponseResult unregister(ArrayList<BridgeRequest> requests) {
        // Holds lock for the whole call, so register, unregister and unregisterAll run one at a
        // time.
        synchronized (lock) {
            ResponseResult unRegResult = new ResponseResult();
            // Null or empty input is rejected with 81001 before any cache change or IPC happens.
            if (requests == null || requests.isEmpty()) {
                unRegResult.setCode(81001);
                unRegResult.setMsg("params error, unregister request is null");
                unRegResult.setType(6004);
                return unRegResult;
            }
            if (null != requests) {
                // Callback ids are dropped from the local cache before the remote call. They are
                // therefore gone locally even if the remote unregister then fails, and a later
                // register of the same id is sent to the server again.
                synchronized (this.requestCache) {
                    for (BridgeRequest request : requests) {
                        requestCache.remove(request.getCallbackId());
                    }
                }
            }
            int ret = -1;
            // The proxy is fetched again here because a disconnect sets it to null. If EasyIpc
            // still returns none, ret stays -1 and the result code is 81000.
            if (bridgeServer == null) {
                bridgeServer = EasyIpc.getService(AI_ENGINE_PKG, IBridgeServer.class);
            }
            if (bridgeServer != null) {
                if (!connectBridge()) {
                    unRegResult.setCode(81000);
                    unRegResult.setMsg("create bridget client ipc error");
                    unRegResult.setType(6004);
                    return unRegResult;
                }
                try {
                    for (BridgeRequest request : requests) {
                        LogUtils.i(TAG, "unregister req = " + request.getPayload()
                                + " bizId = " + request.getCallbackId() + " reqId = " + request.getRequestId());
                    }
                    ret = this.bridgeServer.unregister(requests);
                    LogUtils.i(TAG, "unRegister event ret = " + ret);
                    if (ret == 200) {
                        unRegResult.setCode(200);
                        unRegResult.setMsg("ipc unregister event success");
                        unRegResult.setType(6004);
                        return unRegResult;
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "unregister e = " + e.toString());
                }
            }
            // Reached when no proxy exists, when the remote call threw (ret is still -1), or when
            // it returned a code other than 200. A fresh result object is filled in each case.
            ResponseResult result = new ResponseResult();
            if (ret == -1) {
                result.setCode(81000);
                result.setMsg("unregister ipc error");
                result.setType(6004);
                return result;
            }
            // Non-200 server codes are mapped by applyResponseCode; for example, 404 becomes
            // 81003.
            applyResponseCode(ret, result);
            result.setType(6004);
            return result;
        }
    }

    /**
     * 向协处理器注册多个事件
     *
     * @param requests 请求的request
     * @return 注册结果
     */
    @Override
    public ResponseResult register(ArrayList<BridgeRequest> requests) {
        synchronized (lock) {
            ResponseResult regResult = new ResponseResult();
            if (requests == null || requests.isEmpty()) {
                regResult.setCode(81001);
                regResult.setMsg("params error, register request is null");
                regResult.setType(6003);
                return regResult;
            }
            // Only requests whose callback ids are not yet cached are sent. For example, with id 3
            // cached and requests carrying ids 3 and 8, only 8 goes to the server. If the list
            // holds only id 3, the call returns 200 with no IPC at all.
            ArrayList<BridgeRequest> unCacheRequests = filterUncached(requests);
            if (unCacheRequests.isEmpty()) {
                LogUtils.i(TAG, "all events in cache");
                regResult.setCode(200);
                regResult.setMsg("all events in cache");
                regResult.setType(6003);
                return regResult;
            }
            int ret = -1;
            if (bridgeServer == null) {
                bridgeServer = EasyIpc.getService(AI_ENGINE_PKG, IBridgeServer.class);
            }
            if (bridgeServer != null) {
                if (!connectBridge()) {
                    regResult.setCode(81000);
                    regResult.setMsg("create bridget client ipc error");
                    regResult.setType(6003);
                    return regResult;
                }
                try {
                    for (BridgeRequest request : unCacheRequests) {
                        LogUtils.i(TAG, "register req = " + request.getPayload() + " bizId = "
                                + request.getCallbackId() + " reqId = " + request.getRequestId());
                    }
                    ret = this.bridgeServer.register(unCacheRequests);
                    LogUtils.i(TAG, "register event ret = " + ret);
                    if (ret == 200) {
                        // Requests are cached only after the server answers 200, so after a failed
                        // registration the same requests are all sent again on the next call.
                        cacheRequests(unCacheRequests);
                        regResult.setCode(200);
                        regResult.setMsg("success");
                        regResult.setType(6003);
                        return regResult;
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "register e = " + e.toString());
                }
            }
            ResponseResult result = new ResponseResult();
            // A ret of -1 means no proxy was found or the register call threw. Any other non-200
            // value was returned by the server.
            if (ret == -1) {
                result.setCode(81000);
                result.setMsg("register ipc error");
                result.setType(6003);
                return result;
            }
            applyResponseCode(ret, result);
            result.setType(6003);
            return result;
        }
    }

    /**
     * 清除注册的所有事件, 清理客户端所有request注册缓存
     *
     * @return 解除结果
     */
    @Override
    public ResponseResult unregisterAll(String pkgName, int pid) {
        // The whole local cache is cleared before contacting the server, whatever pkgName and pid
        // are. Every cached callback id is therefore forgotten even if the remote call fails.
        synchronized (lock) {
            ResponseResult unRegAllResult = new ResponseResult();
            synchronized (this.requestCache) {
                this.requestCache.clear();
                LogUtils.i(TAG, "clear cache register event map");
            }
            int ret = -1;
            if (bridgeServer == null) {
                bridgeServer = EasyIpc.getService(AI_ENGINE_PKG, IBridgeServer.class);
            }
            if (bridgeServer != null) {
                if (!connectBridge()) {
                    unRegAllResult.setCode(81000);
                    unRegAllResult.setMsg("create bridget client ipc error");
                    unRegAllResult.setType(6005);
                    return unRegAllResult;
                }
                try {
                    // pkgName and pid are passed through unchanged; this class does not compare
                    // them with the SDK's own package or pid.
                    ret = this.bridgeServer.unregisterAll(pkgName, pid);
                    LogUtils.i(TAG, "unRegister All events ret = " + ret + " pkg = " + pkgName + " pid = " + pid);
                    if (ret == 200) {
                        unRegAllResult.setCode(200);
                        unRegAllResult.setMsg("ipc unRegisterAll success");
                        unRegAllResult.setType(6005);
                        return unRegAllResult;
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "unregister e = " + e.toString());
                }
            }
            ResponseResult result = new ResponseResult();
            if (ret == -1) {
                result.setCode(81000);
                result.setMsg("unregisterAll ipc error");
                result.setType(6005);
                return result;
            }
            applyResponseCode(ret, result);
            result.setType(6005);
            return result;
        }
    }

    /**
     * 客户端请求方法同步调用，立即返回结果
     *
     * @param request 请求的request
     * @return 同步调用结果
     */
    @Override
    public ResponseResult requestSync(final BridgeRequest request) {
        // Unlike the other calls, this one takes no lock and does not go through connectBridge. It
        // can run alongside registration, and it does not depend on a bridge client having been
        // created.
        ResponseResult responseResult = new ResponseResult();
        responseResult.setType(6001);
        if (request == null) {
            responseResult.setCode(81001);
            responseResult.setMsg("params error, requestSync request is null");
            return responseResult;
        }
        // The ids are taken from the request first so that error results still carry them. A
        // non-null reply overwrites them with the server's values.
        responseResult.setResponseId(request.getRequestId());
        responseResult.setBizId(request.getCallbackId());
        if (bridgeServer == null) {
            bridgeServer = EasyIpc.getService(AI_ENGINE_PKG, IBridgeServer.class);
        }
        if (bridgeServer != null) {
            BridgeResponse ipcResponse = null;
            try {
                LogUtils.d(TAG, "requestSync req = " + request.getPayload()
                        + " bizId = " + request.getCallbackId() + " reqId = " + request.getRequestId());
                ipcResponse = this.bridgeServer.requestSync(request);
                if (ipcResponse != null) {
                    // applyResponseCode sets the code and a default message. The server's own
                    // message replaces that message only when it is non-empty; for example, a 200
                    // reply with an empty message keeps "success".
                    applyResponseCode(ipcResponse.getRespCode(), responseResult);
                    responseResult.setResponseId(ipcResponse.getResponseId());
                    if (!TextUtils.isEmpty(ipcResponse.getRespMsg())) {
                        responseResult.setMsg(ipcResponse.getRespMsg());
                    }
                    responseResult.setBizId(ipcResponse.getCallbackId());
                    responseResult.setData(ipcResponse.getPayload());
                    return responseResult;
                } else {
                    // A null reply gives 81005, which is kept separate from 81000.
                    responseResult.setCode(81005);
                    responseResult.setMsg("requestSync response is null");
                    LogUtils.w(TAG, "requestSync response is null");
                    return responseResult;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "requestSync error req = " + request.toString() + " e = " + e);
            }
        }
        // Reached only when no proxy was found or the remote call threw.
        responseResult.setCode(81000);
        responseResult.setMsg("requestSync ipc error ");
        return responseResult;
    }

    /**
     * 通过从缓存集中获取区别信息的注册事件，以判断此注册事件是否已经注册过
     *
     * @param requests 待过滤的注册事件列表
     * @return 过滤后的注册事件列表
     */
    private ArrayList<BridgeRequest> filterUncached(ArrayList<BridgeRequest> requests) {
        // Requests are matched by callback id alone, so a request with a cached id is skipped even
        // if its payload differs. Two uncached requests that share one id are both kept.
        synchronized (requestCache) {
            ArrayList<BridgeRequest> uncachedReqs = new ArrayList<>();
            for (BridgeRequest bridgeRequest : requests) {
                BridgeRequest cachedEvent = requestCache.get(bridgeRequest.getCallbackId());
                if (cachedEvent == null) {
                    uncachedReqs.add(bridgeRequest);
                }
            }
            return uncachedReqs;
        }
    }

    /**
     * 向缓存集中添加注册事件
     *
     * @param requests 待缓存的注册事件列表
     */
    private void cacheRequests(ArrayList<BridgeRequest> requests) {
        // When a later request has the same callback id as a cached one, it replaces the earlier
        // entry.
        if (requests == null) {
            return;
        }
        synchronized (requestCache) {
            for (BridgeRequest bridgeRequest : requests) {
                requestCache.put(bridgeRequest.getCallbackId(), bridgeRequest);
            }
        }
    }

    /**
     * 从缓存集中移除注册事件
     *
     * @param requests 待移除的注册事件列表
     */
    private void removeCachedRequests(ArrayList<BridgeRequest> requests) {
        // Removes entries by callback id, in the same way unregister does inline; null input is
        // ignored.
        if (requests == null) {
            return;
        }
        synchronized (requestCache) {
            for (BridgeRequest bridgeRequest : requests) {
                requestCache.remove(bridgeRequest.getCallbackId());
            }
        }
    }

    /**
     * 协处理器返回结果码处理
     * @param respCode 结果码
     * @param result 统一回调对象
     */
    private static void applyResponseCode(int respCode, ResponseResult result) {
        // A 200 maps to 200 with "success" and returns without logging. Other codes map as
        // follows: 400 to 81001, 401 and 405 to 81004, 404 to 81003, 419 to 81006, and anything
        // else, such as 500, to 81007. Each of these messages ends with the raw code, and a
        // warning is then logged.
        if (respCode == 200) {
            result.setCode(200);
            result.setMsg("success");
            return;
        }
        if (respCode == 400) {
            result.setCode(81001);
            result.setMsg("params error, service bad request code = " + respCode);
        } else if (respCode == 401 || respCode == 405) {
            result.setCode(81004);
            result.setMsg("remote server error, unauthorized code = " + respCode);
        } else if (respCode == 404) {
            result.setCode(81003);
            result.setMsg("remote server error, not support this ability code = " + respCode);
        } else if (respCode == 419) {
            result.setCode(81006);
            result.setMsg("request too much , limited code = " + respCode);
        } else {
            result.setCode(81007);
            result.setMsg("remote server error, code = " + respCode);
        }
        LogUtils.w(TAG, "handleResponseCode code = " + result.getCode() + ",message" + result.getMsg());
    }
}
