package com.vivo.pem.scene.policy;

import android.util.Xml;

import com.android.internal.util.XmlUtils;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.State;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.scene.SceneMonitor2;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app and feeds the scene monitor. */
final class PolicyAHost {

    private PolicyAHost() {
    }

    static SceneMonitor2 start(String globals) throws Exception {
        PemHost.startApp();
        SceneMonitor2 scene = (SceneMonitor2) MonitorRegistry.monitors.get("scene");
        for (String key : globals.split(" ")) {
            scene.parserGlobalConfig(key, "1", true);
        }
        // The shipped configs start every slot: stopped, the policies take the test's config at
        // the next start (message 0) as after a config update.
        scene.stop();
        shadowOf(SceneMonitor2.getLooper()).idle();
        return scene;
    }

    /** A pem_ply config as the config thread hands it to the scene monitor. */
    static void parse(SceneMonitor2 scene, String policies) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<device>" + policies + "</device>"));
        XmlUtils.beginDocument(parser, "device");
        scene.onParsed(parser, false, false);
    }

    static State.PackageState pkg(SceneMonitor2 scene, String name, String... keyValues) {
        State.PackageState ps = new State.PackageState(State.CPKG.appState, name);
        for (int i = 0; i < keyValues.length; i += 2) {
            scene.parserConfig(keyValues[i], keyValues[i + 1], ps, true);
        }
        return ps;
    }

    static void send(SceneMonitor2 scene, int what, int arg1, Object obj) {
        scene.handler.sendMessage(scene.handler.obtainMessage(what, arg1, 0, obj));
        shadowOf(SceneMonitor2.getLooper()).idle();
    }
}
