/*
 * Single shared entry point that AwarenessFrame calls for every request: process hands the request
 * straight to its RequestDispatcher and returns that result unchanged. The instance, and with it
 * the dispatcher, is created once, when ProcessorHolder is first loaded.
 */
package com.vivo.aisdk.awareness.client;

import com.vivo.aisdk.awareness.api.AwarenessSynRequest;
import com.vivo.aisdk.awareness.api.ResponseResult;

import java.util.ArrayDeque;
import java.util.Deque;

public final class AwarenessReqMsgProcessor {

    private static final String TAG = "AwarenessReqMsgProcessor";


    public static final class ProcessorHolder {
        private static final AwarenessReqMsgProcessor INSTANCE = new AwarenessReqMsgProcessor();

        private ProcessorHolder() {
        }

        public static AwarenessReqMsgProcessor getInstance() {
            return INSTANCE;
        }
    }


    private final Deque<AwarenessSynRequest> pendingRequests;
    private final RequestDispatcher dispatcher;

    private static AwarenessReqMsgProcessor getInstance() {
        return ProcessorHolder.getInstance();
    }

    private AwarenessReqMsgProcessor() {
        pendingRequests = new ArrayDeque<>();
        dispatcher = new RequestDispatcher();
    }

    private static void init() {
    }


    /**
     * No queuing happens here; the caller waits for as long as the dispatcher takes and gets its
     * result directly.
     */
    public final ResponseResult process(AwarenessSynRequest request) {
        return dispatcher.dispatch(request);
    }


}
