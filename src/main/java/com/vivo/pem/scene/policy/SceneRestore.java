/*
 * Keeps a registry of named restore objects; restoring one issues the limiter command that matches
 * its name. get hands out one shared CountPolicy per name for reason 0, and the shared default for
 * a null name or any other reason. restoreAll(0) restores each registered instance whose refCount
 * is above zero, which sets that count back to 0.
 */
package com.vivo.pem.scene.policy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

public abstract class SceneRestore {
    private static final SceneRestore defaultInstance = new NoopPolicy(null);
    private static final Map<String, SceneRestore> instances = new ConcurrentHashMap<String, SceneRestore>();
    /**
     * restoreAll calls restore only while this is above zero, and restore resets it to 0.
     */
    public int refCount = 0;
    public String name;
    private CmdLimiter.Cmd token = null;

    public abstract void enter();

    public abstract void exit();

    public static SceneRestore getDefault() {
        return defaultInstance;
    }

    public SceneRestore(String str) {
        this.name = str;
        // The command is looked up with the name as given, before a null name is replaced by
        // "default".
        this.token = Policy.limiter.getCmd(this.name);
        if (this.name == null) {
            this.name = "default";
        }
    }

    private void restore() {
        this.refCount = 0;
        Policy.limiter.limit(this.token);
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", this.name + " restore");
        }
    }

    public static SceneRestore get(String str, int i) {
        if (str == null) {
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "can not support null name, so return defalut restore");
            }
            return defaultInstance;
        } else if (i == 0) {
            SceneRestore sceneRestore = instances.get(str);
            if (sceneRestore != null) {
                return sceneRestore;
            }
            sceneRestore = new CountPolicy(str);
            // Instances are keyed by name, so repeated calls with the same name share one
            // CountPolicy.
            instances.put(sceneRestore.name, sceneRestore);
            return sceneRestore;
        } else {
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "can not support reason = " + i + ", so return defalut restore");
            }
            return defaultInstance;
        }
    }

    public static void restoreAll(int i) {
        if (i == 0) {
            for (Map.Entry<String, SceneRestore> entry : instances.entrySet()) {
                SceneRestore sceneRestore = entry.getValue();
                if (sceneRestore != null && sceneRestore.refCount > 0) {
                    sceneRestore.restore();
                }
            }
        } else if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "restore can not support reason = " + i + ", so do nothing");
        }
    }
}
