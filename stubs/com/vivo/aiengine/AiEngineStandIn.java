/*
 * Plain stand-in for the phone's AI engine service (package com.vivo.aiengine), a host program
 * that only the phone has and that is not rebuilt here. It serves both bridge interfaces over the
 * EasyIpc stand-in: it keeps the clients that connect and the callback ids they subscribe, answers
 * each call with 200, answers a query with the last event pushed for its callback id (or, before
 * any, with the query's own payload), and pushes an event to the clients that subscribed its
 * callback id when its host calls push.
 */
package com.vivo.aiengine;

import com.vivo.aiengine.abilityhub.BridgeRequest;
import com.vivo.aiengine.abilityhub.BridgeResponse;
import com.vivo.aiengine.abilityhub.IBridgeClient;
import com.vivo.aiengine.abilityhub.IBridgeServer;
import com.vivo.aiengine.abilityhub.IMixBridgeServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AiEngineStandIn implements IBridgeServer, IMixBridgeServer {
    private final List<IBridgeClient> clients = new ArrayList<>();
    private final Set<Integer> subscribed = new HashSet<>();
    private final Map<Integer, String> latest = new HashMap<>();
    private int eventId;

    @Override
    public synchronized int createBridgeClient(IBridgeClient client, String pkgName, int pid) {
        if (!clients.contains(client)) {
            clients.add(client);
        }
        return 200;
    }

    @Override
    public synchronized int register(ArrayList<BridgeRequest> requests) {
        for (BridgeRequest request : requests) {
            subscribed.add(request.getCallbackId());
        }
        return 200;
    }

    @Override
    public synchronized int unregister(ArrayList<BridgeRequest> requests) {
        for (BridgeRequest request : requests) {
            subscribed.remove(request.getCallbackId());
        }
        return 200;
    }

    @Override
    public synchronized int unregisterAll(String pkgName, int pid) {
        subscribed.clear();
        return 200;
    }

    @Override
    public synchronized BridgeResponse requestSync(BridgeRequest request) {
        String payload = latest.containsKey(request.getCallbackId()) ? latest.get(request.getCallbackId()) : request.getPayload();
        return new BridgeResponse(200, "success", request.getRequestId(), request.getCallbackId(), payload);
    }

    @Override
    public BridgeResponse createBridge(IBridgeClient client, String pkgName, int pid) {
        return answer(createBridgeClient(client, pkgName, pid));
    }

    @Override
    public BridgeResponse subscribe(ArrayList<BridgeRequest> requests) {
        return answer(register(requests));
    }

    @Override
    public BridgeResponse unsubscribe(ArrayList<BridgeRequest> requests) {
        return answer(unregister(requests));
    }

    @Override
    public BridgeResponse unsubscribeAll(String pkgName, int pid) {
        return answer(unregisterAll(pkgName, pid));
    }

    @Override
    public BridgeResponse querySync(BridgeRequest request) {
        return requestSync(request);
    }

    public synchronized boolean isSubscribed(int callbackId) {
        return subscribed.contains(callbackId);
    }

    /** Sends an event for a subscribed callback id to every connected client; false if none subscribed it. */
    public boolean push(int callbackId, String payload) {
        List<IBridgeClient> targets;
        synchronized (this) {
            latest.put(callbackId, payload);
            if (!subscribed.contains(callbackId)) {
                return false;
            }
            targets = new ArrayList<>(clients);
            eventId++;
        }
        for (IBridgeClient client : targets) {
            client.onCallback(new BridgeResponse(200, "event", eventId, callbackId, payload));
        }
        return true;
    }

    private static BridgeResponse answer(int code) {
        return new BridgeResponse(code, code == 200 ? "success" : "error", 0, 0, null);
    }
}
