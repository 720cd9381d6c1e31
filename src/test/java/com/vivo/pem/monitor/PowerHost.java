package com.vivo.pem.monitor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemProperties;

import com.vivo.pem.IPemr;
import com.vivo.pem.PemHost;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.rms.dispatcher.RmsService;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app with the RMS stand-in bound as the host would, and lets time pass. */
public final class PowerHost {
    public static Application app;
    static PowerMonitor power;
    static final RmsService rms = new RmsService();

    private PowerHost() {
    }

    /**
     * Starts the app, hands PowerMonitor the given global config pairs as ConfigManager would, and
     * runs its message 0 (init), due 2 s after start.
     */
    public static PowerMonitor start(String... globals) throws Exception {
        SystemProperties.set("sys.rms.is_supported", "true");
        app = PemHost.startApp();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.vivo.abe", "com.vivo.rms.dispatcher.RmsService"), rms);
        power = (PowerMonitor) MonitorRegistry.monitors.get("power");
        for (int i = 0; i < globals.length; i += 2) {
            power.parserGlobalConfig(globals[i], globals[i + 1], true);
        }
        advance(2000);
        return power;
    }

    /** Advances the clock and runs what is due on every looper, until nothing more is posted. */
    public static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        idle();
    }

    /** A raw IPemr transaction as a framework client sends it: token, then the caller's payload. */
    static Parcel request(int which) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.vivo.pem.IPemr");
        data.writeInt(which);
        return data;
    }

    static Parcel call(IPemr pemr, int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        pemr.asBinder().transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    static void idle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The uids the app's power-control broadcasts have asked to restrict, in order. */
    static List<Integer> restricted() {
        List<Integer> uids = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("action.vivo.powercontrol".equals(i.getAction())) {
                for (int n = 0; n < i.getIntExtra("size", 0); n++) {
                    uids.add(i.getIntExtra("uid" + n, 0));
                }
            }
        }
        return uids;
    }
}
