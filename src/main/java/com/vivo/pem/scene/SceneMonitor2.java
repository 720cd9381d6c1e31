/*
 * Routes device, app and input events to a set of scene policies on one background thread. Most
 * listener callbacks post a numbered message to SceneHandler, which runs on the pem_scene
 * HandlerThread and turns each message into handleEvent, dispatch or accept calls on static Policy
 * slots; the slots start as one shared empty policy and are replaced through static setters.
 * currentPolicy2 holds the app-level policy, and applyPolicy and trySwitchPolicy replace it by
 * calling accept on the old policy and dispatch on the new one, choosing by currentMode2. start()
 * must run first: it creates the handler and posts message 0, which clears released, while stop()
 * posts message 15, which sets it again; most callbacks drop their events while released is true.
 * parserConfig fills per-package SceneConfig2 objects and parserGlobalConfig flips the switches in
 * the static config.
 */
package com.vivo.pem.scene;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.SparseIntArray;

import com.vivo.pem.ModuleRegistry;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.BaseStateIntListener;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BoolListener;
import com.vivo.pem.core.BrightnessListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.BundleCallback;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.CounterCallback;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.EventCallback;
import com.vivo.pem.core.Dispatchable;
import com.vivo.pem.core.GrantCallback;
import com.vivo.pem.core.IntCallback;
import com.vivo.pem.core.IntListener;
import com.vivo.pem.core.LevelCallback;
import com.vivo.pem.core.LifecycleCallback;
import com.vivo.pem.core.PackageCallback;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PlatformInfo;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.ProcessListener;
import com.vivo.pem.core.RecordObserver;
import com.vivo.pem.core.Refreshable;
import com.vivo.pem.core.Refreshable3;
import com.vivo.pem.core.SleepModeListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateCallback;
import com.vivo.pem.core.StateChangeListener;
import com.vivo.pem.core.StringIntListener;
import com.vivo.pem.core.StringListener;
import com.vivo.pem.core.TimeCallback;
import com.vivo.pem.core.TimeListener;
import com.vivo.pem.core.TimerCallback;
import com.vivo.pem.core.UsageListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.ValueListener;
import com.vivo.pem.core.XmlParseListener;
import com.vivo.pem.core.alarm.NetworkManager;
import com.vivo.pem.core.alarm.TypeUtils;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.core.netpolicy.NetControl;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.core.report.SceneReporter;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.BrightnessUtils;
import com.vivo.pem.scene.policy.DisplayPolicyHelper;
import com.vivo.pem.scene.policy.NetworkDualSimPolicy;
import com.vivo.pem.scene.policy.NetworkEuPolicy;
import com.vivo.pem.scene.policy.NetworkPolicy;
import com.vivo.pem.scene.policy.PanelFpsPolicy;
import com.vivo.pem.scene.policy.Policy;
import com.vivo.pem.scene.policy.PolicyUtils;
import com.vivo.pem.scene.policy.RefreshRateManager;
import com.vivo.pem.scene.policy.SceneRestore;
import com.vivo.pem.scene.policy.TempCheckPolicy;
import com.vivo.pem.scene.policy.VideoFPSPolicy;
import com.vivo.vgc.VgcSdkManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Implements the core's listener interfaces so one object can be registered with each source.
 * Callbacks run on their caller's thread. A few write shared fields directly (onRecordUpdated,
 * onCountSet, doWhich 107). The rest only wrap the event in a message for handler, so the policy
 * calls happen later on the scene looper, in posting order. The inherited parser hooks,
 * parserConfig and parserGlobalConfig, are the other way in and run on whatever thread the core
 * parses config on.
 */
public final class SceneMonitor2 extends ConfigParser implements DeviceStateListener, ValueListener, TimeListener, CounterCallback, StateCallback, XmlParseListener, AppListener, BroadcastListener, PackageChangeListener, Dispatchable, GrantCallback, PackageStateListener, AppObserver, StateChangeListener, TimeCallback, BaseStateListener, RecordObserver, UsageListener2, TimerCallback, ProcLifecycleListener, PackageListener, PriorityListener, StringListener, LifecycleCallback, PackageCallback, SleepModeListener, UsageListener, IntCallback, Refreshable, LevelCallback, BaseStateIntListener, EventCallback, IntListener, StringIntListener, Refreshable3, ProcessListener, BoolListener, BundleCallback, BrightnessListener
{
    /**
     * Moves a super power save broadcast onto the scene thread. noteBroadcast posts it with
     * handler.post, so SceneMonitor.onSuperPowerSaveReceived runs on the pem_scene looper in order
     * with the scene messages, not on the thread that delivered the broadcast. The intent is held
     * as given and read only when the task runs.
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
     * Ends a fingerprint period whose stop never arrived. FingerPrintTask posts one of these 5000
     * ms after each increase, and each increase also moves fingerPrintDeadline forward, so only
     * the timeout from the latest increase passes the deadline test. Example: increases at t=0 and
     * t=3000 set the deadline to 8000; the timeout posted at 0 fires at 5000, fails the test and
     * does nothing; the one posted at 3000 fires at 8000 and clears the count.
     */
    private final class FingerPrintTimeout implements Runnable {
        @Override
        public void run() {
            if (StateBase.FINGER_PRINT > 0 && SystemClock.elapsedRealtime() >= SceneMonitor2.this.fingerPrintDeadline) {
                // Sets the count straight to zero whatever its value, so several unmatched
                // increases are all dropped by a single timeout rather than one at a time.
                StateBase.FINGER_PRINT = 0;
                // Event 20 with arg 0 is the same call FingerPrintTask makes when the count drops
                // back to zero normally, so the policy cannot tell a timeout from a regular stop.
                if (fingerPrintPolicy.enabled) {
                    fingerPrintPolicy.handleEvent(20, 0, null);

                }
                // The app policy hears the end too, except when it is the idle slot, or the
                // fingerprint slot, which was already told just above.
                if (currentPolicy2 != idlePolicy && currentPolicy2 != fingerPrintPolicy
                        && currentPolicy2.enabled) {
                    // Logging happens only when PemCore.isAndroid9 is true.
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "policy = " + currentPolicy2.name);
                    }
                    currentPolicy2.handleEvent(20, 0, null);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor",
                            "finger print time pass, FINGER_PRINT = " + StateBase.FINGER_PRINT);
                }
            }
        }
    }
    /**
     * Per-process video frame-rate request built by setFpsArg from the reqFps, dfps,
     * considerConfig and reqSize keys. A field keeps its default (-1, false or 0) until its key is
     * parsed, so readers can tell unset fields from set ones except where 0 is also a real value.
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
     * Panel refresh settings for a package or an activity. The five link fields and childMap refer
     * to the same sub-entries: parserConfig stores parent under key 1, left under 60, right under
     * 90, child under 120 and bottom under 144, so a sub-entry can be reached by field or by that
     * integer key. The four top fields and extra start at -1, meaning not configured.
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
         * Copies only reqFps, dfps, considerConfig and reqSize; extra, the five link fields and
         * childMap of this object stay as they were.
         */
        public void copyFrom(PanelFpsArgs args) {
            this.reqFps = args.reqFps;
            this.dfps = args.dfps;
            this.considerConfig = args.considerConfig;
            this.reqSize = args.reqSize;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder(32);
            sb.append("PanelFpsArgs(").append(this.reqFps).append(", ").append(this.dfps);
            sb.append(",").append(this.considerConfig).append(", ").append(this.reqSize).append(")");
            return sb.toString();
        }
    }
    public static class IndexHolder {
        public int index = -1;
    }
    /**
     * Mutable int box; sharing one instance lets a single write change the value seen by every
     * holder of it, which is why parserConfig copies the shared lock holder before writing lcfTemp
     * and why identity comparisons against DEFAULT_SCENE work.
     */
    public static class IntHolder {
        public int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }
    /**
     * Process-wide switches and thresholds. parserGlobalConfig writes them on the parsing thread
     * and the handler cases read them on the scene thread, so a switch change is seen by the next
     * message handled; message 16 is what re-dispatches or accepts the slots after such a change.
     */
    public static final SceneConfig config = new SceneConfig();

    /**
     * Creates the empty policy on first call and caches it in currentPolicy, so every later call
     * returns that one instance. All policy slots below and every new SceneConfig2.policy start as
     * it, and code tests for unconfigured packages by identity, as onPackageChanged and
     * PolicyRefreshTask do with sceneState.policy == currentPolicy.
     */
    public static com.vivo.pem.scene.policy.Policy getEmptyPolicy() {
        if (currentPolicy == null) {
            currentPolicy = new com.vivo.pem.scene.policy.EmptyPolicy2("NomalEmpty");
        }
        return currentPolicy;
    }

    /**
     * Returns eventSeq: the number of apps whose sceneCounter.active flag was set when onAppAdded
     * saw them, less those later passed to onAppRemoved(StateBase.AppState). The decrement is
     * guarded, so the value never goes below 0.
     */
    public static int getSceneFlag() {
        return eventSeq;
    }

    /**
     * Created by start() on the shared pem_scene looper and kept across stop and start. It must
     * exist before any callback that posts without a released check (onValue, onValueReported,
     * noteSleepModeState, onIntStateEnter and others), since those dereference it directly.
     */
    public SceneHandler handler;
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
    /**
     * True while the case-17 check judges background CPU load as high. Entering sends event 12 and
     * leaving sends event 13 to currentPolicy2; when case 17 gives up retrying it clears this flag
     * without sending event 13.
     */
    public static boolean enabled = false;
    /**
     * Shared default holder for every SceneConfig2.lcfTemp. The lcfTemp key in parserConfig
     * replaces it with a private copy before writing, so one package's value never changes this
     * holder.
     */
    public static IntHolder lock = new IntHolder(41);
    public static boolean dfpsEnabled = true;
    /**
     * Maps app uid to the last htp_temp value parsed for that uid. It stays null until the first
     * htp_temp key and is only added to here, never cleared.
     */
    public static SparseIntArray fpsMap = null;
    /**
     * currentMode2 holds one of defaultMode, fpsLimit or endLevel. Message 8 switches it between
     * defaultMode and fpsLimit, message 24 between defaultMode and endLevel, and psm turning off
     * resets it; applyPolicy and trySwitchPolicy branch on it. Its initializer reads defaultMode,
     * which is declared above it, so it starts at 1.
     */
    public static int defaultMode = 1;
    public static int fpsLimit = 3;
    public static int endLevel = 5;
    public static int currentMode2 = defaultMode;
    private static int eventSeq = 0;
    /**
     * The looper of the pem_scene thread, created by getLooper on first use and shared by
     * SceneHandler and getHandler.
     */
    private static Looper looper = null;
    private static Handler handler2 = null;
    /**
     * Must stay declared before the policy slots: static initializers run in source order, so its
     * null is stored before the first getEmptyPolicy call fills it. Placed after the slots, it
     * would be reset to null and the next getEmptyPolicy call would build a second empty policy,
     * breaking the identity checks.
     */
    private static com.vivo.pem.scene.policy.Policy currentPolicy = null;
    /**
     * ComposeSceneManager singleton. Message 0 attaches this monitor to it, message 15 detaches it
     * by attaching null, and messages 36 and 54 forward their events to it with dispatchEvent.
     */
    private static com.vivo.pem.scene.compose.ComposeSceneManager sceneConfig = com.vivo.pem.scene.compose.ComposeSceneManager.getInstance();
    /**
     * Each slot starts as the shared empty policy and is replaced through a static setter. Setter
     * names do not always match slot names: setVideoPolicy fills gamePolicy2, setSplitPolicy fills
     * appPolicy, setFingerPolicy fills backgroundPolicy, setFpsPolicy fills cameraPolicy2, and
     * setVideoPolicy2 fills videoPolicy.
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

    /**
     * Last value passed to onPriority. Message 37 is posted only when the value changes, and the
     * -1 start lets the first call through.
     */
    private int currentMode = -1;
    /**
     * Last value passed to onLevelChanged. Message 52 is posted only on change, and the -1 start
     * lets the first call through.
     */
    private int currentRegion = -1;
    /**
     * True from the first onPhaseChanged(3) until message 32 runs. While it is set, further
     * phase-3 calls only push message 32 back by 1000 ms, and dispatch() skips its scene refresh.
     */
    private boolean delayPending = false;
    /**
     * Frame-drop limit used by onValue2. onCountSet sets it to config.fpsInputLimit when input
     * starts and message 11 sets it to config.fpsNoInputLimit when input ends; 15 is only the
     * value before the first input.
     */
    private int savedMode = 15;
    /**
     * Starts true. Message 0 clears it once policies are initialized and message 15 sets it again.
     * Most callbacks test it and return without posting while it is true, so events before
     * start-up completes or after stop are dropped rather than queued.
     */
    private boolean released = true;
    /**
     * Number of consecutive onValue2 samples whose drop exceeded savedMode. Any sample within the
     * limit resets it to 0.
     */
    private int skipCount = 0;
    /**
     * Sequence number for input timeouts. Each message 11 carries the value current when it was
     * posted, and message 11 ends the input state only when that value still equals this field, so
     * any increment cancels all timeouts already queued.
     */
    private int inputCount = 0;
    /**
     * Cumulative readings from the previous case-17 run, used to turn running totals into deltas.
     * Message 1 zeroes lastUidCpuTime when the foreground package changes because the uid changes
     * with it.
     */
    private long lastUidCpuTime = 0;
    private long lastTotalCpuTime = 0;
    /**
     * While true, messages 1 and 2 restart the background CPU loop when the current policy type is
     * normal or normal_priority. Case 17 clears it on each run and sets it again when it gives up,
     * which is what lets the loop be restarted.
     */
    private boolean bgRetryPending = true;
    /**
     * Number of case-17 runs under a non-normal policy since the loop was last restarted; when it
     * has reached 2, the next such run stops the loop.
     */
    private int bgRetryCount = 0;
    /**
     * Set by applyPolicy when the package has an activityMap. The next trySwitchPolicy for that
     * same package then switches policies once even if the chosen policy is already current, and
     * clears the field.
     */
    private State.PackageState pendingPkg = null;
    /**
     * Frame rate the foreground scene is expected to hold. onTime, onTime2, onCountSet and
     * messages 0 and 11 set it from the package or activity config, and onValue2 subtracts each
     * reported rate from it to measure drops.
     */
    private int coolLoadTarget = 0;
    /**
     * Time, in elapsedRealtime milliseconds, after which FingerPrintTimeout may clear the
     * fingerprint count; each increase sets it 5000 ms ahead.
     */
    private long fingerPrintDeadline = 0;
    /**
     * Last value written to the sys.tshell.scenes property. Message 1 writes only when the
     * computed scene differs, and the -1 start makes the first computed value be written.
     */
    private int tshellScene = -1;
    /**
     * The app-level policy now in force. A switch always calls accept on the old policy, assigns
     * the new one, then calls dispatch on it; that order must be kept. Several handler cases send
     * events only to this slot.
     */
    private com.vivo.pem.scene.policy.Policy currentPolicy2 = getEmptyPolicy();

    public SceneMonitor2() {
    }

    /**
     * Starts the pem_scene HandlerThread on the first call and returns the same looper on every
     * later call.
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
     * A plain Handler on the same looper as SceneHandler, so work posted through either runs on
     * one thread in posting order.
     */
    public static Handler getHandler() {
        if (handler2 == null) {
            handler2 = new Handler(getLooper());
        }
        return handler2;
    }

    /**
     * True when the config item lists the given category id.
     */
    private static boolean hasId(com.vivo.pem.core.category.ConfigProvider.ConfigItem item, int id) {
        // A null item or null ids array yields false, so callers can pass pkg.source without
        // checking it first.
        if (item != null && item.ids != null) {
            for (int i : item.ids) {
                if (i == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Re-evaluates the scene of the current activity, as an activity report would.
     */
    private void refreshScene(int reason) {
        // onTime2 ignores its argument, so the reason only documents the caller; the effect is
        // refreshing the activity entry and frame-rate target of State.CPKG and posting message 2.
        onTime2(reason);
    }

    @Override
    public void onCountCleared(int count) {
    }

    /**
     * Treats a process start as onStateEnter(int), which posts message 30 with arg1 1.
     */
    @Override
    public void onProcStart(int pid) {
        onStateEnter(pid);
    }

    /**
     * Treats a process stop as onStateExit(int), which posts message 30 with arg1 0.
     */
    @Override
    public void onProcStop(int pid) {
        onStateExit(pid);
    }

    /**
     * Per-package scene settings, reached as processRecordState.sceneState and filled by
     * parserConfig. A -1 or -2 field means its key was not parsed. Several fields have a paired
     * boolean derived from the same value at parse time (aclEnabled, hbmEnabled, lcsEnabled,
     * lcfEnabled, tempBtEnabled, limitBriPerEnabled, tempDtEnabled), and that boolean is not
     * recomputed if the number changes later.
     */
    public static class SceneConfig2 {
        /**
         * When set it always has three slots: thermal_array with one to three comma-separated
         * values fills the front and leaves the rest at -1.
         */
        public int[] thermalArray;
        public IntHolder audioType = null;
        public int fps = -1;
        public int inputFps = -1;
        public int aclLevel = -1;
        public boolean aclEnabled = false;
        public int aclLightSensor = -1;
        public int cabc = -1;
        public boolean hbmEnabled = false;
        public int cabcBrightness = -1;
        public int ess = -1;
        public int networkType = 1;
        /**
         * Starts as the shared empty policy. The policy key replaces it, falling back to the empty
         * policy when the name is unknown, and onPackageChanged and PolicyRefreshTask may replace
         * it again.
         */
        public Policy policy = getEmptyPolicy();
        public int clh = 0;
        public int packFlags = 0;
        public FpsConfig touchFps = null;
        public PanelFpsArgs panelFps = null;
        /**
         * Activity name to PolicyEntry. When it is non-null, applyPolicy leaves the choice to
         * trySwitchPolicy and onTime2 refreshes entry and coolLoadTarget from it.
         */
        public Map<String, PolicyEntry> activityMap = null;
        /**
         * The activityMap entry for the last activity, written by onTime2; null when that activity
         * has no entry, in which case the package-level fps, inputFps and policy apply.
         */
        public PolicyEntry entry = null;
        public Map<String, PanelFpsArgs> activityPanelMap = null;
        public VideoFpsArgs videoFpsArgs = null;
        public Map<String, VideoFpsArgs> videoFpsMap = null;
        public int dre = -1;
        public List<String> tempCheckActivities = null;
        public List<String> lcfWhiteActivities = null;
        public int hbm = -1;
        public int tempBt = -1;
        public int limitBriPer = -1;
        public int lcs = -1;
        public boolean sceneTempCheck = false;
        public List<String> maxPfpsActivities = null;
        public IntHolder bgCpu = null;
        public IntHolder exitHighBgCpu = null;
        public int lcf = -1;
        public boolean tempBtEnabled = false;
        public boolean limitBriPerEnabled = false;
        public int limitBrightness = -2;
        public int limitBrightnessOut = -2;
        public int sceneType = -1;
        public int limitSpecBrightness = -2;
        /**
         * Shares the static lock holder until an lcfTemp key is parsed for this package, which
         * then gives the package its own copy.
         */
        public IntHolder lcfTemp = lock;
        public List<String> audioLinkPkgs = null;
        public Map<String, IntPair> lcfSpecific = null;
        public AppFilter appFilter = null;
        public int tempDt = -1;
        public boolean lcsEnabled = false;
        public boolean lcfEnabled = false;
        public boolean calBytes = false;
        public boolean calBytesValid = false;
        public boolean voiceApp = false;
        public boolean voiceAppValid = false;
        public boolean tempDtEnabled = false;
        public int thermal = -1;
        public int htpLevel = 0;
        public int gameThermal = -2;
        public int htpTemp = 0;
        public int tempDtAppDec = 0;
        public boolean floatWinFps = false;
        public boolean nvWhite = false;
        public boolean thermalCamera = false;
        public int tempDtAppMin = 0;
        public int maxPfps = -1;
    }

    public static class StateFlags {
        public boolean active = false;
        public boolean voiceEnabled = false;
        public int frameTime = 0;
        public int touchFreq = -1;
        public boolean fps = false;
        public int considerConfig = 0;
    }

    /**
     * newBrightness and keepNoPolicy have no initialiser and start false. appRun is the only
     * switch that starts true.
     */
    public static class SceneConfig {
        /**
         * The default audio type holder; a scene audioType that is this instance counts as unset.
         */
        public static final IntHolder DEFAULT_SCENE = new IntHolder(0);
        /**
         * newBrightness is set by the newBri key and keepNoPolicy by keep_norply; keepNoPolicy
         * lets packages whose policy type is normal or action keep that policy under endLevel.
         */
        public boolean newBrightness;
        public boolean keepNoPolicy;
        public boolean cabcRun = false;
        public boolean audioRun = false;
        public boolean dfpsRun = false;
        public boolean gitRun = false;
        public boolean appRun = true;
        public boolean psmRun = false;
        public boolean monsterRun = false;
        public boolean brightnessRun = false;
        public boolean brightnessPercentRun = false;
        public boolean aclRun = false;
        public boolean hbmRun = false;
        public boolean cameraRun = false;
        public boolean thermalRun = false;
        public boolean voiceSetRun = false;
        public boolean essRun = false;
        public boolean autoThermalRun = false;
        public boolean networkRun = false;
        public boolean networkDualSimRun = false;
        public boolean newAudio = false;
        public boolean panelFpsRun = false;
        public boolean videoFpsRun = false;
        public boolean gameCabcRun = false;
        public boolean tempCheckRun = false;
        public boolean sceneTempCheckRun = false;
        public boolean highTempCheckRun = false;
        /**
         * Drop limits copied into savedMode: fpsInputLimit when input starts (onCountSet) and
         * fpsNoInputLimit when the input timeout fires (message 11). Example with coolLoadTarget
         * 60: during input a reported 54 is a drop of 6, above 5; without input the same drop is
         * within 15.
         */
        public int fpsInputLimit = 5;
        public int fpsNoInputLimit = 15;
        public IntHolder defaultType = DEFAULT_SCENE;
        public IntHolder gameType = new IntHolder(2);
        public IntHolder systemType = new IntHolder(0);
        /**
         * Thresholds for the case-17 check, in the units PemStateManager.getTotalCpuTime returns.
         * The gap between enter (20000) and exit (10000) gives hysteresis: a background load
         * between them leaves the state unchanged. updateHighCpuArea overwrites the current pair
         * from the package on each check and restores it from the default pair when the package
         * has none.
         */
        public long bgCpuThreshold = 20000L;
        public long exitHighBgCpuThreshold = 10000L;
        public long defaultBgCpuThreshold = 20000L;
        public long defaultExitHighBgCpuThreshold = 10000L;
        /**
         * downloadMpl is the speed above which onRecordUpdated marks an app as downloading; it
         * unmarks it only below two thirds of that, with integer division, so the default 24 gives
         * an exit bound of 16.
         */
        public int modemTemp = 55;
        public int downloadMpl = 24;
        public boolean networkEuRun = false;
        public boolean wifiAutoOpen = false;
        public boolean tshell = false;
        /**
         * onReset counts the signal as good only when both StateBase readings are strictly above
         * these bounds.
         */
        public int rsrq = -20;
        public int rsrp = -110;
        public boolean dfpsTemp = false;
        public boolean pack = false;
        public boolean levelControl = false;
        public boolean levelMonitor = false;
        public boolean levelReport = false;
        public boolean skipBatteryEvents = false;
        public boolean limitAppThermal = false;
    }

    /**
     * Per-package camera watcher, created by the cameras key and given its ids by vActivity,
     * nvActivity, sActivity and liveActivity. Handler cases 2, 20 and 36 call updateCameraState
     * and send event 34 to browsePolicy when it reports a change.
     */
    public static class AppFilter {
        public int cameraState = -1;
        public String primaryCameraId = null;
        public String secondaryCameraId = null;
        public String auxCameraId = null;
        public String macroCameraId = null;

        // Returns true when the camera state derived from the package state changed.
        public boolean updateCameraState(State.PackageState packageState) {
            // Ids are tested in a fixed order (primary, secondary, macro, aux), so a name equal to
            // two ids gets the first one's code. Codes: 0 camera not open, 4 primary or secondary,
            // 5 macro, 3 aux, 2 recording without an id match, 1 otherwise. Each id is compared
            // with packageState.packageName. cameraState starts at -1, so the first call always
            // reports a change.
            int state;
            if (packageState.cameraOpen) {
                if (this.primaryCameraId != null &&
                        this.primaryCameraId.equals(packageState.packageName)) {
                    state = 4;
                } else if (this.secondaryCameraId != null &&
                        this.secondaryCameraId.equals(packageState.packageName)) {
                    state = 4;
                } else if (this.macroCameraId != null &&
                        this.macroCameraId.equals(packageState.packageName)) {
                    state = 5;
                } else if (this.auxCameraId != null &&
                        this.auxCameraId.equals(packageState.packageName)) {
                    state = 3;
                } else if (packageState.appState.stateFlags[StateBase.RECORD] > 0) {
                    state = 2;
                } else {
                    state = 1;
                }
            } else {
                state = 0;
            }

            if (state != this.cameraState) {
                this.cameraState = state;
                VLog.v("SceneMonitor", packageState.packageName + " mCameraState to " + this.cameraState);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Pair of ints; lcf_specific stores the second and third comma fields of each entry here, in
     * that order.
     */
    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Activity-level override parsed from the activity key. policy replaces the package policy in
     * trySwitchPolicy when non-null; minFps is the frame-rate target without input and maxFps the
     * target with input; config holds optional touch frame-rate values.
     */
    public static class PolicyEntry {
        public FpsConfig config;
        public int maxFps;
        public int minFps;
        public Policy policy;
        public PolicyEntry(){
            minFps = 0;
            maxFps = 0;
            config = null;
            policy = null;
        }
    }

    /**
     * Touch frame-rate settings. On the package they come from touchfps (dfps), normalfps (fps),
     * dfpsmode (considerConfig), decfps (boostLevel) and minfps (extra); on an activity entry,
     * positions 4 to 6 of the activity value fill fps, dfps and considerConfig.
     */
    public static class FpsConfig {
        public int dfps;
        public int considerConfig;
        public int extra;
        public int fps;
        public int boostLevel;
        public FpsConfig() {
            fps = -1;
            dfps = -1;
            considerConfig = 0;
            boostLevel = 0;
            extra = 0;
        }
    }

    @Override
    public String getTag() {
        return "scene";
    }

    @Override
    public void onPackageAdded(String pkgName) {
    }

    /**
     * Package removal goes out as message 41, which hands the name to the download and alarm slots
     * as event 53. This overload does not test released, so it posts even after stop.
     */
    @Override
    public void onPackageRemoved(String pkgName) {
        handler.sendMessage(handler.obtainMessage(41, pkgName));
    }

    @Override
    public void onPackageChanged(String pkgName) {
    }

    /**
     * Keeps StateBase.APP_DOWNLOAD as the number of user apps downloading, with hysteresis. An app
     * is counted once its speed exceeds downloadMpl and uncounted only when both the new speed and
     * cm.lastNetBytes are below two thirds of it. Message 23 goes out only on the 0-to-1 and
     * 1-to-0 edges. Example with 24: speed 30 counts the app and, if first, posts 23 with arg1 1;
     * a later 20 keeps it (not below 16); 10 with lastNetBytes 12 uncounts it.
     */
    @Override
    public void onRecordUpdated(State.AppState cm, long speed) {
        if ((!downloadPolicy.enabled && !idlePolicy2.enabled && !alarmPolicy.enabled) || released)
                return;
        // Uids below 10000 are system uids on Android, so only app uids are counted.
        if (cm.uid < 10000)
            return;
        if (PemCore.isAndroid9)
            VLog.v("SceneMonitor", " noteStartDownload mCurNetSpeed = " + speed + ", mLastNetSpeed = " + cm.lastNetBytes
                   + ",mDownload_5G =" +cm.downloading);
        if (speed > config.downloadMpl && !cm.downloading) {
            StateBase.APP_DOWNLOAD++;
            cm.downloading = true;
            if (StateBase.APP_DOWNLOAD == 1) {
                handler.sendMessage(handler.obtainMessage(23, 1, 0,cm));
            }
        } else if (speed < config.downloadMpl * 2 / 3
                && cm.lastNetBytes < config.downloadMpl * 2 / 3 && cm.downloading) {
            StateBase.APP_DOWNLOAD--;
            cm.downloading = false;
            // Clamped so an extra decrement cannot leave a negative count, which would keep the
            // 1-to-0 edge from ever being seen again.
            if (StateBase.APP_DOWNLOAD < 0) {
                StateBase.APP_DOWNLOAD = 0 ;
            }
            if (StateBase.APP_DOWNLOAD == 0) {
                handler.sendMessage(handler.obtainMessage(23, 0, 0,cm));
            }
        }
    }

    /**
     * Runs when a package's process set changes. It re-picks the scene policy when a pid was
     * inserted and the current policy is auto-enabled, or when the package still holds the shared
     * empty policy. It then applies per-app defaults from the category item: order 1000 gets
     * gameThermal 1 and cabc 2 with cabcBrightness 60 when unset, and levels 105 and 110 get
     * thermal 5 under limitAppThermal.
     */
    @Override
    public void onPackageChanged(StateBase.PackageState process, StateBase.PidPair insert) {
        State.PackageState pkg = (State.PackageState) process;
        if (insert != null && pkg.processRecordState.sceneState.policy.autoEnabled) {
            Policy policy = Policy.find(pkg);
            // For an auto policy, a failed lookup drops the package to the empty policy instead of
            // leaving the old auto policy in place.
            if (policy == null)
                policy = getEmptyPolicy();
            if (policy != pkg.processRecordState.sceneState.policy) {
                if (PemCore.isAndroid9)
                    VLog.v("SceneMonitor", pkg.packageName + " change policy " +
                        pkg.processRecordState.sceneState.policy.name + " to " +
                        policy.name + ", uid = " + pkg.appState.uid);
                pkg.processRecordState.sceneState.policy = policy;
            }
        } else if (pkg.processRecordState.sceneState.policy == currentPolicy) {
            Policy policy = Policy.find(pkg);
            if (policy != null) {
                if (PemCore.isAndroid9)
                    VLog.v("SceneMonitor", pkg.packageName + " add policy " + policy.name + ", uid = " + pkg.appState.uid);
                pkg.processRecordState.sceneState.policy = policy;
            }
        }
        if (defaultPolicy.enabled)
                defaultPolicy.handle(1, pkg);

        // The OR keeps the flag once set; a later item without category id 37 does not clear it.
        pkg.appState.dr.sceneCounter.fps |= hasId(pkg.source, 37);

        if (config.autoThermalRun && (pkg.source != null && pkg.source.order == 1000)) {
            // Only a negative gameThermal is replaced, so a value from the game_thml key takes
            // precedence over this default.
            if(pkg.processRecordState.sceneState.gameThermal < 0) {
                pkg.processRecordState.sceneState.gameThermal = 1;
                if (PemCore.isAndroid9)
                    VLog.d("SceneMonitor","configAppType thermal: the app will be autoed  config game thermal");
            }
        }

        if (config.gameCabcRun && (pkg.source != null && pkg.source.order == 1000)) {
            // cabc -1 means no cabc key was parsed; a configured cabc value is kept.
            if(pkg.processRecordState.sceneState.cabc == -1) {
                pkg.processRecordState.sceneState.cabc = 2;
                pkg.processRecordState.sceneState.cabcBrightness = 60;
                if (PemCore.isAndroid9)
                    VLog.d("SceneMonitor","configAppType game auto cabc");
            }
        }
        if(config.limitAppThermal){
            // A null source gives -1, which matches neither level, so only packages with a
            // category item can be capped.
            int appCode = pkg.source != null ? pkg.source.level : -1;
            if (appCode == 105||appCode == 110) {
                pkg.processRecordState.sceneState.thermal = 5;
            }
        }

        TypeUtils.onAppChanged(pkg);
    }

    @Override
    public void onStateTagged(State.PackageState pkg, String state) {
        // Any positive considerConfig is cleared whenever the package is tagged; the state string
        // is not examined.
        if (pkg.appState.dr.sceneCounter.considerConfig > 0) {
            VLog.v("SceneMonitor", pkg.packageName + " will reset frameTime and tfreq, because update");
            pkg.appState.dr.sceneCounter.considerConfig = 0;
        }
    }

    @Override
    public void onPackageAdded(State.PackageState pkg) {}

    @Override
    public void onPackageRemoved(State.PackageState pkg) {}

    @Override
    public void onUsageStart(State.ProcessState obj) {
        // Usage start goes out as message 57, where frameRatePolicy receives event 53 with the
        // process's package.
        if (released || obj == null)
            return;
        handler.sendMessage(handler.obtainMessage(57, obj));
    }

    /**
     * Gets or creates the entry for the process name, then sets one field on it, so separate keys
     * for the same process accumulate on one VideoFpsArgs.
     */
    private void parseFpsArg(Map<String, VideoFpsArgs> configs, String proc,
            String value, String field){
        VideoFpsArgs ret = configs.get(proc);
        if (ret == null) {
            ret = new VideoFpsArgs();
            configs.put(proc, ret);
        }
        setFpsArg(ret, value, field);
    }

    /**
     * Unknown field names are ignored. considerConfig is parsed in base 2, so "101" stores 5 and
     * "11" stores 3. Integer.parseInt throws NumberFormatException on a bad number, while
     * Boolean.parseBoolean yields false for anything other than "true" in any letter case.
     */
    private void setFpsArg(VideoFpsArgs args, String value, String field) {
        if (args == null)
            args = new VideoFpsArgs();
        switch (field) {
        case "reqFps":
            args.reqFps = Integer.parseInt(value);
            break;
        case "dfps":
            args.dfps = Boolean.parseBoolean(value);
            break;
        case "considerConfig":
            args.considerConfig = Integer.parseInt(value, 2);
            break;
        case "reqSize":
            args.reqSize = Integer.parseInt(value);
            break;
        }
    }

    public static void setVideoPolicy(Policy policy) {
        gamePolicy2 = policy;
    }

    public static void setSplitPolicy(Policy policy) {
        appPolicy = policy;
    }

    public static void setFingerPolicy(Policy policy) {
        backgroundPolicy = policy;
    }

    @Override
    public void onParsed(XmlPullParser parser, boolean done, boolean change) {
        // Policy.parse returns the names it touched. When change is set, the rebinding runs on the
        // handler thread so packages' policy references are swapped in order with other scene
        // messages; before start() creates the handler nothing is posted.
        List<String> refs = Policy.parse(parser, done, change);
        if (change && handler != null)
            handler.post(new PolicyRefreshTask(refs));
    }

    @Override
    public int parserConfig(String key, String value, ModuleRegistry.ProcessRecord out,
            boolean allowPrompt) throws IllegalArgumentException {
        // Only proc_flag is handled: its integer becomes sceneStats.index, which message 28
        // compares with 1. Other keys are ignored and the result is always 0. A non-numeric value
        // throws NumberFormatException, a subclass of the declared IllegalArgumentException.
        if ("proc_flag".equals(key)) {
            int flag = Integer.valueOf(value);
            if (out.sceneStats.index != flag)
                out.sceneStats.index = flag;
        }
        return 0;
    }

    /**
     * After a config reparse, rebinds package policies and activity entries to the Policy objects
     * now registered under their names, so no package keeps a stale object. ss holds the names
     * Policy.parse reported and is edited in place.
     */
    private final class PolicyRefreshTask implements Runnable {
        private List<String> ss = null;

        public PolicyRefreshTask(List<String> ss) {
            this.ss = ss;
        }

        @Override
        public void run() {
            boolean removed, empty;

            // The fingerprint slot receives event 14 with the current package before any
            // rebinding, even when ss is null.
            fingerPrintPolicy.handleEvent(14, 0, State.CPKG);

            if (ss != null) {
                // After this loop ss holds only names of non-auto policies that still resolve.
                // empty stays true only when no listed name resolves to an auto policy; in that
                // case packages on the empty policy or on an auto policy are skipped. removed is
                // true when at least one non-auto name remains.
                empty = true;
                // drop names that no longer resolve and those of auto policies
                for (int i = 0; i < ss.size(); i++) {
                    Policy policy = Policy.getByName(ss.get(i));
                    if (policy == null || policy.autoEnabled) {
                        if (policy != null && policy.autoEnabled)
                            empty = false;
                        // Decrementing i after remove(i) makes the loop test the element that
                        // shifted into slot i. Example: for [a, b] with a unknown, a is removed, i
                        // goes to -1 then 0, and b is tested next.
                        ss.remove(i);
                        i--;
                    }
                }

                removed = ss.size() > 0;

                // Walks every package of every app in StateBase.AS; null apps and packages are
                // skipped.
                for (StateBase.AppState app : StateBase.AS.values()) {
                    if (app == null)
                        continue;
                    for (Map.Entry<String, StateBase.PackageState> entries : app.serviceMap.entrySet()) {
                        State.PackageState ps = (State.PackageState) entries.getValue();
                        if (ps == null)
                            continue;
                        // A package on the shared empty policy is matched again only when an auto
                        // policy was among the changed names.
                        if (ps.processRecordState.sceneState.policy == currentPolicy) {
                            if (empty)
                                continue;
                            Policy policy = Policy.find(ps);
                            if (policy != null) {
                                if (PemCore.isAndroid9)
                                    VLog.v("SceneMonitor", ps.packageName + " add policy " + policy.name + ", uid = " + app.uid);
                                ps.processRecordState.sceneState.policy = policy;
                            }
                        } else {
                            Policy policy = ps.processRecordState.sceneState.policy;
                            // An auto policy is looked up again; when nothing matches any more the
                            // package falls back to the empty policy.
                            if (policy.autoEnabled) {
                                if (empty)
                                    continue;
                                policy = Policy.find(ps);
                                if (policy != null) {
                                    if (!policy.name.equals(ps.processRecordState.sceneState.policy.name)) {
                                        if (PemCore.isAndroid9)
                                            VLog.v("SceneMonitor", ps.packageName + " change policy "
                                                + ps.processRecordState.sceneState.policy.name + " to "
                                                + policy.name + ", uid = " + app.uid);
                                    }
                                    ps.processRecordState.sceneState.policy = policy;
                                } else {
                                    if (PemCore.isAndroid9)
                                        VLog.v("SceneMonitor", ps.packageName + " to empty, so del policy "
                                            + ps.processRecordState.sceneState.policy.name + ", uid = " + app.uid);
                                    ps.processRecordState.sceneState.policy = getEmptyPolicy();
                                }
                            } else if (removed && ss.contains(policy.name)) {
                                policy = Policy.getByName(ps.processRecordState.sceneState.policy.name);
                                if(policy != null) {
                                    ps.processRecordState.sceneState.policy = policy;
                                }
                            }
                        }
                        // Activity entries are rebound only when a non-auto policy changed, and
                        // only to objects found under the same name; entries whose name no longer
                        // resolves keep their old object.
                        Map<String, PolicyEntry> sub = ps.processRecordState.sceneState.activityMap;
                        if (sub == null || !removed)
                            continue;
                        for (Map.Entry<String, PolicyEntry> subs : sub.entrySet()) {
                            PolicyEntry sec = subs.getValue();
                            if (sec == null)
                                continue;
                            Policy policy = sec.policy;
                            if (policy != null) {
                                policy = Policy.getByName(policy.name);
                                if (policy != null)
                                    sec.policy = policy;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the handler thread for the game refresh-rate broadcast, passing the requested rate
     * as the argument of backgroundPolicy event 18.
     */
    private final class FpsRequestTask implements Runnable {
        private int code = 0;

        public FpsRequestTask(int event) {
            code = event;
        }

        @Override
        public void run() {
            if (backgroundPolicy.enabled)
                backgroundPolicy.handleEvent(18, code, null);
        }
    }

    /**
     * Counts nested fingerprint starts and stops posted by doWhich 113. Policies get event 20 only
     * on edges: arg 1 when the count goes from 0 to 1, arg 0 when it returns to 0. A stop at zero
     * is ignored. Each start also moves fingerPrintDeadline 5000 ms ahead and posts a
     * FingerPrintTimeout, so an unmatched start still ends.
     */
    private final class FingerPrintTask implements Runnable {
        private final boolean increase;

        public FingerPrintTask(boolean increase) {
            this.increase = increase;
        }

        @Override
        public void run() {
            if (increase) {
                StateBase.FINGER_PRINT++;
                fingerPrintDeadline = SystemClock.elapsedRealtime() + 5000;
                if (StateBase.FINGER_PRINT == 1) {
                    if (fingerPrintPolicy.enabled)
                        fingerPrintPolicy.handleEvent(20, 1, null);
                }
                // The app policy is told as well, unless it is the idle slot or the fingerprint
                // slot itself, which was told just above.
                if(currentPolicy2 != idlePolicy && currentPolicy2 != fingerPrintPolicy) {
                    if (StateBase.FINGER_PRINT == 1 && currentPolicy2.enabled) {
                        if (PemCore.isAndroid9)
                            VLog.v("SceneMonitor", "policy = " + currentPolicy2.name);
                        currentPolicy2.handleEvent(20, 1, null);
                    }
                }
                if (PemCore.isAndroid9)
                    VLog.v("SceneMonitor", "finger print, FINGER_PRINT = "+ StateBase.FINGER_PRINT);
                // 设定超时检测
                handler.postDelayed(new FingerPrintTimeout(), 5000);
            } else if (StateBase.FINGER_PRINT > 0) {
                StateBase.FINGER_PRINT--;
                if (StateBase.FINGER_PRINT == 0) {
                    if (fingerPrintPolicy.enabled)
                        fingerPrintPolicy.handleEvent(20, 0, null);
                }
                if(currentPolicy2 != idlePolicy && currentPolicy2 != fingerPrintPolicy) {
                    if (StateBase.FINGER_PRINT == 0 && currentPolicy2.enabled) {
                        if (PemCore.isAndroid9)
                            VLog.v("SceneMonitor", "policy = " + currentPolicy2.name);
                        currentPolicy2.handleEvent(20, 0, null);
                    }
                }
                if (PemCore.isAndroid9)
                    VLog.v("SceneMonitor", "finger print note change, FINGER_PRINT = " + StateBase.FINGER_PRINT);
            }
        }
    }

    /**
     * Handles every message this monitor posts, on the pem_scene looper, so all policy calls below
     * run on one thread. The third constructor argument marks its messages as asynchronous.
     */
    public final class SceneHandler extends Handler {
        
        public SceneHandler(Looper looper) {
            super(looper, null, true);
        }
        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
                // Start-up, posted by start(). If PolicyUtils.init() fails, the message is
                // reposted with the same package every 3000 ms until it succeeds, and released
                // stays true meanwhile, so most callbacks drop their events. Each feature switch
                // that is on gives its slot a dispatch with event 0; applyPolicy picks the app
                // policy.
                case 0: {
                    State.PackageState pkg = (State.PackageState) msg.obj;
                    if (!PolicyUtils.init()) {
                        // policies are not ready yet, try again later
                        handler.sendMessageDelayed(handler.obtainMessage(0, pkg), 3000L);
                        break;
                    }
                    sceneConfig.attach(SceneMonitor2.this);
                    PolicyUtils.setSceneListener(handler);
                    if (config.audioRun) {
                        defaultPolicy.dispatch(0, pkg);
                    }
                    if (config.cabcRun) {
                        gamePolicy.dispatch(0, pkg);
                    }
                    if (config.aclRun) {
                        gamePolicy2.dispatch(0, pkg);
                    }
                    if (config.hbmRun) {
                        carPolicy.dispatch(0, pkg);
                    }
                    if (config.cameraRun) {
                        browsePolicy.dispatch(0, pkg);
                    }
                    if (config.essRun) {
                        liveLinkPolicy.dispatch(0, pkg);
                    }
                    if (config.dfpsRun) {
                        videoPolicy.dispatch(0, pkg);
                    }
                    if (config.thermalRun) {
                        audioPolicy2.dispatch(0, pkg);
                    }
                    if (config.appRun) {
                        applyPolicy(pkg, 0, msg.what);
                    }
                    if (config.brightnessRun) {
                        cameraPolicy2.dispatch(0, pkg);
                    }
                    if (config.brightnessPercentRun) {
                        batteryPolicy.dispatch(0, pkg);
                    }
                    if (config.voiceSetRun) {
                        audioPolicy.dispatch(0, pkg);
                    }
                    if (config.networkRun) {
                        downloadPolicy.dispatch(0, pkg);
                    }
                    if (config.networkDualSimRun) {
                        alarmPolicy.dispatch(0, pkg);
                    }
                    if (config.panelFpsRun) {
                        lowLatencyPolicy.dispatch(0, pkg);
                    }
                    if (config.videoFpsRun) {
                        cameraLikePolicy.dispatch(0, pkg);
                    }
                    if (config.sceneTempCheckRun) {
                        brightnessPolicy.dispatch(0, pkg);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "mConfig.mHighTempCheck = " + config.highTempCheckRun);
                    }
                    if (config.highTempCheckRun) {
                        extraPolicy.dispatch(0, pkg);
                    }
                    if (config.dfpsTemp) {
                        cameraPolicy.dispatch(0, pkg);
                    }
                    // Sets the first frame-rate target: with an activityMap, the last activity's
                    // entry gives minFps, falling back to the package fps; without a map the
                    // package fps is used. Example: an entry with minFps 30 gives 30 even when the
                    // package fps is 60.
                    SceneConfig2 pkgConfig = pkg.processRecordState.sceneState;
                    Map<String, PolicyEntry> entries = pkgConfig.activityMap;
                    if (entries == null) {
                        coolLoadTarget = pkgConfig.fps;
                    } else {
                        PolicyEntry entry = entries.get(pkg.lastActivity);
                        coolLoadTarget = entry == null ? pkg.processRecordState.sceneState.fps : entry.minFps;
                    }
                    if (config.networkEuRun) {
                        idlePolicy2.dispatch(0, pkg);
                    }
                    if (config.wifiAutoOpen) {
                        appPolicy.dispatch(0, pkg);
                    }
                    if (config.pack) {
                        frameRatePolicy.dispatch(0, pkg);
                    }
                    // Registers this monitor with IoRegistry; message 16 repeats the call after
                    // each config reload.
                    IoRegistry.register2(SceneMonitor2.this);
                    // Clearing released here ends the window opened by case 15.
                    released = false;
                    break;
                }
                // Foreground package change, posted by onTime with arg1 StateBase.COOL_LOAD.
                // Enabled slots get event 0 and applyPolicy picks the app policy. lastUidCpuTime
                // is zeroed because the uid changes; the next case-17 run then sees uidTime equal
                // to uidDelta and discards that sample instead of subtracting another app's time.
                case 1: {
                    lastUidCpuTime = 0L;
                    State.PackageState pkg = (State.PackageState) msg.obj;
                    if (defaultPolicy.enabled) {
                        defaultPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (gamePolicy.enabled) {
                        gamePolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (videoPolicy.enabled) {
                        videoPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (config.appRun) {
                        applyPolicy(pkg, msg.arg1, msg.what);
                    }
                    if (cameraPolicy2.enabled) {
                        cameraPolicy2.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (batteryPolicy.enabled && !config.skipBatteryEvents) {
                        batteryPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (gamePolicy2.enabled) {
                        gamePolicy2.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (liveLinkPolicy.enabled) {
                        liveLinkPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (audioPolicy2.enabled) {
                        audioPolicy2.handleEvent(0, msg.arg1, msg.obj);
                    }
                    // Restarts the background CPU loop only when it is waiting (bgRetryPending)
                    // and the current policy type is normal or normal_priority. Any pending run is
                    // removed first, so two loops never overlap. The first run carries arg2 0 and
                    // only records baseline readings; it then reposts itself with arg2 1.
                    if (bgRetryPending
                            && ("normal".equals(currentPolicy2.type) || "normal_priority".equals(currentPolicy2.type))) {
                        bgRetryCount = 0;
                        if (handler.hasMessages(17)) {
                            handler.removeMessages(17);
                        }
                        handler.sendMessageDelayed(handler.obtainMessage(17, 0, 0, msg.obj), 3000L);
                    }
                    // Under gitRun, backgroundPolicy is accepted on every package change and
                    // dispatched again with arg1 as the event only for packages whose category
                    // order is 1000.
                    if (config.gitRun) {
                        if (backgroundPolicy.enabled) {
                            backgroundPolicy.accept(msg.obj);
                        }
                        com.vivo.pem.core.category.ConfigProvider.ConfigItem appEntry = pkg.source;
                        if (appEntry != null && appEntry.order == 1000) {
                            backgroundPolicy.dispatch(msg.arg1, msg.obj);
                        }
                    }
                    // The download and alarm slots skip package changes while State.MULTI_SCREEN
                    // is set.
                    if (downloadPolicy.enabled && !State.MULTI_SCREEN) {
                        downloadPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (alarmPolicy.enabled && !State.MULTI_SCREEN) {
                        alarmPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (carPolicy.enabled) {
                        carPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (browsePolicy.enabled) {
                        browsePolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (audioPolicy.enabled) {
                        audioPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    // gpuPolicy is cast to TempCheckPolicy, so whenever tempCheckRun is on that
                    // slot must hold one. Order-1000 packages use 1000 as the key and all others
                    // -1; accept runs first when that key is not active, then dispatch.
                    if (config.tempCheckRun && pkg.source != null) {
                        TempCheckPolicy tempCheckPolicy = (TempCheckPolicy) gpuPolicy;
                        int type = pkg.source.order;
                        if (type == 1000) {
                            if (!tempCheckPolicy.isActive(type)) {
                                tempCheckPolicy.accept(msg.obj);
                            }
                            tempCheckPolicy.dispatch(pkg.source.order, msg.obj);
                        } else {
                            if (!tempCheckPolicy.isActive(-1)) {
                                tempCheckPolicy.accept(msg.obj);
                            }
                            tempCheckPolicy.dispatch(-1, msg.obj);
                        }
                    }
                    if (brightnessPolicy.enabled) {
                        brightnessPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (extraPolicy.enabled) {
                        extraPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (cameraPolicy.enabled) {
                        cameraPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    // Publishes a scene number to sys.tshell.scenes only when it changes. A
                    // configured sceneType above 0 is used as is; otherwise category order 1000
                    // gives 3, category ids 13, 121, 128 or 190 give 4, and anything else,
                    // including no category item, gives 0.
                    if (config.tshell && pkg != null) {
                        int scene = pkg.processRecordState.sceneState.sceneType;
                        if (scene <= 0) {
                            com.vivo.pem.core.category.ConfigProvider.ConfigItem appEntry = pkg.source;
                            if (appEntry != null) {
                                if (appEntry.order == 1000) {
                                    scene = 3;
                                } else if (hasId(appEntry, 13) || hasId(pkg.source, 121)
                                        || hasId(pkg.source, 128) || hasId(pkg.source, 190)) {
                                    scene = 4;
                                } else {
                                    scene = 0;
                                }
                            } else {
                                scene = 0;
                            }
                        }
                        if (scene != tshellScene) {
                            tshellScene = scene;
                            SystemProperties.set("sys.tshell.scenes", String.valueOf(tshellScene));
                        }
                    }
                    // SceneReporter.report runs after the policies on each package change when
                    // scene reporting is supported and its level is above 0.
                    if (PlatformInfo.supportSceneReport && PlatformInfo.sceneReportLevel > 0) {
                        SceneReporter.report(pkg);
                    }
                    break;
                }
                // Activity change inside the foreground package, posted by onTime2. Under appRun,
                // when State.CPKG has an activityMap the policy may change through
                // trySwitchPolicy, and the background CPU loop is restarted as in case 1. Then the
                // video, panel, browse and brightness slots get event 11, and the package's camera
                // state is checked again.
                case 2: {
                    
                    State.PackageState newPkg = (State.PackageState) msg.obj;
                    
                    if (config.appRun) {
                        State.PackageState current = State.CPKG;
                        boolean handled;
                        if (current != null && current.processRecordState.sceneState.activityMap != null) {
                            handled = trySwitchPolicy(newPkg, msg.arg1, msg.what);
                            if (bgRetryPending
                                    && ("normal".equals(currentPolicy2.type)
                                    || "normal_priority".equals(currentPolicy2.type))) {
                                bgRetryCount = 0;
                                if (handler.hasMessages(17)) {
                                    handler.removeMessages(17);
                                }
                                handler.sendMessageDelayed(handler.obtainMessage(17, 0, 0, msg.obj), 3000L);
                            }
                        } else {
                            handled = false;
                        }
                        
                        // trySwitchPolicy returns false when it switched policies, so event 11
                        // goes to the new current policy after a switch, and also when the package
                        // has no activityMap; when it kept the current policy no event 11 is sent.
                        if (currentPolicy2.enabled && !handled) {
                            currentPolicy2.handleEvent(11, 0, msg.obj);
                        }
                    }
                    
                    if (videoPolicy.enabled) {
                        videoPolicy.handleEvent(11, msg.arg1, msg.obj);
                    }
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(11, msg.arg1, msg.obj);
                    }
                    if (newPkg != null) {
                        AppFilter matcher = newPkg.processRecordState.sceneState.appFilter;
                        if (matcher != null && matcher.updateCameraState(newPkg) && browsePolicy.enabled) {
                            browsePolicy.handleEvent(34, msg.arg1, msg.obj);
                        }
                    }
                    if (brightnessPolicy.enabled) {
                        brightnessPolicy.handleEvent(11, msg.arg1, msg.obj);
                    }
                    if (browsePolicy.enabled) {
                        browsePolicy.handleEvent(11, msg.arg1, msg.obj);
                    }
                    break;
                }
                // Brightness change from onBrightnessChanged; arg1 is the new value and goes out
                // as event 1.
                case 3: {
                    if (gamePolicy.enabled) {
                        gamePolicy.handleEvent(1, msg.arg1, null);
                    }
                    if (cameraPolicy2.enabled) {
                        cameraPolicy2.handleEvent(1, msg.arg1, null);
                    }
                    if (batteryPolicy.enabled && !config.skipBatteryEvents) {
                        batteryPolicy.handleEvent(1, msg.arg1, State.CPKG);
                    }
                    if (gamePolicy2.enabled) {
                        gamePolicy2.handleEvent(1, msg.arg1, State.CPKG);
                    }
                    // The low-latency policy receives touch events only when
                    // PanelFpsPolicy.isAmoled is also set.
                    if (lowLatencyPolicy.enabled && PanelFpsPolicy.isAmoled) {
                        lowLatencyPolicy.handleEvent(1, msg.arg1, null);
                    }
                    break;
                }
                // Screen state from noteScreenState: arg1 1 on, 0 off. The app, network and other
                // enabled slots get event 3 first.
                case 4: {
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(3, msg.arg1, null);
                    }
                    if (downloadPolicy.enabled) {
                        downloadPolicy.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (idlePolicy2.enabled) {
                        idlePolicy2.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (gamePolicy.enabled) {
                        gamePolicy.handleEvent(3, msg.arg1, null);
                    }
                    if (gamePolicy2.enabled) {
                        gamePolicy2.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (appPolicy.enabled) {
                        appPolicy.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (extraPolicy.enabled) {
                        extraPolicy.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    // Screen off restores all scene settings. If input is still flagged and no
                    // timeout is queued, it schedules one with a fresh inputCount so INPUTING
                    // cannot stay set; screen on sets DisplayPolicyHelper state 0.
                    if (msg.arg1 == 0) {
                        SceneRestore.restoreAll(0);
                        if (StateBase.INPUTING && !handler.hasMessages(11)) {
                            handler.sendMessageDelayed(handler.obtainMessage(11, ++inputCount, 0), 3000L);
                        }
                    } else {
                        DisplayPolicyHelper.setState(0);
                    }
                    break;
                }
                // Battery state from noteBatteryState. currentPolicy2 gets event 4 whenever appRun
                // is on, and the dual-SIM and EU slots whenever their run switches are on, without
                // testing the slots' enabled flags; frameRatePolicy is tested as usual.
                case 5: {
                    if (config.appRun) {
                        currentPolicy2.handleEvent(4, msg.arg1, null);
                    }
                    if (config.networkDualSimRun) {
                        alarmPolicy.handleEvent(4, msg.arg1, null);
                    }
                    if (config.networkEuRun) {
                        idlePolicy2.handleEvent(4, msg.arg1, null);
                    }
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(4, msg.arg1, null);
                    }
                    break;
                }
                // From onGranted, posted only when one of the level switches is on; arg1 is passed
                // as event 2.
                case 7: {
                    if (gamePolicy.enabled) {
                        gamePolicy.handleEvent(2, msg.arg1, null);
                    }
                    if (cameraPolicy2.enabled) {
                        cameraPolicy2.handleEvent(2, msg.arg1, null);
                    }
                    if (batteryPolicy.enabled && !config.skipBatteryEvents) {
                        batteryPolicy.handleEvent(2, msg.arg1, null);
                    }
                    if (gamePolicy2.enabled) {
                        gamePolicy2.handleEvent(2, msg.arg1, State.CPKG);
                    }
                    if (liveLinkPolicy.enabled) {
                        liveLinkPolicy.handleEvent(2, msg.arg1, State.CPKG);
                    }
                    break;
                }
                // Power-save status from sendStatusUpdate: arg1 below 1 selects defaultMode,
                // anything else fpsLimit, and the network slots get event 5 either way. Under
                // psmRun the app policy is chosen again at once through trySwitchPolicy with
                // source 8, so entering fpsLimit can move to the fingerprint slot and leaving it
                // restores the package's own policy.
                case 8: {
                    if (msg.arg1 < 1) {
                        currentMode2 = defaultMode;
                        if (downloadPolicy.enabled) {
                            downloadPolicy.handleEvent(5, msg.arg1, State.CPKG);
                        }
                        if (alarmPolicy.enabled) {
                            alarmPolicy.handleEvent(5, msg.arg1, State.CPKG);
                        }
                    } else {
                        currentMode2 = fpsLimit;
                        if (downloadPolicy.enabled) {
                            downloadPolicy.handleEvent(5, msg.arg1, State.CPKG);
                        }
                        if (alarmPolicy.enabled) {
                            alarmPolicy.handleEvent(5, msg.arg1, State.CPKG);
                        }
                    }
                    if (defaultPolicy.enabled) {
                        defaultPolicy.handleEvent(5, msg.arg1, State.CPKG);
                    }
                    if (config.psmRun) {
                        trySwitchPolicy(State.CPKG, StateBase.COOL_LOAD, msg.what);
                    }
                    if (audioPolicy2.enabled) {
                        // audioPolicy2 receives the new mode itself as the argument of event 5.
                        audioPolicy2.handleEvent(5, currentMode2, State.CPKG);
                    }
                    break;
                }
                // Compose timeout from onTick while dfpsEnabled is false; it goes to the app
                // policy as event 7 with arg 0.
                case 9: {
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(7, 0, null);
                    }
                    break;
                }
                // Input start from onCountSet, with the count code as arg1; the app, video,
                // frame-rate, panel and camera-like slots hear event 8.
                case 10: {
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(8, msg.arg1, null);
                    }
                    if (videoPolicy.enabled) {
                        videoPolicy.handleEvent(8, msg.arg1, null);
                    }
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(8, msg.arg1, null);
                    }
                    if (config.panelFpsRun && lowLatencyPolicy.enabled) {
                        ((PanelFpsPolicy) lowLatencyPolicy).onSceneEvent(8, 0L, null);
                    }
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(8, 0, null);
                    }
                    break;
                }
                case 11: {
                    // only the latest input timeout ends the input state
                    if (msg.arg1 != inputCount) {
                        break;
                    }
                    
                    // Input has ended: INPUTING clears, the no-input drop limit and the no-input
                    // target (entry minFps, else package fps) return, and event 9 goes out.
                    // Example: a package with fps 60 and inputFps 90 goes back to a target of 60.
                    // TOUCHING is cleared here too, and lowLatencyPolicy hears event 9 only if it
                    // was set.
                    StateBase.INPUTING = false;
                    savedMode = config.fpsNoInputLimit;
                    
                    State.PackageState currentPkg = State.CPKG;
                    
                    if (currentPkg != null) {
                        SceneConfig2 pkgConfig = currentPkg.processRecordState.sceneState;
                        PolicyEntry entry = pkgConfig.entry;
                        coolLoadTarget = entry == null ? pkgConfig.fps : entry.minFps;
                    }
                    
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(9, 0, null);
                    }
                    
                    if (videoPolicy.enabled) {
                        videoPolicy.handleEvent(9, 0, null);
                    }

                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "input time pass, INPUTING = false");
                    }
                    
                    if (StateBase.TOUCHING) {
                        StateBase.TOUCHING = false;
                        
                        if (lowLatencyPolicy.enabled) {
                            lowLatencyPolicy.handleEvent(9, 0, null);
                        }
                    }
                    
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(9, 0, null);
                    }
                    
                    if (config.panelFpsRun && lowLatencyPolicy.enabled) {
                        ((PanelFpsPolicy) lowLatencyPolicy).onSceneEvent(9, 0L, null);
                    }
                    
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(9, 0, null);
                    }
                    
                    break;
                }
                // Frame drops reported by onValue2: arg1 is the current rate and arg2 the drop,
                // and the drop is passed to the app policy as event 7.
                case 13: {
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(7, msg.arg2, null);
                    }
                    break;
                }
                // Posted by onAppRemoved when the last active app leaves; defaultPolicy gets event
                // 6 with the current package.
                case 14: {
                    if (defaultPolicy.enabled) {
                        defaultPolicy.handleEvent(6, 0, State.CPKG);
                    }
                    break;
                }
                // Stop. released is set first so callbacks stop posting, the compose manager is
                // detached, and the listed slots are accepted with the package in msg.obj. Slots
                // not listed (fingerPrintPolicy, idlePolicy, gpuPolicy, backgroundPolicy,
                // liveLinkPolicy, audioPolicy) are left as they are. currentPolicy2 is accepted
                // but not reset, so after the next start applyPolicy dispatches only if the
                // package's policy differs from it.
                case 15: {
                    released = true;
                    sceneConfig.attach(null);
                    State.PackageState newPkg = (State.PackageState) msg.obj;
                    defaultPolicy.accept(newPkg);
                    gamePolicy.accept(newPkg);
                    gamePolicy2.accept(newPkg);
                    carPolicy.accept(newPkg);
                    browsePolicy.accept(newPkg);
                    videoPolicy.accept(newPkg);
                    currentPolicy2.accept(newPkg);
                    cameraPolicy2.accept(newPkg);
                    batteryPolicy.accept(newPkg);
                    audioPolicy2.accept(newPkg);
                    downloadPolicy.accept(newPkg);
                    alarmPolicy.accept(newPkg);
                    lowLatencyPolicy.accept(newPkg);
                    cameraLikePolicy.accept(newPkg);
                    brightnessPolicy.accept(newPkg);
                    idlePolicy2.accept(newPkg);
                    appPolicy.accept(newPkg);
                    extraPolicy.accept(newPkg);
                    cameraPolicy.accept(newPkg);
                    frameRatePolicy.accept(newPkg);
                    break;
                }
                // Config reload, posted by noteUpdateConfig 180000 ms after the last update with
                // result bit 0 set. Each slot is dispatched when its switch is on now and accepted
                // otherwise, so a switch changed by parserGlobalConfig takes effect here.
                // backgroundPolicy is only accepted, and only when gitRun is off; its dispatch
                // stays with case 1.
                case 16: {
                    
                    if (config.audioRun) {
                        defaultPolicy.dispatch(0, State.CPKG);
                    } else {
                        defaultPolicy.accept(State.CPKG);
                    }
                    
                    if (config.cabcRun) {
                        gamePolicy.dispatch(0, State.CPKG);
                    } else {
                        gamePolicy.accept(State.CPKG);
                    }
                    
                    if (config.aclRun) {
                        gamePolicy2.dispatch(0, State.CPKG);
                    } else {
                        gamePolicy2.accept(State.CPKG);
                    }
                    
                    if (config.hbmRun) {
                        carPolicy.dispatch(0, State.CPKG);
                    } else {
                        carPolicy.accept(State.CPKG);
                    }
                    
                    if (config.cameraRun) {
                        browsePolicy.dispatch(0, State.CPKG);
                    } else {
                        browsePolicy.accept(State.CPKG);
                    }
                    
                    if (config.dfpsRun) {
                        videoPolicy.dispatch(0, State.CPKG);
                    } else {
                        videoPolicy.accept(State.CPKG);
                    }
                    
                    if (!config.gitRun) {
                        backgroundPolicy.accept(State.CPKG);
                    }
                    
                    if (config.thermalRun) {
                        audioPolicy2.dispatch(0, State.CPKG);
                    } else {
                        audioPolicy2.accept(State.CPKG);
                    }
                    
                    // 应用顶层监听
                    if (config.appRun) {
                        applyPolicy(State.CPKG, 0, msg.what);
                    } else {
                        currentPolicy2.accept(State.CPKG);
                    }
                    
                    if (config.brightnessRun) {
                        cameraPolicy2.dispatch(0, State.CPKG);
                    } else {
                        cameraPolicy2.accept(State.CPKG);
                    }
                    if (config.brightnessPercentRun) {
                        batteryPolicy.dispatch(0, State.CPKG);
                    } else {
                        batteryPolicy.accept(State.CPKG);
                    }
                    
                    if (config.essRun) {
                        liveLinkPolicy.dispatch(0, State.CPKG);
                    } else {
                        liveLinkPolicy.accept(State.CPKG);
                    }
                    
                    if (config.voiceSetRun) {
                        audioPolicy.dispatch(0, State.CPKG);
                    } else {
                        audioPolicy.accept(State.CPKG);
                    }
                    if (config.networkRun) {
                        downloadPolicy.dispatch(0, State.CPKG);
                    } else {
                        downloadPolicy.accept(State.CPKG);
                    }
                    if (config.networkDualSimRun) {
                        alarmPolicy.dispatch(0, State.CPKG);
                    } else {
                        alarmPolicy.accept(State.CPKG);
                    }
                    if (config.panelFpsRun) {
                        lowLatencyPolicy.dispatch(0, State.CPKG);
                    } else {
                        lowLatencyPolicy.accept(State.CPKG);
                    }
                    if (config.videoFpsRun) {
                        cameraLikePolicy.dispatch(0, State.CPKG);
                    } else {
                        cameraLikePolicy.accept(State.CPKG);
                    }
                    if (config.sceneTempCheckRun) {
                        brightnessPolicy.dispatch(0, State.CPKG);
                    } else {
                        brightnessPolicy.accept(State.CPKG);
                    }
                    if (config.networkEuRun) {
                        idlePolicy2.dispatch(0, State.CPKG);
                    } else {
                        idlePolicy2.accept(State.CPKG);
                    }
                    if (config.wifiAutoOpen) {
                        appPolicy.dispatch(0, State.CPKG);
                    } else {
                        appPolicy.accept(State.CPKG);
                    }
                    if (config.highTempCheckRun) {
                        extraPolicy.dispatch(0, State.CPKG);
                    } else {
                        extraPolicy.accept(State.CPKG);
                    }
                    if (config.dfpsTemp) {
                        cameraPolicy.dispatch(0, State.CPKG);
                    } else {
                        cameraPolicy.accept(State.CPKG);
                    }
                    if (config.pack) {
                        frameRatePolicy.dispatch(0, State.CPKG);
                    } else {
                        frameRatePolicy.accept(State.CPKG);
                    }
                    IoRegistry.register2(SceneMonitor2.this);
                    break;
                }
                case 17: {
                    // periodic background cpu check; gives up after a few tries outside normal policies
                    if (!"normal".equals(currentPolicy2.type) && !"normal_priority".equals(currentPolicy2.type)) {
                        // Outside a normal policy the loop gets two extra runs: bgRetryCount goes
                        // 0 to 1, then 1 to 2, and on the third run it stops. Stopping sets
                        // bgRetryPending so messages 1 and 2 can restart the loop, and clears
                        // enabled directly; event 13 is not sent on this path.
                        if (bgRetryCount >= 2) {
                            bgRetryPending = true;
                            enabled = false;
                            break;
                        }
                        bgRetryCount++;
                    }
                    bgRetryPending = false;
                    // Background load is the total CPU delta minus the foreground uid's delta
                    // since the previous run. A sample is discarded when uidDelta is negative or
                    // equals the raw uid reading, which happens when the previous reading was 0,
                    // as after message 1 zeroes it.
                    long totalTime = PemStateManager.getTotalCpuTime();
                    long totalDelta = totalTime - lastTotalCpuTime;
                    lastTotalCpuTime = totalTime;
                    long uidTime = PemUtils2.getUidCpuTime(State.CPKG.appState.uid);
                    long uidDelta = uidTime - lastUidCpuTime;
                    lastUidCpuTime = uidTime;
                    boolean invalid = uidTime == uidDelta || uidDelta < 0L;
                    if (msg.arg2 > 0 && !invalid) {
                        long bgCpuTime = totalDelta - uidDelta;
                        // Thresholds are reloaded from the foreground package before each
                        // comparison, so a package's own bgcpu and exithighbgcpu pair applies only
                        // while it is in front.
                        updateHighCpuArea(State.CPKG);
                        // Example with thresholds 20000 and 10000: a background load of 25000
                        // enters the high state and sends event 12; a later 15000 changes nothing;
                        // 8000 leaves it and sends event 13.
                        if (bgCpuTime < config.exitHighBgCpuThreshold) {
                            if (enabled) {
                                enabled = false;
                                if (currentPolicy2.enabled) {
                                    currentPolicy2.handleEvent(13, 0, null);
                                }
                                if (PemCore.isAndroid9) {
                                    VLog.v("SceneMonitor", "quit high background cpu! ");
                                }
                            }
                        } else if (bgCpuTime > config.bgCpuThreshold && !enabled) {
                            enabled = true;
                            if (currentPolicy2.enabled) {
                                currentPolicy2.handleEvent(12, 0, null);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("SceneMonitor", "enter high background cpu! ");
                            }
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("SceneMonitor", "bgCpu totalTime = " + totalDelta + ", uidTime = " + uidDelta
                                    + ", bgCpuTime = " + bgCpuTime);
                        }
                    }
                    if (msg.arg2 > 0 && invalid && PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "ignore MSG_CALCULATE_BACKGROUND, uidTime = " + uidDelta
                                + ", cpuTime = " + uidTime);
                    }
                    // Reposts itself every 10000 ms with arg2 1, so every later run compares
                    // readings; only the give-up branch above stops the loop.
                    handler.sendMessageDelayed(handler.obtainMessage(17, 0, 1, msg.obj), 10000L);
                    break;
                }
                // Posted by dispatch(); under appRun the app policy gets event 15 without an
                // enabled test.
                case 18: {
                    if (config.appRun) {
                        currentPolicy2.handleEvent(15, 0, null);
                    }
                    break;
                }
                // Audio start or stop: arg2 1 from onAppAdded2, 0 from onAppRemoved2. The app
                // policy and audioPolicy hear it only when the app's stateFlags[4] is 1 or the app
                // is in the foreground; the panel and camera-like slots hear every such change.
                case 19: {
                    State.AppState group = (State.AppState) msg.obj;
                    if (group.stateFlags[4] == 1 || group.isForeground) {
                        if (currentPolicy2.enabled) {
                            currentPolicy2.handleEvent(16, msg.arg2, null);
                        }
                        if (audioPolicy.enabled) {
                            audioPolicy.handleEvent(16, msg.arg2, msg.obj);
                        }
                    }
                    if (lowLatencyPolicy.enabled) {
                        ((PanelFpsPolicy) lowLatencyPolicy).onSceneEvent(16, (long) msg.arg2, msg.obj);
                    }
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(16, msg.arg2, msg.obj);
                    }
                    break;
                }
                // Record start or stop, with arg2 1 or 0. Besides events 17, every package of the
                // app has its camera state checked again, and browsePolicy gets event 34 once for
                // each package whose state changed.
                case 20: {
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(17, msg.arg2, null);
                    }
                    if (audioPolicy.enabled) {
                        audioPolicy.handleEvent(17, msg.arg2, msg.obj);
                    }
                    for (Map.Entry<String, StateBase.PackageState> entry : ((State.AppState) msg.obj).serviceMap
                            .entrySet()) {
                        State.PackageState value = (State.PackageState) entry.getValue();
                        if (value != null) {
                            AppFilter matcher = value.processRecordState.sceneState.appFilter;
                            if (matcher != null && matcher.updateCameraState(value) && browsePolicy.enabled) {
                                browsePolicy.handleEvent(34, msg.arg1, msg.obj);
                            }
                        }
                    }
                    break;
                }
                // Frame time from doWhich 105: arg1 is the uid and arg2 the new frame time, passed
                // boxed as the object of event 19.
                case 21: {
                    if (backgroundPolicy.enabled) {
                        backgroundPolicy.handleEvent(19, msg.arg1, Integer.valueOf(msg.arg2));
                    }
                    break;
                }
                // Game team-fight start or stop from doWhich 124; arg1 is the start flag.
                case 22: {
                    if (audioPolicy2.enabled) {
                        audioPolicy2.handleEvent(21, msg.arg1, msg.obj);
                    }
                    break;
                }
                // Download edge from onRecordUpdated or onAppRemoved: arg1 1 when the first app
                // starts downloading, 0 when none remain; each network slot gets the app's ptary.
                case 23: {
                    State.AppState group = (State.AppState) msg.obj;
                    if (downloadPolicy.enabled) {
                        downloadPolicy.handleEvent(22, msg.arg1, group.ptary);
                    }
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(22, msg.arg1, group.ptary);
                    }
                    if (idlePolicy2.enabled) {
                        idlePolicy2.handleEvent(22, msg.arg1, group.ptary);
                    }
                    break;
                }
                // Level update from sendLevelUpdate: arg1 below 1 selects defaultMode, otherwise
                // endLevel. Under monsterRun the app policy is chosen again through
                // trySwitchPolicy with source 24. Messages 8 and 24 both write currentMode2, so
                // the one handled last decides the mode.
                case 24: {
                    currentMode2 = msg.arg1 < 1 ? defaultMode : endLevel;
                    if (config.monsterRun) {
                        trySwitchPolicy(State.CPKG, StateBase.COOL_LOAD, msg.what);
                    }
                    if (audioPolicy2.enabled) {
                        audioPolicy2.handleEvent(5, currentMode2, State.CPKG);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "MSG_MONSTER_STATE  mCurrMode = " + currentMode2
                                + ", mMonsterRun = " + config.monsterRun);
                    }
                    break;
                }
                // Debounced mobile data state from noteBroadcast. StateBase.MOBILE_ON is written
                // only inside the branch of an enabled network slot, so with none enabled it keeps
                // its old value and noteBroadcast will keep seeing the old state.
                case 25: {
                    if (downloadPolicy.enabled) {
                        if (msg.arg1 > 0) {
                            StateBase.MOBILE_ON = true;
                            downloadPolicy.handleEvent(24, msg.arg1, State.CPKG);
                        } else {
                            StateBase.MOBILE_ON = false;
                            downloadPolicy.handleEvent(24, msg.arg1, State.CPKG);
                        }
                    }
                    if (alarmPolicy.enabled) {
                        if (msg.arg1 > 0) {
                            StateBase.MOBILE_ON = true;
                            alarmPolicy.handleEvent(24, msg.arg1, State.CPKG);
                        } else {
                            StateBase.MOBILE_ON = false;
                            alarmPolicy.handleEvent(24, msg.arg1, State.CPKG);
                        }
                    }
                    if (idlePolicy2.enabled) {
                        StateBase.MOBILE_ON = msg.arg1 > 0;
                        idlePolicy2.handleEvent(24, msg.arg1, State.CPKG);
                    }
                    break;
                }
                case 26: {
                    if (downloadPolicy.enabled) {
                        // Unlike case 38, this resets NetworkPolicy and MobileDataPolicy after
                        // refreshing the card state. The card is read once per enabled policy, so
                        // up to three times.
                        NetControl.getInstance();
                        NetControl.refreshCardState();
                        NetworkPolicy.instance.updateCarrierDefaultMode();
                        downloadPolicy.handleEvent(25, 0, State.CPKG);
                    }
                    if (alarmPolicy.enabled) {
                        NetControl.getInstance();
                        NetControl.refreshCardState();
                        NetworkDualSimPolicy.sInstance.updateDefaultModeFromCarrier();
                        NetworkDualSimPolicy.sInstance.updateUserModeForDefaultSimChanged();
                        alarmPolicy.handleEvent(25, 0, State.CPKG);
                    }
                    if (idlePolicy2.enabled) {
                        NetControl.getInstance();
                        NetControl.refreshCardState();
                        idlePolicy2.handleEvent(25, 0, State.CPKG);
                    }
                    break;
                }
                // Game frame settings from doWhich 132: arg1 is the frame value and arg2 the dfps
                // need; the panel slot gets event 30 with arg2 rather than arg1.
                case 27: {
                    if (videoPolicy.enabled) {
                        videoPolicy.handleEvent(26, msg.arg1, msg.obj);
                    }
                    if (cameraPolicy.enabled) {
                        cameraPolicy.handleEvent(26, msg.arg1, msg.obj);
                    }
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(30, msg.arg2, msg.obj);
                    }
                    break;
                }
                case 28: {
                    State.ProcessState connection = (State.ProcessState) msg.obj;
                    // A link type of 1 schedules NetControl's 5G reset, but only while one of
                    // the network policies is enabled.
                    if (connection.processRecord.sceneStats.index == 1
                            && (downloadPolicy.enabled || idlePolicy2.enabled || alarmPolicy.enabled)) {
                        NetControl.getInstance().scheduleReset();
                    }
                    // Process end from onUsageStop: the panel slot drops that pid's video
                    // requests, and the pid is passed as event 51 to the slots listed below.
                    if (config.panelFpsRun && lowLatencyPolicy.enabled) {
                        ((PanelFpsPolicy) lowLatencyPolicy).removeVideoRequests(connection.pid);
                        if (PlatformInfo.supportLowLatencyHint) {
                            lowLatencyPolicy.handleEvent(51, 0, Integer.valueOf(connection.pid));
                        }
                    }
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(51, connection.pid, null);
                    }
                    if (PlatformInfo.supportSceneReport && cameraPolicy2.enabled) {
                        cameraPolicy2.handleEvent(51, 0, Integer.valueOf(connection.pid));
                    }
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(51, 0, connection.pkg);
                    }
                    break;
                }
                // FPS mode change from onInt; arg1 is the new mode.
                case 29: {
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(27, msg.arg1, null);
                    }
                    break;
                }
                // Process enter (arg1 1) or exit (arg1 0) from onStateEnter(int) and
                // onStateExit(int); the low-latency and brightness slots hear only exits, while
                // the camera-like slot hears both.
                case 30: {
                    if (msg.arg1 == 0) {
                        if (lowLatencyPolicy.enabled) {
                            lowLatencyPolicy.handleEvent(28, 0, null);
                        }
                        if (brightnessPolicy.enabled) {
                            brightnessPolicy.handleEvent(28, 0, null);
                        }
                    }
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(28, msg.arg1, null);
                    }
                    break;
                }
                // Phase-3 start from onPhaseChanged: lowLatencyPolicy gets event 29 with arg 0
                // now, and message 32 sends arg 1 once 1000 ms pass with no further phase-3 call.
                // Each repeat removes and reposts 32, so calls every 500 ms keep it waiting until
                // 1000 ms after the last one.
                case 31: {
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(29, 0, null);
                    }
                    handler.removeMessages(32);
                    handler.sendEmptyMessageDelayed(32, 1000L);
                    break;
                }
                case 32: {
                    delayPending = false;
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(29, 1, null);
                    }
                    break;
                }
                // Pause request from doWhich 133: the named policy is accepted if enabled. Message
                // 34 is the resume, dispatching it only if it is disabled. An unknown name does
                // nothing in either case.
                case 33: {
                    Object obj = msg.obj;
                    if (obj != null) {
                        String policyName = (String) obj;
                        if (policyName != null) {
                            Policy policy = Policy.getByName(policyName);
                            if (policy != null && policy.enabled) {
                                policy.accept(State.CPKG);
                            }
                        }
                    }
                    break;
                }
                case 34: {
                    Object obj = msg.obj;
                    if (obj != null) {
                        String policyName = (String) obj;
                        if (policyName != null) {
                            Policy policy = Policy.getByName(policyName);
                            if (policy != null && !policy.enabled) {
                                policy.dispatch(0, State.CPKG);
                            }
                        }
                    }
                    break;
                }
                // App state enter (arg2 1) or exit (arg2 0) from the onStateEnter and onStateExit
                // overloads that take an AppState; arg1 is their int argument.
                case 35: {
                    if (msg.obj != null && lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(31, msg.arg1, msg.obj);
                    }
                    break;
                }
                // Package added (arg2 1, from onPackageAdded) or removed (arg2 0, from
                // onPackageRemoved). browsePolicy and carPolicy receive arg1, which these senders
                // set to 0, while the other slots and the compose manager receive the add or
                // remove flag in arg2.
                case 36: {
                    State.PackageState pkg = (State.PackageState) msg.obj;
                    if (pkg != null) {
                        AppFilter matcher = pkg.processRecordState.sceneState.appFilter;
                        if (matcher != null && matcher.updateCameraState(pkg) && browsePolicy.enabled) {
                            browsePolicy.handleEvent(34, msg.arg1, msg.obj);
                        }
                    }
                    if (browsePolicy.enabled) {
                        browsePolicy.handleEvent(32, msg.arg1, msg.obj);
                    }
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(32, msg.arg2, msg.obj);
                    }
                    if (audioPolicy.enabled) {
                        audioPolicy.handleEvent(32, msg.arg2, msg.obj);
                    }
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(32, msg.arg2, msg.obj);
                    }
                    if (brightnessPolicy.enabled) {
                        brightnessPolicy.handleEvent(32, msg.arg2, msg.obj);
                    }
                    if (carPolicy.enabled) {
                        carPolicy.handleEvent(32, msg.arg1, msg.obj);
                    }
                    if (extraPolicy.enabled) {
                        extraPolicy.handleEvent(32, msg.arg2, msg.obj);
                    }
                    if (PlatformInfo.supportSceneReport && PlatformInfo.sceneReportLevel > 0) {
                        SceneReporter.report(pkg);
                    }
                    sceneConfig.dispatchEvent(32, msg.arg2, msg.obj);
                    break;
                }
                // Priority change from onPriority, sent only when the value differs; arg1 is the
                // new priority. SceneReporter.flush runs between the app policy and
                // frameRatePolicy.
                case 37: {
                    if (cameraPolicy2.enabled) {
                        cameraPolicy2.handleEvent(33, msg.arg1, null);
                    }
                    if (browsePolicy.enabled) {
                        browsePolicy.handleEvent(33, msg.arg1, null);
                    }
                    if (cameraPolicy.enabled) {
                        cameraPolicy.handleEvent(33, msg.arg1, null);
                    }
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(33, msg.arg1, null);
                    }
                    if (PlatformInfo.supportSceneReport && PlatformInfo.sceneReportLevel > 0) {
                        SceneReporter.flush();
                    }
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(33, msg.arg1, null);
                    }
                    break;
                }
                case 38: {
                    if (downloadPolicy.enabled) {
                        // This refreshes the card state without the resets done in case 26.
                        NetControl.getInstance();
                        NetControl.refreshCardState();
                        downloadPolicy.handleEvent(25, 0, State.CPKG);
                    }
                    if (alarmPolicy.enabled) {
                        NetControl.getInstance();
                        NetControl.refreshCardState();
                        NetworkDualSimPolicy.sInstance.updateDefaultModeFromCarrier();
                        alarmPolicy.handleEvent(25, 0, State.CPKG);
                    }
                    if (idlePolicy2.enabled) {
                        NetControl.getInstance();
                        NetControl.refreshCardState();
                        idlePolicy2.handleEvent(25, 0, State.CPKG);
                    }
                    break;
                }
                // Posted by onReset when the good-signal flag flips; the download and alarm slots
                // get event 35.
                case 39: {
                    if (downloadPolicy.enabled) {
                        downloadPolicy.handleEvent(35, 0, State.CPKG);
                    }
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(35, 0, State.CPKG);
                    }
                    break;
                }
                // Default SIM mode from onModeChanged; arg1 equals StateBase.DEFAULT_SIM at
                // posting time.
                case 40: {
                    if (downloadPolicy.enabled) {
                        downloadPolicy.handleEvent(36, msg.arg1, State.CPKG);
                    }
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(36, msg.arg1, State.CPKG);
                    }
                    break;
                }
                case 41: {
                    if (downloadPolicy.enabled) {
                        downloadPolicy.handleEvent(53, 0, msg.obj);
                    }
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(53, 0, msg.obj);
                    }
                    break;
                }
                // Power save mode broadcast, sent only while idlePolicy2 is enabled.
                case 42: {
                    if (idlePolicy2.enabled) {
                        idlePolicy2.handleEvent(37, 0, State.CPKG);
                    }
                    break;
                }
                // Wi-Fi state broadcast; arg1 is the raw EXTRA_WIFI_STATE value, 0 when absent.
                case 43: {
                    if (appPolicy.enabled) {
                        appPolicy.handleEvent(38, msg.arg1, State.CPKG);
                    }
                    break;
                }
                // Sleep mode from noteSleepModeState: arg1 1 when sleeping.
                case 44: {
                    if (appPolicy.enabled) {
                        appPolicy.handleEvent(39, msg.arg1, State.CPKG);
                    }
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(39, msg.arg1, State.CPKG);
                    }
                    break;
                }
                // Usage request from onUsage: arg1 is cmd, arg2 count, and the Bundle carries
                // surfaceId, pid and pkgName. The duration is their product when both are
                // non-negative, otherwise arg1 alone: cmd 3 with count 4 gives 12, cmd -1 gives
                // -1. cameraLikePolicy is cast to VideoFPSPolicy here, so it must hold one when
                // enabled.
                case 45: {
                    int arg1 = msg.arg1;
                    int arg2;
                    int value;
                    if (arg1 >= 0 && (arg2 = msg.arg2) >= 0) {
                        value = arg1 * arg2;
                    } else {
                        value = msg.arg1;
                    }
                    long duration = value;
                    if (config.panelFpsRun && lowLatencyPolicy.enabled) {
                        ((PanelFpsPolicy) lowLatencyPolicy).onSceneEvent(40, duration, msg.getData());
                    }
                    if (cameraLikePolicy.enabled) {
                        ((VideoFPSPolicy) cameraLikePolicy).handleData(40, duration, msg.getData());
                    }
                    break;
                }
                // High-protect broadcast: arg1 is the inverse of the highprotect extra and is
                // passed to extraPolicy as event 10000.
                case 46: {
                    if (extraPolicy.enabled) {
                        extraPolicy.handleEvent(10000, msg.arg1, null);
                    }
                    break;
                }
                case 47: {
                    if (carPolicy.enabled) {
                        carPolicy.handleEvent(41, 0, null);
                    }
                    break;
                }
                // Posted by refresh2(); it goes to the dual-SIM slot whenever networkDualSimRun is
                // on, without testing the slot's enabled flag.
                case 48: {
                    if (config.networkDualSimRun) {
                        alarmPolicy.handleEvent(42, msg.arg1, null);
                    }
                    break;
                }
                // Wi-Fi hotspot state forwarded by noteBroadcast, limited to the two raw states 13
                // and 11.
                case 49: {
                    if (idlePolicy2.enabled) {
                        idlePolicy2.handleEvent(43, msg.arg1, null);
                    }
                    break;
                }
                // Airplane mode turned off; noteBroadcast does not post anything when it is turned
                // on.
                case 50: {
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(44, 0, null);
                    }
                    break;
                }
                case 51: {
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(45, msg.arg1, Integer.valueOf(msg.arg2));
                    }
                    break;
                }
                // Region change from onLevelChanged, sent only when the value differs.
                case 52: {
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(46, msg.arg1, null);
                    }
                    break;
                }
                case 53: {
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(48, msg.arg1, null);
                    }
                    break;
                }
                // Int state enter or exit from onIntStateEnter (arg1 1) and onIntStateExit (arg1
                // 0); the pid in arg2 and the package name travel in a Bundle to the panel slot
                // and the compose manager.
                case 54: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("pid", msg.arg2);
                    State.PackageState pkg = (State.PackageState) msg.obj;
                    if (pkg != null) {
                        bundle.putString("pkgName", pkg.packageName);
                    }
                    if (lowLatencyPolicy.enabled) {
                        ((PanelFpsPolicy) lowLatencyPolicy).onSceneEvent(49, (long) msg.arg1, (Object) bundle);
                    }
                    sceneConfig.dispatchEvent(49, msg.arg1, bundle);
                    break;
                }
                // Posted by onEvent; each slot hears it only when its platform feature flag is
                // set.
                case 55: {
                    if (PlatformInfo.supportLowLatencyHint && lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(50, msg.arg1, null);
                    }
                    if (PlatformInfo.supportSceneReport && cameraPolicy2.enabled) {
                        cameraPolicy2.handleEvent(50, msg.arg1, null);
                    }
                    break;
                }
                // Every reported frame rate from onValue2, sent only while the panel or
                // camera-like slot is enabled.
                case 56: {
                    if (config.panelFpsRun && lowLatencyPolicy.enabled) {
                        ((PanelFpsPolicy) lowLatencyPolicy).onSceneEvent(52, (long) msg.arg1, (Object) null);
                    }
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(52, msg.arg1, null);
                    }
                    break;
                }
                case 57: {
                    State.ProcessState connection = (State.ProcessState) msg.obj;
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(53, 0, connection.pkg);
                    }
                    break;
                }
                // Value from onValueReported, passed to the app policy as event 54 under appRun.
                case 58: {
                    if (config.appRun) {
                        currentPolicy2.handleEvent(54, msg.arg1, null);
                    }
                    break;
                }
                // From onStringInt: arg1 is the id and obj the action string.
                case 59: {
                    if (msg.obj != null && cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(55, msg.arg1, msg.obj);
                    }
                    break;
                }
                // 60 and 61 bracket a period of notification activity: refresh() sends 60 once
                // when State.NOTIFICATION_SEEN turns on, and 61 clears it after 8000 ms without
                // another refresh; the camera-like slot sees event 56 with 1 then 0.
                case 60: {
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(56, 1, null);
                    }
                    break;
                }
                case 61: {
                    State.NOTIFICATION_SEEN = false;
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(56, 0, null);
                    }
                    break;
                }
                // From onProcess: arg1 is its int and obj its string.
                case 62: {
                    if (config.appRun) {
                        currentPolicy2.handleEvent(57, msg.arg1, msg.obj);
                    }
                    break;
                }
                // Reapplies the EU network switch after the customization broadcast: networkEuRun
                // becomes the inverse of PemUtils2.networkEuDisabled, and idlePolicy2 is accepted
                // when disabled or dispatched when enabled.
                case 63: {
                    State.PackageState pkg = (State.PackageState) msg.obj;
                    boolean disabled = PemUtils2.networkEuDisabled;
                    config.networkEuRun = !disabled;
                    if (disabled) {
                        idlePolicy2.accept(pkg);
                        break;
                    }
                    if (config.networkEuRun) {
                        idlePolicy2.dispatch(0, pkg);
                    }
                    break;
                }
                // From onToggled: arg1 1 for true, 0 for false, with the current package as obj.
                case 64: {
                    if (audioPolicy2.enabled) {
                        audioPolicy2.handleEvent(58, msg.arg1, msg.obj);
                    }
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(58, msg.arg1, msg.obj);
                    }
                    break;
                }
                case 65: {
                    handleUsageMessage(msg);
                    break;
                }
                // Posted by sendConfigUpdate; audioPolicy2 hears the current mode again without a
                // mode change.
                case 67: {
                    if (audioPolicy2.enabled) {
                        audioPolicy2.handleEvent(5, currentMode2, State.CPKG);
                    }
                    break;
                }
                // Touch start from onCountSet, sent once per touch period while TOUCHING is false;
                // message 11 clears TOUCHING.
                case 100: {
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(8, msg.arg1, null);
                    }
                    if (config.panelFpsRun && lowLatencyPolicy.enabled) {
                        ((PanelFpsPolicy) lowLatencyPolicy).onSceneEvent(8, 0L, null);
                        PolicyUtils.notifySFInputEvent();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The handler is created on the first start only. The current package travels in message 0,
     * and State.CPKG must be non-null here since the log line reads its fields.
     */
    @Override
    public void start() {
        if (this.handler == null) {
            this.handler = new SceneHandler(getLooper());
        }
        this.handler.sendMessage(this.handler.obtainMessage(0, State.CPKG));
        VLog.v("SceneMonitor", "SceneMonitor start, pkg = " + State.CPKG.packageName + ", uid = " + State.CPKG.appState.uid);
        // Power-save, monster and super modes reach the scene through the handler made above.
        PowerSaveObserver.register(this);
    }
    
    /**
     * Only posts message 15; released becomes true when that runs, so messages queued before it
     * are still handled. start() must have run first, because this reads handler without a null
     * test.
     */
    @Override
    public void stop() {
        this.handler.sendMessage(this.handler.obtainMessage(15, State.CPKG));
        VLog.v("SceneMonitor", "SceneMonitor stop!");
    }
    
    public static void setLiveLinkPolicy(final Policy liveLinkPolicy) {
        SceneMonitor2.liveLinkPolicy = liveLinkPolicy;
    }
    
    public static void setFingerPrintPolicy(final Policy fingerPrintPolicy) {
        SceneMonitor2.fingerPrintPolicy = fingerPrintPolicy;
    }
    
    public static void setBrightnessPolicy(final Policy brightnessPolicy) {
        SceneMonitor2.brightnessPolicy = brightnessPolicy;
    }
    
    public static void setGpuPolicy(final Policy gpuPolicy) {
        SceneMonitor2.gpuPolicy = gpuPolicy;
    }
    
    public static void setAudioPolicy2(final Policy audioPolicy2) {
        SceneMonitor2.audioPolicy2 = audioPolicy2;
    }
    
    public static void setCameraLikePolicy(Policy cameraLikePolicy) {
        SceneMonitor2.cameraLikePolicy = cameraLikePolicy;
    }
    
    public static void setAudioPolicy(Policy audioPolicy) {
        SceneMonitor2.audioPolicy = audioPolicy;
    }

    /**
     * Only when keepNoPolicy is on does a policy of type normal or action exempt a package from
     * the endLevel override.
     */
    private boolean isNormalOrActionPolicy(final Policy policy) {
        return config.keepNoPolicy && ("normal".equals(policy.type) || "action".equals(policy.type));
    }
    
    @Override
    public void onAppAdded2(final StateBase.AppState pemAppInfo) {
        if (this.released) {
            return;
        }
        // Audio start: message 19 with arg2 1; onAppRemoved2 (audio stop) sends arg2 0.
        this.handler.sendMessage(this.handler.obtainMessage(19, 1, 1, pemAppInfo));
    }
    
    /**
     * No released test: carPolicy gets event 41 through message 47 for every value, whatever the
     * value is.
     */
    @Override
    public void onValue(final int n) {
        this.handler.sendEmptyMessage(47);
    }
    
    @Override
    public void onAppStopped(final StateBase.AppState pemAppInfo) {
        if (this.released) {
            return;
        }
        // Record start: message 20 with arg2 1; onAppStarted (record stop) sends arg2 0.
        this.handler.sendMessage(this.handler.obtainMessage(20, 0, 1, pemAppInfo));
    }
    
    /**
     * Brightness value n travels as arg1 of message 3.
     */
    @Override
    public void onBrightnessChanged(final int n) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(3, n, 0));
    }
    
    /**
     * Phase 3 is debounced through messages 31 and 32. Phase 4, zero and negative phases are
     * ignored. Any other positive phase refreshes the scene at once, which posts message 2.
     */
    public void onPhaseChanged(final int n) {
        if (n == 3) {
            if (!this.delayPending) {
                this.delayPending = true;
                this.handler.sendEmptyMessage(31);
            }
            else {
                this.handler.removeMessages(32);
                this.handler.sendEmptyMessageDelayed(32, 1000L);
            }
        }
        else if (n > 0 && n != 4) {
            this.refreshScene(-1);
        }
    }
    
    /**
     * No released test; the value reaches the app policy as event 54 through message 58.
     */
    public void onValueReported(final int n) {
        this.handler.sendMessage(this.handler.obtainMessage(58, n, 0));
    }
    
    @Override
    public void onValue2(final int n) {
        if (this.released) {
            return;
        }
        // Every report reaches the panel and camera-like slots through message 56 when either is
        // enabled, before the drop counting below, which runs only while dfpsEnabled is false.
        if (SceneMonitor2.lowLatencyPolicy.enabled || SceneMonitor2.cameraLikePolicy.enabled) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(56, n, 0), 0L);
        }
        if (dfpsEnabled) {
            return;
        }
        // A frame is reported as skipped only after more than one consecutive drop beyond the limit
        final int n2 = this.coolLoadTarget - n;
        // Example with coolLoadTarget 60 and savedMode 15: a report of 40 is a drop of 20; the
        // first such report only sets skipCount to 1, the second sends message 13 with (40, 20),
        // and each later one sends again. A report of 50 (drop 10) resets the count.
        if (n2 > this.savedMode) {
            ++this.skipCount;
            if (this.skipCount > 1) {
                this.handler.sendMessage(this.handler.obtainMessage(13, n, n2));
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "skip frame, noteFps because fps, skip = " + n2 + ", curfps = " + n + ", mFpsSkipLimit = " + this.savedMode);
                }
            }
        }
        else {
            this.skipCount = 0;
        }
    }
    
    @Override
    public void onInt(final int n) {
        if (this.released) {
            return;
        }
        if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(29, n, 0));
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "noteFpsModeChanged to: " + n);
            }
        }
    }
    
    /**
     * Only a mode equal to StateBase.DEFAULT_SIM is forwarded, as message 40.
     */
    @Override
    public void onModeChanged(final int n) {
        if (this.released) {
            return;
        }
        if (this.handler != null && n == StateBase.DEFAULT_SIM) {
            this.handler.sendMessage(this.handler.obtainMessage(40, n, 0));
        }
    }
    
    /**
     * Message 37 goes out only when the priority differs from the last one seen.
     */
    @Override
    public void onPriority(final int currentMode) {
        if (this.released) {
            return;
        }
        if (this.currentMode != currentMode) {
            this.currentMode = currentMode;
            this.handler.sendMessage(this.handler.obtainMessage(37, currentMode, 0));
        }
    }
    
    /**
     * Level update for message 24: below 1 selects defaultMode, otherwise endLevel.
     */
    public void sendLevelUpdate(final int n) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(24, n, 0));
    }
    
    /**
     * Power-save status for message 8: below 1 selects defaultMode, otherwise fpsLimit.
     */
    public void sendStatusUpdate(final int n) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(8, n, 0));
    }
    
    /**
     * Asks for audioPolicy2 to hear the current mode again; n itself is carried in arg1 but not
     * read by message 67.
     */
    public void sendConfigUpdate(final int n) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(67, n, 0));
    }
    

    
    public static void setCarPolicy(final Policy carPolicy) {
        SceneMonitor2.carPolicy = carPolicy;
    }
    
    /**
     * Only apps whose stateFlags[4] is 1 are reported on enter, while the matching onStateExit
     * reports every app.
     */
    @Override
    public void onStateEnter(final State.AppState stateRecord, final int n) {
        if (this.released) {
            return;
        }
        if (stateRecord.stateFlags[4] == 1) {
            this.handler.sendMessage(this.handler.obtainMessage(35, n, 1, stateRecord));
        }
    }
    
    @Override
    public void onAppRemoved2(final StateBase.AppState pemAppInfo) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(19, 1, 0, pemAppInfo));
    }
    

    /**
     * Compose timeouts are passed on only while dfpsEnabled is false, the same condition under
     * which onValue2 counts drops.
     */
    @Override
    public void onTick(final int n) {
        if (this.released) {
            return;
        }
        if (!dfpsEnabled) {
            this.handler.sendEmptyMessage(9);
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "skip frame,noteSkipFrame because compose timeout , arg = " + n);
            }
        }
    }
    
    public static void setAlarmPolicy(final Policy alarmPolicy) {
        SceneMonitor2.alarmPolicy = alarmPolicy;
    }
    
    public static void setDownloadPolicy(final Policy downloadPolicy) {
        SceneMonitor2.downloadPolicy = downloadPolicy;
    }
    
    public static void setFrameRatePolicy(final Policy frameRatePolicy) {
        SceneMonitor2.frameRatePolicy = frameRatePolicy;
    }
    
    public static void setLowLatencyPolicy(final Policy lowLatencyPolicy) {
        SceneMonitor2.lowLatencyPolicy = lowLatencyPolicy;
    }
    
    /**
     * Reports an exit as message 30 with arg1 0; n is not passed on.
     */
    @Override
    public void onStateExit(final int n) {
        if (this.released) {
            return;
        }
        if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(30, 0, 0));
        }
    }
    
    /**
     * Posted only when levelControl, levelMonitor or levelReport is on, so with all three off
     * these grants are dropped.
     */
    @Override
    public void onGranted(final int n) {
        if (this.released) {
            return;
        }
        if (SceneMonitor2.config.levelControl || SceneMonitor2.config.levelMonitor || SceneMonitor2.config.levelReport) {
            this.handler.sendMessage(this.handler.obtainMessage(7, n, 0));
        }
    }
    
    /**
     * Good signal means RSRP and RSRQ are both strictly above the configured bounds. Example with
     * defaults -110 and -20: RSRP -100 with RSRQ -15 is good, while RSRP -110 is not, since
     * equality fails. Message 39 goes out only when the flag flips; there is no released test.
     */
    @Override
    public void onReset() {
        final boolean i = StateBase.RSRP > SceneMonitor2.config.rsrp && StateBase.RSRQ > SceneMonitor2.config.rsrq;
        if (StateBase.GOOD_RSR != i) {
            StateBase.GOOD_RSR = i;
            if (this.handler != null) {
                this.handler.sendMessage(this.handler.obtainMessage(39, 0, 0));
            }
        }
    }
    
    /**
     * Returns true when nothing was changed: not registered, flagD set, or the requested state
     * equals config.networkEuRun. It returns false only after toggling NetworkEuPolicy.
     */
    private boolean applyNetworkEu(final String s) {
        if (!PemCore.registered) {
            return true;
        }
        if (PemUtils2.networkEuDisabled) {
            return true;
        }
        // Any positive value means on, zero or negative off; a non-numeric value throws
        // NumberFormatException, which parserGlobalConfig passes on.
        final boolean b = Integer.valueOf(s) > 0;
        if (SceneMonitor2.config.networkEuRun == b) {
            return true;
        }
        NetworkEuPolicy.setPolicyEnabled(b);
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "set change networkEU  : " + b);
        }
        return false;
    }
    
    public static void setIdlePolicy(final Policy idlePolicy) {
        SceneMonitor2.idlePolicy = idlePolicy;
    }
    
    @Override
    public void onStateExit(final State.AppState stateRecord, final int n) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(35, n, 0, stateRecord));
    }
    
    public static void setGamePolicy(final Policy gamePolicy) {
        SceneMonitor2.gamePolicy = gamePolicy;
    }
    
    public static void setCameraPolicy(final Policy cameraPolicy) {
        SceneMonitor2.cameraPolicy = cameraPolicy;
    }
    
    public static void setIdlePolicy2(final Policy idlePolicy2) {
        SceneMonitor2.idlePolicy2 = idlePolicy2;
    }
    
    /**
     * No released test; message 48 reaches the dual-SIM slot whenever networkDualSimRun is on.
     */
    @Override
    public void refresh2() {
        this.handler.sendEmptyMessage(48);
    }
    
    /**
     * Sends event 15 to the app policy and, while the screen is on and no phase-3 debounce is
     * pending, re-evaluates the current activity as onTime2 would.
     */
    @Override
    public void dispatch() {
        if (this.released) {
            return;
        }
        this.handler.sendEmptyMessage(18);
        if (!this.delayPending && StateBase.SCREEN) {
            this.refreshScene(-1);
        }
    }
    
    /**
     * Marks a notification period: message 60 only on the first call, and every call pushes
     * message 61 back to 8000 ms later, so the period ends 8000 ms after the last refresh.
     */
    @Override
    public void refresh() {
        if (this.released) {
            return;
        }
        if (this.handler != null) {
            if (!State.NOTIFICATION_SEEN) {
                State.NOTIFICATION_SEEN = true;
                this.handler.sendEmptyMessage(60);
            }
            this.handler.removeMessages(61);
            this.handler.sendEmptyMessageDelayed(61, 8000L);
        }
    }
    
    /**
     * The arg1 parameter is not passed on; message 54 carries 0 for exit, n as the pid and the
     * package as obj.
     */
    @Override
    public void onIntStateExit(final State.PackageState pkgState, final int arg1, final int n) {
        this.handler.sendMessage(this.handler.obtainMessage(54, 0, n, pkgState));
    }
    
    @Override
    public void onAppStarted(final StateBase.AppState pemAppInfo) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(20, 0, 0, pemAppInfo));
    }
    
    public static void setBrowsePolicy(final Policy browsePolicy) {
        SceneMonitor2.browsePolicy = browsePolicy;
    }
    
    public static void setVideoPolicy2(final Policy videoPolicy) {
        SceneMonitor2.videoPolicy = videoPolicy;
    }
    
    @Override
    public void onIntStateEnter(final State.PackageState pkgState, final int arg1, final int n) {
        this.handler.sendMessage(this.handler.obtainMessage(54, 1, n, pkgState));
    }

    /**
     * Car mode value for message 55; no released test.
     */
    @Override
    public void onEvent(final int n) {
        this.handler.sendMessage(this.handler.obtainMessage(55, n, 0));
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "noteCarModeChanged to: " + n);
        }
    }
    
    @Override
    public void onProcess(final int n, final String s) {
        this.handler.sendMessage(this.handler.obtainMessage(62, n, 0, s));
    }
    
    /**
     * Message 52 goes out only when the region differs from the last one seen.
     */
    @Override
    public void onLevelChanged(final int currentRegion) {
        if (this.released) {
            return;
        }
        if (this.currentRegion != currentRegion) {
            this.currentRegion = currentRegion;
            this.handler.sendMessage(this.handler.obtainMessage(52, currentRegion, 0));
        }
    }
    
    /**
     * Reports an enter as message 30 with arg1 1; n is not passed on.
     */
    @Override
    public void onStateEnter(final int n) {
        if (this.released) {
            return;
        }
        if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(30, 1, 0));
        }
    }
    
    /**
     * Nothing is sent when there is no current package; otherwise message 64 carries the flag as 1
     * or 0 with that package.
     */
    @Override
    public void onToggled(final boolean b) {
        final State.PackageState pkgState = State.CPKG;
        if (pkgState == null) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(64, b ? 1 : 0, 0, pkgState));
    }
    
    /**
     * Removal is reported as message 36 with arg2 0; onPackageAdded uses the same message with
     * arg2 1.
     */
    @Override
    public void onPackageRemoved(final StateBase.PackageState pemProcessInfo) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(36, 0, 0, pemProcessInfo));
    }

    // Picks the policy for a package switch according to the current mode.
    private void applyPolicy(State.PackageState targetPkg, int pkgEvent, int source) {
        // When PemUtils2.skipFreeformForGame holds for the target and State.PPKG, every decision
        // below uses State.PPKG in place of the target.
        if (PemUtils2.skipFreeformForGame(targetPkg, State.PPKG)) {
            targetPkg = State.PPKG;
        }
        SceneConfig2 sc = targetPkg.processRecordState.sceneState;
        // Packages with an activityMap are left to trySwitchPolicy through message 2; pendingPkg
        // makes that next call switch even when its chosen policy is already current.
        if (sc.activityMap != null) {
            this.pendingPkg = targetPkg;
            return;
        }
        if (PemCore.isAndroid9) {
            VLog.i("SceneMonitor", "normal, lastPly:" + this.currentPolicy2.name + ", cur pkgName[" + targetPkg.packageName + "], curPlyName:" + sc.policy.name);
        }
        // Branches are tested in the order defaultMode, fpsLimit, endLevel. These are mutable
        // statics, so if two were equal the first branch would win, and a currentMode2 matching
        // none leaves the policy unchanged. In defaultMode the package's own policy is used
        // directly.
        if (currentMode2 == defaultMode) {
            if (this.currentPolicy2 != sc.policy) {
                this.currentPolicy2.accept(targetPkg);
                this.currentPolicy2 = sc.policy;
                this.currentPolicy2.dispatch(pkgEvent, targetPkg);
            }
        } else if (currentMode2 == fpsLimit) {
            // fpsLimit: ply2 is null when State.CPKG and State.PPKG are both games or both not,
            // per PemStateManager.isGameApp. That value is kept only when the fingerprint slot is
            // current and the package policy does not outrank it, and then neither null nor the
            // fingerprint slot causes a switch. Otherwise the higher-priority of the package
            // policy and the fingerprint slot wins, ties going to the slot: with slot priority 5,
            // package priority 3 picks the slot and 7 the package policy.
            Policy ply2 = fingerPrintPolicy;
            if (PemStateManager.isGameApp(State.CPKG) == PemStateManager.isGameApp(State.PPKG)) {
                ply2 = null;
            } else {
                VLog.i("SceneMonitor", "app type change, bg pkgName:" + State.PPKG.packageName + ", isGame:" + PemStateManager.isGameApp(State.PPKG) + ", fg pkgName:" + State.CPKG.packageName + ", isGame:" + PemStateManager.isGameApp(State.CPKG));
            }
            if (this.currentPolicy2 == fingerPrintPolicy) {
                if (sc.policy.priority > fingerPrintPolicy.priority) {
                    ply2 = sc.policy;
                }
            } else {
                // Source 8 is the power-save mode change of message 8; a current policy that
                // outranks the fingerprint slot is then kept as is.
                if (8 == source && this.currentPolicy2.priority > fingerPrintPolicy.priority) {
                    return;
                }
                ply2 = sc.policy.priority > fingerPrintPolicy.priority ? sc.policy : fingerPrintPolicy;
            }
            if (ply2 != null && this.currentPolicy2 != ply2) {
                this.currentPolicy2.accept(targetPkg);
                this.currentPolicy2 = ply2;
                this.currentPolicy2.dispatch(pkgEvent, targetPkg);
            }
        } else if (currentMode2 == endLevel) {
            // endLevel: flagged packages, and normal or action policies under keepNoPolicy, keep
            // their own policy. For all others the idle slot plays the part the fingerprint slot
            // plays in fpsLimit, and source 24, the mode change of message 24, keeps a current
            // policy that outranks it.
            if (PemStateManager.isPkgFlagged(targetPkg) || isNormalOrActionPolicy(sc.policy)) {
                if (this.currentPolicy2 != sc.policy) {
                    this.currentPolicy2.accept(targetPkg);
                    this.currentPolicy2 = sc.policy;
                    this.currentPolicy2.dispatch(pkgEvent, targetPkg);
                }
            } else {
                Policy ply = null;
                if (this.currentPolicy2 == idlePolicy) {
                    if (sc.policy.priority > idlePolicy.priority) {
                        ply = sc.policy;
                    }
                } else {
                    if (24 == source && this.currentPolicy2.priority > idlePolicy.priority) {
                        return;
                    }
                    ply = sc.policy.priority > idlePolicy.priority ? sc.policy : idlePolicy;
                }
                if (ply != null && this.currentPolicy2 != ply) {
                    this.currentPolicy2.accept(targetPkg);
                    this.currentPolicy2 = ply;
                    this.currentPolicy2.dispatch(pkgEvent, targetPkg);
                }
            }
        }
    }


    /**
     * Only usage id 59 is handled, and only by the camera-like slot, which receives arg2 and the
     * message Bundle.
     */
    private void handleUsageMessage(Message msg) {
        int id = msg.arg1;
        if (id == 59 && cameraLikePolicy.enabled) {
            cameraLikePolicy.handleEvent(id, msg.arg2, msg.getData());
        }
    }

    public static void setBatteryPolicy(Policy policy) {
        batteryPolicy = policy;
    }

    public static void setFpsPolicy(Policy policy) {
        cameraPolicy2 = policy;
    }

    /**
     * Pairs with onAppAdded: an active app lowers eventSeq, which is never taken below 0. Message
     * 14 goes out when the count drops from 1 to 0 while running; the test reads the value before
     * the decrement.
     */
    @Override
    public void onAppRemoved(StateBase.AppState app) {
        if (((State.AppState) app).dr.sceneCounter.active) {
            int count = eventSeq;
            if (count > 0) {
                if (count == 1 && !this.released) {
                    this.handler.sendEmptyMessage(14);
                }
                eventSeq--;
            }
        }
    }

    public static void setExtraPolicy(Policy policy) {
        extraPolicy = policy;
    }

    /**
     * Foreground package change. The frame-rate target is read from State.CPKG on the caller's
     * thread (inputFps while input is active, fps otherwise), then message 1 carries
     * StateBase.COOL_LOAD as the event argument.
     */
    @Override
    public void onTime(long l) {
        if (!this.released) {
            coolLoadTarget = StateBase.INPUTING ? State.CPKG.processRecordState.sceneState.inputFps : State.CPKG.processRecordState.sceneState.fps;
            this.handler.sendMessage(this.handler.obtainMessage(1, StateBase.COOL_LOAD, 0, State.CPKG));
        }
    }

    /**
     * Passes the call through as message 65 with its Bundle attached; handleUsageMessage then
     * reads it on the scene thread.
     */
    @Override
    public void onResult(int arg1, int arg2, Object obj, Bundle bundle) {
        Message msg = this.handler.obtainMessage(65);
        msg.setData(bundle);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        this.handler.sendMessage(msg);
    }

    // Returns true when the current policy is kept for an activity switch.
    private boolean trySwitchPolicy(State.PackageState targetPkg, int pkgEvent, int source) {
        // The same freeform substitution as in applyPolicy applies here.
        Policy ply;
        if (PemUtils2.skipFreeformForGame(targetPkg, State.PPKG)) {
            targetPkg = State.PPKG;
        }
        // The activity entry's policy wins over the package policy when both exist; entry is the
        // one onTime2 stored.
        PolicyEntry policyEntry = targetPkg.processRecordState.sceneState.entry;
        if (policyEntry == null || policyEntry.policy == null) {
            ply = targetPkg.processRecordState.sceneState.policy;
        } else {
            ply = policyEntry.policy;
        }
        // fpsLimit: source 8 keeps a current policy that outranks the fingerprint slot and
        // otherwise forces the slot. For other sources a current fingerprint slot stays unless the
        // chosen policy outranks it, and a chosen policy not above the slot is replaced by it.
        // Example with slot priority 5: chosen priority 3 gives the slot, 7 keeps the chosen
        // policy.
        if (currentMode2 == fpsLimit) {
            if (8 == source) {
                if (this.currentPolicy2.priority > fingerPrintPolicy.priority) {
                    return true;
                }
                ply = fingerPrintPolicy;
            } else if (this.currentPolicy2 == fingerPrintPolicy) {
                if (ply.priority <= fingerPrintPolicy.priority) {
                    return true;
                }
            } else if (ply.priority <= fingerPrintPolicy.priority) {
                ply = fingerPrintPolicy;
            }
        } else if (currentMode2 == endLevel) {
            // endLevel mirrors fpsLimit with the idle slot and source 24, except that flagged
            // packages and exempt normal or action policies keep the chosen policy and only log.
            if (PemStateManager.isPkgFlagged(targetPkg) || isNormalOrActionPolicy(ply)) {
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "ply.pri = " + ply.priority + " mUsageSwitchPolicy.pri = " + this.currentPolicy2.priority + " mPsmPolicy.pri =" + fingerPrintPolicy.priority + " mMonsterModePolicy.pri = " + idlePolicy.priority);
                }
            } else if (24 == source) {
                if (this.currentPolicy2.priority > idlePolicy.priority) {
                    return true;
                }
                ply = idlePolicy;
            } else if (this.currentPolicy2 == idlePolicy) {
                if (ply.priority <= idlePolicy.priority) {
                    return true;
                }
            } else if (ply.priority <= idlePolicy.priority) {
                ply = idlePolicy;
            }
        }
        // A pending package from applyPolicy forces one switch, accept then dispatch, even when
        // ply is already current, and is consumed here; otherwise an unchanged policy returns true
        // with no calls.
        if (this.pendingPkg == targetPkg) {
            this.pendingPkg = null;
        } else if (this.currentPolicy2 == ply) {
            return true;
        }
        if (PemCore.isAndroid9) {
            VLog.i("SceneMonitor", "activity, lastPly:" + this.currentPolicy2.name + ", cur pkgName[" + targetPkg.packageName + "], curPlyName:" + ply.name);
        }
        this.currentPolicy2.accept(targetPkg);
        this.currentPolicy2 = ply;
        this.currentPolicy2.dispatch(pkgEvent, targetPkg);
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "ply.pri = " + ply.priority + " mUsageSwitchPolicy.pri = " + this.currentPolicy2.priority + " mPsmPolicy.pri =" + fingerPrintPolicy.priority + " mMonsterModePolicy.pri = " + idlePolicy.priority);
        }
        return false;
    }

    /**
     * Activity change. With an activityMap, sceneState.entry is refreshed from lastActivity and
     * the target becomes the entry's maxFps during input and minFps otherwise, or inputFps and fps
     * when the activity has no entry. Example: an entry with min 30 and max 90 gives 90 while
     * typing. Without a map, entry and target keep their old values.
     */
    @Override
    public void onTime2(long l) {
        if (!this.released) {
            State.PackageState packageState = State.CPKG;
            SceneConfig2 sc = packageState.processRecordState.sceneState;
            Map<String, PolicyEntry> entries = sc.activityMap;
            if (entries != null) {
                sc.entry = entries.get(packageState.lastActivity);
                if (State.CPKG.processRecordState.sceneState.entry != null) {
                    coolLoadTarget = StateBase.INPUTING ? State.CPKG.processRecordState.sceneState.entry.maxFps : State.CPKG.processRecordState.sceneState.entry.minFps;
                } else {
                    coolLoadTarget = StateBase.INPUTING ? State.CPKG.processRecordState.sceneState.inputFps : State.CPKG.processRecordState.sceneState.fps;
                }
            }
            this.handler.sendMessage(this.handler.obtainMessage(2, StateBase.COOL_LOAD, 0, State.CPKG));
        }
    }

    /**
     * The action string travels as obj and the id as arg1 of message 59.
     */
    @Override
    public void onStringInt(String action, int id) {
        if (!this.released) {
            this.handler.sendMessage(this.handler.obtainMessage(59, id, 0, action));
        }
    }

    /**
     * cmd and count become arg1 and arg2; the pid and surface mask travel in the Bundle with the
     * name.
     */
    @Override
    public void onUsage(String name, int cmd, int count, int flag, long mask) {
        if (!this.released) {
            Message msg = this.handler.obtainMessage(45, cmd, count);
            Bundle data = new Bundle();
            data.putLong("surfaceId", mask);
            data.putInt("pid", flag);
            data.putString("pkgName", name);
            msg.setData(data);
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Removing a downloading user app removes its share of APP_DOWNLOAD. Message 23 with arg1 0
     * goes out whenever the count is 0 afterwards, even if this app was not downloading.
     */
    @Override
    public void onAppRemoved(State.AppState state) {
        State.AppState appState = state;
        if (!(downloadPolicy.enabled || idlePolicy2.enabled || alarmPolicy.enabled)) {
            return;
        }
        if (!this.released && appState.uid >= 10000) {
            if (appState.downloading) {
                StateBase.APP_DOWNLOAD--;
                appState.downloading = false;
            }
            if (StateBase.APP_DOWNLOAD < 0) {
                StateBase.APP_DOWNLOAD = 0;
            }
            if (StateBase.APP_DOWNLOAD == 0) {
                this.handler.sendMessage(this.handler.obtainMessage(23, 0, 0, appState));
            }
        }
    }

    /**
     * Addition is reported as message 36 with arg2 1.
     */
    @Override
    public void onPackageAdded(StateBase.PackageState info) {
        if (!this.released) {
            this.handler.sendMessage(this.handler.obtainMessage(36, 0, 1, info));
        }
    }

    /**
     * Process stop becomes message 28, which clears the process's video requests and may schedule
     * NetControl's reset.
     */
    @Override
    public void onUsageStop(State.ProcessState info) {
        if (!this.released && info != null) {
            this.handler.sendMessage(this.handler.obtainMessage(28, info));
        }
    }

    /**
     * Only apps whose sceneCounter.active flag is set are counted; there is no released test, so
     * counting continues while stopped.
     */
    @Override
    public void onAppAdded(StateBase.AppState app) {
        if (((State.AppState) app).dr.sceneCounter.active) {
            eventSeq++;
        }
    }

    public static void setDefaultPolicy(Policy policy) {
        defaultPolicy = policy;
    }

    /**
     * Any non-null action posts message 38 while a network slot is enabled; the action itself is
     * not passed on.
     */
    @Override
    public void onString(String action) {
        if ((downloadPolicy.enabled || idlePolicy2.enabled || alarmPolicy.enabled) && action != null) {
            this.handler.sendMessage(this.handler.obtainMessage(38, 0, 0));
        }
    }

    /**
     * Input report with a count code. The first report of an input period sets INPUTING, the input
     * drop limit and the input target (entry maxFps, else inputFps) and posts message 10. Any code
     * other than -1 sets TOUCHING once and posts message 100.
     */
    @Override
    public void onCountSet(int count) {
        if (!this.released) {
            if (!StateBase.INPUTING) {
                StateBase.INPUTING = true;
                this.savedMode = config.fpsInputLimit;
                SceneConfig2 sceneConfig2 = State.CPKG.processRecordState.sceneState;
                PolicyEntry policyEntry = sceneConfig2.entry;
                coolLoadTarget = policyEntry == null ? sceneConfig2.inputFps : policyEntry.maxFps;
                this.handler.sendMessage(this.handler.obtainMessage(10, count, 0));
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "input, INPUTING = true");
                }
            }
            if (count != -1 && !StateBase.TOUCHING) {
                StateBase.TOUCHING = true;
                this.handler.sendMessage(this.handler.obtainMessage(100, count, 0));
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "input, TOUCHING = true");
                }
            }
            // Codes above 2 other than 5 stop here. Code 1 only advances inputCount, which cancels
            // the pending timeout without scheduling another, so input stays active until a later
            // 0, 2, 5 or negative code schedules one 3000 ms out. Example: code 2 at t=0, code 1
            // at t=1000: the timeout at t=3000 is ignored.
            if (count > 2 && count != 5) {
                return;
            }
            if (count == 1) {
                this.inputCount++;
                return;
            }
            this.inputCount++;
            Handler handler2 = this.handler;
            handler2.sendMessageDelayed(handler2.obtainMessage(11, this.inputCount, 0), 3000);
        }
    }

    /**
     * A package's bgcpu and exithighbgcpu apply only when both are set; otherwise both thresholds
     * return to the defaults. Example: bgcpu 30000 with exithighbgcpu 15000 makes case 17 enter
     * above 30000 and leave below 15000 while that package is in front.
     */
    private void updateHighCpuArea(State.PackageState state) {
        if (state != null) {
            ModuleRegistry.ProcessRecordState record = state.processRecordState;
            if (record != null) {
                SceneConfig2 sc = record.sceneState;
                IntHolder start = sc.bgCpu;
                if (start != null) {
                    IntHolder end = sc.exitHighBgCpu;
                    if (end != null) {
                        SceneConfig cpuAreaConfig = config;
                        cpuAreaConfig.bgCpuThreshold = start.value;
                        cpuAreaConfig.exitHighBgCpuThreshold = end.value;
                        if (PemCore.isAndroid9) {
                            VLog.v("SceneMonitor", "Change Config highcpu area for " + state.packageName);
                        }
                        return;
                    }
                }
            }
        }
        SceneConfig cpuAreaConfig2 = config;
        cpuAreaConfig2.bgCpuThreshold = cpuAreaConfig2.defaultBgCpuThreshold;
        cpuAreaConfig2.exitHighBgCpuThreshold = cpuAreaConfig2.defaultExitHighBgCpuThreshold;
    }

    public void noteBatteryState() {
        if (released) return;
        // arg1 is 0 when StateBase.BATTERY is true, the reverse of the screen message, where 1
        // means true.
        handler.sendMessage(handler.obtainMessage(5,
                StateBase.BATTERY ? 0 : 1, 0, Integer.valueOf(0)));
    }

    /**
     * Screen on travels as arg1 1 and off as 0 in message 4.
     */
    public void noteScreenState() {
        if (released) return;
        handler.sendMessage(handler.obtainMessage(4,
                StateBase.SCREEN ? 1 : 0, 0));
    }

    /**
     * No released test; the sleep flag travels as arg1 1 or 0 in message 44.
     */
    public void noteSleepModeState(boolean isSleep) {
        handler.sendMessage(handler.obtainMessage(44,
                isSleep ? 1 : 0, 0));
    }

    /**
     * Only bit 0 of result matters. Each such call restarts a 180000 ms wait before message 16
     * reloads every slot, so a burst of updates produces one reload after the last of them.
     */
    public void noteUpdateConfig(boolean get, int result) {
        if ((result & 1) > 0) {
            handler.removeMessages(16);
            handler.sendEmptyMessageDelayed(16, 180000);
        }
    }

    /**
     * Each action returned has a branch in noteBroadcast; the list is the same whatever reason is
     * passed.
     */
    public String[] getBroadcastActions(int reason) {
        return new String[] {
                SceneMonitor.SUPER_POWER_SAVE_ACTION,
                Intent.ACTION_USER_PRESENT,
                "com.vivo.abe.gamemode.refreshrate",
                ConnectivityManager.CONNECTIVITY_ACTION,
                "android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED",
                PowerManager.ACTION_POWER_SAVE_MODE_CHANGED,
                WifiManager.WIFI_STATE_CHANGED_ACTION,
                "android.net.wifi.WIFI_AP_STATE_CHANGED",
                "android.engineMode.closehighprotect.action",
                Intent.ACTION_AIRPLANE_MODE_CHANGED,
                "vivo.intent.action.CBS_UPDATE_RES"
        };
    }

    /**
     * Runs on the thread that delivers the broadcast. Only the first matching branch runs, and the
     * two network branches also need a network slot enabled. USER_PRESENT calls the download and
     * alarm slots' handle directly on this thread, while the other branches post to handler.
     */
    public void noteBroadcast(String reason, Intent intent) {
        if (PemCore.isAndroid9) VLog.v("SceneMonitor", "noteBroadcast action = " + reason);
        if (Intent.ACTION_USER_PRESENT.equals(reason)) {
            SceneMonitor.scheduleCancel(0, false);
            if (downloadPolicy.enabled) {
                downloadPolicy.handle(5, null);
            }
            if (alarmPolicy.enabled) {
                alarmPolicy.handle(5, null);
            }
        } else if (SceneMonitor.SUPER_POWER_SAVE_ACTION.equals(reason)) {
            handler.post(new IntentTask(intent));
        } else if ("com.vivo.abe.gamemode.refreshrate".equals(reason)) {
            int fpsKey = intent.getIntExtra("refreshrate", -1);
            if (PemCore.isAndroid9) VLog.v("SceneMonitor", "noteBroadcast BROAD_GAME_MODE = " + fpsKey);
            // Only positive refresh rates are passed on; a missing extra gives -1 and is dropped.
            if (fpsKey > 0) {
                handler.post(new FpsRequestTask(fpsKey));
            }
        } else if ((downloadPolicy.enabled || idlePolicy2.enabled || alarmPolicy.enabled)
                && (ConnectivityManager.CONNECTIVITY_ACTION.equals(reason))) {
            NetworkInfo ni = (NetworkInfo) intent.getExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                    null);
            // Only mobile connectivity changes matter; events without network info or for other
            // network types are dropped.
            if (ni == null || ni.getType() != ConnectivityManager.TYPE_MOBILE) {
                return;
            }
            // Mobile counts as on only when the network is available, connected and mobile data is
            // enabled; any one failing gives 0.
            int mobileOn = 1;
            if (!ni.isAvailable() || !ni.isConnected() || !NetworkManager.getInstance(PemCore.appContext).isMobileDataEnabled()) {
                mobileOn = 0;
            }
            if (handler != null) {
                handler.removeMessages(25);
            }
            // Message 25 goes out only when the new state differs from StateBase.MOBILE_ON. The
            // removal above always runs first, so a flip that reverts within 2000 ms cancels the
            // pending change and nothing is sent.
            if (mobileOn != (StateBase.MOBILE_ON ? 1 : 0)) {
                if (handler != null) {
                    handler.sendMessageDelayed(handler.obtainMessage(25, mobileOn, 0), 2000L);
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", " noteBroadcast  mobileOn = " + (mobileOn != 0)
                        + ",MOBILE_ON: " + StateBase.MOBILE_ON);
            }
        } else if ((downloadPolicy.enabled || idlePolicy2.enabled || alarmPolicy.enabled)
                && ("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED".equals(reason))) {
            if (PemCore.isAndroid9) VLog.v("SceneMonitor", " noteBroadcast  the default card is changed ");
            // Card change is handled 1000 ms later by message 26; each broadcast posts another
            // message, as there is no removal first.
            handler.sendMessageDelayed(handler.obtainMessage(26, null), (long) 1000);
        } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(reason)) {
            if (idlePolicy2.enabled) {
                handler.sendEmptyMessage(42);
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(reason)) {
            if (appPolicy.enabled) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                handler.sendMessage(handler.obtainMessage(43, state, 0));
            }
        } else if ("android.engineMode.closehighprotect.action".equals(reason)) {
            // The extra is inverted: true sends 0, while false or a missing extra sends 1.
            boolean prmode = intent.getBooleanExtra("highprotect", false);
            prmode = !prmode;
            handler.sendMessage(handler.obtainMessage(46, prmode ? 1 : 0, 0));
        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(reason)) {
            if (idlePolicy2.enabled) {
                int state = intent.getIntExtra("wifi_state", 0);
                if (state == 13 || state == 11) {
                    handler.sendMessage(handler.obtainMessage(49, state, 0));
                }
            }
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(reason)){
            // A missing state extra reads as off and so also sends message 50.
            boolean airPlaneModeOn = intent.getBooleanExtra("state", false);
            if (PemCore.isAndroid9)
                VLog.v("SceneMonitor", "airplane mode change, state: " + airPlaneModeOn);
            if (!airPlaneModeOn) {
                handler.sendMessage(handler.obtainMessage(50, 0, 0));
            }
        } else if ("vivo.intent.action.CBS_UPDATE_RES".equals(reason)) {
            // The customization value pem_networkeu_disable, default false, goes into
            // PemUtils2.networkEuDisabled, and message 63 then re-applies the EU switch for the
            // current package.
            VgcSdkManager vgcManager = VgcSdkManager.getInstance();
            if (null != vgcManager) {
                PemUtils2.networkEuDisabled = vgcManager.getBool("pem_networkeu_disable", false);
                VLog.d("SceneMonitor", "isVGC sCustomizedNetworkEuDisable: "
                        + PemUtils2.networkEuDisabled);
                handler.sendMessage(handler.obtainMessage(63, State.CPKG));
            } else {
                VLog.d("SceneMonitor", "Global.mVgcManager is null ");
            }
        }
    }

	/**
	 * Numbered requests with two untyped arguments; every path returns false, success included.
	 * Binder.getCallingUid is read at entry, so the uid tests below reflect the caller only when
	 * this runs on the thread that received the binder call. Callers with uids above 9999 may act
	 * only on a package that runs under their own uid.
	 */
	@Override
    public boolean doWhich(int what, Object o1, Object o2) {
        if (released) return false;
        final int callUid = Binder.getCallingUid();
        switch (what) {
            case 113: {
                // o1 must be an Integer; a positive value counts as a fingerprint start and
                // anything else as a stop, applied on the handler thread.
                handler.post(new FingerPrintTask(((Integer)o1) > 0));
                break;
            }
            case 105: {
                // The new frame time is stored only when o1 is the current foreground uid, and the
                // change reaches backgroundPolicy through message 21.
                if ((int) o1 == State.CSTATE.uid) {
                    State.CSTATE.dr.sceneCounter.frameTime = (int) o2;
                    VLog.v("SceneMonitor", "WHICH_FRAME_TIME new time = " + State.CSTATE.dr.sceneCounter.frameTime
                            + ", uid = " + State.CSTATE.uid);
                    handler.sendMessage(handler.obtainMessage(21, State.CSTATE.uid,
                            State.CSTATE.dr.sceneCounter.frameTime));

                }
                break;
            }
            case 107: {
                // Writes touchFreq directly on the calling thread; no message is posted and no
                // policy is told.
                State.AppState sr = (State.AppState) o1;
                sr.dr.sceneCounter.touchFreq = (int) o2;
                VLog.v("SceneMonitor", "WHICH_NEW_TFREQ new tfreq = " + sr.dr.sceneCounter.touchFreq
                        + ", uid = " + sr.uid);
                break;
            }
            case 124: {
                // The Parcel is read in order: int start flag, then package name.
                Parcel in = (Parcel) o2;
                int start = in.readInt();
                String pkgName = in.readString();
                if (pkgName == null) {
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "doWhich get game state fail, because pkgName is null"
                                + ",  start = " + start);
                    }
                    break;
                }
                State.PackageState pkgState = PemUtils2.findAppState(pkgName);
                // Operator precedence groups this as pkgState == null || (callUid > 9999 && uid
                // mismatch). A missing package always fails. The uid must match only when the
                // caller uid is above 9999, so callers at 9999 or below may name any
                // package.
                if (pkgState == null || callUid > 9999 && pkgState.appState.uid != callUid) {
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "doWhich get game state fail, because cannot find PkgState "
                                + "or uid is not the callUid, callUid = " + callUid
                                + ", start = " + start + ", pkgName = " + pkgName + ", uid = "
                                + (pkgState == null ? -1 : pkgState.appState.uid));
                    }
                    break;
                }
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "uid = " + pkgState.appState.uid + " app name: "
                            + pkgState.appState.packageName + " game team fight " + (start > 0 ? "start" : "stop"));
                }
                // Only a package with count above 0 is reported through message 22.
                if (pkgState.count > 0) {
                    handler.sendMessage(handler.obtainMessage(22, start, 0, pkgState));
                }
                break;
            }
            case 132: {
                if (o2 != null) {
                    // The Parcel is read in order: int frame, package name, int dfps need.
                    Parcel in = (Parcel) o2;
                    int frame = in.readInt();
                    String pkgName = in.readString();
                    int needDfps = in.readInt();
                    if (pkgName == null) {
                        if (PemCore.isAndroid9) {
                            VLog.v("SceneMonitor", "doWhich WHICH_GAMEMODE_FRAME fail, because pkgName is null");
                        }
                        return false;
                    }
                    State.PackageState pkgState = PemUtils2.findAppState(pkgName);
                    if (pkgState == null || callUid > 9999
                            && pkgState.appState.uid != callUid) {
                        if (PemCore.isAndroid9) {
                            VLog.v("SceneMonitor", "doWhich WHICH_GAMEMODE_FRAME, because cannot find " +
                                    "PkgState " + "or uid is not the callUid, callUid = " + callUid);
                        }
                        return false;
                    }

                    if (PemCore.isAndroid9) {
                        VLog.d("SceneMonitor", "Global.WHICH_GAMEMODE_FRAME frame:" + frame + ", needDfps:" + needDfps
                                + ", pkgName:" + pkgName);
                    }
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(27, frame, needDfps, pkgState));
                    }
                }
                break;
            }
            case 133: {
                if (o2 != null) {
                    // The Parcel is read in order: int start, package name, policy name. Start 1
                    // resumes the policy now through message 34. Start 0 pauses it through message
                    // 33 and schedules a resume 15000 ms later; a second pause at 10000 ms removes
                    // that resume and moves it to 25000 ms.
                    Parcel in = (Parcel) o2;
                    int start = in.readInt();
                    String pkgName = in.readString();
                    String policyName = in.readString();
                    // Only callers above 9999 are checked; for them a null package name fails
                    // because the lookup is skipped.
                    if (callUid > 9999) {
                        State.PackageState pkgState = pkgName == null ? null : PemUtils2.findAppState(pkgName);
                        if (pkgState == null || pkgState.appState.uid != callUid) {
                            if (PemCore.isAndroid9) {
                                VLog.v("SceneMonitor", "doWhich WHICH_PAUSE_POLICY fail, because cannot find "
                                        + "PkgState or uid is not the callUid, callUid = " + callUid
                                        + ", pkgName = " + pkgName);
                            }
                            break;
                        }
                    }
                    if (start == 1) {
                        handler.removeMessages(34);
                        handler.sendMessage(handler.obtainMessage(
                                34, 0, 0, policyName));
                    } else if (start == 0) {
                        handler.removeMessages(33);
                        handler.removeMessages(34);
                        handler.sendMessage(handler.obtainMessage(
                                33, 0, 0, policyName));
                        handler.sendMessageDelayed(handler.obtainMessage(
                                34, 0, 0, policyName), 15000);
                    }
                    // For the panel_fps policy requested by one specific package,
                    // RefreshRateManager is enabled on start 1 and disabled for any other start
                    // value, 0 or not.
                    if (Objects.equals(policyName, "panel_fps")) {
                        if (Objects.equals(pkgName, "com.iqoo.engineermode") && RefreshRateManager.isSupported()) {
                            if (start == 1) {
                                RefreshRateManager.setFeatureEnabled(true);
                            } else {
                                RefreshRateManager.setFeatureEnabled(false);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("SceneMonitor", String.format("start=%d policyName=%s pkgName=%s",
                                        start, policyName, pkgName));
                            }
                        }
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "doWhich WHICH_PAUSE_POLICY " + pkgName + "requst start"
                                + " or stop policy: " + policyName);
                    }
                }
                break;
            }
            case 137: {
                // Posted as message 53, which gives alarmPolicy event 48.
                handler.sendEmptyMessage(53);
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "doWhich WHICH_CDRX_CHANGE");
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    // Applies one scene config key/value pair to the package state.
    @Override
    public int parserConfig(String key, String value, State.PackageState state, boolean filter) throws IllegalArgumentException {
        // Every path returns 0; an unknown key changes nothing. Numeric keys use Integer.valueOf,
        // which throws NumberFormatException, a subclass of the declared IllegalArgumentException,
        // on a malformed value.
        if ("network".equals(key))
            state.processRecordState.sceneState.networkType = Integer.valueOf(value);
        else if ("acl".equals(key)) {
            state.processRecordState.sceneState.aclLevel = Integer.valueOf(value);
            // aclEnabled is fixed at parse time: -1 gives false, 0 and above give true.
            state.processRecordState.sceneState.aclEnabled = (state.processRecordState.sceneState.aclLevel >= 0);
        } else if ("acl_light_sensor".equals(key)) {
            state.processRecordState.sceneState.aclLightSensor = Integer.valueOf(value);
        } else if ("cabc".equals(key)) {
            state.processRecordState.sceneState.cabc = Integer.valueOf(value);
        } else if ("cabc_brightness".equals(key)) {
            state.processRecordState.sceneState.cabcBrightness = Integer.valueOf(value);
        } else if ("audiotype".equals(key)) {
            state.processRecordState.sceneState.audioType = new IntHolder(Integer.valueOf(value));
        } else if ("policy".equals(key)) {
            // An unknown policy name gives the shared empty policy, never null.
            state.processRecordState.sceneState.policy = Policy.getByName(value);
            if (state.processRecordState.sceneState.policy == null)
                state.processRecordState.sceneState.policy = getEmptyPolicy();
        } else if ("ess".equals(key)) {
            state.processRecordState.sceneState.ess = Integer.valueOf(value);
        } else if ("dre".equals(key)) {
            state.processRecordState.sceneState.dre = Integer.valueOf(value);
        } else if ("fps".equals(key)) {
            // inputFps follows fps only when it was 0 or equal to the old fps. Example: inputfps 0
            // then fps 60 gives inputFps 60; a later fps 90 then moves it to 90. An explicit
            // inputfps of 120 stays through fps changes, and with the default -1 nothing is
            // copied.
            int inputFps = state.processRecordState.sceneState.inputFps;
            if (inputFps > 0 && state.processRecordState.sceneState.fps == inputFps)
                state.processRecordState.sceneState.inputFps = 0;
            state.processRecordState.sceneState.fps = Integer.valueOf(value);
            if (state.processRecordState.sceneState.inputFps == 0)
                state.processRecordState.sceneState.inputFps = state.processRecordState.sceneState.fps;
        } else if ("inputfps".equals(key)) {
            state.processRecordState.sceneState.inputFps = Integer.valueOf(value);
        } else if ("ftime".equals(key)) {
            state.appState.dr.sceneCounter.frameTime = Integer.valueOf(value);
        } else if ("tfreq".equals(key)) {
            state.appState.dr.sceneCounter.touchFreq = Integer.valueOf(value);
        } else if ("touchfps".equals(key)) {
            // touchFps is created by the first of these keys with FpsConfig defaults; rmdfps drops
            // it, so keys parsed after rmdfps start from fresh defaults.
            if (state.processRecordState.sceneState.touchFps == null)
                state.processRecordState.sceneState.touchFps = new FpsConfig();
            state.processRecordState.sceneState.touchFps.dfps = Integer.valueOf(value);
        } else if ("normalfps".equals(key)) {
            if (state.processRecordState.sceneState.touchFps == null)
                state.processRecordState.sceneState.touchFps = new FpsConfig();
            state.processRecordState.sceneState.touchFps.fps = Integer.valueOf(value);
        } else if ("dfpsmode".equals(key)) {
            if (state.processRecordState.sceneState.touchFps == null)
                state.processRecordState.sceneState.touchFps = new FpsConfig();
            state.processRecordState.sceneState.touchFps.considerConfig = Integer.valueOf(value);
        } else if ("decfps".equals(key)) {
            if (state.processRecordState.sceneState.touchFps == null)
                state.processRecordState.sceneState.touchFps = new FpsConfig();
            state.processRecordState.sceneState.touchFps.boostLevel = Integer.valueOf(value);
        } else if ("minfps".equals(key)) {
            if (state.processRecordState.sceneState.touchFps == null)
                state.processRecordState.sceneState.touchFps = new FpsConfig();
            state.processRecordState.sceneState.touchFps.extra = Integer.valueOf(value);
        } else if ("rmdfps".equals(key)) {
            if (state.processRecordState.sceneState.touchFps != null)
                state.processRecordState.sceneState.touchFps = null;
        } else if ("panel_normalfps".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.reqFps = Integer.valueOf(value);
        } else if ("panel_touchfps".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.dfps = Integer.valueOf(value);
        } else if ("panel_default_min".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.reqSize = Integer.valueOf(value);
        } else if ("panel_default_max".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            // panel_default_max also sets maxPfps, so a later max_pfps_for_video key overrides the
            // value here, and the reverse order does the same.
            state.processRecordState.sceneState.panelFps.considerConfig = Integer.valueOf(value);
            state.processRecordState.sceneState.maxPfps = Integer.valueOf(value);
        } else if ("panel_cam_fps".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.extra = Integer.valueOf(value);
        } else if ("panel_normalfps_smart".equals(key)) {
            // Each sub-entry is fetched from childMap under its key (1 here, then 60, 90, 120 and
            // 144 for the one to four groups) and created once if absent, so the four keys of a
            // group fill the same object in any order.
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.parent = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(1));
            if (state.processRecordState.sceneState.panelFps.parent == null) {
                state.processRecordState.sceneState.panelFps.parent = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(1), state.processRecordState.sceneState.panelFps.parent);
            }
            state.processRecordState.sceneState.panelFps.parent.reqFps = Integer.valueOf(value);
        } else if ("panel_touchfps_smart".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.parent = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(1));
            if (state.processRecordState.sceneState.panelFps.parent == null) {
                state.processRecordState.sceneState.panelFps.parent = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(1), state.processRecordState.sceneState.panelFps.parent);
            }
            state.processRecordState.sceneState.panelFps.parent.dfps = Integer.valueOf(value);
        } else if ("panel_default_min_smart".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.parent = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(1));
            if (state.processRecordState.sceneState.panelFps.parent == null) {
                state.processRecordState.sceneState.panelFps.parent = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(1), state.processRecordState.sceneState.panelFps.parent);
            }
            state.processRecordState.sceneState.panelFps.parent.reqSize = Integer.valueOf(value);
        } else if ("panel_default_max_smart".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.parent = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(1));
            if (state.processRecordState.sceneState.panelFps.parent == null) {
                state.processRecordState.sceneState.panelFps.parent = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(1), state.processRecordState.sceneState.panelFps.parent);
            }
            state.processRecordState.sceneState.panelFps.parent.considerConfig = Integer.valueOf(value);
        } else if ("panel_normalfps_one".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.left = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(60));
            if (state.processRecordState.sceneState.panelFps.left == null) {
                state.processRecordState.sceneState.panelFps.left = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(60), state.processRecordState.sceneState.panelFps.left);
            }
            state.processRecordState.sceneState.panelFps.left.reqFps = Integer.valueOf(value);
        } else if ("panel_touchfps_one".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.left = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(60));
            if (state.processRecordState.sceneState.panelFps.left == null) {
                state.processRecordState.sceneState.panelFps.left = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(60), state.processRecordState.sceneState.panelFps.left);
            }
            state.processRecordState.sceneState.panelFps.left.dfps = Integer.valueOf(value);
        } else if ("panel_default_min_one".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.left = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(60));
            if (state.processRecordState.sceneState.panelFps.left == null) {
                state.processRecordState.sceneState.panelFps.left = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(60), state.processRecordState.sceneState.panelFps.left);
            }
            state.processRecordState.sceneState.panelFps.left.reqSize = Integer.valueOf(value);
        } else if ("panel_default_max_one".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.left = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(60));
            if (state.processRecordState.sceneState.panelFps.left == null) {
                state.processRecordState.sceneState.panelFps.left = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(60), state.processRecordState.sceneState.panelFps.left);
            }
            state.processRecordState.sceneState.panelFps.left.considerConfig = Integer.valueOf(value);
        } else if ("panel_normalfps_two".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.right = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(90));
            if (state.processRecordState.sceneState.panelFps.right == null) {
                state.processRecordState.sceneState.panelFps.right = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(90), state.processRecordState.sceneState.panelFps.right);
            }
            state.processRecordState.sceneState.panelFps.right.reqFps = Integer.valueOf(value);
        } else if ("panel_touchfps_two".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.right = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(90));
            if (state.processRecordState.sceneState.panelFps.right == null) {
                state.processRecordState.sceneState.panelFps.right = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(90), state.processRecordState.sceneState.panelFps.right);
            }
            state.processRecordState.sceneState.panelFps.right.dfps = Integer.valueOf(value);
        } else if ("panel_default_min_two".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.right = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(90));
            if (state.processRecordState.sceneState.panelFps.right == null) {
                state.processRecordState.sceneState.panelFps.right = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(90), state.processRecordState.sceneState.panelFps.right);
            }
            state.processRecordState.sceneState.panelFps.right.reqSize = Integer.valueOf(value);
        } else if ("panel_default_max_two".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.right = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(90));
            if (state.processRecordState.sceneState.panelFps.right == null) {
                state.processRecordState.sceneState.panelFps.right = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(90), state.processRecordState.sceneState.panelFps.right);
            }
            state.processRecordState.sceneState.panelFps.right.considerConfig = Integer.valueOf(value);
        } else if ("panel_normalfps_three".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.child = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(120));
            if (state.processRecordState.sceneState.panelFps.child == null) {
                state.processRecordState.sceneState.panelFps.child = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(120), state.processRecordState.sceneState.panelFps.child);
            }
            state.processRecordState.sceneState.panelFps.child.reqFps = Integer.valueOf(value);
        } else if ("panel_touchfps_three".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.child = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(120));
            if (state.processRecordState.sceneState.panelFps.child == null) {
                state.processRecordState.sceneState.panelFps.child = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(120), state.processRecordState.sceneState.panelFps.child);
            }
            state.processRecordState.sceneState.panelFps.child.dfps = Integer.valueOf(value);
        } else if ("panel_default_min_three".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.child = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(120));
            if (state.processRecordState.sceneState.panelFps.child == null) {
                state.processRecordState.sceneState.panelFps.child = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(120), state.processRecordState.sceneState.panelFps.child);
            }
            state.processRecordState.sceneState.panelFps.child.reqSize = Integer.valueOf(value);
        } else if ("panel_default_max_three".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.child = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(120));
            if (state.processRecordState.sceneState.panelFps.child == null) {
                state.processRecordState.sceneState.panelFps.child = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(120), state.processRecordState.sceneState.panelFps.child);
            }
            state.processRecordState.sceneState.panelFps.child.considerConfig = Integer.valueOf(value);
        } else if ("panel_normalfps_four".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.bottom = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(144));
            if (state.processRecordState.sceneState.panelFps.bottom == null) {
                state.processRecordState.sceneState.panelFps.bottom = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(144), state.processRecordState.sceneState.panelFps.bottom);
            }
            state.processRecordState.sceneState.panelFps.bottom.reqFps = Integer.valueOf(value);
        } else if ("panel_touchfps_four".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.bottom = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(144));
            if (state.processRecordState.sceneState.panelFps.bottom == null) {
                state.processRecordState.sceneState.panelFps.bottom = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(144), state.processRecordState.sceneState.panelFps.bottom);
            }
            state.processRecordState.sceneState.panelFps.bottom.dfps = Integer.valueOf(value);
        } else if ("panel_default_min_four".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.bottom = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(144));
            if (state.processRecordState.sceneState.panelFps.bottom == null) {
                state.processRecordState.sceneState.panelFps.bottom = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(144), state.processRecordState.sceneState.panelFps.bottom);
            }
            state.processRecordState.sceneState.panelFps.bottom.reqSize = Integer.valueOf(value);
        } else if ("panel_default_max_four".equals(key)) {
            if (state.processRecordState.sceneState.panelFps == null)
                state.processRecordState.sceneState.panelFps = new PanelFpsArgs();
            state.processRecordState.sceneState.panelFps.bottom = state.processRecordState.sceneState.panelFps.childMap.get(Integer.valueOf(144));
            if (state.processRecordState.sceneState.panelFps.bottom == null) {
                state.processRecordState.sceneState.panelFps.bottom = new PanelFpsArgs();
                state.processRecordState.sceneState.panelFps.childMap.put(Integer.valueOf(144), state.processRecordState.sceneState.panelFps.bottom);
            }
            state.processRecordState.sceneState.panelFps.bottom.considerConfig = Integer.valueOf(value);
        } else if ("limit_brightness".equals(key)) {
            state.processRecordState.sceneState.limitBrightness = Integer.valueOf(value);
        } else if ("limit_brightnessOut".equals(key)) {
            state.processRecordState.sceneState.limitBrightnessOut = Integer.valueOf(value);
        } else if ("limit_spec_brightness".equals(key)) {
            state.processRecordState.sceneState.limitSpecBrightness = Integer.valueOf(value);
        } else if ("bri_special".equals(key)) {
            // Applies only when the ro.vivo.product.camera.effect property equals one exact
            // string; the default "PD" does not match it.
            if (SystemProperties.get("ro.vivo.product.camera.effect", "PD").equals("PD1708C")) {
                state.processRecordState.sceneState.limitBrightness = Integer.valueOf(value);
            }
        } else if ("thermal_array".equals(key)) {
            // One to three values fill the front of a fresh three-slot array: "45,50" gives {45,
            // 50, -1}. Four or more values leave thermalArray as it was.
            String[] splits = value.split(",");
            int len = splits.length;
            if (len > 0 && len <= 3) {
                state.processRecordState.sceneState.thermalArray = new int[]{-1, -1, -1};
                for (int i = 0; i < len; i++) {
                    state.processRecordState.sceneState.thermalArray[i] = Integer.valueOf(splits[i]);
                }
            }
        } else if ("thermal".equals(key)) {
            state.processRecordState.sceneState.thermal = Integer.valueOf(value);
        } else if ("thermalCamera".equals(key)) {
            state.processRecordState.sceneState.thermalCamera = (Integer.parseInt(value) > 0);
        } else if ("game_thml".equals(key)) {
            state.processRecordState.sceneState.gameThermal = Integer.valueOf(value);
        } else if ("activity".equals(key)) {
            // Format name,policy,minFps,maxFps[,fps,dfps[,considerConfig]]. Fewer than four fields
            // are ignored, and fps and dfps are read only when both are present. An unknown policy
            // name leaves entry.policy null, so trySwitchPolicy uses the package policy. Example:
            // "Main,x,30,90,60,120" stores min 30, max 90 and config fps 60, dfps 120 for Main.
            String[] items = value.split(",");
            if (items.length > 3) {
                PolicyEntry entry = new PolicyEntry();
                entry.policy = Policy.getByName(items[1]);
                entry.minFps = Integer.valueOf(items[2]).intValue();
                entry.maxFps = Integer.valueOf(items[3]).intValue();
                if (items.length > 5) {
                    entry.config = new FpsConfig();
                    entry.config.fps = Integer.valueOf(items[4]).intValue();
                    entry.config.dfps = Integer.valueOf(items[5]).intValue();
                    if (items.length > 6)
                        entry.config.considerConfig = Integer.valueOf(items[6]).intValue();
                }
                if (state.processRecordState.sceneState.activityMap == null)
                    state.processRecordState.sceneState.activityMap = new ConcurrentHashMap<>();
                state.processRecordState.sceneState.activityMap.put(items[0], entry);
            }
        } else if ("activity_panel".equals(key)) {
            // Needs at least five fields: name, then reqFps, dfps, reqSize and considerConfig.
            // Each complete further group of four adds a sub-entry under keys 1, 60, 90, 120 and
            // 144 in turn; a partial group is ignored. Fewer than five fields instead removes that
            // activity, and an emptied map becomes null.
            String[] items = value.split(",");
            if (items.length > 4) {
                PanelFpsArgs entry = new PanelFpsArgs();
                entry.reqFps = Integer.valueOf(items[1]).intValue();
                entry.dfps = Integer.valueOf(items[2]).intValue();
                entry.reqSize = Integer.valueOf(items[3]).intValue();
                entry.considerConfig = Integer.valueOf(items[4]).intValue();
                if (items.length > 8 && entry.parent == null) {
                    entry.parent = new PanelFpsArgs();
                    entry.parent.reqFps = Integer.valueOf(items[5]).intValue();
                    entry.parent.dfps = Integer.valueOf(items[6]).intValue();
                    entry.parent.reqSize = Integer.valueOf(items[7]).intValue();
                    entry.parent.considerConfig = Integer.valueOf(items[8]).intValue();
                    entry.childMap.put(Integer.valueOf(1), entry.parent);
                }

                if (items.length > 12 && entry.left == null) {
                    entry.left = new PanelFpsArgs();
                    entry.left.reqFps = Integer.valueOf(items[9]).intValue();
                    entry.left.dfps = Integer.valueOf(items[10]).intValue();
                    entry.left.reqSize = Integer.valueOf(items[11]).intValue();
                    entry.left.considerConfig = Integer.valueOf(items[12]).intValue();
                    entry.childMap.put(Integer.valueOf(60), entry.left);
                }

                if (items.length > 16 && entry.right == null) {
                    entry.right = new PanelFpsArgs();
                    entry.right.reqFps = Integer.valueOf(items[13]).intValue();
                    entry.right.dfps = Integer.valueOf(items[14]).intValue();
                    entry.right.reqSize = Integer.valueOf(items[15]).intValue();
                    entry.right.considerConfig = Integer.valueOf(items[16]).intValue();
                    entry.childMap.put(Integer.valueOf(90), entry.right);
                }

                if (items.length > 20 && entry.child == null) {
                    entry.child = new PanelFpsArgs();
                    entry.child.reqFps = Integer.valueOf(items[17]).intValue();
                    entry.child.dfps = Integer.valueOf(items[18]).intValue();
                    entry.child.reqSize = Integer.valueOf(items[19]).intValue();
                    entry.child.considerConfig = Integer.valueOf(items[20]).intValue();
                    entry.childMap.put(Integer.valueOf(120), entry.child);
                }

                if (items.length > 24 && entry.bottom == null) {
                    entry.bottom = new PanelFpsArgs();
                    entry.bottom.reqFps = Integer.valueOf(items[21]).intValue();
                    entry.bottom.dfps = Integer.valueOf(items[22]).intValue();
                    entry.bottom.reqSize = Integer.valueOf(items[23]).intValue();
                    entry.bottom.considerConfig = Integer.valueOf(items[24]).intValue();
                    entry.childMap.put(Integer.valueOf(144), entry.bottom);
                }
                if (state.processRecordState.sceneState.activityPanelMap == null)
                    state.processRecordState.sceneState.activityPanelMap = new ConcurrentHashMap<>();
                state.processRecordState.sceneState.activityPanelMap.put(items[0], entry);
            } else if (state.processRecordState.sceneState.activityPanelMap != null) {
                state.processRecordState.sceneState.activityPanelMap.remove(items[0]);
                if (state.processRecordState.sceneState.activityPanelMap.size() < 1)
                    state.processRecordState.sceneState.activityPanelMap = null;
            }
        } else if ("voice".equals(key)) {
            state.appState.dr.sceneCounter.voiceEnabled = (Integer.valueOf(value).intValue() > 0);
        } else if ("hbm".equals(key)) {
            state.processRecordState.sceneState.hbm = Integer.valueOf(value);
            state.processRecordState.sceneState.hbmEnabled = (state.processRecordState.sceneState.hbm >= 0);
        } else if ("scenetempcheck".equals(key)) {
            state.processRecordState.sceneState.sceneTempCheck = (Integer.valueOf(value).intValue() > 0);
        } else if ("tempcheck_activity".equals(key)) {
            // Names are separated by dashes and a name already listed is skipped; an empty value
            // returns before the list is created.
            if (value == null || value.length() == 0)
                return 0;
            if (state.processRecordState.sceneState.tempCheckActivities == null)
                state.processRecordState.sceneState.tempCheckActivities = new ArrayList<>();
            String[] activities = value.split("-");
            for (int i = 0; i < activities.length; i++) {
                if (!state.processRecordState.sceneState.tempCheckActivities.contains(activities[i]))
                    state.processRecordState.sceneState.tempCheckActivities.add(activities[i]);
            }
        } else if ("tempbt".equals(key)) {
            state.processRecordState.sceneState.tempBt = Integer.valueOf(value);
            // Each Enabled flag has its own lower bound: tempBt is enabled from -1 up, limitBriPer
            // from -2 up, lcs and lcf from -1 up. So -2 disables tempBt but enables limitBriPer,
            // and -3 disables both.
            state.processRecordState.sceneState.tempBtEnabled = (Integer.valueOf(value).intValue() >= -1);
        } else if ("limit_bri_per".equals(key)) {
            state.processRecordState.sceneState.limitBriPer = Integer.valueOf(value);
            state.processRecordState.sceneState.limitBriPerEnabled = (Integer.valueOf(value).intValue() >= -2);
        } else if ("lcs".equals(key)) {
            state.processRecordState.sceneState.lcs = Integer.valueOf(value);
            state.processRecordState.sceneState.lcsEnabled = (state.processRecordState.sceneState.lcs >= -1);
        } else if ("clh".equals(key)) {
            state.processRecordState.sceneState.clh = Integer.valueOf(value);
        } else if ("lcf".equals(key)) {
            state.processRecordState.sceneState.lcf = Integer.valueOf(value);
            state.processRecordState.sceneState.lcfEnabled = (state.processRecordState.sceneState.lcf >= -1);
        } else if ("lcfTemp".equals(key)) {
            int lcftemp = Integer.valueOf(value).intValue();
            // The shared default holder is copied before it is changed.
            if (state.processRecordState.sceneState.lcfTemp == lock)
                state.processRecordState.sceneState.lcfTemp = new IntHolder(lock.value);
            state.processRecordState.sceneState.lcfTemp.value = lcftemp;
        } else if ("lcf_white_activity".equals(key)) {
            if (state.processRecordState.sceneState.lcfWhiteActivities == null)
                state.processRecordState.sceneState.lcfWhiteActivities = new ArrayList<>();
            // Semicolon-separated names are appended as given, so repeated keys can list an
            // activity twice.
            String[] acts = value.split(";");
            state.processRecordState.sceneState.lcfWhiteActivities.addAll(Arrays.asList(acts));
        } else if ("lcf_specific".equals(key)) {
            if (state.processRecordState.sceneState.lcfSpecific == null)
                state.processRecordState.sceneState.lcfSpecific = new HashMap<>();
            // Entries are separated by semicolons and each must be name,first,second; an entry
            // with fewer than three comma parts throws ArrayIndexOutOfBoundsException. A repeated
            // name replaces the earlier pair.
            String[] acts = value.split(";");
            for (String s : acts) {
                String[] info = s.split(",");

                IntPair perfpPair = new IntPair(Integer.parseInt(info[1]), Integer.parseInt(info[2]));
                state.processRecordState.sceneState.lcfSpecific.put(info[0], perfpPair);
            }
        } else if ("calBytes".equals(key)) {
            // Three states from one value: negative means unset (both false), 0 means set but off,
            // positive means on.
            state.processRecordState.sceneState.calBytes = (Integer.valueOf(value).intValue() > 0);
            state.processRecordState.sceneState.calBytesValid = (Integer.valueOf(value).intValue() >= 0);
        } else if ("cameras".equals(key)) {
            // Only creates the filter; the id keys below fill it and create it too when it is
            // absent.
            if (state.processRecordState.sceneState.appFilter == null)
                state.processRecordState.sceneState.appFilter = new AppFilter();
        } else if ("nvActivity".equals(key)) {
            if (state.processRecordState.sceneState.appFilter == null)
                state.processRecordState.sceneState.appFilter = new AppFilter();
            state.processRecordState.sceneState.appFilter.secondaryCameraId = value;
        } else if ("vActivity".equals(key)) {
            if (state.processRecordState.sceneState.appFilter == null)
                state.processRecordState.sceneState.appFilter = new AppFilter();
            state.processRecordState.sceneState.appFilter.primaryCameraId = value;
        } else if ("sActivity".equals(key)) {
            if (state.processRecordState.sceneState.appFilter == null)
                state.processRecordState.sceneState.appFilter = new AppFilter();
            state.processRecordState.sceneState.appFilter.auxCameraId = value;
        } else if ("liveActivity".equals(key)) {
            if (state.processRecordState.sceneState.appFilter == null)
                state.processRecordState.sceneState.appFilter = new AppFilter();
            state.processRecordState.sceneState.appFilter.macroCameraId = value;
        } else if ("voiceApp".equals(key)) {
            // Same three states as calBytes: negative unset, 0 off, positive on.
            int voiceState = Integer.valueOf(value).intValue();
            state.processRecordState.sceneState.voiceApp = (voiceState > 0);
            state.processRecordState.sceneState.voiceAppValid = (voiceState >= 0);
        } else if ("max_pfps_for_video".equals(key)) {
            state.processRecordState.sceneState.maxPfps = Integer.valueOf(value);
        } else if ("max_pfps_activity_for_video".equals(key)) {
            String[] acts = value.split(";");
            if (state.processRecordState.sceneState.maxPfpsActivities == null)
                state.processRecordState.sceneState.maxPfpsActivities = new ArrayList<>();
            state.processRecordState.sceneState.maxPfpsActivities.addAll(Arrays.asList(acts));
        } else if ("audio_link_pkg".equals(key)) {
            String[] pkgs = value.split(";");
            if (state.processRecordState.sceneState.audioLinkPkgs == null)
                state.processRecordState.sceneState.audioLinkPkgs = new ArrayList<>();
            state.processRecordState.sceneState.audioLinkPkgs.addAll(Arrays.asList(pkgs));
        } else if ("bgcpu".equals(key)) {
            state.processRecordState.sceneState.bgCpu = new IntHolder(Integer.valueOf(value));
        } else if ("exithighbgcpu".equals(key)) {
            state.processRecordState.sceneState.exitHighBgCpu = new IntHolder(Integer.valueOf(value));
        } else if ("htp_level".equals(key)) {
            state.processRecordState.sceneState.htpLevel = Integer.valueOf(value);
        } else if ("htp_temp".equals(key)) {
            state.processRecordState.sceneState.htpTemp = Integer.parseInt(value);
            // Also records the value in fpsMap under the app's uid, creating the map on first use.
            if (fpsMap == null)
                fpsMap = new SparseIntArray();
            fpsMap.put(state.appState.uid, state.processRecordState.sceneState.htpTemp);
        } else if ("temp_dt".equals(key)) {
            state.processRecordState.sceneState.tempDt = Integer.valueOf(value);
            state.processRecordState.sceneState.tempDtEnabled = (Integer.valueOf(value).intValue() >= -1);
        } else if ("temp_dt_appdec".equals(key)) {
            state.processRecordState.sceneState.tempDtAppDec = Integer.valueOf(value);
        } else if ("temp_dt_appmin".equals(key)) {
            state.processRecordState.sceneState.tempDtAppMin = Integer.valueOf(value);
        } else if ("float_win_fps".equals(key)) {
            state.processRecordState.sceneState.floatWinFps = (Integer.valueOf(value).intValue() > 0);
        } else if ("nv_white".equals(key)) {
            state.processRecordState.sceneState.nvWhite = (Integer.parseInt(value) > 0);
        } else if ("pack_flags".equals(key)) {
            state.processRecordState.sceneState.packFlags = Integer.valueOf(value);
        } else if ("reqFps".equals(key) || "dfps".equals(key) ||
                "considerConfig".equals(key) || "reqSize".equals(key)) {
            // A single value sets the default; a list ends with the value that applies to each earlier entry.
            String[] splits = value.split(",");
            // Example: reqFps with value 60 sets the package default; value procA,procB,60 sets
            // reqFps 60 in videoFpsMap for procA and procB. A considerConfig value is read in base
            // 2 in both forms.
            if (splits.length == 1) {
                if (state.processRecordState.sceneState.videoFpsArgs == null)
                    state.processRecordState.sceneState.videoFpsArgs = new VideoFpsArgs();
                setFpsArg(state.processRecordState.sceneState.videoFpsArgs, splits[0], key);
            } else {
                String aeigs = splits[splits.length - 1];
                if (state.processRecordState.sceneState.videoFpsMap == null)
                    state.processRecordState.sceneState.videoFpsMap = new ConcurrentHashMap<>();
                for (int i = 0; i < splits.length - 1; i++)
                    parseFpsArg(state.processRecordState.sceneState.videoFpsMap, splits[i], aeigs, key);
            }
        }
        return 0;
    }

    // Applies one global config entry to the scene switches.
    @Override
    public int parserGlobalConfig(final String key, final String value, final boolean apply) throws
            IllegalArgumentException {
        // Keys that fall through to the end return 1 under apply and 0 otherwise. Switches return
        // 0 early when unchanged. Some keys always return 0 right after storing: fps limits,
        // modem_temp, download_mpl, audio_map, audiotype, newAudio, hightemp, rsrp, rsrq, pack,
        // newBri, keep_norply and unknown keys. newValue starts true, so each value > 0 &&
        // newValue reduces to value > 0.
        boolean newValue = true;
        if ("cabc".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.cabcRun == newValue) {
                return 0;
            }
            cfg.cabcRun = newValue;
        } else if ("audio".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.audioRun == newValue) {
                return 0;
            }
            cfg.audioRun = newValue;
        } else if ("dfps".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.dfpsRun == newValue) {
                return 0;
            }
            cfg.dfpsRun = newValue;
        } else if ("git".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.gitRun == newValue) {
                return 0;
            }
            cfg.gitRun = newValue;
        } else if ("app".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.appRun == newValue) {
                return 0;
            }
            cfg.appRun = newValue;
        } else if ("psm".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.psmRun == newValue) {
                return 0;
            }
            cfg.psmRun = newValue;
            if (!SceneMonitor2.config.psmRun) {
                // Turning psm off resets the mode at once, but currentMode2 changes here without
                // the policy switch message 8 would make.
                SceneMonitor2.currentMode2 = SceneMonitor2.defaultMode;
            }
        } else if ("monster".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.monsterRun == newValue) {
                return 0;
            }
            cfg.monsterRun = newValue;
        } else if ("fps_input_limit".equals(key)) {
            SceneMonitor2.config.fpsInputLimit = Integer.valueOf(value);
            return 0;
        } else if ("fps_noinput_limit".equals(key)) {
            SceneMonitor2.config.fpsNoInputLimit = Integer.valueOf(value);
            return 0;
        } else if ("modem_temp".equals(key)) {
            SceneMonitor2.config.modemTemp = Integer.valueOf(value);
            // Under apply, every enabled network slot is told of the new modem limit with
            // handle(3, null) on the parsing thread.
            if (apply && SceneMonitor2.downloadPolicy.enabled) {
                SceneMonitor2.downloadPolicy.handle(3, null);
            }
            if (apply && SceneMonitor2.alarmPolicy.enabled) {
                SceneMonitor2.alarmPolicy.handle(3, null);
            }
            if (apply && SceneMonitor2.idlePolicy2.enabled) {
                SceneMonitor2.idlePolicy2.handle(3, null);
            }
            return 0;
        } else if ("download_mpl".equals(key)) {
            SceneMonitor2.config.downloadMpl = Integer.valueOf(value);
            return 0;
        } else if ("audio_map".equals(key)) {
            // gameType is changed in place, so every reference to that holder sees the new value.
            SceneMonitor2.config.gameType.value = Integer.valueOf(value);
            return 0;
        } else if ("audiotype".equals(key)) {
            // defaultType is the static DEFAULT_SCENE holder, so this changes the value of that
            // shared object in place, not a per-config copy.
            SceneMonitor2.config.defaultType.value = Integer.valueOf(value);
            return 0;
        } else if ("brightness".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                // Even with a positive value, PemCore.factoryMode keeps brightness off. Under factoryMode a
                // repeated entry therefore compares false with false and returns 0.
                if (!PemCore.factoryMode) {
                    newValue = true;
                } else {
                    newValue = false;
                }
            } else {
                newValue = false;
            }
            if (cfg.brightnessRun == newValue) {
                return 0;
            }
            cfg.brightnessRun = newValue;
        } else if ("brightnessPer".equals(key)) {
            // Same rule as brightness: the switch is on only for a positive value while
            // PemCore.factoryMode is false.
            final boolean percentOn = Integer.valueOf(value) > 0 && !PemCore.factoryMode;
            // While the switch is still off, each entry first resets the limit percent to 0; the
            // test reads the state before this entry updates it, so the entry that turns the
            // switch on also resets.
            if (!SceneMonitor2.config.brightnessPercentRun) {
                BrightnessUtils.setLimitBrightnessPercent(0.0f, true);
            }
            if (SceneMonitor2.config.brightnessPercentRun == percentOn) {
                return 0;
            }
            SceneMonitor2.config.brightnessPercentRun = percentOn;
        } else if ("bgcpu".equals(key)) {
            // Sets both the current and the default threshold; case 17 may then overwrite the
            // current one from the foreground package.
            final long longValue = Long.valueOf(value);
            SceneMonitor2.config.bgCpuThreshold = longValue;
            SceneMonitor2.config.defaultBgCpuThreshold = longValue;
        } else if ("exithighbgcpu".equals(key)) {
            final long longValue2 = Long.valueOf(value);
            SceneMonitor2.config.exitHighBgCpuThreshold = longValue2;
            SceneMonitor2.config.defaultExitHighBgCpuThreshold = longValue2;
        } else if ("lux".equals(key)) {
            // Inverted: a positive value sets PemUtils2.needUpdateTime to false, and 0 or a negative
            // leaves it true. There is no change check, so it reports 1 under apply.
            if (Integer.valueOf(value) > 0) {
                // The lux key has no change test, so it returns 1 under apply every time.
                newValue = false;
            }
            PemUtils2.needUpdateTime = newValue;
        } else if ("acl".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                if (!PemCore.factoryMode) {
                    newValue = true;
                } else {
                    newValue = false;
                }
            } else {
                newValue = false;
            }
            if (cfg.aclRun == newValue) {
                return 0;
            }
            cfg.aclRun = newValue;
        } else if ("hbm".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.hbmRun == newValue) {
                return 0;
            }
            cfg.hbmRun = newValue;
        } else if ("camera".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.cameraRun == newValue) {
                return 0;
            }
            cfg.cameraRun = newValue;
        } else if ("thermal".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.thermalRun == newValue) {
                return 0;
            }
            cfg.thermalRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "start thermal mThermalRun: " + newValue);
            }
        } else if ("voice".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.voiceSetRun == newValue) {
                return 0;
            }
            cfg.voiceSetRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "start mVoiceSetRun: " + newValue);
            }
        } else if ("ess".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.essRun == newValue) {
                return 0;
            }
            cfg.essRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set ess : " + newValue);
            }
        } else if ("auto_thermal".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.autoThermalRun == newValue) {
                return 0;
            }
            cfg.autoThermalRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set mAutoThermalRun: " + newValue);
            }
        } else if ("network".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.networkRun == newValue) {
                return 0;
            }
            SceneMonitor2.config.networkRun = newValue;
            // Under PemCore.dozeMode the stored switch is forced false after the store. A repeated
            // positive value therefore passes the change test again each time and returns 1 under
            // apply; network_dualsim works the same way.
            if (PemCore.dozeMode) {
                SceneMonitor2.config.networkRun = false;
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "network not start for mOpEntry");
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set change network  : " + newValue);
            }
        } else if ("network_dualsim".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.networkDualSimRun == newValue) {
                return 0;
            }
            SceneMonitor2.config.networkDualSimRun = newValue;
            if (PemCore.dozeMode) {
                SceneMonitor2.config.networkDualSimRun = false;
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "network dualsim not start for mOpEntry");
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set change network dualsim  : " + newValue);
            }
        } else if ("newAudio".equals(key)) {
            SceneMonitor2.config.newAudio = Integer.valueOf(value) > 0 && newValue;
            return 0;
        } else if ("panel_fps".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.panelFpsRun == newValue) {
                return 0;
            }
            // PemCore.factoryMode overrides the stored value to false after the store. The result still
            // reports 1 under apply. video_fps behaves the same way.
            SceneMonitor2.config.panelFpsRun = newValue;
            if (PemCore.factoryMode) {
                SceneMonitor2.config.panelFpsRun = false;
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "panle fps not start for factory mode");
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set panel fps function : " + newValue);
            }
        } else if ("video_fps".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.videoFpsRun == newValue) {
                return 0;
            }
            SceneMonitor2.config.videoFpsRun = newValue;
            if (PemCore.factoryMode) {
                SceneMonitor2.config.videoFpsRun = false;
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "video fps not start for factory mode");
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set video fps function : " + newValue);
            }
        } else if ("gamecabc".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.gameCabcRun == newValue) {
                return 0;
            }
            SceneMonitor2.config.gameCabcRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set game auto cabc : " + newValue);
            }
        } else if ("tempcheck".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.tempCheckRun == newValue) {
                return 0;
            }
            SceneMonitor2.config.tempCheckRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set temp check : " + newValue);
            }
        } else if ("scenetempcheck".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.sceneTempCheckRun == newValue) {
                return 0;
            }
            SceneMonitor2.config.sceneTempCheckRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set Scene temp check : " + newValue);
            }
        } else if ("hightemp".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.highTempCheckRun == newValue) {
                return 0;
            }
            SceneMonitor2.config.highTempCheckRun = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set HighTemp check : " + newValue);
            }
            return 0;
        } else if ("rsrp".equals(key)) {
            SceneMonitor2.config.rsrp = Integer.valueOf(value);
            return 0;
        } else if ("rsrq".equals(key)) {
            SceneMonitor2.config.rsrq = Integer.valueOf(value);
            return 0;
        } else if ("network_eu".equals(key)) {
            // Returns 0 when applyNetworkEu changed nothing; after it toggles NetworkEuPolicy the
            // call falls through and returns 1 under apply.
            if (this.applyNetworkEu(value)) {
                return 0;
            }
        } else if ("wifi_auto_open".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.wifiAutoOpen == newValue) {
                return 0;
            }
            SceneMonitor2.config.wifiAutoOpen = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set wifi auto open: " + newValue);
            }
        } else if ("tshell".equals(key)) {
            // tshell and dfps_temp have no change test, so each returns 1 under apply every time.
            SceneMonitor2.config.tshell = Integer.valueOf(value) > 0 && newValue;
        } else if ("dfps_temp".equals(key)) {
            SceneMonitor2.config.dfpsTemp = Integer.valueOf(value) > 0 && newValue;
        } else if ("car_mode".equals(key)) {
            // Both car mode flags live in PemUtils2, not in config, and neither has a change test.
            PemUtils2.carModeSupported = Integer.valueOf(value) > 0 && newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set carmode : " + PemUtils2.carModeSupported);
            }
        } else if ("car_mode_fps_policy".equals(key)) {
            PemUtils2.carModeFpsPolicy = Integer.valueOf(value) > 0 && newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set carmode fps ply : " + PemUtils2.carModeFpsPolicy);
            }
        } else if ("battery_level_show".equals(key)) {
            // Only for five listed device types. show_battery_percentage is written at most once
            // per direction: the first 0 hides it and records hasHide_batterylevel, the first
            // positive value shows it and records hasShown_batterylevel. Example: 0, 1, 0 writes
            // 0, then 1, then nothing. Negative values write nothing.
            if (PemCore.deviceType.equals("PD2145") || PemCore.deviceType.equals("PD2132") ||
                    PemCore.deviceType.equals("PD2134") ||
                    PemCore.deviceType.equals("PD2133") || PemCore.deviceType.equals("PD2135")) {
                final int level = Integer.parseInt(value);
                final boolean hasHidden = PemCore.prefs.getBoolean("hasHide_batterylevel", false);
                final boolean hasShown = PemCore.prefs.getBoolean("hasShown_batterylevel", false);
                if (level == 0 && !hasHidden) {
                    Settings.System.putInt(PemCore.appContext.getContentResolver(), "show_battery_percentage", level);
                    PemCore.prefs.edit().putBoolean("hasHide_batterylevel", true).apply();
                } else if (level > 0 && !hasShown) {
                    Settings.System.putInt(PemCore.appContext.getContentResolver(), "show_battery_percentage", level);
                    PemCore.prefs.edit().putBoolean("hasShown_batterylevel", true).apply();
                }
            }
        } else if ("pack".equals(key)) {
            final SceneConfig cfg = SceneMonitor2.config;
            if (Integer.valueOf(value) > 0) {
                newValue = true;
            } else {
                newValue = false;
            }
            if (cfg.pack == newValue) {
                return 0;
            }
            SceneMonitor2.config.pack = newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set pack : " + newValue);
            }
            return 0;
        } else if ("newBri".equals(key)) {
            SceneMonitor2.config.newBrightness = Integer.valueOf(value) > 0 && newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set newBri : " + SceneMonitor2.config.newBrightness);
            }
            return 0;
        } else if ("keep_norply".equals(key)) {
            // keep_norply uses Integer.parseInt where the other keys use Integer.valueOf; both
            // throw NumberFormatException on a malformed value.
            SceneMonitor2.config.keepNoPolicy = Integer.parseInt(value) > 0 && newValue;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "set keep_norply : " + SceneMonitor2.config.keepNoPolicy);
            }
            return 0;
        } else {
            return 0;
        }
        return apply ? 1 : 0;
    }

}
