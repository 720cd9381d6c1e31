package com.vivo.pem.scene;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.vivo.pem.core.ActivityListener;
import com.vivo.pem.core.AlarmListener;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.AppStateManager;
import com.vivo.pem.core.AudioListener;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.BatteryListener;
import com.vivo.pem.core.BluetoothListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.CameraListener;
import com.vivo.pem.core.ChargeListener;
import com.vivo.pem.core.ConfigUpdateListener;
import com.vivo.pem.core.DisplayListener;
import com.vivo.pem.core.DownloadListener;
import com.vivo.pem.core.ForegroundListener;
import com.vivo.pem.core.FpsListener;
import com.vivo.pem.core.FrameListener;
import com.vivo.pem.core.GameListener;
import com.vivo.pem.core.Global;
import com.vivo.pem.core.HotspotListener;
import com.vivo.pem.core.InputListener;
import com.vivo.pem.core.KeyguardListener;
import com.vivo.pem.core.LocationListener;
import com.vivo.pem.core.NetworkListener;
import com.vivo.pem.core.PackageListener;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PowerSaveListener;
import com.vivo.pem.core.ProcessListener;
import com.vivo.pem.core.RefreshRateListener;
import com.vivo.pem.core.ScreenListener;
import com.vivo.pem.core.SensorListener;
import com.vivo.pem.core.ServiceListener;
import com.vivo.pem.core.SleepModeListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.ThermalListener;
import com.vivo.pem.core.TouchListener;
import com.vivo.pem.core.UserListener;
import com.vivo.pem.core.VibratorListener;
import com.vivo.pem.core.VideoListener;
import com.vivo.pem.core.WakelockListener;
import com.vivo.pem.core.WhichListener;
import com.vivo.pem.core.WifiListener;
import com.vivo.pem.core.WindowListener;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.Policy;
import com.vivo.pem.scene.policy.RefreshRateManager;
import com.vivo.vgc.VgcSdkManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import vivo.util.VLog;

/**
 * a scene monitor which detect the scene and notify the policy that scene changed.
 *
 */
public final class SceneMonitor2 extends BaseMonitor implements WhichListener, BroadcastListener,
        BatteryListener, ScreenListener, SleepModeListener, ConfigUpdateListener,
        AppStateListener, ProcessListener, ForegroundListener, AudioListener, VideoListener,
        CameraListener, NetworkListener, DisplayListener, ThermalListener, ChargeListener,
        TouchListener, InputListener, WindowListener, ActivityListener, ServiceListener,
        AlarmListener, WakelockListener, SensorListener, LocationListener, BluetoothListener,
        WifiListener, HotspotListener, DownloadListener, GameListener, FpsListener, FrameListener,
        RefreshRateListener, PowerSaveListener, UserListener, PackageListener, KeyguardListener,
        VibratorListener {

    public static class IntHolder {
        public int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }
    public static SparseIntArray fpsMap = null;
    public SceneHandler handler;
    public static int fpsLimit = 3;

    private final String actKey;
    private final String cfgKey;
    private final String audioKey;
    private final String videoKey;
    private final String gameKey;
    private final String displayKey;
    private final String netKey;
    private final String powerKey;
    private final String thermalKey;
    private final String modeKey;

    public static int currentMode2 = defaultMode;
    private static Policy currentPolicy = null;
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();

    private static Policy videoPolicy = getEmptyPolicy();
    private static Policy fingerPrintPolicy = getEmptyPolicy();
    private static Policy batteryPolicy = getEmptyPolicy();
    private static Policy gamePolicy2 = getEmptyPolicy();
    private static Policy browsePolicy = getEmptyPolicy();
    private static Policy liveLinkPolicy = getEmptyPolicy();
    private static Policy audioPolicy2 = getEmptyPolicy();
    private static Policy audioPolicy = getEmptyPolicy();
    private static Policy downloadPolicy = getEmptyPolicy();
    private static Policy alarmPolicy = getEmptyPolicy();
    private static Policy cameraLikePolicy = getEmptyPolicy();
    public static boolean forceFlag = false;
    private static Policy idlePolicy = getEmptyPolicy();
    private static Policy idlePolicy2 = getEmptyPolicy();
    private static Policy appPolicy = getEmptyPolicy();
    private static Policy extraPolicy = getEmptyPolicy();

    private boolean released = false;

    public static class IntArgs {
        public int value = -1;
    }

    /**
     * toString prints all four fields. reqFps and considerConfig start at -1, and reqSize starts
     * at 0.
     */
    public static class VideoFpsArgs {
        public int reqFps = -1;
        public boolean dfps = false;
        public int considerConfig = -1;
        public int reqSize = 0;

        @Override
        public String toString() {
            return "VideoFpsArgs{reqFps=" + reqFps + ", dfps=" + dfps + ", considerConfig=" + considerConfig
                    + ", reqSize=" + reqSize + "}";
        }
    }

    /**
     * Nodes are linked by parent, sibling, low/high and children references, and children are
     * keyed by Integer. All numeric fields start at -1.
     */
    public static class PanelFpsArgs {
        public PanelFpsArgs parent;
        public PanelFpsArgs next;
        public PanelFpsArgs prev;
        public PanelFpsArgs low;
        public PanelFpsArgs high;
        public int fps = -1;
        public int minFps = -1;
        public int maxFps = -1;
        public int mode = -1;
        public int level = -1;
        public Map<Integer, PanelFpsArgs> children = new HashMap<>();

        // copies the four values printed by toString, not the links or the level
        public void copyFrom(PanelFpsArgs other) {
            fps = other.fps;
            minFps = other.minFps;
            maxFps = other.maxFps;
            mode = other.mode;
        }

        @Override
        public String toString() {
            return new StringBuilder(32).append("PanelFpsArgs(").append(fps).append(", ").append(minFps)
                    .append(",").append(maxFps).append(", ").append(mode).append(")").toString();
        }
    }

    private final class IntentTask implements Runnable {
        private Intent intent = null;
        public IntentTask(Intent intent) {
            this.intent = intent;
        }
        public void run() {
            SceneMonitor.onSuperPowerSaveReceived(handler, intent);
        }
    }

    private final class FpsRequestTask implements Runnable {
        private int code = 0;
        public FpsRequestTask(int code) {
            this.code = code;
        }

        public void run() {
            // This runs on the handler thread. The request is dropped while the background policy
            // is disabled.
            if (backgroundPolicy.enabled) {
                backgroundPolicy.handleEvent(18, code, null);
            }
        }
    }

    private final class FingerPrintTimeout implements Runnable {
        public void run() {
            if (PemConfig.FINGER_PRINT > 0) {
                // The task does nothing before the deadline. If the deadline was pushed later, a
                // further run must be scheduled to clear FINGER_PRINT.
                if (SystemClock.elapsedRealtime() >= fingerPrintDeadline) {
                    PemConfig.FINGER_PRINT = 0;
                    if (fingerPrintPolicy.enabled) {
                        fingerPrintPolicy.handleEvent(20, 0, null);
                    }
                    // The fingerprint and idle policies are skipped here, so event 20 reaches the
                    // fingerprint policy only once. The current policy gets it only while enabled.
                    if (currentPolicy2 != idlePolicy && currentPolicy2 != fingerPrintPolicy
                            && currentPolicy2.enabled) {
                        if (Global.isAndroid9) {
                            VLog.v("SceneMonitor", "policy = " + currentPolicy2.name);
                        }
                        currentPolicy2.handleEvent(20, 0, null);
                    }
                    if (Global.isAndroid9) {
                        VLog.v("SceneMonitor", "finger print time pass, FINGER_PRINT = "
                                + PemConfig.FINGER_PRINT);
                    }
                }
            }
        }
    }


}
