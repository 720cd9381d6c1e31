/*
 * Turns per-package scene configuration key/value pairs into fields of State.PackageState, and
 * holds the shared static scene state plus two tasks run from a handler. parserConfig is the entry
 * point for configuration. It is called once per key, creates nested holders (FpsConfig,
 * PanelFpsArgs, VideoFpsArgs, PolicyEntry, IntHolder) on first use, and writes parsed numbers into
 * them, so later keys add to or overwrite what earlier keys built. The static policy slots start
 * as getEmptyPolicy() results and are read by FingerPrintTimeout, which clears
 * StateBase.FINGER_PRINT once fingerPrintDeadline has passed and then sends event 20 to the
 * fingerprint policy and to currentPolicy2. IntentTask forwards an Intent with the enclosing
 * handler to SceneMonitor.onSuperPowerSaveReceived. The static fpsMap gathers a value per uid
 * across every parsed package.
 */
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

public final class SceneMonitor2 extends ConfigParser implements ScreenStateListener, BatteryListener, ThermalListener,
        AudioListener, CameraListener, NetworkListener, ForegroundListener, FingerprintListener, BrightnessListener,
        PowerModeListener, ChargeListener, TouchListener, GameListener, VideoListener, DisplayListener, WindowListener,
        OrientationListener, ProximityListener, LightSensorListener, InputListener, UserSwitchListener, BootListener,
        ShutdownListener, TimeListener, PackageListener, ProcessListener, ActivityListener, VoiceListener, CallListener,
        HeadsetListener, BluetoothListener, WifiListener, LocationListener, DockListener, HdrListener, FpsListener,
        PanelListener, PolicyListener {

    /**
     * Runnable that keeps one Intent until it runs, so the Intent can be handed over on whatever
     * thread executes the task rather than the thread that created it.
     */
    private final class IntentTask implements Runnable {
        private Intent intent;

        public IntentTask(Intent intent1) {
            this.intent = null;
            this.intent = intent1;
        }

        @Override
        public void run() {
            // Passes the enclosing monitor's handler along with the stored intent; nothing else is
            // done here, so any result or failure belongs to onSuperPowerSaveReceived.
            com.vivo.pem.scene.SceneMonitor.onSuperPowerSaveReceived(SceneMonitor2.this.handler, this.intent);
        }
    }
    /**
     * Runnable that ends a fingerprint period once its deadline has passed. It reads
     * fingerPrintDeadline when it runs, not when it was posted, so moving the deadline later makes
     * any earlier-posted run a no-op.
     */
    private final class FingerPrintTimeout implements Runnable {
        @Override
        public void run() {
            // Both conditions are needed: FINGER_PRINT > 0 skips runs when no fingerprint period
            // is active, and comparing SystemClock.elapsedRealtime() (which counts deep sleep and
            // ignores wall-clock changes) with the deadline skips runs that fire early, e.g.
            // posted for a deadline of 1000 ms that was later pushed to 1500 ms.
            if (StateBase.FINGER_PRINT > 0 && SystemClock.elapsedRealtime() >= SceneMonitor2.this.fingerPrintDeadline) {
                // Cleared before any policy is notified, so policies handling event 20 already see
                // FINGER_PRINT as 0.
                StateBase.FINGER_PRINT = 0;
                // A disabled fingerprint policy gets no event, but the flag above has still been
                // cleared.
                if (SceneMonitor2.fingerPrintPolicy.enabled) {
                    SceneMonitor2.fingerPrintPolicy.handleEvent(20, 0, null);
                }
                // The current policy also gets event 20, except when it is the idle policy, when
                // it is the fingerprint policy itself (it was handled just above, so this identity
                // check stops a second delivery), or when it is disabled.
                if (SceneMonitor2.this.currentPolicy2 != SceneMonitor2.idlePolicy && SceneMonitor2.this.currentPolicy2 != SceneMonitor2.fingerPrintPolicy && SceneMonitor2.this.currentPolicy2.enabled) {
                    // Verbose logging happens only while PemCore.isAndroid9 is set; it does not
                    // change which policies get the event.
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "policy = " +
                                SceneMonitor2.this.currentPolicy2.name);
                    }
                    SceneMonitor2.this.currentPolicy2.handleEvent(20, 0, null);
                }
                // Logs the flag after both notifications; by then the value is 0, unless a
                // policy's handleEvent changed it again.
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "finger print time pass, FINGER_PRINT = " +
                            StateBase.FINGER_PRINT);
                }
            }
        }
    }
    /**
     * Mutable int box whose value starts at -1 rather than 0.
     */
    public static class IntRef {
        public int value = -1;
    }
    /**
     * Plain pair of ints; parserConfig fills it from the second and third comma fields of each
     * lcf_specific entry.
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
     * Per-activity record built by the "activity" key: a policy looked up by name, two bounds, and
     * an optional FpsConfig. Zero bounds and null references mean the key gave no value for them.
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
     * Default video request used when a reqFps/dfps/considerConfig/reqSize key has a single value.
     * reqFps and considerConfig start at -1, dfps at false and reqSize at 0, so a reader can tell
     * "not given" apart only for the two -1 fields.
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
     * Panel request that can carry up to five sub-entries. childMap stores them under keys 1, 60,
     * 90, 120 and 144, and parserConfig also points parent, left, right, child and bottom at the
     * same objects, so a change through either path is seen by both. Every int starts at -1 to
     * mark it unset.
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
         * Copies only the four request values; extra, the five links and childMap are left as they
         * are, so the copy shares no sub-entries with the source.
         */
        public void copyFrom(PanelFpsArgs panelFpsArgs) {
            this.reqFps = panelFpsArgs.reqFps;
            this.dfps = panelFpsArgs.dfps;
            this.considerConfig = panelFpsArgs.considerConfig;
            this.reqSize = panelFpsArgs.reqSize;
        }

        @Override
        public String toString() {
            // Prints the same four request values copyFrom copies; extra and the sub-entries are
            // not shown.
            return new StringBuilder(32).append("PanelFpsArgs(").append(reqFps).append(", ").append(dfps).append(",")
                    .append(considerConfig).append(", ").append(reqSize).append(")").toString();
        }
    }
    /**
     * Touch or activity frame-rate settings. From touch keys: "touchfps" sets dfps, "normalfps"
     * sets fps, "dfpsmode" sets considerConfig, "decfps" sets boostLevel and "minfps" sets extra.
     * From an activity entry, the fifth to seventh fields fill fps, dfps and considerConfig.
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

    /**
     * Mutable int box. parserConfig compares lcfTemp with the shared lock by reference, so whether
     * two holders are the same object matters, not only their values.
     */
    public static class IntHolder
    {
        public int value;
        public IntHolder(int v) {
            value = v;
        }
    }

    private final String className = null;

    private final String sceneKey = null;

    private final String fpsKey = null;

    private final String audioKey = null;

    private final String actKey = null;

    private final String cfgKey = null;

    private final String stateKey = null;

    private final String modeKey = null;

    private final String policyKey = null;

    private final String fpsTag = null;

    public static boolean enabled;

    public static final CpuAreaConfig config = new CpuAreaConfig();

    /**
     * Shared default holder. A package's lcfTemp can point at this same object; parserConfig
     * copies it before writing, so a per-package value never changes the default seen by other
     * packages.
     */
    public static IntHolder lock = new IntHolder(41);

    /**
     * Created lazily by the first htp_temp key and then kept for the process; it maps a package's
     * uid to its htp_temp value across all parsed packages.
     */
    public static SparseIntArray fpsMap = null;

    public static int fpsLimit = 3;

    public static int endLevel = 5;

    /**
     * Taken from defaultMode once, at class initialisation; later changes to defaultMode are not
     * reflected here.
     */
    public static int currentMode2 = defaultMode;

    private static Policy currentPolicy = null;

    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();

    /**
     * Each policy slot starts as the empty policy, so readers such as FingerPrintTimeout can check
     * .enabled and .name without testing for null.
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

    /**
     * FingerPrintTimeout compares against this slot by reference; reassigning it changes which
     * current policy is left out of the timeout event.
     */
    private static Policy idlePolicy = getEmptyPolicy();

    private static Policy appPolicy = getEmptyPolicy();

    private static Policy extraPolicy = getEmptyPolicy();

    // Applies one scene config key/value pair to the package state.
    @Override
    public int parserConfig(String key, String value, State.PackageState state, boolean filter) throws IllegalArgumentException {
        // One branch per key in an if/else chain; an unknown key changes nothing and still returns
        // 0. Integer.valueOf and Integer.parseInt throw NumberFormatException, a subclass of the
        // declared IllegalArgumentException, on non-numeric text, and any holder created earlier
        // in the same branch stays in place.
        if ("network".equals(key))
            state.sceneData.config.networkType = Integer.valueOf(value);
        else if ("acl".equals(key)) {
            // A level of 0 or more enables the feature; for example "-1" stores -1 and sets
            // aclEnabled to false, while "0" enables it.
            state.sceneData.config.aclLevel = Integer.valueOf(value);
            state.sceneData.config.aclEnabled = (state.sceneData.config.aclLevel >= 0);
        } else if ("acl_light_sensor".equals(key)) {
            state.sceneData.config.aclLightSensor = Integer.valueOf(value);
        } else if ("cabc".equals(key)) {
            state.sceneData.config.cabc = Integer.valueOf(value);
        } else if ("cabc_brightness".equals(key)) {
            state.sceneData.config.cabcBrightness = Integer.valueOf(value);
        } else if ("audiotype".equals(key)) {
            // Each audiotype key makes a new holder, so packages never share one through this
            // field.
            state.sceneData.config.audioType = new IntHolder(Integer.valueOf(value));
        } else if ("policy".equals(key)) {
            // An unknown policy name falls back to the empty policy, so this field is never null
            // after this key.
            state.sceneData.config.policy = Policy.getByName(value);
            if (state.sceneData.config.policy == null)
                state.sceneData.config.policy = getEmptyPolicy();
        } else if ("ess".equals(key)) {
            state.sceneData.config.ess = Integer.valueOf(value);
        } else if ("dre".equals(key)) {
            state.sceneData.config.dre = Integer.valueOf(value);
        } else if ("fps".equals(key)) {
            // inputFps follows fps unless it was set on its own. Trace: inputFps 0, fps "30" gives
            // fps 30 and inputFps 30; then fps "45": inputFps equals the old fps, so it resets to
            // 0 and becomes 45. If "inputfps" had set 20, 20 differs from fps 30, so a later fps
            // key leaves 20 alone.
            int inputFps = state.sceneData.config.inputFps;
            if (inputFps > 0 && state.sceneData.config.fps == inputFps)
                state.sceneData.config.inputFps = 0;
            state.sceneData.config.fps = Integer.valueOf(value);
            if (state.sceneData.config.inputFps == 0)
                state.sceneData.config.inputFps = state.sceneData.config.fps;
        } else if ("inputfps".equals(key)) {
            // Setting this after fps overrides the value copied from fps. Setting it before fps
            // keeps it only if it differs from the fps value held at that point.
            state.sceneData.config.inputFps = Integer.valueOf(value);
        } else if ("ftime".equals(key)) {
            // Goes into appData timing, not sceneData, unlike almost all other keys.
            state.appData.pemInfo.timing.frameTime = Integer.valueOf(value);
        } else if ("tfreq".equals(key)) {
            state.appData.pemInfo.timing.touchFreq = Integer.valueOf(value);
        } else if ("touchfps".equals(key)) {
            // Any of the five touch keys creates the FpsConfig on first use, so they may appear in
            // any order; fields not named keep the FpsConfig defaults.
            if (state.sceneData.config.touchFps == null)
                state.sceneData.config.touchFps = new FpsConfig();
            state.sceneData.config.touchFps.dfps = Integer.valueOf(value);
        } else if ("normalfps".equals(key)) {
            if (state.sceneData.config.touchFps == null)
                state.sceneData.config.touchFps = new FpsConfig();
            state.sceneData.config.touchFps.fps = Integer.valueOf(value);
        } else if ("dfpsmode".equals(key)) {
            if (state.sceneData.config.touchFps == null)
                state.sceneData.config.touchFps = new FpsConfig();
            state.sceneData.config.touchFps.considerConfig = Integer.valueOf(value);
        } else if ("decfps".equals(key)) {
            if (state.sceneData.config.touchFps == null)
                state.sceneData.config.touchFps = new FpsConfig();
            state.sceneData.config.touchFps.boostLevel = Integer.valueOf(value);
        } else if ("minfps".equals(key)) {
            if (state.sceneData.config.touchFps == null)
                state.sceneData.config.touchFps = new FpsConfig();
            state.sceneData.config.touchFps.extra = Integer.valueOf(value);
        } else if ("rmdfps".equals(key)) {
            // Drops the whole touch config; touch keys that come later start again from FpsConfig
            // defaults.
            if (state.sceneData.config.touchFps != null)
                state.sceneData.config.touchFps = null;
        } else if ("panel_normalfps".equals(key)) {
            // Any panel key creates the top-level PanelFpsArgs on first use; fields not yet given
            // stay -1.
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.reqFps = Integer.valueOf(value);
        } else if ("panel_touchfps".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.dfps = Integer.valueOf(value);
        } else if ("panel_default_min".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.reqSize = Integer.valueOf(value);
        } else if ("panel_default_max".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.considerConfig = Integer.valueOf(value);
            // Writes maxPfps as well, so this key and max_pfps_for_video overwrite each other and
            // whichever comes later wins.
            state.sceneData.config.maxPfps = Integer.valueOf(value);
        } else if ("panel_cam_fps".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.extra = Integer.valueOf(value);
        } else if ("panel_normalfps_smart".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            // All four "_smart" keys share the sub-entry under key 1: an existing one is reused,
            // so four keys fill one object, and parent is pointed at it each time.
            state.sceneData.config.panelFps.parent = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(1));
            if (state.sceneData.config.panelFps.parent == null) {
                state.sceneData.config.panelFps.parent = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(1), state.sceneData.config.panelFps.parent);
            }
            state.sceneData.config.panelFps.parent.reqFps = Integer.valueOf(value);
        } else if ("panel_touchfps_smart".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.parent = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(1));
            if (state.sceneData.config.panelFps.parent == null) {
                state.sceneData.config.panelFps.parent = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(1), state.sceneData.config.panelFps.parent);
            }
            state.sceneData.config.panelFps.parent.dfps = Integer.valueOf(value);
        } else if ("panel_default_min_smart".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.parent = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(1));
            if (state.sceneData.config.panelFps.parent == null) {
                state.sceneData.config.panelFps.parent = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(1), state.sceneData.config.panelFps.parent);
            }
            state.sceneData.config.panelFps.parent.reqSize = Integer.valueOf(value);
        } else if ("panel_default_max_smart".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.parent = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(1));
            if (state.sceneData.config.panelFps.parent == null) {
                state.sceneData.config.panelFps.parent = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(1), state.sceneData.config.panelFps.parent);
            }
            state.sceneData.config.panelFps.parent.considerConfig = Integer.valueOf(value);
        } else if ("panel_normalfps_one".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            // The "_one" keys use the sub-entry under key 60 and point left at it, following the
            // same reuse-or-create steps as the smart keys.
            state.sceneData.config.panelFps.left = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(60));
            if (state.sceneData.config.panelFps.left == null) {
                state.sceneData.config.panelFps.left = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(60), state.sceneData.config.panelFps.left);
            }
            state.sceneData.config.panelFps.left.reqFps = Integer.valueOf(value);
        } else if ("panel_touchfps_one".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.left = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(60));
            if (state.sceneData.config.panelFps.left == null) {
                state.sceneData.config.panelFps.left = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(60), state.sceneData.config.panelFps.left);
            }
            state.sceneData.config.panelFps.left.dfps = Integer.valueOf(value);
        } else if ("panel_default_min_one".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.left = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(60));
            if (state.sceneData.config.panelFps.left == null) {
                state.sceneData.config.panelFps.left = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(60), state.sceneData.config.panelFps.left);
            }
            state.sceneData.config.panelFps.left.reqSize = Integer.valueOf(value);
        } else if ("panel_default_max_one".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.left = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(60));
            if (state.sceneData.config.panelFps.left == null) {
                state.sceneData.config.panelFps.left = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(60), state.sceneData.config.panelFps.left);
            }
            state.sceneData.config.panelFps.left.considerConfig = Integer.valueOf(value);
        } else if ("panel_normalfps_two".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            // The "_two" keys use the sub-entry under key 90 through right.
            state.sceneData.config.panelFps.right = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(90));
            if (state.sceneData.config.panelFps.right == null) {
                state.sceneData.config.panelFps.right = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(90), state.sceneData.config.panelFps.right);
            }
            state.sceneData.config.panelFps.right.reqFps = Integer.valueOf(value);
        } else if ("panel_touchfps_two".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.right = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(90));
            if (state.sceneData.config.panelFps.right == null) {
                state.sceneData.config.panelFps.right = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(90), state.sceneData.config.panelFps.right);
            }
            state.sceneData.config.panelFps.right.dfps = Integer.valueOf(value);
        } else if ("panel_default_min_two".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.right = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(90));
            if (state.sceneData.config.panelFps.right == null) {
                state.sceneData.config.panelFps.right = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(90), state.sceneData.config.panelFps.right);
            }
            state.sceneData.config.panelFps.right.reqSize = Integer.valueOf(value);
        } else if ("panel_default_max_two".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.right = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(90));
            if (state.sceneData.config.panelFps.right == null) {
                state.sceneData.config.panelFps.right = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(90), state.sceneData.config.panelFps.right);
            }
            state.sceneData.config.panelFps.right.considerConfig = Integer.valueOf(value);
        } else if ("panel_normalfps_three".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            // The "_three" keys use the sub-entry under key 120 through child.
            state.sceneData.config.panelFps.child = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(120));
            if (state.sceneData.config.panelFps.child == null) {
                state.sceneData.config.panelFps.child = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(120), state.sceneData.config.panelFps.child);
            }
            state.sceneData.config.panelFps.child.reqFps = Integer.valueOf(value);
        } else if ("panel_touchfps_three".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.child = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(120));
            if (state.sceneData.config.panelFps.child == null) {
                state.sceneData.config.panelFps.child = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(120), state.sceneData.config.panelFps.child);
            }
            state.sceneData.config.panelFps.child.dfps = Integer.valueOf(value);
        } else if ("panel_default_min_three".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.child = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(120));
            if (state.sceneData.config.panelFps.child == null) {
                state.sceneData.config.panelFps.child = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(120), state.sceneData.config.panelFps.child);
            }
            state.sceneData.config.panelFps.child.reqSize = Integer.valueOf(value);
        } else if ("panel_default_max_three".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.child = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(120));
            if (state.sceneData.config.panelFps.child == null) {
                state.sceneData.config.panelFps.child = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(120), state.sceneData.config.panelFps.child);
            }
            state.sceneData.config.panelFps.child.considerConfig = Integer.valueOf(value);
        } else if ("panel_normalfps_four".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            // The "_four" keys use the sub-entry under key 144 through bottom.
            state.sceneData.config.panelFps.bottom = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(144));
            if (state.sceneData.config.panelFps.bottom == null) {
                state.sceneData.config.panelFps.bottom = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(144), state.sceneData.config.panelFps.bottom);
            }
            state.sceneData.config.panelFps.bottom.reqFps = Integer.valueOf(value);
        } else if ("panel_touchfps_four".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.bottom = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(144));
            if (state.sceneData.config.panelFps.bottom == null) {
                state.sceneData.config.panelFps.bottom = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(144), state.sceneData.config.panelFps.bottom);
            }
            state.sceneData.config.panelFps.bottom.dfps = Integer.valueOf(value);
        } else if ("panel_default_min_four".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.bottom = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(144));
            if (state.sceneData.config.panelFps.bottom == null) {
                state.sceneData.config.panelFps.bottom = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(144), state.sceneData.config.panelFps.bottom);
            }
            state.sceneData.config.panelFps.bottom.reqSize = Integer.valueOf(value);
        } else if ("panel_default_max_four".equals(key)) {
            if (state.sceneData.config.panelFps == null)
                state.sceneData.config.panelFps = new PanelFpsArgs();
            state.sceneData.config.panelFps.bottom = state.sceneData.config.panelFps.childMap.get(Integer.valueOf(144));
            if (state.sceneData.config.panelFps.bottom == null) {
                state.sceneData.config.panelFps.bottom = new PanelFpsArgs();
                state.sceneData.config.panelFps.childMap.put(Integer.valueOf(144), state.sceneData.config.panelFps.bottom);
            }
            state.sceneData.config.panelFps.bottom.considerConfig = Integer.valueOf(value);
        } else if ("limit_brightness".equals(key)) {
            // limit_brightness and bri_special write the same field, so the later of the two wins.
            state.sceneData.config.limitBrightness = Integer.valueOf(value);
        } else if ("limit_brightnessOut".equals(key)) {
            state.sceneData.config.limitBrightnessOut = Integer.valueOf(value);
        } else if ("limit_spec_brightness".equals(key)) {
            state.sceneData.config.limitSpecBrightness = Integer.valueOf(value);
        } else if ("bri_special".equals(key)) {
            // Applies only when the system property equals one fixed value; when the property is
            // unset the default is returned, which does not match, so the key is ignored.
            if (SystemProperties.get("ro.vivo.product.camera.effect", "PD").equals("PD1708C")) {
                state.sceneData.config.limitBrightness = Integer.valueOf(value);
            }
        } else if ("thermal_array".equals(key)) {
            // Accepts one to three comma-separated numbers. Positions not given stay -1; for
            // example "40,45" gives {40, 45, -1}. Four or more items leave any earlier array
            // unchanged.
            String[] splits = value.split(",");
            int len = splits.length;
            if (len > 0 && len <= 3) {
                state.sceneData.config.thermalArray = new int[]{-1, -1, -1};
                for (int i = 0; i < len; i++) {
                    state.sceneData.config.thermalArray[i] = Integer.valueOf(splits[i]);
                }
            }
        } else if ("thermal".equals(key)) {
            state.sceneData.config.thermal = Integer.valueOf(value);
        } else if ("thermalCamera".equals(key)) {
            // Any positive number turns it on; 0 or a negative turns it off.
            state.sceneData.config.thermalCamera = (Integer.parseInt(value) > 0);
        } else if ("game_thml".equals(key)) {
            state.sceneData.config.gameThermal = Integer.valueOf(value);
        } else if ("activity".equals(key)) {
            // Fields are: activity name, policy name, two bounds, then optional fps and dfps, and
            // an optional considerConfig. At least four fields are needed; the FpsConfig is made
            // only with six or more, so a fifth field alone is ignored. For example
            // "Main,game,30,60" gives an entry with no config.
            String[] items = value.split(",");
            if (items.length > 3) {
                PolicyEntry entry = new PolicyEntry();
                // Unlike the "policy" key there is no empty-policy fallback here, so entry.policy
                // can be null when the name is unknown.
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
                if (state.sceneData.config.activityMap == null)
                    state.sceneData.config.activityMap = new ConcurrentHashMap<>();
                // A repeated activity name replaces its earlier entry.
                state.sceneData.config.activityMap.put(items[0], entry);
            }
        } else if ("activity_panel".equals(key)) {
            // The first field is the activity name, and the next four fill the top-level request.
            // Each complete group of four that follows adds a sub-entry: fields 5-8 go under key
            // 1, 9-12 under 60, 13-16 under 90, 17-20 under 120 and 21-24 under 144. For example
            // 13 fields give the base entry and the sub-entries under 1 and 60.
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
                // The map is created only when an entry is stored, and a new entry for the same
                // activity replaces the earlier one.
                if (state.sceneData.config.activityPanelMap == null)
                    state.sceneData.config.activityPanelMap = new ConcurrentHashMap<>();
                state.sceneData.config.activityPanelMap.put(items[0], entry);
            } else if (state.sceneData.config.activityPanelMap != null) {
                state.sceneData.config.activityPanelMap.remove(items[0]);
                if (state.sceneData.config.activityPanelMap.size() < 1)
                    state.sceneData.config.activityPanelMap = null;
            }
        } else if ("voice".equals(key)) {
            state.appData.pemInfo.timing.voiceEnabled = (Integer.valueOf(value).intValue() > 0);
        } else if ("hbm".equals(key)) {
            state.sceneData.config.hbm = Integer.valueOf(value);
            state.sceneData.config.hbmEnabled = (state.sceneData.config.hbm >= 0);
        } else if ("scenetempcheck".equals(key)) {
            state.sceneData.config.sceneTempCheck = (Integer.valueOf(value).intValue() > 0);
        } else if ("tempcheck_activity".equals(key)) {
            // An empty value returns before the list is created, so the list stays null when no
            // activity was ever given.
            if (value == null || value.length() == 0)
                return 0;
            if (state.sceneData.config.tempCheckActivities == null)
                state.sceneData.config.tempCheckActivities = new ArrayList<>();
            // Names are split on '-', and each name is added only once, even across repeated keys.
            String[] activities = value.split("-");
            for (int i = 0; i < activities.length; i++) {
                if (!state.sceneData.config.tempCheckActivities.contains(activities[i]))
                    state.sceneData.config.tempCheckActivities.add(activities[i]);
            }
        } else if ("tempbt".equals(key)) {
            // Enabled for -1 and above, so "-1" enables it and "-2" disables it.
            state.sceneData.config.tempBt = Integer.valueOf(value);
            state.sceneData.config.tempBtEnabled = (Integer.valueOf(value).intValue() >= -1);
        } else if ("limit_bri_per".equals(key)) {
            // The threshold here is -2, one lower than the neighbouring keys: "-2" enables and
            // "-3" disables.
            state.sceneData.config.limitBriPer = Integer.valueOf(value);
            state.sceneData.config.limitBriPerEnabled = (Integer.valueOf(value).intValue() >= -2);
        } else if ("lcs".equals(key)) {
            state.sceneData.config.lcs = Integer.valueOf(value);
            // Enabled for -1 and above, the same rule as lcf below.
            state.sceneData.config.lcsEnabled = (state.sceneData.config.lcs >= -1);
        } else if ("clh".equals(key)) {
            state.sceneData.config.clh = Integer.valueOf(value);
        } else if ("lcf".equals(key)) {
            state.sceneData.config.lcf = Integer.valueOf(value);
            state.sceneData.config.lcfEnabled = (state.sceneData.config.lcf >= -1);
        } else if ("lcfTemp".equals(key)) {
            int lcftemp = Integer.valueOf(value).intValue();
            // The shared default holder is copied before it is changed.
            if (state.sceneData.config.lcfTemp == lock)
                state.sceneData.config.lcfTemp = new IntHolder(lock.value);
            // After the copy, or when lcfTemp already held this package's own holder, the write
            // changes only this package's value.
            state.sceneData.config.lcfTemp.value = lcftemp;
        } else if ("lcf_white_activity".equals(key)) {
            if (state.sceneData.config.lcfWhiteActivities == null)
                state.sceneData.config.lcfWhiteActivities = new ArrayList<>();
            // Split on ';' and appended, so repeated keys add up and duplicates are kept.
            String[] acts = value.split(";");
            state.sceneData.config.lcfWhiteActivities.addAll(Arrays.asList(acts));
        } else if ("lcf_specific".equals(key)) {
            if (state.sceneData.config.lcfSpecific == null)
                state.sceneData.config.lcfSpecific = new HashMap<>();
            String[] acts = value.split(";");
            for (String s : acts) {
                // Each ';' item must be "name,a,b". An item with fewer than three fields throws
                // ArrayIndexOutOfBoundsException, which is not covered by the declared exception.
                // A repeated name replaces its earlier pair.
                String[] info = s.split(",");

                IntPair perfpPair = new IntPair(Integer.parseInt(info[1]), Integer.parseInt(info[2]));
                state.sceneData.config.lcfSpecific.put(info[0], perfpPair);
            }
        } else if ("calBytes".equals(key)) {
            // Two flags from one number: "-1" is not valid, "0" is valid but off, and "1" is valid
            // and on.
            state.sceneData.config.calBytes = (Integer.valueOf(value).intValue() > 0);
            state.sceneData.config.calBytesValid = (Integer.valueOf(value).intValue() >= 0);
        } else if ("cameras".equals(key)) {
            // The value is ignored; this key only makes sure the filter object exists.
            if (state.sceneData.config.appFilter == null)
                state.sceneData.config.appFilter = new AppFilter();
        } else if ("nvActivity".equals(key)) {
            if (state.sceneData.config.appFilter == null)
                state.sceneData.config.appFilter = new AppFilter();
            // The four activity keys each create the filter if needed and store the raw string
            // into one of its fields, without parsing it.
            state.sceneData.config.appFilter.secondaryCameraId = value;
        } else if ("vActivity".equals(key)) {
            if (state.sceneData.config.appFilter == null)
                state.sceneData.config.appFilter = new AppFilter();
            state.sceneData.config.appFilter.primaryCameraId = value;
        } else if ("sActivity".equals(key)) {
            if (state.sceneData.config.appFilter == null)
                state.sceneData.config.appFilter = new AppFilter();
            state.sceneData.config.appFilter.auxCameraId = value;
        } else if ("liveActivity".equals(key)) {
            if (state.sceneData.config.appFilter == null)
                state.sceneData.config.appFilter = new AppFilter();
            state.sceneData.config.appFilter.macroCameraId = value;
        } else if ("voiceApp".equals(key)) {
            // Same three-way rule as calBytes: negative is not valid, 0 is valid and off, positive
            // is valid and on.
            int voiceState = Integer.valueOf(value).intValue();
            state.sceneData.config.voiceApp = (voiceState > 0);
            state.sceneData.config.voiceAppValid = (voiceState >= 0);
        } else if ("max_pfps_for_video".equals(key)) {
            state.sceneData.config.maxPfps = Integer.valueOf(value);
        } else if ("max_pfps_activity_for_video".equals(key)) {
            // Appended on each key, so repeated keys add up, and duplicates are kept.
            String[] acts = value.split(";");
            if (state.sceneData.config.maxPfpsActivities == null)
                state.sceneData.config.maxPfpsActivities = new ArrayList<>();
            state.sceneData.config.maxPfpsActivities.addAll(Arrays.asList(acts));
        } else if ("audio_link_pkg".equals(key)) {
            String[] pkgs = value.split(";");
            if (state.sceneData.config.audioLinkPkgs == null)
                state.sceneData.config.audioLinkPkgs = new ArrayList<>();
            state.sceneData.config.audioLinkPkgs.addAll(Arrays.asList(pkgs));
        } else if ("bgcpu".equals(key)) {
            // A new holder is made per key, so the value is never shared with another package.
            state.sceneData.config.bgCpu = new IntHolder(Integer.valueOf(value));
        } else if ("exithighbgcpu".equals(key)) {
            state.sceneData.config.exitHighBgCpu = new IntHolder(Integer.valueOf(value));
        } else if ("htp_level".equals(key)) {
            state.sceneData.config.htpLevel = Integer.valueOf(value);
        } else if ("htp_temp".equals(key)) {
            // The value is also stored in the static fpsMap under this package's uid; another
            // package parsed later with the same uid overwrites it there.
            state.sceneData.config.htpTemp = Integer.parseInt(value);
            if (fpsMap == null)
                fpsMap = new SparseIntArray();
            fpsMap.put(state.appData.uid, state.sceneData.config.htpTemp);
        } else if ("temp_dt".equals(key)) {
            state.sceneData.config.tempDt = Integer.valueOf(value);
            // Enabled for -1 and above, matching tempbt.
            state.sceneData.config.tempDtEnabled = (Integer.valueOf(value).intValue() >= -1);
        } else if ("temp_dt_appdec".equals(key)) {
            state.sceneData.config.tempDtAppDec = Integer.valueOf(value);
        } else if ("temp_dt_appmin".equals(key)) {
            state.sceneData.config.tempDtAppMin = Integer.valueOf(value);
        } else if ("float_win_fps".equals(key)) {
            state.sceneData.config.floatWinFps = (Integer.valueOf(value).intValue() > 0);
        } else if ("nv_white".equals(key)) {
            state.sceneData.config.nvWhite = (Integer.parseInt(value) > 0);
        } else if ("pack_flags".equals(key)) {
            state.sceneData.config.packFlags = Integer.valueOf(value);
        } else if ("reqFps".equals(key) || "dfps".equals(key) ||
                "considerConfig".equals(key) || "reqSize".equals(key)) {
            // A single value sets the default; a list ends with the value that applies to each earlier entry.
            String[] splits = value.split(",");
            // The four keys share videoFpsArgs and videoFpsMap, and the key is passed on so the
            // helpers can tell which field is meant. For example "a,b,30" calls parseFpsArg twice,
            // with "a" and with "b", each paired with "30".
            if (splits.length == 1) {
                if (state.sceneData.config.videoFpsArgs == null)
                    state.sceneData.config.videoFpsArgs = new VideoFpsArgs();
                setFpsArg(state.sceneData.config.videoFpsArgs, splits[0], key);
            } else {
                String aeigs = splits[splits.length - 1];
                if (state.sceneData.config.videoFpsMap == null)
                    state.sceneData.config.videoFpsMap = new ConcurrentHashMap<>();
                for (int i = 0; i < splits.length - 1; i++)
                    parseFpsArg(state.sceneData.config.videoFpsMap, splits[i], aeigs, key);
            }
        }
        // Every path that does not throw returns 0, including the early return for an empty
        // tempcheck_activity.
        return 0;
    }
}
