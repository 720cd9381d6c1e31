/*
 * Receives package, process, network-speed, usage and XML configuration callbacks for the scene
 * module and turns them into policy assignments and handler work. On package changes it picks a
 * Policy for each PkgState by lookup, falls back to the empty policy, and applies game thermal and
 * CABC defaults. XML parses post a PolicyRefreshTask that rebinds packages to the freshly parsed
 * policies by name. Download-speed and fingerprint events move the global counters
 * PemConfig.APP_DOWNLOAD and PemConfig.FINGER_PRINT, and policies or the handler are notified only
 * when a counter leaves or returns to zero. The handler field must be assigned before any callback
 * that posts to it arrives, and the policy fields are static, so all instances share them.
 */
package com.vivo.pem.scene;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.vivo.pem.ModuleRegistry;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.BaseStateIntListener;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BoolListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.BundleCallback;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.CounterCallback;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.Dispatchable;
import com.vivo.pem.core.EventCallback;
import com.vivo.pem.core.GrantCallback;
import com.vivo.pem.core.IntCallback;
import com.vivo.pem.core.IntListener;
import com.vivo.pem.core.LevelCallback;
import com.vivo.pem.core.LifecycleCallback;
import com.vivo.pem.core.PackageCallback;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PolicyCallback;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.ProcessListener;
import com.vivo.pem.core.RecordObserver;
import com.vivo.pem.core.Refreshable;
import com.vivo.pem.core.Refreshable3;
import com.vivo.pem.core.SleepModeListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateCallback;
import com.vivo.pem.core.StateChangeListener;
import com.vivo.pem.core.StateUtil;
import com.vivo.pem.core.StringIntListener;
import com.vivo.pem.core.StringListener;
import com.vivo.pem.core.TimeCallback;
import com.vivo.pem.core.TimeListener;
import com.vivo.pem.core.TimerCallback;
import com.vivo.pem.core.UsageListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.ValueListener;
import com.vivo.pem.core.XmlParseListener;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.Policy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public final class SceneMonitor2 extends ConfigParser implements
        DeviceStateListener, ValueListener, TimeListener, CounterCallback, StateCallback,
        XmlParseListener, AppListener, BroadcastListener, PolicyCallback,
        Dispatchable, GrantCallback, PackageStateListener,
        AppObserver, StateChangeListener, TimeCallback, BaseStateListener,
        RecordObserver, UsageListener2, TimerCallback,
        ProcLifecycleListener, PackageEventListener, PriorityListener,
        StringListener, LifecycleCallback, PackageCallback,
        SleepModeListener, UsageListener, IntCallback,
        Refreshable, LevelCallback, BaseStateIntListener, EventCallback, IntListener,
        StringIntListener, Refreshable3, ProcessListener, BoolListener, BundleCallback {
    @Override
    public String getTag() {
        return "scene";
    }

    public static boolean enabled = false;
    /**
     * Static, so every instance reads the same thresholds and switches: downloadSpeedThreshold for
     * the download hysteresis, and autoGameThermal, autoGameCabc and limitAppThermal for the
     * per-package defaults.
     */
    public static final CpuAreaConfig config = new CpuAreaConfig();
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();

    /**
     * Target of every message and Runnable posted by this class; only onParsed checks it for null,
     * so the other posting callbacks need it assigned first.
     */
    public SceneHandler handler = null;

    private String keyName;
    private String keyValue;
    private String keyType;
    private String keyPackage;
    private String keyProcess;
    private String keyPolicy;
    private String keyScene;
    private String keyMode;
    private String keyLevel;
    private String keyFlag;

    // set once the monitor stops handling events
    private boolean released;

    /**
     * Of the three String-keyed package callbacks, only removal does any work.
     */
    @Override
    public void onPackageAdded(String pkgName) {
    }

    @Override
    public void onPackageRemoved(String pkgName) {
        // Sends message 41 with the package name as obj, so the removal is handled on the
        // handler's looper thread rather than the caller's; the released flag is not checked here.
        handler.sendMessage(handler.obtainMessage(41, pkgName));
    }

    @Override
    public void onPackageChanged(String pkgName) {
    }

    /**
     * Mutable int box, so the static lock field can be shared and updated in place.
     */
    public static class IntHolder {
        public int value;
        public IntHolder(int v) {
            value = v;
        }
    }

    /**
     * Tracks a per-record download flag with hysteresis and keeps PemConfig.APP_DOWNLOAD as the
     * number of flagged records; the handler gets message 23 only when that count moves between
     * zero and one.
     */
    @Override
    public void onRecordUpdated(State.StateRecord cm, long speed) {
        // Nothing is tracked unless at least one of the download, idle2 or alarm policies is
        // enabled and the monitor is still active.
        if ((!downloadPolicy.enabled && !idlePolicy2.enabled && !alarmPolicy.enabled) || released)
                return;
        // Android application uids start at 10000, so system and core processes are never counted.
        if (cm.uid < 10000)
            return;
        if (PemCore.isAndroid9)
            VLog.v("SceneMonitor", " noteStartDownload mCurNetSpeed = " + speed + ", mLastNetSpeed = " + cm.lastNetSpeed
                   + ",mDownload_5G =" +cm.download5g);
        // Entry needs only the current speed above the threshold, and the flag keeps the same
        // record from being counted twice.
        if (speed > config.downloadSpeedThreshold && !cm.download5g) {
            PemConfig.APP_DOWNLOAD++;
            cm.download5g = true;
            if (PemConfig.APP_DOWNLOAD == 1) {
                handler.sendMessage(handler.obtainMessage(23, 1, 0,cm));
            }
        } else if (speed < config.downloadSpeedThreshold * 2 / 3
                && cm.lastNetSpeed < config.downloadSpeedThreshold * 2 / 3 && cm.download5g) {
            PemConfig.APP_DOWNLOAD--;
            cm.download5g = false;
            // The count is clamped at zero, so a decrement that would drop it below zero is
            // absorbed and the zero message below still goes out.
            if (PemConfig.APP_DOWNLOAD < 0) {
                PemConfig.APP_DOWNLOAD = 0 ;
            }
            if (PemConfig.APP_DOWNLOAD == 0) {
                handler.sendMessage(handler.obtainMessage(23, 0, 0,cm));
            }
        }
    }

    /**
     * The process must be a State.PkgState, because the cast below throws otherwise. The package's
     * policy is re-resolved, then the default policy, fps flag, game thermal, CABC and
     * thermal-limit defaults are applied, and the tracker is told last so it sees the updated
     * config.
     */
    @Override
    public void onPackageChanged(PemConfig.PemProcessInfo process, PemConfig.PidPair insert) {
        State.PkgState pkg = (State.PkgState) process;
        // For an auto-enabled policy with a pid being inserted, the lookup result replaces the
        // policy, or the empty policy does when nothing matches, so an auto package can lose its
        // policy here.
        if (insert != null && pkg.extra.sceneCfg.policy.autoEnabled) {
            Policy policy = Policy.find(pkg);
            if (policy == null)
                policy = getEmptyPolicy();
            if (policy != pkg.extra.sceneCfg.policy) {
                if (PemCore.isAndroid9)
                    VLog.v("SceneMonitor", pkg.packageName + " change policy " +
                        pkg.extra.sceneCfg.policy.name + " to " +
                        policy.name + ", uid = " + pkg.owner.uid);
                pkg.extra.sceneCfg.policy = policy;
            }
        } else if (pkg.extra.sceneCfg.policy == currentPolicy) {
            Policy policy = Policy.find(pkg);
            if (policy != null) {
                if (PemCore.isAndroid9)
                    VLog.v("SceneMonitor", pkg.packageName + " add policy " + policy.name + ", uid = " + pkg.owner.uid);
                pkg.extra.sceneCfg.policy = policy;
            }
        }
        if (defaultPolicy.enabled)
                defaultPolicy.handle(1, pkg);

        // ORed in, so this call can set the app-wide fps bit from process flag 37 but never clears
        // it.
        pkg.owner.appInfo.cfg.fps |= pkg.info.getFlag(37);

        // The game defaults only fill unset values (appType below 0, cabcMode of -1), so a value
        // already set by configuration is kept.
        if (config.autoGameThermal && (pkg.info.typeId == 1000)) {
            if(pkg.extra.sceneCfg.appType < 0) {
                pkg.extra.sceneCfg.appType = 1;
                if (PemCore.isAndroid9)
                    VLog.d("SceneMonitor","configAppType thermal: the app will be autoed  config game thermal");
            }
        }

        if (config.autoGameCabc && (pkg.info.typeId == 1000)) {
            if(pkg.extra.sceneCfg.cabcMode == -1) {
                pkg.extra.sceneCfg.cabcMode = 2;
                pkg.extra.sceneCfg.cabcValue = 60;
                if (PemCore.isAndroid9)
                    VLog.d("SceneMonitor","configAppType game auto cabc");
            }
        }
        if(config.limitAppThermal){
            int appCode = pkg.info.code;
            // Apps with code 105 or 110 get thermal level 5 whenever limitAppThermal is on,
            // overwriting any earlier level.
            if (appCode == 105||appCode == 110) {
                pkg.extra.sceneCfg.thermalLevel = 5;
            }
        }

        StateUtil.tracker.onAppChanged(pkg);
    }

    @Override
    public void onStateTagged(State.PkgState pkg, String state) {
        // A positive considerConfig is reset to 0 whenever a state is tagged on the package,
        // whatever the state string is.
        if (pkg.owner.appInfo.cfg.considerConfig > 0) {
            VLog.v("SceneMonitor", pkg.packageName + " will reset frameTime and tfreq, because update");
            pkg.owner.appInfo.cfg.considerConfig = 0;
        }
    }

    @Override
    public void onPackageAdded(State.PkgState pkg) {}

    @Override
    public void onPackageRemoved(State.PkgState pkg) {}

    @Override
    public void onUsageStart(State.ProcState obj) {
        // Null records and events after release are dropped; the rest go to the handler as message
        // 57.
        if (released || obj == null)
            return;
        handler.sendMessage(handler.obtainMessage(57, obj));
    }

    /**
     * Gets or creates the VideoFpsArgs for a process name, so repeated fields for the same process
     * add to one object.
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

    private void setFpsArg(VideoFpsArgs args, String value, String field) {
        if (args == null)
            args = new VideoFpsArgs();
        // Values are parsed by field: reqFps and reqSize as decimal, dfps as a boolean (only a
        // case-insensitive "true" gives true), and considerConfig as base 2, so "101" becomes 5.
        // Unknown field names are ignored, a malformed number throws NumberFormatException, and a
        // null field throws NullPointerException from the switch.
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
        // Replaces the static gamePolicy2 seen by every instance.
        gamePolicy2 = policy;
    }

    public static void setSplitPolicy(Policy policy) {
        // Replaces the static appPolicy.
        appPolicy = policy;
    }

    public static void setFingerPolicy(Policy policy) {
        // Replaces the static backgroundPolicy, which FpsRequestTask forwards event 18 to.
        backgroundPolicy = policy;
    }

    @Override
    public void onParsed(XmlPullParser parser, boolean done, boolean change) {
        // Policy.parse returns the names of the policies touched by this parse. The rebinding runs
        // later on the handler thread, and only when the config changed and a handler exists.
        List<String> refs = Policy.parse(parser, done, change);
        if (change && handler != null)
            handler.post(new PolicyRefreshTask(refs));
    }

    @Override
    public int parserConfig(String key, String value, ModuleRegistry.ProcessRecord out,
            boolean allowPrompt) throws IllegalArgumentException {
        // Only the proc_flag key is acted on; a non-numeric value throws NumberFormatException, a
        // subclass of the declared IllegalArgumentException. The method returns 0 for every key.
        if ("proc_flag".equals(key)) {
            int flag = Integer.valueOf(value);
            if (out.sceneStats.index != flag)
                out.sceneStats.index = flag;
        }
        return 0;
    }

    private static int counter = 0;
    private static Handler sharedHandler = null;
    /**
     * Compared by identity as a marker: packages whose policy is this object get a real policy
     * from Policy.find.
     */
    private static Policy currentPolicy = null;
    /**
     * Gets handle(1, pkg) for each package change while enabled.
     */
    private static Policy defaultPolicy = getEmptyPolicy();
    private static Policy videoPolicy = getEmptyPolicy();
    /**
     * Receives event 14 when a refresh starts and event 20 (1 or 0) when the fingerprint count
     * leaves or returns to zero.
     */
    private static Policy fingerPrintPolicy = getEmptyPolicy();
    private static Policy batteryPolicy = getEmptyPolicy();
    private static Policy gamePolicy2 = getEmptyPolicy();
    private static Policy carPolicy = getEmptyPolicy();
    private static Policy browsePolicy = getEmptyPolicy();
    private static Policy liveLinkPolicy = getEmptyPolicy();
    private static Policy backgroundPolicy = getEmptyPolicy();
    private static Policy audioPolicy2 = getEmptyPolicy();
    private static Policy audioPolicy = getEmptyPolicy();
    /**
     * The enabled flags of this, alarmPolicy and idlePolicy2 decide whether onRecordUpdated tracks
     * download speed at all.
     */
    private static Policy downloadPolicy = getEmptyPolicy();
    private static Policy alarmPolicy = getEmptyPolicy();
    private static Policy cameraLikePolicy = getEmptyPolicy();
    public static boolean sceneFlag = false;
    /**
     * Excluded from fingerprint forwarding through currentPolicy2, as is fingerPrintPolicy, which
     * is notified directly, so it never gets event 20 twice.
     */
    private static Policy idlePolicy = getEmptyPolicy();
    private static Policy idlePolicy2 = getEmptyPolicy();
    private static Policy appPolicy = getEmptyPolicy();
    private static Policy extraPolicy = getEmptyPolicy();
    /**
     * Per-instance policy that gets fingerprint event 20 in addition to fingerPrintPolicy.
     */
    private Policy currentPolicy2 = getEmptyPolicy();

    /**
     * Elapsed-realtime milliseconds after which a positive fingerprint count may be forced to
     * zero; each increase moves it 5000 ms ahead.
     */
    private long fingerPrintDeadline;

    /**
     * Rebinds package states and their policy entries to the Policy objects produced by the latest
     * parse, matched by name, so no package keeps a pre-parse instance.
     */
    private final class PolicyRefreshTask implements Runnable {
        private List<String> ss = null;

        public PolicyRefreshTask(List<String> ss) {
            this.ss = ss;
        }

        @Override
        public void run() {
            boolean removed, empty;

            // Event 14 goes to fingerPrintPolicy first, without an enabled check, even when no
            // names were passed.
            fingerPrintPolicy.handleEvent(14, 0, State.CPKG);

            if (ss != null) {
                empty = true;
                // drop names that no longer resolve and those of auto policies
                for (int i = 0; i < ss.size(); i++) {
                    Policy policy = Policy.getByName(ss.get(i));
                    if (policy == null || policy.autoEnabled) {
                        if (policy != null && policy.autoEnabled)
                            empty = false;
                        ss.remove(i);
                        i--;
                    }
                }

                // True when at least one fixed, resolvable policy name remains, which gates
                // rebinding of fixed policies and of the policyEntries below.
                removed = ss.size() > 0;

                for (PemConfig.PemAppInfo app : PemConfig.AS.values()) {
                    if (app == null)
                        continue;
                    for (Map.Entry<String, PemConfig.PemProcessInfo> entries : app.serviceMap.entrySet()) {
                        State.PkgState ps = (State.PkgState) entries.getValue();
                        if (ps == null)
                            continue;
                        if (ps.extra.sceneCfg.policy == currentPolicy) {
                            // When no auto policy was named by the parse, packages on the marker
                            // or on auto policies are left alone.
                            if (empty)
                                continue;
                            Policy policy = Policy.find(ps);
                            if (policy != null) {
                                if (PemCore.isAndroid9)
                                    VLog.v("SceneMonitor", ps.packageName + " add policy " + policy.name + ", uid = " + app.uid);
                                ps.extra.sceneCfg.policy = policy;
                            }
                        } else {
                            Policy policy = ps.extra.sceneCfg.policy;
                            if (policy.autoEnabled) {
                                if (empty)
                                    continue;
                                policy = Policy.find(ps);
                                if (policy != null) {
                                    if (!policy.name.equals(ps.extra.sceneCfg.policy.name)) {
                                        if (PemCore.isAndroid9)
                                            VLog.v("SceneMonitor", ps.packageName + " change policy "
                                                + ps.extra.sceneCfg.policy.name + " to "
                                                + policy.name + ", uid = " + app.uid);
                                    }
                                    ps.extra.sceneCfg.policy = policy;
                                } else {
                                    if (PemCore.isAndroid9)
                                        VLog.v("SceneMonitor", ps.packageName + " to empty, so del policy "
                                            + ps.extra.sceneCfg.policy.name + ", uid = " + app.uid);
                                    // An auto package whose lookup now finds nothing drops to the
                                    // empty policy.
                                    ps.extra.sceneCfg.policy = getEmptyPolicy();
                                }
                            } else if (removed && ss.contains(policy.name)) {
                                policy = Policy.getByName(ps.extra.sceneCfg.policy.name);
                                if(policy != null) {
                                    ps.extra.sceneCfg.policy = policy;
                                }
                            }
                        }
                        Map<String, PolicyEntry> sub = ps.extra.sceneCfg.policyEntries;
                        // Entries are only rebound when fixed policies were reparsed; an entry
                        // whose name no longer resolves keeps its old object.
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

    private final class IntentTask implements Runnable {
        private Intent intent = null;

        public IntentTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // Runs the super power save handling with the captured intent on the handler's thread.
            SceneMonitor.onSuperPowerSaveReceived(handler, intent);
        }
    }

    private final class FpsRequestTask implements Runnable {
        private int code = 0;

        public FpsRequestTask(int event) {
            code = event;
        }

        @Override
        public void run() {
            // Forwards the captured code as event 18, but only while backgroundPolicy is enabled.
            if (backgroundPolicy.enabled)
                backgroundPolicy.handleEvent(18, code, null);
        }
    }

    /**
     * Counts fingerprint activity in PemConfig.FINGER_PRINT and notifies the policies with event
     * 20 only when the count leaves or returns to zero.
     */
    private final class FingerPrintTask implements Runnable {
        private final boolean increase;

        public FingerPrintTask(boolean increase) {
            this.increase = increase;
        }

        @Override
        public void run() {
            if (increase) {
                PemConfig.FINGER_PRINT++;
                // Each increase pushes the deadline forward and schedules its own timeout. With
                // increases at 0 ms and 3000 ms, the deadline is 8000; the timeout at 5000 sees it
                // not yet reached and does nothing, and the one at 8000 clears the count.
                fingerPrintDeadline = SystemClock.elapsedRealtime() + 5000;
                if (PemConfig.FINGER_PRINT == 1) {
                    if (fingerPrintPolicy.enabled)
                        fingerPrintPolicy.handleEvent(20, 1, null);
                }
                if(currentPolicy2 != idlePolicy && currentPolicy2 != fingerPrintPolicy) {
                    if (PemConfig.FINGER_PRINT == 1 && currentPolicy2.enabled) {
                        if (PemCore.isAndroid9)
                            VLog.v("SceneMonitor", "policy = " + currentPolicy2.name);
                        currentPolicy2.handleEvent(20, 1, null);
                    }
                }
                if (PemCore.isAndroid9)
                    VLog.v("SceneMonitor", "finger print, FINGER_PRINT = "+ PemConfig.FINGER_PRINT);
                // 设定超时检测
                handler.postDelayed(new FingerPrintTimeout(), 5000);
            } else if (PemConfig.FINGER_PRINT > 0) {
                PemConfig.FINGER_PRINT--;
                if (PemConfig.FINGER_PRINT == 0) {
                    if (fingerPrintPolicy.enabled)
                        fingerPrintPolicy.handleEvent(20, 0, null);
                }
                if(currentPolicy2 != idlePolicy && currentPolicy2 != fingerPrintPolicy) {
                    if (PemConfig.FINGER_PRINT == 0 && currentPolicy2.enabled) {
                        if (PemCore.isAndroid9)
                            VLog.v("SceneMonitor", "policy = " + currentPolicy2.name);
                        currentPolicy2.handleEvent(20, 0, null);
                    }
                }
                if (PemCore.isAndroid9)
                    VLog.v("SceneMonitor", "finger print note change, FINGER_PRINT = " + PemConfig.FINGER_PRINT);
            }
        }
    }

    private final class FingerPrintTimeout implements Runnable {
        @Override
        public void run() {
            // Forces the count to zero only when no increase has extended the deadline since this
            // timeout was scheduled.
            if (PemConfig.FINGER_PRINT > 0
                    && SystemClock.elapsedRealtime() >= fingerPrintDeadline) {
                PemConfig.FINGER_PRINT = 0;
                if (fingerPrintPolicy.enabled)
                    fingerPrintPolicy.handleEvent(20, 0, null);
                if(currentPolicy2 != idlePolicy && currentPolicy2 != fingerPrintPolicy) {
                    if (currentPolicy2.enabled) {
                        if (PemCore.isAndroid9)
                            VLog.v("SceneMonitor", "policy = " + currentPolicy2.name);
                        // Unlike the decrease path, this sends event 20 with 0 to currentPolicy2
                        // even when the count was already above one.
                        currentPolicy2.handleEvent(20, 0, null);
                    }
                }
                if (PemCore.isAndroid9)
                    VLog.v("SceneMonitor", "finger print time pass, FINGER_PRINT = " + PemConfig.FINGER_PRINT);
            }
        }
    }

    public final class SceneHandler extends Handler {
        public SceneHandler(Looper looper) {
            // The async flag is set and the callback is null, so messages skip sync barriers on
            // the looper and are not intercepted by a Handler.Callback.
            super(looper, null, true);
        }
    }

    public static SparseIntArray fpsMap = null;
    public static int fpsLimit = 3;
    public static int currentMode2 = defaultMode;

    /**
     * Shared mutable holder that starts at 41.
     */
    public static IntHolder lock  = new IntHolder(41);
    public static class StateFlags {
        public boolean active = false;

        public boolean pending = false;
        public int count  = 0;
        public int index = -1;
    }

    /**
     * Per-process video fps request filled from config by setFpsArg; -1, false and 0 are the
     * values before any field is set.
     */
    public static class VideoFpsArgs {
        public int reqFps = -1;
        public boolean dfps = false;
        public int considerConfig = -1;
        public int reqSize = 0;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("VideoFpsArgs{");
            sb.append("reqFps=").append(reqFps).append(", dfps=").append(dfps);
            sb.append(", considerConfig=").append(considerConfig);
            sb.append(", reqSize=").append(reqSize);
            sb.append("}");
            return sb.toString();
        }
    }

    public static class PanelFpsArgs {
        public int reqFps = -1;
        public int dfps = -1;
        public int considerConfig = -1;
        public int reqSize = -1;
        public int extra = -1;

        /**
         * Each instance gets its own map, so children are never shared between nodes.
         */
        public Map<Integer,PanelFpsArgs> childMap = new HashMap<>();

        public PanelFpsArgs parent;
        public PanelFpsArgs left;
        public PanelFpsArgs right;

        public PanelFpsArgs child;
        public PanelFpsArgs bottom;

        /**
         * Copies only the four request fields; extra, childMap and the parent, sibling, child and
         * bottom links stay as they were. The argument must be non-null.
         */
        public void copyFrom(PanelFpsArgs args) {
            reqFps = args.reqFps;
            dfps  = args.dfps;
            considerConfig = args.considerConfig;
            reqSize = args.reqSize;
        }
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(32);
            sb.append("PanelFpsArgs(");
            sb.append(reqFps).append(", ").append(dfps);
            sb.append(",").append(considerConfig);
            sb.append(", ").append(reqSize);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * A package-level sub-entry whose policy PolicyRefreshTask rebinds by name after a parse.
     */
    public static class PolicyEntry {
        public int minFps = 0;
        public int maxFps = 0;
        public FpsConfig config = null;
        public Policy policy = null;
    }

    public static class FpsConfig {
        public int fps = -1;
        public int dfps = -1;
        public int considerConfig = 0;
        public int boostLevel = 0;
        public int extra = 0;
    }

    /**
     * The index starts at -1 until it is assigned.
     */
    public static class IndexHolder {
        public int index = -1;
    }
}
