package com.vivo.pem.scene;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.SparseIntArray;

import com.vivo.pem.core.AlarmListener;
import com.vivo.pem.core.AudioListener;
import com.vivo.pem.core.BatteryListener;
import com.vivo.pem.core.BluetoothListener;
import com.vivo.pem.core.BrightnessListener;
import com.vivo.pem.core.CallListener;
import com.vivo.pem.core.CameraListener;
import com.vivo.pem.core.ChargeListener;
import com.vivo.pem.core.ClockListener;
import com.vivo.pem.core.ConfigListener;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.DisplayListener;
import com.vivo.pem.core.DockListener;
import com.vivo.pem.core.DownloadListener;
import com.vivo.pem.core.FingerprintListener;
import com.vivo.pem.core.ForegroundListener;
import com.vivo.pem.core.FpsListener;
import com.vivo.pem.core.GameListener;
import com.vivo.pem.core.HeadsetListener;
import com.vivo.pem.core.InputListener;
import com.vivo.pem.core.LocationListener;
import com.vivo.pem.core.ModeListener;
import com.vivo.pem.core.ModemListener;
import com.vivo.pem.core.NetworkListener;
import com.vivo.pem.core.NotificationListener;
import com.vivo.pem.core.PanelListener;
import com.vivo.pem.core.PackageListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PowerListener;
import com.vivo.pem.core.ProcessListener;
import com.vivo.pem.core.SceneStatus;
import com.vivo.pem.core.ScreenListener;
import com.vivo.pem.core.SensorListener;
import com.vivo.pem.core.SettingsListener;
import com.vivo.pem.core.StorageListener;
import com.vivo.pem.core.TemperatureListener;
import com.vivo.pem.core.ThermalListener;
import com.vivo.pem.core.UserListener;
import com.vivo.pem.core.VideoListener;
import com.vivo.pem.core.VoiceListener;
import com.vivo.pem.core.WifiListener;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.BrightnessUtils;
import com.vivo.pem.scene.policy.Policy;
import java.util.HashMap;
import java.util.Map;

import vivo.util.VLog;

/**
 * Receives every core listener callback and also parses global config entries. Almost all state is
 * static, so every instance shares the policies, the switches in config and the mode fields.
 */
public final class SceneMonitor2 extends ConfigParser
        implements
        ScreenListener, BatteryListener, PowerListener, AudioListener, VideoListener,
        GameListener, CameraListener, NetworkListener, ThermalListener, BrightnessListener,
        DisplayListener, PackageListener, ProcessListener, ForegroundListener, FingerprintListener,
        ChargeListener, WifiListener, ModemListener, CallListener, SensorListener,
        LocationListener, AlarmListener, DownloadListener, InputListener, FpsListener,
        PanelListener, VoiceListener, BluetoothListener, ConfigListener, ModeListener,
        TemperatureListener, SettingsListener, UserListener, DockListener, ClockListener,
        HeadsetListener, NotificationListener, StorageListener {

    public static boolean enabled;
    public static final CpuAreaConfig config = new CpuAreaConfig();
    public static IntHolder lock = new IntHolder(41);
    public static SparseIntArray fpsMap = null;
    /**
     * Must stay declared above currentMode2. Static fields initialise in textual order, so moving
     * it below would make currentMode2 start at 0 instead of 1.
     */
    public static int defaultMode = 1;

    public static int fpsLimit = 3;
    public static int endLevel = 5;
    /**
     * Copied once when the class loads and not bound to defaultMode afterwards. Turning psm off in
     * parserGlobalConfig copies defaultMode back in.
     */
    public static int currentMode2 = SceneMonitor2.defaultMode;
    private static int eventSeq = 0;
    private static Looper looper = null;
    private static Handler handler = null;
    private static Policy currentPolicy = null;
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();
    private static Policy defaultPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy videoPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy fingerPrintPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy cameraPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy batteryPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy gamePolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy carPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy browsePolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy liveLinkPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy backgroundPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy audioPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy audioPolicy2 = SceneMonitor2.getEmptyPolicy();
    private static Policy downloadPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy alarmPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy lowLatencyPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy cameraLikePolicy = SceneMonitor2.getEmptyPolicy();
    public static boolean forceFlag = false;
    private static Policy idlePolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy gpuPolicy = SceneMonitor2.getEmptyPolicy();
    private static Policy idlePolicy2 = SceneMonitor2.getEmptyPolicy();
    private static Policy appPolicy2 = SceneMonitor2.getEmptyPolicy();
    private static Policy appPolicy = SceneMonitor2.getEmptyPolicy();
    private final String className;
    private final String sceneKey;
    private final String recordKey;
    private final String eventTag;
    private final String stateTag;
    private final String fpsKey;
    private final String cfgKey;
    private final String fpsTag;
    private final String actKey;
    private final String watchKey;
    private final String audioKey;
    private final String modeKey;
    private final String appName;
    private final String groupKey;
    private final String reportTag;
    private final String fileName;

    // Clears the finger print state once its deadline has passed and notifies the affected policies.
    private final class FingerPrintTimeout implements Runnable {
        @Override
        public void run() {
            // Both checks are needed. An event that pushed the deadline later leaves an earlier
            // posted run with nothing to do, and a state that is already cleared is not cleared or
            // dispatched a second time.
            if (SceneStatus.FINGER_PRINT > 0 && SystemClock.elapsedRealtime() >= SceneMonitor2.this.fingerPrintDeadline) {
                // Cleared before any dispatch, so FINGER_PRINT is already 0 while the policies
                // handle event 20.
                SceneStatus.FINGER_PRINT = 0;
                if (SceneMonitor2.fingerPrintPolicy.enabled) {
                    SceneMonitor2.fingerPrintPolicy.dispatchEvent(20, 0, null);
                }
                // The fingerprint policy was notified just above and the idle policy is left out.
                // Event 20 therefore reaches any other active policy at most once, and only while
                // that policy is enabled.
                if (SceneMonitor2.this.activePolicy != SceneMonitor2.idlePolicy
                        && SceneMonitor2.this.activePolicy != SceneMonitor2.fingerPrintPolicy
                        && SceneMonitor2.this.activePolicy.enabled) {
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "policy = " + SceneMonitor2.this.activePolicy.name);
                    }
                    SceneMonitor2.this.activePolicy.dispatchEvent(20, 0, null);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "finger print time pass, FINGER_PRINT = " + SceneStatus.FINGER_PRINT);
                }
            }
        }
    }

    private final class IntentRunnable implements Runnable {
        private Intent intent = null;

        public IntentRunnable(Intent intent) {
            // Keeps the given reference and passes it to IntentDispatcher unchanged, on whatever
            // thread runs this Runnable.
            this.intent = intent;
        }

        @Override
        public void run() {
            IntentDispatcher.dispatch(SceneMonitor2.this.mainHandler, intent);
        }
    }

    public static class IndexArgs {
        public int index = -1;
    }

    public static class RequestArgs {
        public boolean requested = false;
        public boolean handled = false;
        public int count = 0;
        public int target = -1;
    }

    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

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

    public static class PanelFpsArgs {
        public PanelFpsArgs parent;
        public PanelFpsArgs previous;
        public PanelFpsArgs next;
        public PanelFpsArgs fallback;
        public PanelFpsArgs pending;
        public int fps = -1;
        public int minFps = -1;
        public int maxFps = -1;
        public int mode = -1;
        public int source = -1;
        public Map<Integer, PanelFpsArgs> children = new HashMap<>();

        /**
         * Copies only fps, minFps, maxFps and mode. Source, the parent, previous, next, fallback
         * and pending links, and children keep this object's own values.
         */
        public void copyFrom(PanelFpsArgs other) {
            fps = other.fps;
            minFps = other.minFps;
            maxFps = other.maxFps;
            mode = other.mode;
        }

        @Override
        public String toString() {
            // Prints the same four fields that copyFrom copies, e.g. "PanelFpsArgs(60, 30,120,
            // 1)". There is no space after the second comma.
            return new StringBuilder(32).append("PanelFpsArgs(").append(fps).append(", ").append(minFps).append(",")
                    .append(maxFps).append(", ").append(mode).append(")").toString();
        }
    }

    public static class LevelArgs {
        public int type = -1;
        public int level = -1;
        public int min = 0;
        public int max = 0;
        public int current = 0;
    }

    public static class IntHolder {
        /**
         * Mutable box, so every holder of the same reference sees a write to value.
         */
        public int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }

}
