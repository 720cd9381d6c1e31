package com.vivo.pem.scene;

import android.content.Intent;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.SparseIntArray;

import com.vivo.pem.core.ActivityListener;
import com.vivo.pem.core.AudioListener;
import com.vivo.pem.core.BatteryListener;
import com.vivo.pem.core.BluetoothListener;
import com.vivo.pem.core.BootListener;
import com.vivo.pem.core.BrightnessListener;
import com.vivo.pem.core.CallListener;
import com.vivo.pem.core.CameraListener;
import com.vivo.pem.core.ChargeListener;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.DisplayListener;
import com.vivo.pem.core.DockListener;
import com.vivo.pem.core.FingerprintListener;
import com.vivo.pem.core.ForegroundListener;
import com.vivo.pem.core.FpsListener;
import com.vivo.pem.core.GameListener;
import com.vivo.pem.core.HdrListener;
import com.vivo.pem.core.HeadsetListener;
import com.vivo.pem.core.InputListener;
import com.vivo.pem.core.LightSensorListener;
import com.vivo.pem.core.LocationListener;
import com.vivo.pem.core.NetworkListener;
import com.vivo.pem.core.OrientationListener;
import com.vivo.pem.core.PackageListener;
import com.vivo.pem.core.PanelListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PolicyListener;
import com.vivo.pem.core.PowerModeListener;
import com.vivo.pem.core.ProcessListener;
import com.vivo.pem.core.ProximityListener;
import com.vivo.pem.core.ScreenStateListener;
import com.vivo.pem.core.ShutdownListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.ThermalListener;
import com.vivo.pem.core.TimeListener;
import com.vivo.pem.core.TouchListener;
import com.vivo.pem.core.UserSwitchListener;
import com.vivo.pem.core.VideoListener;
import com.vivo.pem.core.VoiceListener;
import com.vivo.pem.core.WifiListener;
import com.vivo.pem.core.WindowListener;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.Policy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vivo.util.VLog;

/**
 * Receives the many event callbacks listed here and, as a ConfigParser, turns per-package scene
 * config keys into fields of State.PackageState.
 */
public final class SceneMonitor2 extends ConfigParser implements ScreenStateListener, BatteryListener, ThermalListener,
        AudioListener, CameraListener, NetworkListener, ForegroundListener, FingerprintListener, BrightnessListener,
        PowerModeListener, ChargeListener, TouchListener, GameListener, VideoListener, DisplayListener, WindowListener,
        OrientationListener, ProximityListener, LightSensorListener, InputListener, UserSwitchListener, BootListener,
        ShutdownListener, TimeListener, PackageListener, ProcessListener, ActivityListener, VoiceListener, CallListener,
        HeadsetListener, BluetoothListener, WifiListener, LocationListener, DockListener, HdrListener, FpsListener,
        PanelListener, PolicyListener {

    /**
     * Wraps an Intent so that SceneMonitor.onSuperPowerSaveReceived can run later as a Runnable
     * with this monitor's handler.
     */
    private final class IntentTask implements Runnable {
        private Intent intent;

        public IntentTask(Intent intent1) {
            this.intent = null;
            this.intent = intent1;
        }

        @Override
        public void run() {
            com.vivo.pem.scene.SceneMonitor.onSuperPowerSaveReceived(SceneMonitor2.this.handler, this.intent);
        }
    }
    /**
     * Clears fingerprint state and sends event 20 with argument 0 once the deadline has passed.
     */
    private final class FingerPrintTimeout implements Runnable {
        @Override
        public void run() {
            // Both checks are needed. If fingerPrintDeadline is still in the future when this
            // runs, nothing changes, so a deadline that has been moved later keeps the state set.
            // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not
            // shift the timeout.
            if (StateBase.FINGER_PRINT > 0 && SystemClock.elapsedRealtime() >= SceneMonitor2.this.fingerPrintDeadline) {
                // Cleared before either policy is called, so their handlers already read
                // FINGER_PRINT as 0.
                StateBase.FINGER_PRINT = 0;
                if (SceneMonitor2.fingerPrintPolicy.enabled) {
                    SceneMonitor2.fingerPrintPolicy.handleEvent(20, 0, null);
                }
                // The fingerprint policy is left out here because it was handled just above, so it
                // never receives the event twice. The idle policy never receives it from this
                // task, and a disabled current policy is skipped.
                if (SceneMonitor2.this.currentPolicy2 != SceneMonitor2.idlePolicy && SceneMonitor2.this.currentPolicy2 != SceneMonitor2.fingerPrintPolicy && SceneMonitor2.this.currentPolicy2.enabled) {
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "policy = " +
                                SceneMonitor2.this.currentPolicy2.name);
                    }
                    SceneMonitor2.this.currentPolicy2.handleEvent(20, 0, null);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "finger print time pass, FINGER_PRINT = " +
                            StateBase.FINGER_PRINT);
                }
            }
        }
    }
    public static class IntRef {
        public int value = -1;
    }
    /**
     * Default video fps values, filled one key at a time by setFpsArg. reqFps and considerConfig
     * start at -1.
     */
    public static class VideoFpsArgs {
        public boolean dfps;
        public int considerConfig;
        public int reqFps;
        public int reqSize;
        public VideoFpsArgs(){
            reqFps = -1;
            dfps = false;
            considerConfig = -1;
            reqSize = 0;
        }

        @Override
        public String toString() {
            return "VideoFpsArgs{reqFps=" + this.reqFps + ", dfps=" + this.dfps + ", considerConfig=" + this.considerConfig + ", reqSize=" + this.reqSize + '}';
        }
    }
    /**
     * The childMap keys 1, 60, 90, 120 and 144 hold the same objects as parent, left, right, child
     * and bottom, so writing through either one changes both. Numeric fields start at -1.
     */
    public static class PanelFpsArgs {
        public PanelFpsArgs bottom;
        public int considerConfig;
        public PanelFpsArgs child;
        public int dfps;
        public int extra;
        public PanelFpsArgs left;
        public Map<Integer, PanelFpsArgs> childMap;
        public PanelFpsArgs parent;
        public PanelFpsArgs right;
        public int reqFps;
        public int reqSize;
        public PanelFpsArgs(){
            childMap = new HashMap<>();
            reqFps = -1;
            dfps = -1;
            considerConfig = -1;
            reqSize = -1;
            extra = -1;
            parent = null;
            left = null;
            right = null;
            child = null;
            bottom = null;
        }

        /**
         * Copies only the four request values. extra, childMap and the links keep the target's own
         * values.
         */
        public void copyFrom(PanelFpsArgs panelFpsArgs) {
            this.reqFps = panelFpsArgs.reqFps;
            this.dfps = panelFpsArgs.dfps;
            this.considerConfig = panelFpsArgs.considerConfig;
            this.reqSize = panelFpsArgs.reqSize;
        }

        @Override
        public String toString() {
            // Prints only the four request values, not extra or the children.
            return new StringBuilder(32).append("PanelFpsArgs(").append(reqFps).append(", ").append(dfps).append(",")
                    .append(considerConfig).append(", ").append(reqSize).append(")").toString();
        }
    }

    /**
     * Mutable int holder, so one value can be shared by reference and changed in place.
     */
    public static class IntHolder
    {
        public int value;
        public IntHolder(int v) {
            value = v;
        }
    }

    private final String className;

    private final String sceneKey;

    private final String fpsKey;

    private final String audioKey;

    private final String actKey;

    private final String cfgKey;

    private final String stateKey;

    private final String modeKey;

    private final String policyKey;

    private final String fpsTag;

    public static boolean enabled;

    public static final CpuAreaConfig config = new CpuAreaConfig();

    /**
     * Shared default holder for lcfTemp. parserConfig copies it before writing, but writing
     * lock.value directly changes every config whose lcfTemp is still this same instance.
     */
    public static IntHolder lock = new IntHolder(41);

    /**
     * Created lazily by the first htp_temp key. It maps uid to htp_temp.
     */
    public static SparseIntArray fpsMap = null;

    public static int fpsLimit = 3;

    public static int endLevel = 5;

    public static int currentMode2 = defaultMode;

    private static Policy currentPolicy = null;

    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();

    /**
     * Policies start as empty policies instead of null, so fields such as enabled can be read
     * before any config is loaded. idlePolicy and fingerPrintPolicy are compared by reference in
     * FingerPrintTimeout.
     */
    private static Policy videoPolicy = getEmptyPolicy();

    private static Policy fingerPrintPolicy = getEmptyPolicy();

    private static Policy batteryPolicy = getEmptyPolicy();

    private static Policy gamePolicy2 = getEmptyPolicy();

    private static Policy browsePolicy = getEmptyPolicy();

    private static Policy liveLinkPolicy = getEmptyPolicy();

    private static Policy audioPolicy2 = getEmptyPolicy();

    private static Policy audioPolicy = getEmptyPolicy();

    private static Policy alarmPolicy = getEmptyPolicy();

    private static Policy cameraLikePolicy = getEmptyPolicy();

    public static boolean forceFlag = false;

    private static Policy idlePolicy = getEmptyPolicy();

    private static Policy appPolicy = getEmptyPolicy();

    private static Policy extraPolicy = getEmptyPolicy();

}
