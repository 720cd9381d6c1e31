/*
 * Wraps the AI SDK as a process-wide singleton. init2 starts the SDK with an AiResultCallback, and
 * once that callback sees a 200 result it fetches the AwarenessFrame and attaches a ConnListener.
 * Requests and ability registration go through that frame and give null or false until it exists.
 * SDK results and service connection events are fanned out to objects added through addCallback
 * and addConnListener.
 */
package com.vivo.pem.pattern.ai;

import android.app.Application;
import android.content.Context;

import com.vivo.aisdk.AISdkApiCallback;
import com.vivo.aisdk.AISdkManager;
import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.awareness.internal.CommApiCallBack;
import com.vivo.aisdk.awareness.ipc.IPCConnListener;
import com.vivo.pem.core.PemCore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vivo.util.VLog;

public class AiAbilityManager {
    /**
     * Concurrent key sets allow adding while an event is being relayed, and adding the same object
     * twice keeps one entry.
     */
    final Set<IPCConnListener> connListeners = ConcurrentHashMap.newKeySet();
    final Set<AISdkApiCallback> callbacks = ConcurrentHashMap.newKeySet();
    volatile boolean connected = false;
    volatile boolean ready = false;
    private final AISdkApiCallback callback = new AiResultCallback(this);
    final IPCConnListener connListener = new ConnListener(this);

    /**
     * Stays null until AiResultCallback gets a 200 result; volatile so a frame set on one thread
     * is seen by callers on another.
     */
    volatile AwarenessFrame frame;

    private AiAbilityManager() {
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The JVM initializes the holder class once, on first call, so every caller gets the same
     * instance without locking.
     */
    public static AiAbilityManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * For example, abilityId "a1" with null params gives {"abilityId":"a1"}; params, when given,
     * nest as a JSON object under "params".
     */
    private String buildRequest(String abilityId, JSONObject params) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("abilityId", abilityId);
        if (params != null) {
            request.put("params", params);
        }
        return request.toString();
    }

    /**
     * Starts the SDK, whose result is handled in AiResultCallback. If the application context is
     * not an Application, the ClassCastException is logged and swallowed like any
     * RuntimeException, leaving ready false.
     */
    public void init2(Context context) {
        try {
            Application application = (Application) context.getApplicationContext();
            new AISdkManager.Builder()
                    .context(context)
                    .application(application)
                    .appId("YOUR_APP_ID")
                    .userId(context.getPackageName())
                    .callback(callback)
                    .init();
        } catch (RuntimeException ex) {
            VLog.e("AiAbilityManager", "aisdk init error. " + ex);
        }
    }

    public void addCallback(AISdkApiCallback callback) {
        callbacks.add(callback);
    }

    public void addConnListener(IPCConnListener ipcConnListener) {
        connListeners.add(ipcConnListener);
    }

    public ResponseResult syncRequest(String abilityId, JSONObject params) {
        // Read once into a local so the null check and the call use the same frame.
        AwarenessFrame frame = this.frame;
        if (frame == null) {
            if (PemCore.isAndroid9) {
                VLog.d("AiAbilityManager", "not init or init not finish.");
            }
            return null;
        }
        ResponseResult response;
        try {
            response = frame.syncRequest(buildRequest(abilityId, params));
            if (PemCore.isAndroid9) {
                VLog.d("AiAbilityManager", "syncRequest response=" + response.toString());
            }
            return response;
        } catch (Exception e) {
            VLog.e("AiAbilityManager", "sync request error. " + e);
            return null;
        }
    }

    public ResponseResult syncRequestWithoutParams(String abilityId) {
        return syncRequest(abilityId, null);
    }

    public boolean registerAbilities(String[] abilities, CommApiCallBack<ResponseResult> callBack) {
        AwarenessFrame frame = this.frame;
        if (frame == null) {
            if (PemCore.isAndroid9) {
                VLog.d("AiAbilityManager", "not init or init not finish.");
            }
            return false;
        }
        try {
            ResponseResult response = frame.register(buildAbilitiesJson(abilities), callBack);
            if (PemCore.isAndroid9) {
                VLog.d("AiAbilityManager", "register response=" + response.toString());
            }
            // Only code 200 counts as registered; any exception, including one from a null
            // abilities array, gives false.
            return response.getCode() == 200;
        } catch (Exception e) {
            VLog.e("AiAbilityManager", "sync request error. " + e);
            return false;
        }
    }

    /**
     * The list is stored as a string, not a nested array: ["a","b"] gives
     * {"abilities":"[{\"abilityId\":\"a\"},{\"abilityId\":\"b\"}]"}.
     */
    private String buildAbilitiesJson(String[] abilities) throws JSONException {
        JSONArray abilityArray = new JSONArray();
        for (String ability : abilities) {
            JSONObject obj = new JSONObject();
            obj.put("abilityId", ability);
            abilityArray.put(obj);
        }
        JSONObject result = new JSONObject();
        result.put("abilities", abilityArray.toString());
        return result.toString();
    }

    // Lazily created singleton holder
    private static class InstanceHolder {
        private static final AiAbilityManager instance = new AiAbilityManager();
    }
}
