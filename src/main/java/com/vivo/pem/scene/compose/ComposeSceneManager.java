/*
 * Routes numbered events to scene handlers and gives each handler the callback that receives its
 * results. The constructor registers the handlers and indexes each one under every event type it
 * lists. dispatchEvent then calls onEvent on the handlers for that type in registration order.
 * Each handler keeps per-scene state, and report pushes a result to the callback only when
 * computeValue yields a value different from the stored one. attach should run before events
 * arrive: a change computed while no callback is set is still stored, so it is not reported again
 * later.
 */
package com.vivo.pem.scene.compose;

import android.os.Bundle;

import com.vivo.pem.core.BundleCallback;
import com.vivo.pem.core.PemCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vivo.util.VLog;

public class ComposeSceneManager {
    private static ComposeSceneManager instance;
    private final List<SceneHandler> handlers = new ArrayList<>();
    private final HashMap<Integer, List<SceneHandler>> handlersByType = new HashMap<>();

    /**
     * Created on the first call and reused afterwards.
     */
    public static ComposeSceneManager getInstance() {
        if (instance == null)
            instance = new ComposeSceneManager();
        return instance;
    }

    public ComposeSceneManager() {
        register(new CameraFloatWinScene());
    }

    private void register(SceneHandler scene) {
        handlers.add(scene);
        for (Integer type: scene.getEventTypes()) {
            List<SceneHandler> list = handlersByType.get(type);
            if (list == null) {
                list = new ArrayList<>();
                handlersByType.put(type, list);
            }
            list.add(scene);
        }
    }

    public void dispatchEvent(int type, int param, Object extras) {
        List<SceneHandler> list = handlersByType.get(type);
        // Types that no handler registered for are ignored.
        if (list != null) {
            for (SceneHandler scene: list) {
                scene.onEvent(type, param, extras);
            }
        }
    }

    public void attach(BundleCallback callback) {
        for (SceneHandler scene: handlers) {
            scene.attach(callback);
        }
    }

    static abstract class SceneHandler {
        private BundleCallback core;
        protected String tag = "ComposeScene";

        /**
         * A null callback is ignored, so attach can replace the callback but never clear it.
         */
        public void attach(BundleCallback core) {
            if (core != null)
                this.core = core;
        }

        abstract void onEvent(int eventType, int param, Object extras);

        protected int getValue(SceneState data, Object obj) {
            if (data == null) {
                return 0;
            }
            return data.value;
        }

        protected String describeState(SceneState data, Object obj) {
            if (data == null) {
                return "NULL";
            }
            return data.value > 0 ? "enter" : "exit";
        }

        protected boolean updateState(SceneState oldState, Object obj) {
            int newValue = computeValue(oldState, obj);
            // oldState must be non-null here. Its value is overwritten with the new one, so the
            // next call compares against it.
            if (newValue != oldState.value) {
                oldState.value = newValue;
                return true;
            }
            return false;
        }

        protected void report(Object param1, Bundle bundle, SceneState oldState, Object obj) {
            if (!updateState(oldState, obj)) {
                return;
            }
            if (PemCore.isAndroid9)
                VLog.d(tag, getName() + " --> " + describeState(oldState, obj) + ", " + oldState);
            // The result carries the handler's type, the stored value, and the caller's package
            // object and bundle.
            if (core != null)
                core.onResult(getType(), getValue(oldState, obj), param1, bundle);
        }

        abstract String getName();
        abstract int getType();
        abstract int computeValue(SceneState oldState, Object obj);
        public abstract List<Integer> getEventTypes();

        static class SceneState {
            int value = 0;
        }
    }
}
