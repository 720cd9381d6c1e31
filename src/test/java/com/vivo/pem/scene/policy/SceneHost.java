package com.vivo.pem.scene.policy;

import android.os.Handler;

import com.android.internal.telephony.VivoTelephonyApiParams;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.scene.SceneMonitor2;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.robolectric.shadows.ShadowSystemClock;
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

    /**
     * Registers the phone's modem, which answers every vendor call with success; the returned list
     * gets the value that read takes from each ENDC request, in order.
     */
    static <T> List<T> endcRequests(Function<VivoTelephonyApiParams, T> read) {
        List<T> requests = new CopyOnWriteArrayList<>();
        PemHost.phone(params -> {
            if ("API_TAG_enableEndc".equals(ReflectionHelpers.getField(params, "apiTag"))) {
                requests.add(read.apply(params));
            }
            VivoTelephonyApiParams result = new VivoTelephonyApiParams("result");
            result.put("is_ok", true);
            return result;
        });
        return requests;
    }

    /** Advances the clock and runs what is due on the app's threads and NetControl's. */
    static void advance(Duration time) {
        ShadowSystemClock.advanceBy(time);
        PemHost.idle();
        PemHost.idle();
        shadowOf(PemStateManager.getNetControlLooper()).idle();
    }

    /** The shell commands handed to the root daemon since the last call. */
    static List<String> newCommands() {
        List<String> all = PemCore.dmServiceProxy.getCommands();
        List<String> added = all.subList(seen, all.size());
        seen = all.size();
        return added;
    }
}
