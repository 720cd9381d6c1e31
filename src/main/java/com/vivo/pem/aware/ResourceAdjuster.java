package com.vivo.pem.aware;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.SparseArray;

import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.BaseStateIntListener;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.CounterCallback;
import com.vivo.pem.core.EventCallback;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.ProcUsageListener;
import com.vivo.pem.core.RecordObserver;
import com.vivo.pem.core.State;
import com.vivo.pem.core.State.AppState;
import com.vivo.pem.core.State.PackageState;
import com.vivo.pem.core.State.ProcessState;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateBase.PidPair;
import com.vivo.pem.core.StateBase.PidRecord;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeCallback;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.ModuleRegistry.ProcessRecord;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import libcore.io.IoUtils;

import vivo.util.VLog;

/**
 * Callbacks from other threads only read gate flags and post messages; the policy methods and the
 * fields they change are meant to run on the handler thread created by start.
 */
public final class ResourceAdjuster extends ConfigParser implements AppListener, PackageStateListener,
        UsageListener2, AppStateListener, AppObserver, BaseStateIntListener, ProcLifecycleListener,
        StatePairListener, RecordObserver, PackageChangeListener, TimeCallback, CounterCallback,
        ProcUsageListener, EventCallback {
    /**
     * Index order is shared by the checks arrays, the scene slots of stateFlags and the "check"
     * bitmasks.
     */
    private static final String[] sceneNames = {"Record", "Audio", "Media", "Gps", "FloatWindow", "Download"};
    /**
     * Equals inputing && userEnabled wherever either changes, and is forced false when an input
     * timeout fires. Because it is static, every instance shares it, and switchPkg and messages 3
     * and 4 read it to choose between touch and no-touch behaviour.
     */
    public static boolean inputEnabled = false;
    /**
     * Created by start on its own thread. init, the speed observer and the controller take its
     * looper, and every callback posts to it, so start must have run before any of them.
     */
    public RaHandler handler;
    /**
     * Gates onProcStart, onProcStop, onTime, onStateSwap (message 6) and onEvent (message 15).
     * init sets it when cpu or network priority survived opening the cgroups, or when a net or io
     * limit is enabled.
     */
    private boolean pkgPolicyEnabled = false;
    /**
     * Set by the first input count of a burst and cleared only by a message 4 whose sequence still
     * matches inputSeq.
     */
    private boolean inputing = false;
    /**
     * Gates onCountSet entirely; set by init when nrl or a limit is enabled, by checkIoEnable when
     * io limiting turns on, and by message 11.
     */
    private boolean inputLimit = false;
    /**
     * Gates the app lifecycle callbacks that post message 1, so it decides whether cpu tiers and
     * download limits follow app changes.
     */
    private boolean stateNotify = false;
    /**
     * Gates onIntStateEnter and onIntStateExit (message 7) and onUsageStart (message 2).
     */
    private boolean fgProcEnabled = false;
    /**
     * Incremented on every input count of 1, even during an ongoing burst, so any later touch
     * invalidates earlier pending timeouts.
     */
    private int inputSeq = 0;
    /**
     * Number of apps whose limited flag is set; addLimit and removeLimit keep it in step with that
     * flag, and the global speed command is sent only while it is above zero.
     */
    private int limitCount = 0;
    /**
     * The four cpu cgroup streams stay open for the object's lifetime; setPidPolicy writes a pid
     * to fg for tier 0, rbg for tier 10 and bg for any other value, and resetPidPriority writes to
     * root.
     */
    private FileOutputStream fgCgroup = null;
    private FileOutputStream rbgCgroup = null;
    private FileOutputStream bgCgroup = null;
    private FileOutputStream rootCgroup = null;
    /**
     * netFgProcs receives pids of foreground system packages and netProcs receives them when they
     * go to background; changeNetPolicy and writeNetFgPid write nothing while netFgProcs is null.
     */
    private FileOutputStream netFgProcs = null;
    private FileOutputStream netProcs = null;
    /**
     * ioLowCgroup receives every pid of a limited app and ioCgroup receives them back when the
     * limit is removed; ioSwitch takes the text "1" or "0".
     */
    private FileOutputStream ioLowCgroup = null;
    private FileOutputStream ioCgroup = null;
    private FileOutputStream ioSwitch = null;
    /**
     * Keyed by uid, so packages sharing a uid share one entry; the key set is what pushUidList
     * sends as the foreground uid list.
     */
    private Map<Integer, PackageState> fgUidPkgs = new HashMap<>();
    /**
     * Limited apps whose limit release was postponed by applyLimitByLevel while a foreground app
     * with level above zero was active; switchPkg drains it.
     */
    private SparseArray<AppState> pendingLimitApps = new SparseArray<>();
    /**
     * Cheap check that lets applyPkgPolicy skip the fgCallProcs lookup; kept true exactly while
     * fgCallProcs is known to hold entries, and reset by cleanFgCallProcesses.
     */
    private boolean hasFgCallProcs = false;
    /**
     * Processes raised to tier 0 by applyFgCallPolicy, keyed by pid, which applyPkgPolicy must not
     * move while they are tracked.
     */
    private SparseArray<ProcessState> fgCallProcs = new SparseArray<>();
    private AwareController controller = new AwareController();
    private RaConfig config = new RaConfig();
    /**
     * Initialised from config, so config must stay declared above this field because field
     * initialisers run top to bottom; with defaults it starts at 500.
     */
    private int curSpeed = config.touchSpeed;
    /**
     * Speed last sent to the kernel; -1 means none yet, so the first comparison with curSpeed
     * always differs.
     */
    private int limitSpeed = -1;
    /**
     * Foreground app whose groupCounter.level picks the touch speed; set by init to State.CSTATE
     * and afterwards by switchPkg.
     */
    private AppState fgState = null;
    /**
     * Mirrors the last value written to ioSwitch by the input and switch paths, so they write only
     * on a change.
     */
    private boolean ioLimited = false;
    /**
     * True only when the global speed setting holds a positive value; readUserEnabled and the
     * observer keep it current.
     */
    private boolean userEnabled = false;
    private SpeedSettingObserver speedObserver = null;

    /**
     * Runs once on the handler thread as message 0 and only when config.runEnabled was true at
     * start. The order matters: streams are opened first, feature flags are trimmed to what
     * opened, gate flags are derived from the trimmed flags, and only then are policies applied to
     * existing apps.
     */
    private void init() {
        try {
            // Each stream is opened only when still null, and any failure closes and nulls all
            // four, so the cpu streams are either all open or all null.
            if (bgCgroup == null) {
                bgCgroup = new FileOutputStream("/dev/vivo_rsc/bg/cgroup.procs");
            }
            if (fgCgroup == null) {
                fgCgroup = new FileOutputStream("/dev/vivo_rsc/fg/cgroup.procs");
            }
            if (rbgCgroup == null) {
                rbgCgroup = new FileOutputStream("/dev/vivo_rsc/rbg/cgroup.procs");
            }
            if (rootCgroup == null) {
                rootCgroup = new FileOutputStream("/dev/vivo_rsc/cgroup.procs");
            }
        } catch (Exception e1) {
            VLog.e("PRA", "init error:", e1);
            IoUtils.closeQuietly(bgCgroup);
            bgCgroup = null;
            IoUtils.closeQuietly(fgCgroup);
            fgCgroup = null;
            IoUtils.closeQuietly(rbgCgroup);
            rbgCgroup = null;
            IoUtils.closeQuietly(rootCgroup);
            rootCgroup = null;
        }
        // The tier writes need all four cgroups, so cpu priority is switched off unless every
        // stream opened.
        if (bgCgroup == null || fgCgroup == null || rbgCgroup == null || rootCgroup == null) {
            this.config.cpuPriEnabled = false;
        }
        try {
            if (netFgProcs == null) {
                // Same all-or-none rule as the cpu streams, this time deciding netPriEnabled.
                netFgProcs = new FileOutputStream("/dev/net_prio/fg/cgroup.procs");
            }
            if (netProcs == null) {
                netProcs = new FileOutputStream("/dev/net_prio/cgroup.procs");
            }
        } catch (Exception e1) {
            VLog.e("PRA", "init error:", e1);
            IoUtils.closeQuietly(netFgProcs);
            netFgProcs = null;
            IoUtils.closeQuietly(netProcs);
            netProcs = null;
        }
        if (netFgProcs == null || netProcs == null) {
            this.config.netPriEnabled = false;
        }
        // nrl mode hands input handling to the controller: it forces input counting on and
        // disables the io and net limits, which also leaves limitEnabled false below.
        if (this.config.nrlEnabled) {
            this.inputLimit = true;
            this.config.ioEnabled = false;
            this.config.netEnabled = false;
        }
        if (this.config.ioEnabled) {
            try {
                if (ioSwitch == null) {
                    ioSwitch = new FileOutputStream("/dev/vivo_io/low/iolimit.switching");
                }
                if (ioLowCgroup == null) {
                    ioLowCgroup = new FileOutputStream("/dev/vivo_io/low/cgroup.procs");
                }
                if (ioCgroup == null) {
                    ioCgroup = new FileOutputStream("/dev/vivo_io/cgroup.procs");
                }
                // ioSwitch cannot be null here once its constructor returned, so io stays enabled
                // unless an open threw and the catch disabled it.
                if (ioSwitch == null) {
                    this.config.ioEnabled = false;
                }
            } catch (Exception e1) {
                VLog.e("PRA", "init error:", e1);
                IoUtils.closeQuietly(ioSwitch);
                ioSwitch = null;
                IoUtils.closeQuietly(ioLowCgroup);
                ioLowCgroup = null;
                IoUtils.closeQuietly(ioCgroup);
                ioCgroup = null;
                this.config.ioEnabled = false;
            }
        }
        if (PemCore.isAndroid9) {
            VLog.v("PRA",
                    "mCpuPriEnable = " + this.config.cpuPriEnabled + ", mNetPriEnable = " + this.config.netPriEnabled);
        }
        // Only cpu priority needs app lifecycle events at this point; limits may turn stateNotify
        // on below.
        if (this.config.cpuPriEnabled) {
            this.stateNotify = true;
        }
        if (this.config.netPriEnabled || this.config.cpuPriEnabled) {
            this.pkgPolicyEnabled = true;
            this.fgProcEnabled = true;
        }
        // The current foreground app seeds the speed choice until switchPkg reports a newer one.
        this.fgState = State.CSTATE;
        // Initial pass over every known app: every package gets the cpu policy, and the network
        // policy when enabled, before any event arrives.
        for (StateBase.AppState baseApp : StateBase.AS.values()) {
            if (baseApp == null) {
                continue;
            }
            AppState appState = (AppState) baseApp;
            for (Map.Entry<String, StateBase.PackageState> entry : appState.serviceMap.entrySet()) {
                PackageState o = (PackageState) entry.getValue();
                if (o == null) {
                    continue;
                }
                if (this.config.cpuPriEnabled) {
                    // System packages and packages with a fixed priority go through
                    // applyCpuPolicy; other packages only have their processes that carry their
                    // own fixed priority placed, and their remaining processes are not moved.
                    if (o.isSystem || o.processRecordState.groupState.fixPri >= 0) {
                        this.applyCpuPolicy(o);
                    } else {
                        for (Map.Entry<Integer, PidRecord> entry2 : o.pidMap.entrySet()) {
                            ProcessState value3 = (ProcessState) entry2.getValue();
                            if (value3 == null || value3.processRecord.groupStats.priority < 0) {
                                continue;
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("PRA",
                                        "setPolicy for no real pkg, "
                                                + value3.label
                                                + ", pid = "
                                                + value3.pid
                                                + ", fixPri = "
                                                + value3.processRecord.groupStats.priority
                                                + ", pkg = "
                                                + o.packageName
                                                + ", uid = "
                                                + appState.uid);
                            }
                            this.setPidPolicy(value3, value3.processRecord.groupStats.priority);
                        }
                    }
                }
                if (this.config.netPriEnabled) {
                    this.applyNetPolicy(o);
                }
            }
            // Apps whose srcUid is below 10000 can never be limited, because addLimit requires
            // allowLimit.
            if (appState.srcUid < 10000) {
                appState.dr.groupCounter.allowLimit = false;
            }
        }
        // The user setting must be read before inputEnabled is computed, because inputEnabled
        // depends on userEnabled.
        this.readUserEnabled();
        inputEnabled = (this.inputing && this.userEnabled);
        this.config.limitEnabled = (this.config.netEnabled || this.config.ioEnabled);
        if (PemCore.isAndroid9) {
            VLog.v("PRA",
                    "input, mInputing = "
                            + this.inputing
                            + ", mInputEnable = "
                            + inputEnabled
                            + ", mConfig.mLimit = "
                            + this.config.limitEnabled);
        }
        // Limits need package switches, input counts and app events, so all three gates are
        // opened.
        if (this.config.limitEnabled) {
            this.pkgPolicyEnabled = true;
            this.inputLimit = true;
            this.stateNotify = true;
        }
        if (this.config.netEnabled) {
            // Sends the no-uid command first, then picks the starting speed: 65535 when the
            // foreground app is missing or has level 0 or less, else touchSpeed, for example 500
            // at defaults.
            this.cleanNetUid();
            this.curSpeed = ((this.fgState == null || this.fgState.dr.groupCounter.level <= 0) ? 65535 : this.config.touchSpeed);
        }
        if (this.config.ioEnabled) {
            // Speeds are written and the low cgroup emptied before the switch is set, so no stale
            // pid is throttled when the switch turns on.
            this.writeIoSpeed();
            this.cleanIoCgroup();
            // The switch starts on only when input is already active and the foreground app has a
            // positive level, matching what refreshInputLimit would do.
            if (inputEnabled && State.CSTATE.dr.groupCounter.level > 0) {
                this.writeIoSwitch("1");
                this.ioLimited = true;
            } else {
                this.writeIoSwitch("0");
                this.ioLimited = false;
            }
        }
        // The controller starts only in nrl mode with car mode supported and lastIndex at -1;
        // message 15 and noteUpdateConfig bit 64 apply the same test later.
        if (this.config.nrlEnabled && PemUtils2.lastIndex == -1 && PemUtils2.carModeSupported) {
            this.controller.init(this.handler.getLooper());
        }
        if (PemCore.isAndroid9) {
            VLog.v("PRA",
                    "mNoteStateChange = "
                            + this.stateNotify
                            + ", mInputEnable = "
                            + inputEnabled
                            + ", mConfig.mLimit = "
                            + this.config.limitEnabled);
        }
    }

    /**
     * Called when input ends (message 4) or the user setting turns off. Example at defaults with
     * two limited apps and limitSpeed 500: curSpeed becomes 65535 and "#w,65535" is sent; with no
     * limited apps only curSpeed changes, and addLimit uses it later.
     */
    private void refreshTouchLimit() {
        if (this.config.netEnabled) {
            this.curSpeed = this.config.noTouchSpeed;
            if (this.limitCount > 0 && this.limitSpeed != this.curSpeed) {
                this.limitSpeed = this.curSpeed;
                PemUtils2.writeKernelCmd("#w," + this.limitSpeed);
                if (PemCore.isAndroid9) {
                    VLog.v("PRA", "write mNoTouchSpeed = " + this.limitSpeed);
                }
            }
        }
        // The io switch is turned off only if the input path had turned it on, so the write
        // happens once per change.
        if (this.config.ioEnabled && this.ioLimited) {
            this.writeIoSwitch("0");
            this.ioLimited = false;
        }
    }

    /**
     * Reads the global speed setting, treating a missing value as -1. When any of net, io or nrl
     * is enabled, a negative value is replaced with 1, so the feature starts on; when none is
     * enabled, a value of 0 or more is reset to -1. A stored 0 with a feature enabled is kept, so
     * userEnabled stays false. Example: net enabled and setting absent gives -1, 1 is written, and
     * userEnabled becomes true.
     */
    private void readUserEnabled() {
        try {
            int i = Settings.Global.getInt(PemCore.appContext.getContentResolver(), "smart_network_speed_distribution", -1);
            if (PemCore.isAndroid9) {
                VLog.v("PRA", "init mUserEnabe enable = " + i);
            }
            if (this.config.netEnabled || this.config.ioEnabled || this.config.nrlEnabled) {
                if (i < 0) {
                    Settings.Global.putInt(PemCore.appContext.getContentResolver(), "smart_network_speed_distribution", 1);
                    if (PemCore.isAndroid9) {
                        VLog.v("PRA", "init ra_user_enable = 1 ok");
                    }
                    i = 1;
                }
            } else if (i >= 0) {
                Settings.Global.putInt(PemCore.appContext.getContentResolver(), "smart_network_speed_distribution", -1);
                if (PemCore.isAndroid9) {
                    VLog.v("PRA", "init ra_user_enable = -1 ok");
                }
                i = -1;
            }
            this.userEnabled = (i > 0);
            if (PemCore.isAndroid9) {
                VLog.v("PRA", "init mUserEnabe = " + this.userEnabled);
            }
            // The observer is registered only when the setting is in use (>= 0), and only once.
            if (i >= 0 && this.speedObserver == null) {
                SpeedSettingObserver speedSettingObserver = new SpeedSettingObserver(this.handler);
                PemCore.appContext.getContentResolver().registerContentObserver(Settings.Global.getUriFor("smart_network_speed_distribution"), false, speedSettingObserver);
                this.speedObserver = speedSettingObserver;
            }
        } catch (Exception e1) {
            // Any settings or resolver failure leaves the input features off rather than guessing.
            this.userEnabled = false;
            if (PemCore.isAndroid9) {
                VLog.e("PRA", "init mUserEnabe error:", e1);
            }
        }
    }

    /**
     * Each knob is written only when its value is above -2; the defaults of -10 leave the files
     * untouched. Example: mwlu 2000 runs "echo 2000 > /sys/block/mmcblk0/queue/wbt_lat_usec"
     * through runShellCmd.
     */
    private void applyWriteThrottle() {
        if (this.config.mwlu > -2) {
            this.runShellCmd(this.config.mwlu + " > /sys/block/mmcblk0/queue/wbt_lat_usec");
        }
        if (this.config.dwlu > -2) {
            this.runShellCmd(this.config.dwlu + " > /sys/block/dm-0/queue/wbt_lat_usec");
            this.runShellCmd(this.config.dwlu + " > /sys/block/dm-1/queue/wbt_lat_usec");
            this.runShellCmd(this.config.dwlu + " > /sys/block/dm-2/queue/wbt_lat_usec");
            this.runShellCmd(this.config.dwlu + " > /sys/block/dm-3/queue/wbt_lat_usec");
            this.runShellCmd(this.config.dwlu + " > /sys/block/dm-4/queue/wbt_lat_usec");
        }
        if (this.config.mbd > -2) {
            this.runShellCmd(this.config.mbd + " > /sys/block/mmcblk0/queue/max_bg_depth");
        }
    }

    /**
     * Builds the whole foreground uid list rather than a delta, so every call replaces the
     * previous list. Example: uids 10050 and 10061 give "#m,10050,10061"; an empty map sends "#m".
     * HashMap order is unspecified, so the uid order can vary.
     */
    private void pushUidList() {
        StringBuilder sb = new StringBuilder("#m");
        for (Map.Entry<Integer, PackageState> entry : this.fgUidPkgs.entrySet()) {
            PackageState value = entry.getValue();
            if (value == null) {
                continue;
            }
            sb.append(",");
            sb.append(value.appState.uid);
            if (PemCore.isAndroid9) {
                VLog.v("PRA", "setUidToKernel " + sb);
            }
        }
        PemUtils2.writeKernelCmd(sb.toString());
    }

    @Override
    public void noteUpdateConfig(boolean z, int i) {
        if ((i & 1) > 0) {
            this.handler.removeMessages(5);
            this.handler.sendEmptyMessageDelayed(5, 10000);
        }
        if ((i & 2) > 0) {
            this.handler.removeMessages(8);
            this.handler.sendEmptyMessageDelayed(8, 10000);
        }
        if ((i & 4) > 0) {
            this.handler.removeMessages(9);
            this.handler.sendEmptyMessageDelayed(9, 10000);
        }
        if ((i & 8) > 0) {
            this.handler.removeMessages(10);
            this.handler.sendEmptyMessageDelayed(10, 10000);
        }
        if ((i & 16) > 0) {
            this.handler.removeMessages(11);
            this.handler.sendEmptyMessageDelayed(11, 10000);
        }
        if ((i & 32) > 0) {
            this.handler.removeMessages(12);
            this.handler.sendEmptyMessageDelayed(12, 10000);
        }
        // Bit 64 follows an nrl change at once, without the delay: start the controller when its
        // conditions hold, otherwise stop it if running.
        if ((i & 64) > 0) {
            if (this.config.nrlEnabled && PemUtils2.lastIndex == -1 && PemUtils2.carModeSupported) {
                this.controller.init(this.handler.getLooper());
            } else if (this.controller.running) {
                this.controller.requestStop();
            }
        }
    }

    @Override
    public int parserConfig(String s, String s2, PackageState packageState, boolean b)
            throws IllegalArgumentException {
        if ("pri".equals(s)) {
            int intValue = Integer.valueOf(s2);
            if (packageState.processRecordState.groupState.fixPri != intValue) {
                packageState.processRecordState.groupState.fixPri = intValue;
                return b ? 2 : 0;
            }
        } else if (s.equals("check")) {
            // The value is a binary string and bit i sets checks[i] in sceneNames order. Example:
            // "010010" is 18, so Audio and FloatWindow become true and the rest false. It writes
            // through whatever array checks refers to, which starts as the shared
            // RaConfig.checkFlags.
            long longValue = Long.valueOf(s2, 2);
            String tag = "STATE_CHECK:" + packageState.packageName;
            for (int i = 0; i < 6; ++i) {
                packageState.processRecordState.groupState.checks[i] = ((1 << i & longValue) > 0L);
                if (PemCore.isAndroid9) {
                    tag = tag + ", " + sceneNames[i] + " = " + packageState.processRecordState.groupState.checks[i];
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("PRA", tag);
            }
        } else if (s.equals("allow_limit")) {
            packageState.appState.dr.groupCounter.allowLimit = (Integer.valueOf(s2) > 0);
        } else if (s.equals("allow_net_limit")) {
            // Sets the app-wide level directly; resetLimitState leaves levels 0 and 1 alone, so
            // values set here survive a type-list change.
            packageState.appState.dr.groupCounter.level = Integer.valueOf(s2);
        } else if (s.equals("delay")) {
            packageState.processRecordState.groupState.delayMs = Long.valueOf(s2);
        } else if (s.equals("call_perm")) {
            packageState.appState.dr.groupCounter.ioLimit = (Integer.valueOf(s2) > 0);
        } else if (s.equals("netfg")) {
            packageState.appState.dr.groupCounter.cpuEnable = (Integer.valueOf(s2) > 0);
        } else if (s.equals("netbg")) {
            packageState.appState.dr.groupCounter.netFg = (Integer.valueOf(s2) > 0);
        }
        return 0;
    }

    @Override
    public int parserGlobalConfig(String s, String s2, boolean b) throws IllegalArgumentException {
        // The three write-throttle knobs return the bit even when the value did not change.
        if ("mwlu".equals(s)) {
            this.config.mwlu = Integer.valueOf(s2);
            return b ? 1 : 0;
        }
        if ("dwlu".equals(s)) {
            this.config.dwlu = Integer.valueOf(s2);
            return b ? 1 : 0;
        }
        if ("mbd".equals(s)) {
            this.config.mbd = Integer.valueOf(s2);
            return b ? 1 : 0;
        }
        if ("run".equals(s)) {
            this.config.runEnabled = (Integer.valueOf(s2) > 0);
            return b ? 2 : 0;
        }
        if (s.equals("check")) {
            // Writes the shared checkFlags array in place, so every PidPolicy whose checks still
            // refers to it sees the new mask at once.
            long longValue = Long.valueOf(s2, 2);
            String tag = "STATE_CHECK";
            for (int i = 0; i < 6; ++i) {
                RaConfig.checkFlags[i] = ((1 << i & longValue) > 0L);
                if (PemCore.isAndroid9) {
                    tag = tag + ", " + sceneNames[i] + " = " + RaConfig.checkFlags[i];
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("PRA", tag);
            }
        } else if (s.equals("game_check")) {
            // Same binary mask format as "check", stored in gameFlags, the array onPackageChanged
            // swaps in for packages whose source order is 1000.
            long longValue = Long.valueOf(s2, 2);
            String tag = "GAME_CHECK";
            for (int i = 0; i < 6; ++i) {
                RaConfig.gameFlags[i] = ((1 << i & longValue) > 0L);
                if (PemCore.isAndroid9) {
                    tag = tag + ", " + sceneNames[i] + " = " + RaConfig.gameFlags[i];
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("PRA", tag);
            }
        } else if ("input_time_out".equals(s)) {
            this.config.inputTimeoutMs = Long.valueOf(s2);
        } else if ("touch_speed".equals(s)) {
            this.config.touchSpeed = Integer.valueOf(s2);
        } else if ("no_touch_speed".equals(s)) {
            this.config.noTouchSpeed = Integer.valueOf(s2);
        } else {
            if ("io_read".equals(s)) {
                int intValue = Integer.valueOf(s2);
                if (intValue != this.config.ioReadSpeed) {
                    this.config.ioReadSpeed = intValue;
                    return (b ? 4 : 0);
                }
            } else if ("io_write".equals(s)) {
                int intValue = Integer.valueOf(s2);
                if (intValue != this.config.ioWriteSpeed) {
                    this.config.ioWriteSpeed = intValue;
                    return (b ? 4 : 0);
                }
            } else if ("enableIO".equals(s)) {
                boolean io = Integer.valueOf(s2) > 0;
                if (io != this.config.ioEnabled) {
                    this.config.ioEnabled = io;
                    // limitEnabled is kept equal to netEnabled || ioEnabled at every change, as
                    // init does.
                    this.config.limitEnabled = (this.config.netEnabled || this.config.ioEnabled);
                    return (b ? 8 : 0);
                }
            } else if ("enableNet".equals(s)) {
                boolean net = Integer.valueOf(s2) > 0;
                if (net != this.config.netEnabled) {
                    this.config.netEnabled = net;
                    this.config.limitEnabled = (this.config.netEnabled || this.config.ioEnabled);
                    return (b ? 16 : 0);
                }
            } else if ("supType".equals(s)) {
                // parseIntList only appends unseen values and returns the same array when nothing
                // was added, so the reference comparison detects a change. Example: {3} with "3,5"
                // becomes a new {3,5} and returns 32; "3" alone returns the same array and 0.
                // Values are never removed this way.
                int[] array = this.parseIntList(this.config.supTypes, s2);
                if (array != this.config.supTypes) {
                    this.config.supTypes = array;
                    return (b ? 32 : 0);
                }
            } else if ("type".equals(s)) {
                int[] array = this.parseIntList(this.config.typeIds, s2);
                if (array != this.config.typeIds) {
                    this.config.typeIds = array;
                    return (b ? 32 : 0);
                }
            } else if ("secType".equals(s)) {
                int[] array = this.parseIntList(this.config.secTypes, s2);
                if (array != this.config.secTypes) {
                    this.config.secTypes = array;
                    return (b ? 32 : 0);
                }
            } else if ("nrl".equals(s)) {
                boolean nrlEnabled = Integer.valueOf(s2) > 0;
                if (nrlEnabled != this.config.nrlEnabled) {
                    this.config.nrlEnabled = nrlEnabled;
                    return (b ? 64 : 0);
                }
            }
        }
        return 0;
    }

    @Override
    public int parserConfig(String s, String s2, ProcessRecord processRecord, boolean b)
            throws IllegalArgumentException {
        if ("ppri".equals(s)) {
            int intValue = Integer.valueOf(s2);
            if (processRecord.groupStats.priority != intValue) {
                if (processRecord.groupStats.priority == -7) {
                    return 0;
                }
                processRecord.groupStats.priority = intValue;
                return b ? 2 : 0;
            }
        } else if ("flags".equals(s)) {
            int intValue = Integer.valueOf(s2);
            if (intValue == -7) {
                if (PemCore.noteQuickApp) {
                    processRecord.groupStats.priority = intValue;
                }
            } else if (intValue == -6) {
                processRecord.groupStats.priority = -1;
            }
        } else if ("flag".equals(s)) {
            processRecord.groupStats.flags = Integer.valueOf(s2);
        }
        return 0;
    }

    @Override
    public void start() {
        if (this.handler == null) {
            HandlerThread handlerThread = new HandlerThread("pem_ra");
            handlerThread.start();
            this.handler = new RaHandler(handlerThread.getLooper());
        }
        if (this.config.runEnabled) {
            this.handler.sendEmptyMessage(0);
        }
        this.handler.sendEmptyMessageDelayed(5, 3000);
        VLog.v("PRA", "RA start!");
    }

    @Override
    public void stop() {
        RaHandler raHandler = this.handler;
        VLog.v("PRA", "RA stop!");
    }

    /**
     * Runs as message 10 after enableIO changes. The user setting is re-read first, since
     * readUserEnabled may rewrite it when io becomes the only enabled feature. Enabling opens
     * missing io streams, rewrites speeds, empties the low cgroup and turns the switch on;
     * disabling turns the switch off and moves every throttled pid back.
     */
    private void checkIoEnable() {
        this.readUserEnabled();
        if (this.config.ioEnabled) {
            try {
                if (ioSwitch == null) {
                    ioSwitch = new FileOutputStream("/dev/vivo_io/low/iolimit.switching");
                }
                if (ioLowCgroup == null) {
                    ioLowCgroup = new FileOutputStream("/dev/vivo_io/low/cgroup.procs");
                }
                if (ioCgroup == null) {
                    ioCgroup = new FileOutputStream("/dev/vivo_io/cgroup.procs");
                }
                if (ioSwitch == null) {
                    this.config.ioEnabled = false;
                }
            } catch (Exception e1) {
                VLog.e("PRA", "checkIOEnable error:", e1);
                IoUtils.closeQuietly(ioSwitch);
                ioSwitch = null;
                IoUtils.closeQuietly(ioLowCgroup);
                ioLowCgroup = null;
                IoUtils.closeQuietly(ioCgroup);
                ioCgroup = null;
                this.config.ioEnabled = false;
                return;
            }
            this.writeIoSpeed();
            this.cleanIoCgroup();
            this.writeIoSwitch("1");
            // Io limiting needs input counts and app events, so both gates are opened.
            this.inputLimit = true;
            this.stateNotify = true;
        } else {
            this.writeIoSwitch("0");
            this.cleanIoCgroup();
        }
        if (PemCore.isAndroid9) {
            VLog.v("PRA", "checkIOEnable ok, mConfig.mIOLimit = " + this.config.ioEnabled);
        }
    }

    /**
     * The limit files are opened for each call and closed in finally; values are written as
     * decimal text, write limit first. A failure is logged, and the other stream is still closed.
     */
    private void writeIoSpeed() {
        FileOutputStream writeLimit = null;
        FileOutputStream readLimit = null;
        try {
            writeLimit = new FileOutputStream("/dev/vivo_io/low/iolimit.write_limit");
            readLimit = new FileOutputStream("/dev/vivo_io/low/iolimit.read_limit");
            if (PemCore.isAndroid9) {
                VLog.v("PRA",
                        "checkIOSpeed mIOWriteSpeed = "
                                + this.config.ioWriteSpeed
                                + ", mIOReadSpeed = "
                                + this.config.ioReadSpeed);
            }
            writeLimit.write(String.valueOf(this.config.ioWriteSpeed).getBytes());
            readLimit.write(String.valueOf(this.config.ioReadSpeed).getBytes());
        } catch (Exception e1) {
            VLog.e("PRA", "checkIOSpeed error:", e1);
        } finally {
            IoUtils.closeQuietly(writeLimit);
            IoUtils.closeQuietly(readLimit);
        }
    }

    /**
     * Runs as message 12 after a type list changes. Apps at level 0 or 1 keep their level. For
     * every other app each package with a source resets the level to -1 and asks markExempt again,
     * stopping at the first package that makes the app exempt (level 2). An app whose packages all
     * fail ends at -1.
     */
    private void resetLimitState() {
        for (StateBase.AppState baseApp : StateBase.AS.values()) {
            if (baseApp == null) {
                continue;
            }
            AppState appState = (AppState) baseApp;
            if (appState.dr.groupCounter.level == 0 || appState.dr.groupCounter.level == 1) {
                continue;
            }
            for (Map.Entry<String, StateBase.PackageState> entry : appState.serviceMap.entrySet()) {
                PackageState packageState = (PackageState) entry.getValue();
                if (packageState == null || packageState.source == null) {
                    continue;
                }
                appState.dr.groupCounter.level = -1;
                this.markExempt(packageState);
                if (appState.dr.groupCounter.level <= 0) {
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Runs as message 8 after a fixed priority changes. Values below -1, such as -7, are clamped
     * to -1 first. A process skips only when both it and its package had exactly -1 before the
     * clamp. Otherwise the order is: its own fixed tier, the package's fixed tier, the
     * fg/busy/idle tier for system packages, or a return to the root cgroup.
     */
    private void applyFixedPriorities() {
        for (StateBase.AppState baseApp : StateBase.AS.values()) {
            if (baseApp == null) {
                continue;
            }
            for (Map.Entry<String, StateBase.PackageState> entry : baseApp.serviceMap.entrySet()) {
                PackageState packageState = (PackageState) entry.getValue();
                if (packageState == null) {
                    continue;
                }
                // Taken before the clamp, so a package that held a value below -1 still has its
                // processes walked.
                boolean b = packageState.processRecordState.groupState.fixPri == -1;
                if (packageState.processRecordState.groupState.fixPri < -1) {
                    packageState.processRecordState.groupState.fixPri = -1;
                }
                for (Map.Entry<Integer, PidRecord> entry2 : packageState.pidMap.entrySet()) {
                    ProcessState processState = (ProcessState) entry2.getValue();
                    if (processState == null
                            || (processState.processRecord.groupStats.priority == -1 && b)) {
                        continue;
                    }
                    if (processState.processRecord.groupStats.priority < -1) {
                        processState.processRecord.groupStats.priority = -1;
                    }
                    if (processState.processRecord.groupStats.priority >= 0) {
                        this.setPidPolicy(processState, processState.processRecord.groupStats.priority);
                    } else if (packageState.processRecordState.groupState.fixPri >= 0) {
                        this.setPidPolicy(processState, packageState.processRecordState.groupState.fixPri);
                    } else if (processState.pkg.isSystem) {
                        if (this.isFgPkg(processState.pkg)) {
                            this.setPidPolicy(processState, 0);
                        } else if (this.isBgBusy(processState.pkg)) {
                            this.setPidPolicy(processState, 10);
                        } else {
                            this.setPidPolicy(processState, 100);
                        }
                    } else {
                        this.resetPidPriority(processState);
                    }
                }
            }
        }
    }

    /**
     * Runs from message 6 with arg1 1, that is from onTime. Clearing hasFgCallProcs first lets the
     * following setPidPolicy calls run without the tracking skip. System processes without flag
     * bit 0 are moved from tier 0 back to their computed tier, and the map is emptied in any case.
     */
    private void cleanFgCallProcesses() {
        this.hasFgCallProcs = false;
        if (PemCore.isAndroid9) {
            VLog.v("PRA", "cleanAllFgCallProcess");
        }
        if (this.fgCallProcs.size() > 0) {
            for (int i = 0; i < this.fgCallProcs.size(); ++i) {
                ProcessState processState = this.fgCallProcs.valueAt(i);
                if (processState != null
                        && (processState.processRecord.groupStats.flags & 0x1) <= 0
                        && processState.pkg.isSystem) {
                    if (this.isFgPkg(processState.pkg)) {
                        this.setPidPolicy(processState, 0);
                    } else if (this.isBgBusy(processState.pkg)) {
                        this.setPidPolicy(processState, 10);
                    } else {
                        this.setPidPolicy(processState, 100);
                    }
                }
            }
            this.fgCallProcs.clear();
        }
    }

    // Moves every pid of the low io cgroup back to the root io cgroup.
    private void cleanIoCgroup() {
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            // Without the root io stream there is nowhere to move the pids, so nothing is read.
            if (this.ioCgroup == null) {
                return;
            }
            fileInputStream = new FileInputStream("/dev/vivo_io/low/cgroup.procs");
            inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            // Each line of the low cgroup's procs file is one pid and is written back as a
            // separate write.
            while ((line = bufferedReader.readLine()) != null) {
                if (PemCore.isAndroid9) {
                    VLog.v("PRA", "cleanIOCgroup clean " + line);
                }
                this.ioCgroup.write(line.getBytes());
            }
        } catch (Exception ex) {
            VLog.e("PRA", "cleanIOCgroup:", ex);
        } finally {
            IoUtils.closeQuietly(bufferedReader);
            IoUtils.closeQuietly(inputStreamReader);
            IoUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * Sends "#w,0" with no uid, and runs when net limiting starts and on message 11.
     */
    private void cleanNetUid() {
        PemUtils2.writeKernelCmd("#w,0");
        if (PemCore.isAndroid9) {
            VLog.v("PRA", "cleanNetUid clean all uid, mConfig.mNetLimit = " + this.config.netEnabled);
        }
    }

    /**
     * Called when input starts (message 3) or the user setting turns on. Example at defaults with
     * fgState level 2: curSpeed becomes 500, and "#w,500" is sent only if at least one app is
     * limited and 500 differs from limitSpeed. Io throttling turns on only for a foreground app
     * with a positive level and only once.
     */
    private void refreshInputLimit() {
        if (this.config.netEnabled) {
            this.curSpeed = ((this.fgState == null || this.fgState.dr.groupCounter.level <= 0) ? 65535 : this.config.touchSpeed);
            if (this.limitCount > 0 && this.limitSpeed != this.curSpeed) {
                this.limitSpeed = this.curSpeed;
                PemUtils2.writeKernelCmd("#w," + this.limitSpeed);
                if (PemCore.isAndroid9) {
                    VLog.v("PRA", "write mTouchSpeed = " + this.limitSpeed);
                }
            }
        }
        if (this.config.ioEnabled && this.fgState != null && this.fgState.dr.groupCounter.level > 0 && !this.ioLimited) {
            this.writeIoSwitch("1");
            this.ioLimited = true;
        }
    }

    /**
     * Only apps at uid 10000 or above are handled; message 1 re-evaluates cpu tiers and limits for
     * the app, and the controller is told as well while it runs.
     */
    @Override
    public void onAppAdded2(StateBase.AppState baseApp) {
        if (baseApp.uid >= 10000) {
            if (this.stateNotify) {
                this.handler.sendMessage(this.handler.obtainMessage(1, baseApp));
            }
            if (this.controller.running) {
                this.controller.postAddMusicApp(baseApp);
            }
        }
    }

    @Override
    public void onAppRemoved2(StateBase.AppState baseApp) {
        if (baseApp.uid >= 10000) {
            if (this.stateNotify) {
                this.handler.sendMessage(this.handler.obtainMessage(1, baseApp));
            }
            if (this.controller.running) {
                this.controller.postRemoveMusicApp(baseApp);
            }
        }
    }

    @Override
    public void onAppAdded(StateBase.AppState baseApp) {
        if (this.stateNotify && baseApp.uid >= 10000) {
            this.handler.sendMessage(this.handler.obtainMessage(1, baseApp));
        }
    }

    @Override
    public void onAppRemoved(StateBase.AppState baseApp) {
        if (this.stateNotify && baseApp.uid >= 10000) {
            this.handler.sendMessage(this.handler.obtainMessage(1, baseApp));
        }
    }

    /**
     * Sets the app's level to 2 (exempt) on the first match: the source's order in supTypes, then
     * the source's level in typeIds, then matchesLevel against secTypes. With no match the level
     * is left as it was, so callers reset it to -1 first when a fresh answer is needed. Requires
     * packageState.source to be non-null.
     */
    private void markExempt(PackageState packageState) {
        int[] supTypes = this.config.supTypes;
        for (int i = 0; i < supTypes.length; ++i) {
            if (packageState.source.order == supTypes[i]) {
                packageState.appState.dr.groupCounter.level = 2;
                return;
            }
        }
        supTypes = this.config.typeIds;
        for (int j = 0; j < supTypes.length; ++j) {
            if (packageState.source.level == supTypes[j]) {
                packageState.appState.dr.groupCounter.level = 2;
                return;
            }
        }
        supTypes = this.config.secTypes;
        for (int k = 0; k < supTypes.length; ++k) {
            if (packageState.source.matchesLevel(supTypes[k])) {
                packageState.appState.dr.groupCounter.level = 2;
                return;
            }
        }
    }

    /**
     * Picks the cpu tier for each process of a package: its fixed priority when 0 or more, else
     * for system packages 0 when foreground, 10 when busy in background, a delayed 100 when
     * delayMs is positive, or 100 at once. Non-system packages without a fixed priority are not
     * moved here.
     */
    private void applyCpuPolicy(PackageState pkg) {
        if (PemCore.isAndroid9) {
            VLog.v("PRA",
                    "stateChange " + pkg.packageName + ", fixPri = " + pkg.processRecordState.groupState.fixPri + ", uid = " + pkg.appState.uid);
        }
        if (pkg.processRecordState.groupState.fixPri >= 0) {
            this.applyPkgPolicy(pkg, pkg.processRecordState.groupState.fixPri);
        } else if (pkg.isSystem) {
            if (this.isFgPkg(pkg)) {
                this.applyPkgPolicy(pkg, 0);
            } else if (this.isBgBusy(pkg)) {
                this.applyPkgPolicy(pkg, 10);
            } else if (pkg.processRecordState.groupState.delayMs > 0L) {
                this.dealDelaySetBg(pkg);
            } else {
                this.applyPkgPolicy(pkg, 100);
            }
        }
    }

    /**
     * Membership in fgUidPkgs changes only on a foreground transition, and the list is pushed only
     * then, while changeNetPolicy is called every time and skips a repeated tier itself.
     */
    private void applyNetPolicy(PackageState packageState) {
        int uid = packageState.appState.uid;
        if (this.isFgPkg(packageState)) {
            if (!this.fgUidPkgs.containsKey(uid)) {
                this.fgUidPkgs.put(uid, packageState);
                this.pushUidList();
            }
            this.changeNetPolicy(packageState, 0);
        } else {
            if (this.fgUidPkgs.containsKey(uid)) {
                this.fgUidPkgs.remove(uid);
                this.pushUidList();
            }
            this.changeNetPolicy(packageState, 100);
        }
    }

    @Override
    public void onAppForeground(StateBase.AppState baseApp) {
        if (this.stateNotify && baseApp.uid >= 10000) {
            this.handler.sendMessage(this.handler.obtainMessage(1, baseApp));
        }
    }

    @Override
    public void onAppBackground(StateBase.AppState baseApp) {
        if (this.stateNotify && baseApp.uid >= 10000) {
            this.handler.sendMessage(this.handler.obtainMessage(1, baseApp));
        }
    }

    /**
     * Message 6 carries State.MAIN_PKG and State.ANOH_PKG with arg1 0, so process start re-runs
     * the cpu and network policy for that pair but never switchPkg.
     */
    @Override
    public void onProcStart(int pid) {
        if (this.controller.running) {
            this.controller.requestRefresh();
        }
        if (this.pkgPolicyEnabled) {
            this.handler.sendMessage(this.handler.obtainMessage(6, new StatePair(State.MAIN_PKG, State.ANOH_PKG)));
        }
    }

    /**
     * Writes the raw text with no newline; a null switch only logs, and a failing write is logged
     * and not retried.
     */
    private void writeIoSwitch(String s) {
        try {
            if (this.ioSwitch != null) {
                this.ioSwitch.write(s.getBytes());
            }
            if (PemCore.isAndroid9) {
                VLog.v("PRA", "enableIOLimit " + s);
            }
        } catch (Exception ex) {
            VLog.e("PRA", "enableIOLimit error:", ex);
        }
    }

    @Override
    public void onProcStop(int pid) {
        if (this.controller.running) {
            this.controller.requestRefresh();
        }
        if (this.pkgPolicyEnabled) {
            this.handler.sendMessage(this.handler.obtainMessage(6, new StatePair(State.MAIN_PKG, State.ANOH_PKG)));
        }
    }

    /**
     * obtainMessage(1, 1, 1, appState) sets arg1 to 1, which is the path that gives
     * applyLimitByLevel limitMode 1; every other message 1 carries arg1 0.
     */
    @Override
    public void onAppRemoved(AppState appState) {
        if (appState.uid >= 10000) {
            if (this.stateNotify) {
                this.handler.sendMessage(this.handler.obtainMessage(1, 1, 1, appState));
            }
            if (this.controller.running) {
                this.controller.postRemoveApp(appState);
            }
        }
    }

    /**
     * Swaps the package's checks array by identity. When the pair's orders differ and the source
     * order is not 1000, a package on gameFlags goes back to checkFlags and the method returns. A
     * package on checkFlags whose source order is 1000 moves to gameFlags. Afterwards an app still
     * at level below 0 gets another markExempt check.
     */
    @Override
    public void onPackageChanged(StateBase.PackageState baseState, PidPair pidPair) {
        PackageState others = (PackageState) baseState;
        if (pidPair != null && pidPair.second.order != pidPair.first.order && others.source.order != 1000) {
            PidPolicy pidPolicy = others.processRecordState.groupState;
            if (pidPolicy.checks == RaConfig.gameFlags) {
                pidPolicy.checks = RaConfig.checkFlags;
                return;
            }
        }
        PidPolicy pidPolicy = others.processRecordState.groupState;
        if (pidPolicy.checks == RaConfig.checkFlags && others.source.order == 1000) {
            pidPolicy.checks = RaConfig.gameFlags;
        }
        if (others.appState.dr.groupCounter.level < 0) {
            this.markExempt(others);
        }
    }

    /**
     * Undoes addLimit for an app that is limited: decrements limitCount, sends "#w,0,<uid>" when
     * net limiting is on, and moves its pids back to the root io cgroup when io limiting is on. An
     * app that is not limited is left alone, so repeated calls are harmless.
     */
    private void removeLimit(AppState appState) {
        if (appState.dr.groupCounter.limited) {
            --this.limitCount;
            appState.dr.groupCounter.limited = false;
            if (this.config.netEnabled) {
                String cmd = "#w,0," + appState.uid;
                PemUtils2.writeKernelCmd(cmd);
                if (PemCore.isAndroid9) {
                    VLog.v("PRA",
                            "remove limit uid = "
                                    + appState.uid
                                    + ", name = "
                                    + appState.packageName
                                    + ", cmd = "
                                    + cmd);
                }
            }
            if (this.config.ioEnabled) {
                this.writeIoPids(appState, ioCgroup, "to remove limit,");
            }
        }
    }

    /**
     * When the package shares the app's pid map, app-wide counters decide; otherwise the package's
     * own level and typeId decide. stateFlags[4] > 0 alone means foreground, while fgCount or
     * typeId count only if checks[4] is set.
     */
    private boolean isFgPkg(PackageState pkg) {
        if (pkg.pidMap == pkg.appState.pidMap) {
            return (pkg.appState.stateFlags[4] > 0) || (pkg.appState.floatWinCount > 0 && pkg.processRecordState.groupState.checks[4]);
        }
        return pkg.level > 0 || (pkg.typeId > 0 && pkg.processRecordState.groupState.checks[4]);
    }

    /**
     * Nothing below 10000 is busy. Slot i of stateFlags counts only when checks[i] is set, in
     * sceneNames order, with downloading tied to index 5.
     */
    private boolean isBgBusy(PackageState packageState) {
        // The check masks of RaConfig start all false, so until a "check" key is parsed no scene
        // makes a package busy.
        if (packageState.appState.uid < 10000) {
            return false;
        }
        if ((packageState.appState.stateFlags[1] > 0 && packageState.processRecordState.groupState.checks[1])
                || (packageState.appState.stateFlags[2] > 0 && packageState.processRecordState.groupState.checks[2])
                || (packageState.appState.stateFlags[0] > 0 && packageState.processRecordState.groupState.checks[0])
                || (packageState.appState.stateFlags[3] > 0 && packageState.processRecordState.groupState.checks[3])
                || (packageState.appState.downloading && packageState.processRecordState.groupState.checks[5])) {
            return true;
        }
        return false;
    }

    /**
     * Both enter and exit post message 7, which re-runs the cpu and network policy for that single
     * package.
     */
    @Override
    public void onIntStateEnter(PackageState packageState, int n, int n2) {
        if (this.fgProcEnabled) {
            this.handler.sendMessage(this.handler.obtainMessage(7, packageState));
        }
    }

    private void applyCpuPolicyForApp(AppState appState) {
        for (Map.Entry<String, StateBase.PackageState> entry : appState.serviceMap.entrySet()) {
            PackageState packageState = (PackageState) entry.getValue();
            if (packageState == null) {
                continue;
            }
            this.applyCpuPolicy(packageState);
        }
    }

    /**
     * cmd is prefixed with "echo " and run through PemCore.dmServiceProxy, so it must be a
     * redirection such as "2000 > path"; failures are only logged.
     */
    private void runShellCmd(String cmd) {
        try {
            PemCore.dmServiceProxy.runShell("echo " + cmd);
            if (PemCore.isAndroid9) {
                VLog.v("PRA", "runShell, cmd = " + cmd);
            }
        } catch (Exception e1) {
            VLog.e("PRA", cmd + ", runShell error:", e1);
        }
    }

    @Override
    public void onEvent(int i) {
        if (PemCore.isAndroid9) {
            VLog.v("PRA", "noteCarModeChanged to: " + i);
        }
        // The event value travels in arg1, but message 15 decides from PemUtils2.lastIndex and
        // carModeSupported instead.
        if (this.pkgPolicyEnabled) {
            Handler handler = this.handler;
            handler.sendMessage(handler.obtainMessage(15, i, 0));
        }
    }

    @Override
    public void onAppStarted(StateBase.AppState baseApp) {
        if (this.stateNotify && baseApp.uid >= 10000) {
            this.handler.sendMessage(this.handler.obtainMessage(1, baseApp));
        }
    }

    /**
     * limitMode 1 comes only from onAppStateAdded (arg1 1). A limited app there is parked in
     * pendingLimitApps while a foreground app with level > 0 is active, and switchPkg releases it
     * later. Other calls limit only a downloading app with no activity in stateFlags slots 4, 1
     * and 0.
     */
    private void applyLimitByLevel(AppState appState, int limitMode) {
        if (limitMode == 1) {
            // Example: a limited app is removed while fgState has level 2; it is parked, and the
            // next switchPkg releases it unless it is still downloading.
            if (appState.dr.groupCounter.limited && this.fgState != null && this.fgState.dr.groupCounter.level > 0) {
                this.pendingLimitApps.put(appState.uid, appState);
            } else {
                this.removeLimit(appState);
            }
        } else if (appState.downloading && appState.stateFlags[4] <= 0 && appState.stateFlags[1] <= 0 && appState.stateFlags[0] <= 0) {
            this.addLimit(appState);
        } else {
            this.removeLimit(appState);
        }
    }

    /**
     * Applies pri to every process of the package, but a process's own fixed priority (0 or more)
     * wins. Processes tracked in fgCallProcs and apps flagged fgCall are skipped so that a
     * foreground call keeps them where applyFgCallPolicy put them.
     */
    private void applyPkgPolicy(PackageState pkg, int pri) {
        for (Map.Entry<Integer, PidRecord> entry : pkg.pidMap.entrySet()) {
            ProcessState processState = (ProcessState) entry.getValue();
            if (processState == null) {
                continue;
            }
            if ((this.hasFgCallProcs && this.fgCallProcs.get(processState.pid) != null)
                    || processState.pkg.appState.dr.groupCounter.fgCall) {
                continue;
            }
            if (processState.processRecord.groupStats.priority < 0) {
                this.setPidPolicy(processState, pri);
            } else {
                if (PemCore.isAndroid9) {
                    VLog.v("PRA",
                            "setPolicy "
                                    + processState.label
                                    + ", pid = "
                                    + processState.pid
                                    + ", fixPri = "
                                    + processState.processRecord.groupStats.priority);
                }
                this.setPidPolicy(processState, processState.processRecord.groupStats.priority);
            }
        }
    }

    @Override
    public void onAppStopped(StateBase.AppState baseApp) {
        if (this.stateNotify && baseApp.uid >= 10000) {
            this.handler.sendMessage(this.handler.obtainMessage(1, baseApp));
        }
    }

    /**
     * onTime is the only sender of message 6 with arg1 1, so switchPkg and the fg-call cleanup run
     * at each tick for State.CPKG and State.PPKG.
     */
    @Override
    public void onTime(long l) {
        if (this.pkgPolicyEnabled) {
            this.handler.sendMessage(this.handler.obtainMessage(6, 1, 1, new StatePair(State.CPKG, State.PPKG)));
        }
        if (this.controller.running) {
            this.controller.requestRefresh();
        }
    }

    /**
     * Moves a process back to the root cpu cgroup and records -1, the same value every
     * FixedPriority starts with, so a process never placed is not written.
     */
    private void resetPidPriority(ProcessState processState) {
        FixedPriority fixedPriority = processState.runtimeState.statsHolder;
        if (fixedPriority.priority == -1) {
            return;
        }
        fixedPriority.priority = -1;
        if (PemCore.isAndroid9) {
            VLog.v("PRA", "setPolicyToDef " + processState.label + ", pid = " + processState.pid + ", pri = -1");
        }
        try {
            this.rootCgroup.write(String.valueOf(processState.pid).getBytes());
        } catch (Exception ex) {
            VLog.e("PRA", "setPolicyToDef error:", ex);
        }
    }

    /**
     * Only records with bgTime 0 or less trigger message 1; the controller gets every record for
     * uids of 10000 and above.
     */
    @Override
    public void onRecordUpdated(AppState appState, long n) {
        if (appState.uid >= 10000) {
            if (this.stateNotify && appState.bgTime <= 0L) {
                this.handler.sendMessage(this.handler.obtainMessage(1, appState));
            }
            if (this.controller.running) {
                this.controller.postAddApp(appState, n);
            }
        }
    }

    /**
     * An app is limited at most once, counted in limitCount, and never when exempt or when
     * allowLimit is false. init clears allowLimit for apps below 10000. Example at the default
     * touch speed for uid 10123: "#w,500,10123".
     */
    private void addLimit(AppState appState) {
        // Net limiting pins limitSpeed to the current speed when the first uid is added, so later
        // speed updates compare against it.
        if (!appState.dr.groupCounter.limited && !appState.exempt && appState.dr.groupCounter.allowLimit) {
            ++this.limitCount;
            appState.dr.groupCounter.limited = true;
            if (this.config.netEnabled) {
                this.limitSpeed = this.curSpeed;
                String cmd = "#w," + this.limitSpeed + "," + appState.uid;
                PemUtils2.writeKernelCmd(cmd);
                if (PemCore.isAndroid9) {
                    VLog.v("PRA",
                            "limit uid = "
                                    + appState.uid
                                    + ", name = "
                                    + appState.packageName
                                    + ", cmd = "
                                    + cmd
                                    + ", mCurLimitSpeed = "
                                    + this.limitSpeed);
                }
            }
            if (this.config.ioEnabled) {
                // Moving the app's pids into the low io cgroup is what throttles them once the
                // switch is on.
                this.writeIoPids(appState, ioLowCgroup, "to limit,");
            }
        }
    }

    /**
     * pkg.totalTime is compared with elapsedRealtime as a timestamp. Example: delayMs 5000 and
     * totalTime 2000 ms ago give delta 2000, so message 14 is posted for 3000 ms later; it re-runs
     * applyCpuPolicy, which moves the package to 100 only if it is by then neither foreground nor
     * busy.
     */
    private void dealDelaySetBg(PackageState pkg) {
        PidPolicy pidPolicy = pkg.processRecordState.groupState;
        long delta = SystemClock.elapsedRealtime() - pkg.totalTime;
        if (delta >= pidPolicy.delayMs) {
            this.applyPkgPolicy(pkg, 100);
        } else {
            if (PemCore.isAndroid9) {
                VLog.v("PRA",
                        "dealDelaySetBg for "
                                + pkg.packageName
                                + ", uid = "
                                + pkg.appState.uid
                                + ", delay = "
                                + pidPolicy.delayMs);
            }
            Handler handler = this.handler;
            handler.sendMessageDelayed(handler.obtainMessage(14, pkg), pidPolicy.delayMs - delta);
        }
    }

    /**
     * The same per-package steps as applyNetPolicy for both sides of a pair, with the uid list
     * pushed at most once when either side changed membership.
     */
    private void applyNetPolicyForPair(StatePair pair) {
        boolean changed = false;
        if (pair.fromState != null) {
            if (this.isFgPkg(pair.fromState)) {
                if (!this.fgUidPkgs.containsKey(pair.fromState.appState.uid)) {
                    this.fgUidPkgs.put(pair.fromState.appState.uid, pair.fromState);
                    changed = true;
                }
                this.changeNetPolicy(pair.fromState, 0);
            } else {
                if (this.fgUidPkgs.containsKey(pair.fromState.appState.uid)) {
                    this.fgUidPkgs.remove(pair.fromState.appState.uid);
                    changed = true;
                }
                this.changeNetPolicy(pair.fromState, 100);
            }
        }
        if (pair.toState != null) {
            if (this.isFgPkg(pair.toState)) {
                if (!this.fgUidPkgs.containsKey(pair.toState.appState.uid)) {
                    this.fgUidPkgs.put(pair.toState.appState.uid, pair.toState);
                    changed = true;
                }
                this.changeNetPolicy(pair.toState, 0);
            } else {
                if (this.fgUidPkgs.containsKey(pair.toState.appState.uid)) {
                    this.fgUidPkgs.remove(pair.toState.appState.uid);
                    changed = true;
                }
                this.changeNetPolicy(pair.toState, 100);
            }
        }
        if (changed) {
            this.pushUidList();
        }
    }

    /**
     * Message 2 places a newly used process using the same priority order as applyFixedPriorities
     * and adds it to the network foreground cgroup when its package is foreground.
     */
    @Override
    public void onUsageStart(ProcessState processState) {
        if (this.fgProcEnabled) {
            this.handler.sendMessage(this.handler.obtainMessage(2, processState));
        }
    }

    @Override
    public void onIntStateExit(PackageState packageState, int n, int n2) {
        if (this.fgProcEnabled) {
            this.handler.sendMessage(this.handler.obtainMessage(7, packageState));
        }
    }

    @Override
    public void onProcUsage(ProcessState processState, int n) {
        if (PemCore.isAndroid9) {
            VLog.v("PRA", "noteFgCallProcess, pid = " + processState.pid + ", name = " + processState.label + ", state = " + n);
        }
        // Only processes without their own fixed tier are handed to the fg-call logic, and only
        // while cpu priority is on.
        if (this.config.cpuPriEnabled && processState.processRecord.groupStats.priority < 0) {
            this.handler.sendMessage(this.handler.obtainMessage(13, n, 0, processState));
        }
    }

    /**
     * statsHolder.priority caches the last tier written, so repeating a tier costs no write.
     * Processes labelled dex2oat and apps flagged fgCall are never moved. Example: pri 10 writes
     * the pid to rbg, while 100 or any other value except 0 and 10 goes to bg.
     */
    private void setPidPolicy(ProcessState processState, int pri) {
        if (processState.runtimeState.statsHolder.priority != pri) {
            if (!"dex2oat".equals(processState.label)) {
                if (!processState.pkg.appState.dr.groupCounter.fgCall) {
                    processState.runtimeState.statsHolder.priority = pri;
                    if (PemCore.isAndroid9) {
                        VLog.v("PRA",
                                "setPolicy "
                                        + processState.label
                                        + ", pid = "
                                        + processState.pid
                                        + ", pri = "
                                        + pri);
                    }
                    try {
                        if (pri == 0) {
                            this.fgCgroup.write(String.valueOf(processState.pid).getBytes());
                        } else if (pri == 10) {
                            this.rbgCgroup.write(String.valueOf(processState.pid).getBytes());
                        } else {
                            this.bgCgroup.write(String.valueOf(processState.pid).getBytes());
                        }
                    } catch (IOException ex) {
                        String message = ex.getMessage();
                        // The kernel reports a pid that has already exited this way, so the
                        // process is dropped through PemUtils2.removeProcess instead of being
                        // retried.
                        if (message != null && message.indexOf("No such process") > 0) {
                            PemUtils2.removeProcess(processState);
                            if (PemCore.isAndroid9) {
                                VLog.e("PRA",
                                        "setPolicy error, because cannot find "
                                                + processState.label
                                                + ", pid = "
                                                + processState.pid);
                            }
                        } else {
                            VLog.e("PRA", "setPolicy error:" + message);
                        }
                    } catch (Exception ex) {
                        VLog.e("PRA", "setPolicy error:", ex);
                    }
                }
            }
        }
    }

    @Override
    public void onStateSwap(PackageState packageState, PackageState packageState2) {
        // Swaps post arg1 0, so only the cpu and network policies run for the pair, not switchPkg.
        if (this.pkgPolicyEnabled) {
            this.handler.sendMessage(this.handler.obtainMessage(6, new StatePair(packageState, packageState2)));
        }
    }

    @Override
    public void onUsageStop(ProcessState processState) {
    }

    /**
     * Score 1 starts or extends a burst: the sequence always advances, but message 3 is posted
     * only on the first count and only when the user setting is on. Score 2 posts a timeout tagged
     * with the current sequence. Example: a count at seq 1, a score 2 posting seq 1 for 4000 ms,
     * and a new count raising seq to 2 before then make that timeout a no-op.
     */
    @Override
    public void onCountSet(int score) {
        if (this.inputLimit) {
            if (score == 1) {
                ++this.inputSeq;
                if (!this.inputing) {
                    this.inputing = true;
                    inputEnabled = (this.inputing && this.userEnabled);
                    if (inputEnabled) {
                        this.handler.sendMessage(this.handler.obtainMessage(3, score, 0));
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("PRA", "input, mInputing = true, mInputEnable = " + inputEnabled);
                    }
                }
            } else if (score == 2) {
                this.handler.sendMessageDelayed(this.handler.obtainMessage(4, this.inputSeq, 0), this.config.inputTimeoutMs);
            }
        }
    }

    /**
     * n above 0 tracks the process and puts it on tier 0; above 1 it also flags the whole app
     * fgCall first, and setPidPolicy then leaves that app's processes alone. n of 0 or less
     * recomputes the system tier before the flag is touched, clears fgCall only when n is
     * negative, and stops tracking the pid.
     */
    private void applyFgCallPolicy(ProcessState processState, int n) {
        // A package with a fixed priority keeps it; foreground calls do not override it.
        if (processState.pkg.processRecordState.groupState.fixPri >= 0) {
            return;
        }
        if (n > 1 && !processState.pkg.appState.dr.groupCounter.fgCall) {
            processState.pkg.appState.dr.groupCounter.fgCall = true;
        }
        if (n > 0) {
            this.hasFgCallProcs = true;
            this.fgCallProcs.put(processState.pid, processState);
            if (processState.runtimeState.statsHolder.priority != 0) {
                this.setPidPolicy(processState, 0);
            }
        } else {
            if (processState.pkg.isSystem) {
                if (this.isFgPkg(processState.pkg)) {
                    this.setPidPolicy(processState, 0);
                } else if (this.isBgBusy(processState.pkg)) {
                    this.setPidPolicy(processState, 10);
                } else {
                    this.setPidPolicy(processState, 100);
                }
            }
            if (processState.pkg.appState.dr.groupCounter.fgCall && n < 0) {
                processState.pkg.appState.dr.groupCounter.fgCall = false;
            }
            this.fgCallProcs.remove(processState.pid);
            if (this.fgCallProcs.size() == 0) {
                this.hasFgCallProcs = false;
            }
        }
    }

    /**
     * Writes every pid of an app at uid 10000 or above into the given io cgroup, one write per
     * pid; smaller uids and null apps are ignored, and s only prefixes the log line.
     */
    private void writeIoPids(AppState appState, FileOutputStream fileOutputStream, String s) {
        if (appState != null) {
            if (appState.uid >= 10000) {
                if (PemCore.isAndroid9) {
                    VLog.v("PRA", s + " setIOLimit uid = " + appState.uid);
                }
                for (Map.Entry<Integer, PidRecord> entry : appState.pidMap.entrySet()) {
                    ProcessState processState = (ProcessState) entry.getValue();
                    if (processState == null) {
                        continue;
                    }
                    try {
                        fileOutputStream.write(String.valueOf(processState.pid).getBytes());
                        if (PemCore.isAndroid9) {
                            VLog.v("PRA", "setIOLimit write pid = " + processState.pid);
                        }
                    } catch (IOException ex) {
                        String message = ex.getMessage();
                        if (message != null && message.indexOf("No such process") > 0) {
                            PemUtils2.removeProcess(processState);
                            if (PemCore.isAndroid9) {
                                VLog.e("PRA",
                                        "setIOLimit error, because cannot find "
                                                + processState.label
                                                + ", pid = "
                                                + processState.pid);
                            }
                        } else {
                            VLog.e("PRA", "setIOLimit error:" + message);
                        }
                    } catch (Exception ex) {
                        VLog.e("PRA", "setPolicy error:", ex);
                    }
                }
            }
        }
    }

    /**
     * Adds one process to the network foreground cgroup without touching netPri, so
     * changeNetPolicy still sees the package's previous value.
     */
    private void writeNetFgPid(ProcessState processState) {
        FileOutputStream netFgProcs = this.netFgProcs;
        if (netFgProcs == null) {
            return;
        }
        try {
            netFgProcs.write(String.valueOf(processState.pid).getBytes());
        } catch (Exception ex) {
            VLog.e("PRA", "setNetFgPolicy error:", ex);
        }
    }

    /**
     * netPri caches the last tier and is updated for every package, but pids are written only for
     * system packages: tier 0 goes to netFgProcs and any other tier to netProcs. Nothing is
     * recorded while netFgProcs is null.
     */
    private void changeNetPolicy(PackageState packageState, int itf) {
        PidPolicy pidPolicy = packageState.processRecordState.groupState;
        if (pidPolicy.netPri != itf) {
            FileOutputStream fileOutputStream = this.netProcs;
            if (this.netFgProcs == null) {
                return;
            }
            pidPolicy.netPri = itf;
            if (packageState.isSystem) {
                if (itf == 0) {
                    fileOutputStream = this.netFgProcs;
                }
                for (Map.Entry<Integer, PidRecord> entry : packageState.pidMap.entrySet()) {
                    ProcessState processState = (ProcessState) entry.getValue();
                    if (processState == null) {
                        continue;
                    }
                    try {
                        fileOutputStream.write(String.valueOf(processState.pid).getBytes());
                    } catch (IOException ex) {
                        String message = ex.getMessage();
                        if (message != null && message.indexOf("No such process") > 0) {
                            PemUtils2.removeProcess(processState);
                            if (PemCore.isAndroid9) {
                                VLog.e("PRA",
                                        "changeNetPolicy error because cannot find "
                                                + processState.label
                                                + ", pid = "
                                                + processState.pid);
                            }
                        } else {
                            VLog.e("PRA", "changeNetPolicy error:" + message);
                        }
                    } catch (Exception ex) {
                        VLog.e("PRA", "changeNetPolicy error:", ex);
                    }
                }
            }
        }
    }

    /**
     * A side whose app has stateFlags[4] > 0 is never limited here, and fromState in that case
     * becomes fgState. A side that is downloading with no activity in slots 1 and 0 is limited.
     */
    private void switchPkg(StatePair pair) {
        if (pair.fromState != null) {
            if (pair.fromState.appState.stateFlags[4] > 0) {
                this.removeLimit(pair.fromState.appState);
                // Only the from side can become fgState. Example: input active and the new
                // foreground app at level 1 give curSpeed 500 at defaults; level 0 gives 65535; no
                // input gives noTouchSpeed.
                this.fgState = pair.fromState.appState;
                this.curSpeed = (inputEnabled ? ((this.fgState.dr.groupCounter.level > 0) ? this.config.touchSpeed : 65535) : this.config.noTouchSpeed);
                if (this.config.ioEnabled) {
                    if (this.fgState.dr.groupCounter.level > 0) {
                        if (!this.ioLimited && inputEnabled) {
                            this.writeIoSwitch("1");
                            this.ioLimited = true;
                        }
                    } else if (this.ioLimited) {
                        this.writeIoSwitch("0");
                        this.ioLimited = false;
                    }
                }
            } else if (pair.fromState.appState.downloading && pair.fromState.appState.stateFlags[1] <= 0 && pair.fromState.appState.stateFlags[0] <= 0) {
                this.addLimit(pair.fromState.appState);
            }
        }
        if (pair.toState != null) {
            if (pair.toState.appState.stateFlags[4] > 0) {
                this.removeLimit(pair.toState.appState);
            } else if (pair.toState.appState.downloading && pair.toState.appState.stateFlags[1] <= 0 && pair.toState.appState.stateFlags[0] <= 0) {
                this.addLimit(pair.toState.appState);
            }
        }
        // Parked apps that stopped downloading lose their limit; the map is emptied either way, so
        // apps still downloading stay limited and are no longer parked.
        if (this.pendingLimitApps.size() > 0) {
            for (int i = 0; i < this.pendingLimitApps.size(); ++i) {
                AppState appState = this.pendingLimitApps.valueAt(i);
                if (appState != null && !appState.downloading) {
                    this.removeLimit(appState);
                }
            }
            this.pendingLimitApps.clear();
        }
        // One global speed command per switch, sent only if a uid is limited and the speed
        // changed.
        if (this.limitCount > 0 && this.limitSpeed != this.curSpeed) {
            this.limitSpeed = this.curSpeed;
            PemUtils2.writeKernelCmd("#w," + this.limitSpeed);
            if (PemCore.isAndroid9) {
                VLog.v("PRA", "swithPkg, write mCurLimitSpeed = " + this.limitSpeed);
            }
        }
    }

    /**
     * Returns the input array itself when val is already present, otherwise a copy one longer with
     * val appended; parserGlobalConfig relies on that reference to see whether anything changed.
     */
    private int[] addToArray(int[] inputArray, int val) {
        for (int i = 0; i < inputArray.length; ++i) {
            if (inputArray[i] == val) {
                return inputArray;
            }
        }
        int[] tempArray = new int[inputArray.length + 1];
        for (int i = 0; i < inputArray.length; ++i) {
            tempArray[i] = inputArray[i];
        }
        tempArray[inputArray.length] = val;
        return tempArray;
    }

    /**
     * A null string returns the list unchanged; each comma-separated token must be a decimal int
     * or Integer.valueOf throws.
     */
    private int[] parseIntList(int[] list, String s) {
        if (s == null) {
            return list;
        }
        String[] split = s.split(",");
        for (int j = 0; j < split.length; ++j) {
            list = this.addToArray(list, Integer.valueOf(split[j]));
        }
        return list;
    }

    @Override
    public void onCountCleared(int pid) {
    }

    @Override
    public String getTag() {
        return "ra";
    }

    public static class PriorityPolicy {
        public int priority = -1;
        public int flags = 0;
    }

    /**
     * Held per process as runtimeState.statsHolder; it records the cpu tier last written, with -1
     * for the root cgroup or none.
     */
    public static class FixedPriority {
        public int priority = -1;
    }

    /**
     * fixPri below 0 means no fixed priority; netPri caches the last network tier; delayMs above 0
     * makes applyCpuPolicy delay the move to tier 100. checks starts as a reference to the shared
     * static checkFlags, not a copy, which lets onPackageChanged swap it by identity.
     */
    public static class PidPolicy {
        public int fixPri = -1;
        public int netPri = -1;
        public long delayMs = -1L;
        public boolean[] checks;
        public boolean foreground = false;
        public boolean background = false;

        public PidPolicy() {
            this.checks = RaConfig.checkFlags;
        }
    }

    /**
     * Per-app flags: limited counts toward limitCount, allowLimit must be true for addLimit, level
     * above 0 selects the touch speed and 2 marks an exempt app, fgCall freezes the app's cpu
     * tier.
     */
    public static class PolicyFlags {
        public boolean limited = false;
        public boolean allowLimit = true;
        public int level = -1;
        public boolean fgCall = false;
        public boolean ioLimit = false;
        public boolean netFg = false;
        public boolean cpuEnable = false;
    }

    /**
     * Two packages whose policies a message re-evaluates; either may be null and is then skipped.
     */
    private static class StatePair {
        public PackageState fromState;
        public PackageState toState;

        public StatePair(final PackageState a, final PackageState b) {
            this.fromState = a;
            this.toState = b;
        }
    }

    /**
     * The mask arrays are static and shared by every instance; the other fields are per instance.
     * Negative throttle knobs of -2 or less are not written, and the speed fields are sent as
     * plain decimal values.
     */
    public static class RaConfig {
        public static boolean[] checkFlags = new boolean[6];
        public static boolean[] gameFlags = new boolean[6];
        public boolean runEnabled = true;
        public boolean limitEnabled = false;
        public boolean ioEnabled = false;
        public boolean netEnabled = false;
        public boolean cpuPriEnabled = true;
        public boolean netPriEnabled = true;
        public int mwlu = -10;
        public int dwlu = -10;
        public int mbd = -10;
        public int touchSpeed = 500;
        public int noTouchSpeed = 65535;
        public int ioReadSpeed = 10485760;
        public int ioWriteSpeed = 3145728;
        public long inputTimeoutMs = 4000;
        private int[] supTypes = new int[0];
        private int[] typeIds = new int[0];
        private int[] secTypes = new int[0];
        private boolean nrlEnabled = false;
    }

    private final class RaHandler extends Handler {
        public RaHandler(final Looper looper) {
            // The third argument makes the handler's messages asynchronous; the handler must run
            // on a single looper thread because the policy state has no locking.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(final Message message) {
            switch (message.what) {
                case 0: {
                    ResourceAdjuster.this.init();
                    break;
                }
                // Message numbers: 0 init, 5 throttle knobs, 8 fixed priorities, 9 io speeds, 10
                // io enable, 11 net limit restart, 12 exempt recompute, 14 delayed background, 6
                // pair change, 7 single package, 1 app change, 2 process start of use, 13
                // foreground call, 15 car mode, 3 input start and 4 input timeout.
                case 5: {
                    ResourceAdjuster.this.applyWriteThrottle();
                    break;
                }
                case 8: {
                    if (ResourceAdjuster.this.config.cpuPriEnabled) {
                        ResourceAdjuster.this.applyFixedPriorities();
                        break;
                    }
                    break;
                }
                case 9: {
                    if (ResourceAdjuster.this.config.ioEnabled) {
                        ResourceAdjuster.this.writeIoSpeed();
                        break;
                    }
                    break;
                }
                case 10: {
                    ResourceAdjuster.this.checkIoEnable();
                    break;
                }
                // Net enable changed: opens the gates when limits are now on (they are never
                // closed here), re-reads the user setting and sends the no-uid command.
                case 11: {
                    if (ResourceAdjuster.this.config.limitEnabled) {
                        ResourceAdjuster.this.inputLimit = true;
                        ResourceAdjuster.this.stateNotify = true;
                    }
                    ResourceAdjuster.this.readUserEnabled();
                    ResourceAdjuster.this.cleanNetUid();
                    break;
                }
                case 12: {
                    ResourceAdjuster.this.resetLimitState();
                    break;
                }
                case 14: {
                    if (ResourceAdjuster.this.config.cpuPriEnabled) {
                        final PackageState packageState = (PackageState) message.obj;
                        if (PemCore.isAndroid9) {
                            VLog.v("PRA", "MSG_DELAY_SET_BG for " + packageState.packageName);
                        }
                        ResourceAdjuster.this.applyCpuPolicy(packageState);
                        break;
                    }
                    break;
                }
                case 6: {
                    final StatePair statePair = (StatePair) message.obj;
                    if (ResourceAdjuster.this.config.cpuPriEnabled) {
                        if (statePair.fromState != null) {
                            ResourceAdjuster.this.applyCpuPolicy(statePair.fromState);
                        }
                        if (statePair.toState != null) {
                            ResourceAdjuster.this.applyCpuPolicy(statePair.toState);
                        }
                    }
                    if (ResourceAdjuster.this.config.netPriEnabled) {
                        ResourceAdjuster.this.applyNetPolicyForPair(statePair);
                    }
                    // arg1 1 comes only from onTime, so package switches, pending limit release
                    // and fg-call cleanup happen once per tick.
                    if (message.arg1 == 1) {
                        if (ResourceAdjuster.this.config.limitEnabled) {
                            ResourceAdjuster.this.switchPkg(statePair);
                        }
                        if (ResourceAdjuster.this.config.cpuPriEnabled && ResourceAdjuster.this.hasFgCallProcs) {
                            ResourceAdjuster.this.cleanFgCallProcesses();
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 7: {
                    if (ResourceAdjuster.this.config.cpuPriEnabled) {
                        ResourceAdjuster.this.applyCpuPolicy((PackageState) message.obj);
                    }
                    if (ResourceAdjuster.this.config.netPriEnabled) {
                        ResourceAdjuster.this.applyNetPolicy((PackageState) message.obj);
                        break;
                    }
                    break;
                }
                // arg1 here selects the limit mode: 1 only when posted from
                // onAppRemoved(AppState).
                case 1: {
                    if (ResourceAdjuster.this.config.cpuPriEnabled) {
                        ResourceAdjuster.this.applyCpuPolicyForApp((AppState) message.obj);
                    }
                    if (ResourceAdjuster.this.config.limitEnabled) {
                        ResourceAdjuster.this.applyLimitByLevel((AppState) message.obj, message.arg1);
                        break;
                    }
                    break;
                }
                case 2: {
                    final ProcessState processState = (ProcessState) message.obj;
                    // Computed once before the cpu step, so the network step below uses the same
                    // foreground answer.
                    final boolean ownerFg = ResourceAdjuster.this.isFgPkg(processState.pkg);
                    if (ResourceAdjuster.this.config.cpuPriEnabled) {
                        if (processState.processRecord.groupStats.priority >= 0) {
                            if (PemCore.isAndroid9) {
                                VLog.v("PRA", "setPolicy " + processState.label + ", pid = " + processState.pid + ", proc fixPri = " + processState.processRecord.groupStats.priority);
                            }
                            ResourceAdjuster.this.setPidPolicy(processState, processState.processRecord.groupStats.priority);
                        } else if (processState.pkg.processRecordState.groupState.fixPri >= 0) {
                            if (PemCore.isAndroid9) {
                                VLog.v("PRA", "setPolicy " + processState.label + ", pid = " + processState.pid + ", pkg fixPri = " + processState.pkg.processRecordState.groupState.fixPri + ", pkg = " + processState.pkg.packageName);
                            }
                            ResourceAdjuster.this.setPidPolicy(processState, processState.pkg.processRecordState.groupState.fixPri);
                        } else if (processState.pkg.isSystem) {
                            if (ownerFg) {
                                ResourceAdjuster.this.setPidPolicy(processState, 0);
                            } else if (ResourceAdjuster.this.isBgBusy(processState.pkg)) {
                                ResourceAdjuster.this.setPidPolicy(processState, 10);
                            } else {
                                ResourceAdjuster.this.setPidPolicy(processState, 100);
                            }
                        }
                    }
                    if (ownerFg && ResourceAdjuster.this.config.netPriEnabled) {
                        ResourceAdjuster.this.writeNetFgPid(processState);
                        break;
                    }
                    break;
                }
                case 13: {
                    if (ResourceAdjuster.this.config.cpuPriEnabled) {
                        ResourceAdjuster.this.applyFgCallPolicy((ProcessState) message.obj, message.arg1);
                        break;
                    }
                    break;
                }
                // lastIndex above 0 stops a running controller; lastIndex -1 starts it when nrl is
                // enabled; other values change nothing.
                case 15: {
                    if (PemUtils2.carModeSupported && PemUtils2.lastIndex > 0) {
                        if (ResourceAdjuster.this.controller.running) {
                            ResourceAdjuster.this.controller.requestStop();
                        }
                    } else if (PemUtils2.lastIndex == -1 && PemUtils2.carModeSupported && ResourceAdjuster.this.config.nrlEnabled) {
                        ResourceAdjuster.this.controller.init(ResourceAdjuster.this.handler.getLooper());
                    }
                    break;
                }
                case 3: {
                    // Input may have ended, or the user setting may have turned off, between
                    // posting and handling, so inputEnabled is checked again here.
                    if (ResourceAdjuster.inputEnabled) {
                        if (ResourceAdjuster.this.controller.running) {
                            ResourceAdjuster.this.controller.applySpeed();
                        }
                        if (ResourceAdjuster.this.config.limitEnabled) {
                            ResourceAdjuster.this.refreshInputLimit();
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 4: {
                    // A newer input count has advanced inputSeq since this timeout was posted, so
                    // this timeout belongs to an earlier burst.
                    if (message.arg1 != ResourceAdjuster.this.inputSeq) {
                        break;
                    }
                    ResourceAdjuster.this.inputing = false;
                    ResourceAdjuster.inputEnabled = false;
                    if (ResourceAdjuster.this.controller.running) {
                        ResourceAdjuster.this.controller.resetSpeed();
                    }
                    if (ResourceAdjuster.this.config.limitEnabled) {
                        ResourceAdjuster.this.refreshTouchLimit();
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("PRA", "input time pass, mInputing = false, mInputEnable =  false");
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final class SpeedSettingObserver extends ContentObserver {
        public SpeedSettingObserver(final Handler handler) {
            super(handler);
        }

        /**
         * Runs on the handler passed in, so it shares the thread of the other policy work. Only a
         * flip of the enabled state acts: on applies the input speed when input is active, off
         * returns to the no-touch speed. Example: the value turning from 1 to 0 while typing sets
         * inputEnabled false and calls refreshTouchLimit.
         */
        @Override
        public void onChange(final boolean b) {
            try {
                final int int1 = Settings.Global.getInt(PemCore.appContext.getContentResolver(), "smart_network_speed_distribution", -1);
                final boolean userEnabled = int1 > 0;
                if (ResourceAdjuster.this.userEnabled != userEnabled) {
                    ResourceAdjuster.this.userEnabled = userEnabled;
                    ResourceAdjuster.inputEnabled = (ResourceAdjuster.this.inputing && ResourceAdjuster.this.userEnabled);
                    if (ResourceAdjuster.inputEnabled) {
                        if (ResourceAdjuster.this.controller.running) {
                            ResourceAdjuster.this.controller.applySpeed();
                        }
                        if (ResourceAdjuster.this.config.netEnabled || ResourceAdjuster.this.config.ioEnabled) {
                            ResourceAdjuster.this.refreshInputLimit();
                        }
                    } else {
                        if (ResourceAdjuster.this.controller.running) {
                            ResourceAdjuster.this.controller.resetSpeed();
                        }
                        if (ResourceAdjuster.this.config.netEnabled || ResourceAdjuster.this.config.ioEnabled) {
                            ResourceAdjuster.this.refreshTouchLimit();
                        }
                    }
                }
                if (PemCore.isAndroid9) {
                    VLog.e("PRA", "RaObserver onChange enable = " + int1 + ", mUserEnabe = " + ResourceAdjuster.this.userEnabled + ", mInputEnable = " + ResourceAdjuster.inputEnabled);
                }
            } catch (Exception ex) {
                if (PemCore.isAndroid9) {
                    VLog.e("PRA", "RaObserver onChange error:", ex);
                }
            }
        }
    }
}
