/*
 * Holds scene-monitoring state for a config parser that receives device, package, process, timer
 * and usage callbacks through the many interfaces it implements. Static scene policies start as
 * policies from getEmptyPolicy, and the fingerprint timeout compares the current policy against
 * the idle and fingerprint ones before forwarding an event. Nested plain data classes carry
 * per-scene frame-rate, panel, video and CPU-area settings. AppFilter turns a package state into a
 * camera-state code and reports only changes. The two inner Runnable classes act on the outer
 * instance: one passes a received intent to SuperPowerSaveHandler, the other ends a fingerprint
 * window once its deadline has passed.
 */
package com.vivo.pem.scene;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.vivo.pem.core.BaseStateIntListener;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BoolListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.BundleCallback;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.CounterCallback;
import com.vivo.pem.core.Dispatchable;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.EventCallback;
import com.vivo.pem.core.GrantCallback;
import com.vivo.pem.core.IntCallback;
import com.vivo.pem.core.IntListener;
import com.vivo.pem.core.LevelCallback;
import com.vivo.pem.core.LifecycleCallback;
import com.vivo.pem.core.PackageCallback;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.ProcessListener;
import com.vivo.pem.core.Refreshable;
import com.vivo.pem.core.Refreshable3;
import com.vivo.pem.core.SleepModeListener;
import com.vivo.pem.core.State;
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
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.RecordObserver;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.Policy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

/**
 * One instance can be registered with every callback source through these interfaces, while the
 * policy and mode fields below are static and so shared by all instances.
 */
public final class SceneMonitor2 extends ConfigParser implements DeviceStateListener, ValueListener, TimeListener,
        CounterCallback, StateCallback, XmlParseListener, AppListener, BroadcastListener, PackageChangeListener,
        Dispatchable, GrantCallback, PackageStateListener, AppObserver, StateChangeListener, TimeCallback,
        RecordObserver, UsageListener2, TimerCallback, ProcessListener, PackageEventListener, PriorityListener,
        StringListener, LifecycleCallback, PackageCallback, SleepModeListener, UsageListener, IntCallback,
        Refreshable, LevelCallback, BaseStateIntListener, EventCallback, IntListener, StringIntListener,
        Refreshable3, BaseStateListener, BoolListener, BundleCallback, ProcLifecycleListener {

    /**
     * Each SceneConfig2 copies this reference into lockHolder when it is built, so later writes to
     * lock.value show through those configs; assigning a new IntHolder to lock reaches only
     * configs built afterwards.
     */
    public static IntHolder lock = new IntHolder(41);

    /**
     * Starts as null, so readers need a null check until a map is assigned.
     */
    public static SparseIntArray fpsMap = null;

    public static int fpsLimit = 3;
    public static int endLevel = 5;
    /**
     * Copied from defaultMode once, at class initialization; later changes to defaultMode do not
     * reach this field.
     */
    public static int currentMode2 = defaultMode;
    private static Looper looper = null;
    private static Policy currentPolicy = null;
    /**
     * The singleton is fetched once, during static initialization, and kept for the life of the
     * class.
     */
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();
    /**
     * Each scene policy starts as a policy from getEmptyPolicy rather than null, so code such as
     * FingerPrintTimeout can read enabled and call handleEvent without a null check.
     */
    private static Policy defaultPolicy = getEmptyPolicy();
    private static Policy videoPolicy = getEmptyPolicy();
    private static Policy fingerPrintPolicy = getEmptyPolicy();
    private static Policy batteryPolicy = getEmptyPolicy();
    private static Policy gamePolicy2 = getEmptyPolicy();
    private static Policy carPolicy = getEmptyPolicy();
    private static Policy browsePolicy = getEmptyPolicy();
    private static Policy liveLinkPolicy = getEmptyPolicy();
    private static Policy backgroundPolicy = getEmptyPolicy();
    private static Policy audioPolicy2 = getEmptyPolicy();
    private static Policy audioPolicy = getEmptyPolicy();
    private static Policy alarmPolicy = getEmptyPolicy();
    private static Policy cameraLikePolicy = getEmptyPolicy();
    public static boolean forceFlag = false;
    private static Policy idlePolicy = getEmptyPolicy();
    private static Policy appPolicy = getEmptyPolicy();
    private static Policy extraPolicy = getEmptyPolicy();
    /**
     * These keys have no initializer and stay null until assigned.
     */
    private String keyO;
    private String fpsTag;
    private String className;
    private String fpsKey;
    private String keyW;
    private String actKey;
    private String cfgKey;
    private String keyGa;
    private String audioKey;
    private String keyMa;

    /**
     * Mutable box around one int, so several objects holding the same reference see each other's
     * updates.
     */
    public static class IntHolder {
        public int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }

    /**
     * Per-scene settings record with public fields; most numeric fields start at -1, while
     * lastMode, lastFps, lastScene and lastSubMode start at -2, a value distinct from that
     * default.
     */
    public static class SceneConfig2 {
        public int[] values;
        public IntHolder holder = null;
        public int minFps = -1;
        public int maxFps = -1;
        public int defaultFps = -1;
        public boolean fixed = false;
        public int refreshRate = -1;
        public int stepSize = -1;
        public boolean boosted = false;
        public int priority = -1;
        public int level = -1;
        public int mode = 1;
        /**
         * Defaults to an empty policy rather than null, matching the static scene policies.
         */
        public Policy policy = getEmptyPolicy();
        public int flags = 0;
        public int flagsExtra = 0;
        public FpsConfig fpsConfig = null;
        public PanelFpsArgs panel = null;
        public Map<String, PolicyEntry> policyEntries = null;
        public PolicyEntry entry = null;
        public Map<String, PanelFpsArgs> panelMap = null;
        public VideoFpsArgs video = null;
        public Map<String, VideoFpsArgs> videoMap = null;
        public int sceneId = -1;
        public List<String> whitelist = null;
        public List<String> blacklist = null;
        public int lowTemp = -1;
        public int highTemp = -1;
        public int cooldown = -1;
        public int limit = -1;
        public boolean dirty = false;
        public List<String> extraList = null;
        public IntHolder holderA = null;
        public IntHolder holderB = null;
        public int index = -1;
        public boolean forced = false;
        public boolean locked = false;
        public int lastMode = -2;
        public int lastFps = -2;
        public int sceneType = -1;
        public int lastScene = -2;
        /**
         * Shares the static lock object rather than getting its own holder.
         */
        public IntHolder lockHolder = lock;
        public List<String> appList = null;
        public Map<String, IntPair> pairs = null;
        public AppFilter filter = null;
        public int pending = -1;
        public boolean ready = false;
        public boolean paused = false;
        public boolean hasPolicy = false;
        public boolean hasFps = false;
        public boolean isGame = false;
        public boolean isVideo = false;
        public boolean isCamera = false;
        public int scoreA = 0;
        public int scoreB = 0;
        public int lastSubMode = -2;
        public int retryA = 0;
        public int retryB = 0;
        public boolean fpsApplied = false;
        public boolean fpsLocked = false;
        public boolean fpsSent = false;
        public int seq = 0;
    }

    public static class StateFlags {
        public boolean active = false;
        public boolean flagB = false;
        public int countC = 0;
        public int indexD = -1;
    }

    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    public static class PolicyEntry {
        public int minFps = 0;
        public int maxFps = 0;
        public FpsConfig config = null;
        public Policy policy = null;
    }

    /**
     * Unlike PanelFpsArgs, dfps here is a boolean and reqSize starts at 0 rather than -1.
     */
    public static class VideoFpsArgs {
        public int reqFps = -1;
        public boolean dfps = false;
        public int considerConfig = -1;
        public int reqSize = 0;

        @Override
        public String toString() {
            return "VideoFpsArgs{reqFps=" + this.reqFps + ", dfps=" + this.dfps + ", considerConfig="
                    + this.considerConfig + ", reqSize=" + this.reqSize + "}";
        }
    }

    /**
     * Node of a linked panel structure: childMap is created per instance, while the child, parent,
     * left, bottom and right links start as null.
     */
    public static class PanelFpsArgs {
        public int reqFps = -1;
        public int dfps = -1;
        public int considerConfig = -1;
        public int reqSize = -1;
        public int extra = -1;
        public Map<Integer, PanelFpsArgs> childMap = new HashMap<>();

        public PanelFpsArgs child;
        public PanelFpsArgs parent;
        public PanelFpsArgs left;
        public PanelFpsArgs bottom;
        public PanelFpsArgs right;

        /**
         * Copies only the four request values; extra, childMap and the neighbour links keep their
         * current values, so copying does not relink the structure. A null argument throws
         * NullPointerException.
         */
        public void copyFrom(PanelFpsArgs other) {
            this.reqFps = other.reqFps;
            this.dfps = other.dfps;
            this.considerConfig = other.considerConfig;
            this.reqSize = other.reqSize;
        }

        @Override
        public String toString() {
            // Prints only the four request values, so linked nodes are never walked while building
            // the text.
            return "PanelFpsArgs(" + this.reqFps + ", " + this.dfps + "," + this.considerConfig + ", " + this.reqSize + ")";
        }
    }

    public static class FpsConfig {
        public int fps = -1;
        public int dfps = -1;
        public int considerConfig = 0;
        public int boostLevel = 0;
        public int extra = 0;
    }

    /**
     * featureOn and featureReady take the Java default of false; enableL is the only enable flag
     * that starts true.
     */
    public static class CpuAreaConfig {
        public boolean featureOn;
        public boolean featureReady;
        public boolean enableA = false;
        public boolean enableB = false;
        public boolean enableC = false;
        public boolean enableD = false;
        public boolean enableE = false;
        public boolean enableF = false;
        public boolean enableG = false;
        public boolean enableJ = false;
        public boolean enableK = false;
        public boolean enableL = true;
        public boolean enableM = false;
        public boolean enableN = false;
        public boolean enableO = false;
        public boolean enableP = false;
        public boolean enableQ = false;
        public boolean enableR = false;
        public boolean enableS = false;
        public boolean enableT = false;
        public boolean enableU = false;
        public boolean enableV = false;
        public boolean enableW = false;
        public boolean enableX = false;
        public boolean enableY = false;
        public boolean enableZ = false;
        public boolean enableAa = false;
        public int areaSize = 5;
        public int areaCount = 15;
        public IntHolder holderD = new IntHolder(0);
        public IntHolder holderE = new IntHolder(2);
        public IntHolder holderF = new IntHolder(0);
        /**
         * Two interval and timeout pairs, each starting at 20000 and 10000.
         */
        public long intervalLong = 20000L;
        public long timeoutLong = 10000L;
        public long intervalLong2 = 20000L;
        public long timeoutLong2 = 10000L;
        public int tempLimit = 55;
        public int tempFloor = 24;
        public boolean flagM = false;
        public boolean flagN = false;
        public boolean flagO = false;
        public int thresholdP = -20;
        public int thresholdQ = -110;
        public boolean flagR = false;
        public boolean flagS = false;
    }

    public static class IndexHolder {
        public int index = -1;
    }

    /**
     * Caches the last computed camera state; cameraState starts at -1, outside the 0 to 5 range
     * that updateCameraState produces, so the first call reports a change.
     */
    public static class AppFilter {
        public int cameraState = -1;
        public String primaryCameraId = null;
        public String secondaryCameraId = null;
        public String auxCameraId = null;
        public String macroCameraId = null;

        // Returns true when the camera state derived from the package state changed.
        public boolean updateCameraState(State.PackageState packageState) {
            // Checks run in a fixed order and the first match wins: primary and secondary ids both
            // give 4, macro is tested before aux, and an active camera with no matching id falls
            // back to 2 or 1 on the first camera count.
            int state;
            // An inactive camera gives 0 whatever the configured ids are.
            if (packageState.isCameraActive) {
                if (this.primaryCameraId != null &&
                        this.primaryCameraId.equals(packageState.packageName)) {
                    state = 4;
                } else if (this.secondaryCameraId != null &&
                        this.secondaryCameraId.equals(packageState.packageName)) {
                    state = 4;
                } else if (this.macroCameraId != null &&
                        this.macroCameraId.equals(packageState.packageName)) {
                    // Example: a package whose name equals both macroCameraId and auxCameraId gets
                    // 5, because the macro test comes first.
                    state = 5;
                } else if (this.auxCameraId != null &&
                        this.auxCameraId.equals(packageState.packageName)) {
                    state = 3;
                } else if (packageState.cameraStats.counts[0] > 0) {
                    state = 2;
                } else {
                    state = 1;
                }
            } else {
                state = 0;
            }

            // The state is stored only when it differs, so repeated calls with an unchanged
            // package state return false and log nothing.
            if (state != this.cameraState) {
                this.cameraState = state;
                // The log uses packageState.name, while the id comparisons above use
                // packageState.packageName.
                VLog.v("SceneMonitor", packageState.name + " mCameraState to " + this.cameraState);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Holds the intent from construction until run, then hands it over together with the outer
     * instance's handler.
     */
    private final class IntentTask implements Runnable {

        private Intent intent = null;

        public IntentTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            SuperPowerSaveHandler.onSuperPowerSaveReceived(SceneMonitor2.this.handler, this.intent);
        }
    }

    /**
     * Does nothing unless a fingerprint window is open and its deadline has passed; run does not
     * post itself again.
     */
    private final class FingerPrintTimeout implements Runnable {

        @Override
        public void run() {
            if (PemConfig.FINGER_PRINT > 0) {
                // elapsedRealtime keeps counting through sleep, so the deadline holds across it.
                // Example: with a deadline of 5000, a run at 4999 does nothing and a run at 5000
                // closes the window.
                if (SystemClock.elapsedRealtime() >= SceneMonitor2.this.fingerPrintDeadline) {
                    // Cleared before the policies are notified, so a second run of this task finds
                    // FINGER_PRINT at 0 and does nothing.
                    PemConfig.FINGER_PRINT = 0;
                    // The fingerprint policy is told first, and only when it is enabled.
                    if (SceneMonitor2.fingerPrintPolicy.enabled) {
                        SceneMonitor2.fingerPrintPolicy.handleEvent(20, 0, null);
                    }
                    // Skipping the fingerprint policy here keeps it from getting event 20 twice;
                    // the idle policy and a disabled current policy are also not notified.
                    if ((SceneMonitor2.this.currentPolicy2 != SceneMonitor2.idlePolicy) &&
                            (SceneMonitor2.this.currentPolicy2 != SceneMonitor2.fingerPrintPolicy) &&
                            (SceneMonitor2.this.currentPolicy2.enabled)) {
                        // Logging happens only when PemCore.isAndroid9 is set; the policy calls
                        // run either way.
                        if (PemCore.isAndroid9) {
                            VLog.v("SceneMonitor", "policy = " + SceneMonitor2.this.currentPolicy2.name);
                        }
                        SceneMonitor2.this.currentPolicy2.handleEvent(20, 0, null);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "finger print time pass, FINGER_PRINT = " + PemConfig.FINGER_PRINT);
                    }
                }
            }
        }
    }
}
