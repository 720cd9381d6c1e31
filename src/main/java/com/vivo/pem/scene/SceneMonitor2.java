package com.vivo.pem.scene;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.vivo.pem.core.AlarmListener;
import com.vivo.pem.core.AudioStateListener;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BatteryStateListener;
import com.vivo.pem.core.BoolListener;
import com.vivo.pem.core.BrightnessListener;
import com.vivo.pem.core.BundleCallback;
import com.vivo.pem.core.CallStateListener;
import com.vivo.pem.core.CameraStateListener;
import com.vivo.pem.core.CarModeListener;
import com.vivo.pem.core.ChargeStateListener;
import com.vivo.pem.core.ConfigChangeListener;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.CpuLoadListener;
import com.vivo.pem.core.DisplayListener;
import com.vivo.pem.core.DownloadStateListener;
import com.vivo.pem.core.EventCallback;
import com.vivo.pem.core.FingerprintListener;
import com.vivo.pem.core.ForegroundAppListener;
import com.vivo.pem.core.GameModeListener;
import com.vivo.pem.core.GpsStateListener;
import com.vivo.pem.core.InputEventListener;
import com.vivo.pem.core.IntCallback;
import com.vivo.pem.core.LevelCallback;
import com.vivo.pem.core.LifecycleCallback;
import com.vivo.pem.core.NetworkStateListener;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PowerSaveModeListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.ProcessStateListener;
import com.vivo.pem.core.RecordObserver;
import com.vivo.pem.core.ScreenStateListener;
import com.vivo.pem.core.SensorListener;
import com.vivo.pem.core.SettingsObserver;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.TemperatureListener;
import com.vivo.pem.core.ThermalListener;
import com.vivo.pem.core.UserSwitchListener;
import com.vivo.pem.core.VideoStateListener;
import com.vivo.pem.core.WifiStateListener;
import java.util.HashMap;
import java.util.Map;

import vivo.util.VLog;

/**
 * Listener for many device-state sources. Policy fields, the mode values and the looper are
 * static, so every instance shares them; only the fields from currentMode onward belong to one
 * instance.
 */
public final class SceneMonitor2 extends ConfigParser implements ScreenStateListener, BatteryStateListener, AudioStateListener,
        ForegroundAppListener, PowerSaveModeListener, ThermalListener, NetworkStateListener, BrightnessListener, DisplayListener,
        ChargeStateListener, CameraStateListener, VideoStateListener, GameModeListener, FingerprintListener, InputEventListener,
        BaseStateListener, RecordObserver, ProcessStateListener, WifiStateListener,
        ProcLifecycleListener, CallStateListener, GpsStateListener, DownloadStateListener,
        LifecycleCallback, CarModeListener, SensorListener, ConfigChangeListener,
        IntCallback, UserSwitchListener, LevelCallback,
        AlarmListener, EventCallback, PackageChangeListener, TemperatureListener,
        CpuLoadListener, SettingsObserver, BoolListener,
        BundleCallback {

    /**
     * Keeps the intent given at construction. The handler is read when the task runs, so it uses
     * whatever the outer handler field holds at that moment.
     */
    private final class IntentTask implements Runnable {
        private Intent intent = null;

        public IntentTask(Intent intent) {
            this.intent = intent;
        }

        @Override // java.lang.Runnable
        public void run() {
            SceneMonitor.onSuperPowerSaveReceived(SceneMonitor2.this.handler, this.intent);
        }
    }
    /**
     * Meant to be posted with a delay. It acts only if the fingerprint flag is still set and the
     * deadline has passed, so a post that fires after the deadline was pushed later does nothing.
     */
    private final class FingerPrintTimeout implements Runnable {
        @Override
        public void run() {
            // The deadline is compared against elapsedRealtime, so it must be set in that same
            // time base, which keeps counting through deep sleep.
            if (StateBase.FINGER_PRINT > 0 && SystemClock.elapsedRealtime() >= SceneMonitor2.this.fingerPrintDeadline) {
                // The flag is cleared before any policy is notified, so handlers that read
                // FINGER_PRINT already see 0.
                StateBase.FINGER_PRINT = 0;
                if (fingerPrintPolicy.enabled) {
                    fingerPrintPolicy.handleEvent(20, 0, null);

                }
                // Skips the fingerprint policy, which was notified just above, and the idle
                // policy. These are reference comparisons. While no policy has been replaced, all
                // of them are the one shared empty policy, so this branch never runs.
                if (currentPolicy2 != idlePolicy && currentPolicy2 != fingerPrintPolicy
                        && currentPolicy2.enabled) {
                    // Logging happens only when PemConfig.isAndroid9 is true.
                    if (PemConfig.isAndroid9) {
                        VLog.v("SceneMonitor", "policy = " + currentPolicy2.name);
                    }
                    currentPolicy2.handleEvent(20, 0, null);
                }
                if (PemConfig.isAndroid9) {
                    VLog.v("SceneMonitor",
                            "finger print time pass, FINGER_PRINT = " + StateBase.FINGER_PRINT);
                }
            }
        }
    }
    /**
     * Unlike PanelFpsArgs, reqSize starts at 0 here, not -1.
     */
    public static class VideoFpsArgs {
        public int reqFps = -1;
        public boolean dfps = false;
        public int considerConfig = -1;
        public int reqSize = 0;

        public String toString() {
            return "VideoFpsArgs{reqFps=" + this.reqFps + ", dfps=" + this.dfps
                    + ", considerConfig=" + this.considerConfig + ", reqSize=" + this.reqSize + '}';
        }
    }
    /**
     * Node with parent, sibling and child links plus a per-instance childMap, which starts empty.
     */
    public static class PanelFpsArgs {
        public int reqFps = -1;
        public int dfps = -1;
        public int considerConfig = -1;
        public int reqSize = -1;
        public int extra = -1;
        public PanelFpsArgs parent;
        public PanelFpsArgs left;
        public PanelFpsArgs right;
        public PanelFpsArgs child;
        public PanelFpsArgs bottom;
        public Map<Integer, PanelFpsArgs> childMap = new HashMap();

        /**
         * Copies only the four request values. extra, every link and childMap keep their current
         * values in this object.
         */
        public void copyFrom(PanelFpsArgs args) {
            this.reqFps = args.reqFps;
            this.dfps = args.dfps;
            this.considerConfig = args.considerConfig;
            this.reqSize = args.reqSize;
        }

        public String toString() {
            // 32 is only the starting capacity; the builder grows for longer output.
            StringBuilder sb = new StringBuilder(32);
            sb.append("PanelFpsArgs(").append(this.reqFps).append(", ").append(this.dfps);
            sb.append(",").append(this.considerConfig).append(", ").append(this.reqSize).append(")");
            return sb.toString();
        }
    }
    public static class IndexHolder {
        public int index = -1;
    }
    public static class IntHolder {
        public int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }
    public static final SceneConfig config = new SceneConfig();

    /**
     * Lazily creates one EmptyPolicy2 and returns that same instance on every later call.
     */
    public static com.vivo.pem.scene.policy.Policy getEmptyPolicy() {
        if (currentPolicy == null) {
            currentPolicy = new com.vivo.pem.scene.policy.EmptyPolicy2("NomalEmpty");
        }
        return currentPolicy;
    }

    /**
     * Returns the current eventSeq value, which starts at 0.
     */
    public static int getSceneFlag() {
        return eventSeq;
    }

    public SceneHandler handler;
    /**
     * The three delays in milliseconds are 3 s, 5 s and 8 s.
     */
    private final long shortDelayMs = 3000;
    private final long midDelayMs = 5000L;
    private final long longDelayMs = 8000L;
    private final int code0 = 0;
    private final int code1 = 1;
    private final int code2 = 2;
    private final int code3 = 3;
    private final int code4 = 4;
    private final int code5 = 5;
    private final int code6 = 6;
    private final int code7 = 7;
    private final int code8 = 8;
    private final int code9 = 9;
    private final int code10 = 10;
    private final int code11 = 11;
    private final int code100 = 100;
    private final int code12 = 12;
    private final int code13 = 13;
    private final int code14 = 14;
    private final int code15 = 15;
    private final int code16 = 16;
    private final int code17 = 17;
    private final int code18 = 18;
    private final int code19 = 19;
    private final int code20 = 20;
    private final int code21 = 21;
    private final int code22 = 22;
    private final int code23 = 23;
    private final int code24 = 24;
    private final int code25 = 25;
    private final int code26 = 26;
    private final int code27 = 27;
    private final int code28 = 28;
    private final int code29 = 29;
    private final int code30 = 30;
    private final int code56 = 56;
    private final int code67 = 67;
    private final String debugKey = "debug";
    private final String fpsTag = "audio";
    private final String className = "app";
    private final String psmKey = "psm";
    private final String cabcKey = "cabc";
    private final String fpsKey = "dfps";
    private final String gitKey = "git";
    private final String cabcBrightnessKey = "cabc_brightness";
    private final String policyKey = "policy";
    private final String activityKey = "activity";
    private final String actKey = "fps_input_limit";
    private final String noInputLimitKey = "fps_noinput_limit";
    private final String fpsName = "fps";
    private final String cfgKey = "inputfps";
    private final String normalFpsKey = "normalfps";
    private final String eventName = "touchfps";
    private final String dfpsModeKey = "dfpsmode";
    private final String appName = "decfps";
    private final String minFpsKey = "minfps";
    private final String audioKey = "rmdfps";
    private final String panelNormalFpsKey = "panel_normalfps";
    private final String panelTouchFpsKey = "panel_touchfps";
    private final String panelDefaultMaxKey = "panel_default_max";
    private final String panelDefaultMinKey = "panel_default_min";
    private final String panelCamFpsKey = "panel_cam_fps";
    private final String panelNormalSmartKey = "panel_normalfps_smart";
    private final String panelTouchSmartKey = "panel_touchfps_smart";
    private final String panelMaxSmartKey = "panel_default_max_smart";
    private final String panelMinSmartKey = "panel_default_min_smart";
    private final String panelNormalOneKey = "panel_normalfps_one";
    private final String panelTouchOneKey = "panel_touchfps_one";
    private final String panelMaxOneKey = "panel_default_max_one";
    private final String panelMinOneKey = "panel_default_min_one";
    private final String panelNormalTwoKey = "panel_normalfps_two";
    private final String panelTouchTwoKey = "panel_touchfps_two";
    private final String panelMaxTwoKey = "panel_default_max_two";
    private final String panelMinTwoKey = "panel_default_min_two";
    private final String panelNormalThreeKey = "panel_normalfps_three";
    private final String panelTouchThreeKey = "panel_touchfps_three";
    private final String panelMaxThreeKey = "panel_default_max_three";
    private final String panelMinThreeKey = "panel_default_min_three";
    private final String panelNormalFourKey = "panel_normalfps_four";
    private final String panelTouchFourKey = "panel_touchfps_four";
    private final String panelMaxFourKey = "panel_default_max_four";
    private final String panelMinFourKey = "panel_default_min_four";
    private final String tfreqKey = "tfreq";
    private final String ftimeKey = "ftime";
    private final String audioMapKey = "audio_map";
    private final String audioTypeKey = "audiotype";
    private final String brightnessKey = "brightness";
    private final String limitBrightnessKey = "limit_brightness";
    private final String limitBrightnessOutKey = "limit_brightnessOut";
    private final String limitSpecBrightnessKey = "limit_spec_brightness";
    private final String bgCpuKey = "bgcpu";
    private final String exitHighBgCpuKey = "exithighbgcpu";
    private final String luxKey = "lux";
    private final String aclKey = "acl";
    private final String aclLightSensorKey = "acl_light_sensor";
    private final String thermalKey = "thermal";
    private final String thermalArrayKey = "thermal_array";
    private final String essKey = "ess";
    private final String dreKey = "dre";
    private final String voiceKey = "voice";
    private final String networkKey = "network";
    private final String networkDualSimKey = "network_dualsim";
    private final String monsterKey = "monster";
    private final String panelFpsKey = "panel_fps";
    private final String videoFpsKey = "video_fps";
    private final String keyName = "modem_temp";
    private final String downloadMplKey = "download_mpl";
    private final String fileName = "proc_flag";
    private final String gameCabcKey = "gamecabc";
    private final String tempCheckKey = "tempcheck";
    private final String sceneTempCheckKey = "scenetempcheck";
    private final String tempCheckActivityKey = "tempcheck_activity";
    private final String networkEuKey = "network_eu";
    private final String wifiAutoOpenKey = "wifi_auto_open";
    private final String highTempKey = "hightemp";
    private final String netTag = "dfps_temp";
    private final String carModeKey = "car_mode";
    private final String carModeFpsKey = "car_mode_fps_policy";
    private final String packKey = "pack";
    private final String refreshRateKey = "com.vivo.abe.gamemode.refreshrate";
    private final String gameThmlKey = "game_thml";
    public static boolean enabled = false;
    /**
     * Mutable holder, so code holding this object sees changes to value.
     */
    public static IntHolder lock = new IntHolder(41);
    public static boolean dfpsEnabled = true;
    public static SparseIntArray fpsMap = null;
    public static int defaultMode = 1;
    public static int fpsLimit = 3;
    public static int endLevel = 5;
    /**
     * Copied from defaultMode once at class init, giving 1. Later writes to defaultMode do not
     * change it.
     */
    public static int currentMode2 = defaultMode;
    private static int eventSeq = 0;
    private static Looper looper = null;
    private static Handler handler2 = null;
    /**
     * Static initializers run in textual order. This null assignment must stay above the
     * getEmptyPolicy() fields below, so the first of those calls creates the shared instance and
     * every policy field gets it. If this line moved below them, it would reset currentPolicy to
     * null, and the next getEmptyPolicy() call would create a second, different empty policy.
     */
    private static com.vivo.pem.scene.policy.Policy currentPolicy = null;
    private static com.vivo.pem.scene.compose.ComposeSceneManager sceneConfig = com.vivo.pem.scene.compose.ComposeSceneManager.getInstance();
    /**
     * Every policy field starts as the same empty instance. Reference checks such as the one in
     * FingerPrintTimeout depend on this until a field is replaced.
     */
    private static com.vivo.pem.scene.policy.Policy defaultPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy gamePolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy videoPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy fingerPrintPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy cameraPolicy2 = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy batteryPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy gamePolicy2 = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy carPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy browsePolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy liveLinkPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy backgroundPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy audioPolicy2 = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy audioPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy downloadPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy alarmPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy lowLatencyPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy cameraLikePolicy = getEmptyPolicy();
    public static boolean forceFlag = false;
    private static com.vivo.pem.scene.policy.Policy idlePolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy gpuPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy brightnessPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy idlePolicy2 = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy appPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy extraPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy cameraPolicy = getEmptyPolicy();
    private static com.vivo.pem.scene.policy.Policy frameRatePolicy = getEmptyPolicy();

    private int currentMode = -1;
    private int currentRegion = -1;
    private boolean delayPending = false;
    private int savedMode = 15;
    private boolean released = true;
    private int skipCount = 0;
    private int inputCount = 0;
    private long lastUidCpuTime = 0;
    private long lastTotalCpuTime = 0;
    private boolean bgRetryPending = true;
    private int bgRetryCount = 0;
    private State.PackageState pendingPkg = null;
    private int coolLoadTarget = 0;
    /**
     * Holds an elapsedRealtime timestamp in milliseconds. Zero means any pending timeout check
     * treats the deadline as already passed.
     */
    private long fingerPrintDeadline = 0;
    private int tshellScene = -1;
    /**
     * Per-instance field, but it starts as the same shared static empty policy.
     */
    private com.vivo.pem.scene.policy.Policy currentPolicy2 = getEmptyPolicy();

    public SceneMonitor2() {
    }

    /**
     * The first call starts the "pem_scene" HandlerThread. Later calls reuse its looper. Nothing
     * shown here ever quits the thread.
     */
    public static Looper getLooper() {
        if (looper == null) {
            HandlerThread thread = new HandlerThread("pem_scene");
            thread.start();
            looper = thread.getLooper();
        }
        return looper;
    }

    /**
     * The handler is bound to the pem_scene looper, so everything posted through it runs in order
     * on that single thread.
     */
    public static Handler getHandler() {
        if (handler2 == null) {
            handler2 = new Handler(getLooper());
        }
        return handler2;
    }

}
