package com.vivo.pem.scene.policy;

import android.os.Handler;

import com.vivo.pem.PemHost;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.scene.SceneMonitor2;

import java.time.Duration;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The app started and its scene monitor. */
final class SceneHost {
    static SceneMonitor2 scene;
    private static int seen;

    static SceneMonitor2 start() throws Exception {
        PemHost.startApp();
        for (BaseMonitor m : MonitorRegistry.monitors.values()) {
            if (m instanceof SceneMonitor2) scene = (SceneMonitor2) m;
        }
        return scene;
    }

    /**
     * Brings a new package, configured with the given policy and package config keys and values,
     * to the foreground as State.CPKG (message 1).
     */
    static State.PackageState foreground(String policy, String... config) {
        State.PackageState app = new State.PackageState(State.CPKG.appState, "com.example." + policy);
        scene.parserConfig("policy", policy, app, true);
        for (int i = 0; i < config.length; i += 2) {
            scene.parserConfig(config[i], config[i + 1], app, true);
        }
        return foreground(app);
    }

    static State.PackageState foreground(State.PackageState app) {
        State.PPKG = State.CPKG;
        State.CPKG = app;
        Handler handler = ReflectionHelpers.getField(scene, "handler");
        handler.obtainMessage(1, 0, 0, app).sendToTarget();
        return app;
    }

    /** Runs what is due on the scene thread within the given time. */
    static void idle(long seconds) {
        shadowOf(SceneMonitor2.getLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The shell commands handed to the root daemon since the last call. */
    static List<String> newCommands() {
        List<String> all = PemCore.dmServiceProxy.getCommands();
        List<String> added = all.subList(seen, all.size());
        seen = all.size();
        return added;
    }
}
