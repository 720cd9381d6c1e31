/*
 * Keeps per-app power state for a monitor that gets app, package, process, level and device
 * callbacks and does its deferred work through a MessageHandler. Lifecycle callbacks set flags in
 * each StateRecord's ext.power arrays (states, everStates) and, while downloadMonitoring is on,
 * report each change through noteVivoResourceState as a state code, an on/off value and an
 * argument. handleSetNoKillApp reads a request from a Parcel, updates per-app and global no-kill
 * deadlines, and writes a result to the reply. prepareStats turns the time since its previous call
 * into per-interval power and download budgets kept in fields. Helpers reach platform services:
 * the device-idle whitelist, a bound service with delayed retries, a PowerManager method found by
 * reflection, and a permission-protected broadcast.
 */
package com.vivo.pem.monitor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.IDeviceIdleController;
import android.os.INetworkManagementService;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.SparseArray;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.FlagCallback;
import com.vivo.pem.core.IntPairListener;
import com.vivo.pem.core.LevelListener;
import com.vivo.pem.core.NameProvider;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PemConfig.PemAppInfo;
import com.vivo.pem.core.PemConfig.PemProcessInfo;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.State.PkgState;
import com.vivo.pem.core.State.ProcState;
import com.vivo.pem.core.State.StateRecord;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.alarm.FrozenManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class PowerMonitor extends BaseMonitor
    implements DeviceStateListener, BroadcastListener, LevelListener,
        TimeTickListener, AppStateListener, UsageListener2,
        PackageChangeListener, StateChangeListener2, PriorityListener,
        PackageEventListener, BaseStateListener, ProcLifecycleListener, AppListener,
        AppObserver, PackageStateListener, ParcelableData, EventListener, NameProvider,
        StatePairListener, IntPairListener, FlagCallback {

    /**
     * Per-app settings; level starts at 3, mode at 1, and both power limits at -1.0. pkgName and
     * label are package-private, so only code in this package can set them.
     */
    public static class AppConfig {
        public int level = 3;
        public int mode = 1;
        public double maxPower = -1.0d;
        public double maxPower2 = -1.0d;
        String pkgName = null;
        String label = null;
    }

    /**
     * POWER_FACTOR is static, so every instance shares it; cpuLimit and drainLimit start at -1.0
     * and appConfig at null until assigned.
     */
    public static class PowerConfig {
        public static double POWER_FACTOR = 0.028d;
        public double cpuLimit = -1.0d;
        public double drainLimit = -1.0d;
        public int flags = 0;
        public AppConfig appConfig = null;
    }

    public static class IntValue {
        public int count;

        public IntValue(int count) {
            this.count = count;
        }
    }

    public static class DoubleValue {
        public double factor;

        public DoubleValue(double factor) {
            this.factor = factor;
        }
    }

    /**
     * One reading: a time, a value and an elapsed span, all set together by the constructor.
     */
    public static class Sample {
        public long time;
        public double value;
        public long elapsed;

        public Sample(long time, double value, long elapsed) {
            this.time = time;
            this.value = value;
            this.elapsed = elapsed;
        }
    }

    /**
     * Defaults leave killing off: killCount -1, a 20000 ms interval, and the shared
     * MonitorConfig.defaultStats as the kill level.
     */
    public static class KillPolicy {
        public int killCount = -1;
        public long intervalMs = 20000;
        public UidStats killLevel = MonitorConfig.defaultStats;
        public boolean killEnabled = false;
    }

    /**
     * Counters for CPU-idle handling; starts disabled, with a threshold of 15 and a count
     * threshold of 5.
     */
    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        public int cpuIdleThreshold = 15;
        public int cpuIdleCntTrd = 5;
        public boolean cpuIdleEnabled = false;

        @Override
        public String toString() {
            return "mCpuIdleKill:  mCpuIdleCnt: " + cpuIdleCnt + ",mCpuIdleTrd: " + cpuIdleThreshold + ",mCpuIdleCntTrd: " + cpuIdleCntTrd + "\n";
        }
    }

    /**
     * Static, so every monitor instance shares these per-package settings, keyed by package name.
     */
    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static Method reflectMethod;
    /**
     * Fixed once at class load: a positive sys.sps.version picks the first package, and zero or a
     * missing property picks the second; connectRms binds to a service in it.
     */
    public static final String servicePackage = (SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe");
    /**
     * Set when handleSetNoKillApp gets 123456 and cleared on -123456; it makes state 99 be
     * reported only once per switch-on.
     */
    public static boolean debugMode = false;
    private static double accumulatedPower = 0.0d;
    private static double threshold = 30.0d;
    MessageHandler handler;
    /**
     * Recomputed by prepareStats as interval seconds times powerFactors[2].
     */
    private double cpuPowerFactor;
    /**
     * Recomputed by prepareStats as interval seconds times powerFactors[5] with the screen flag
     * set, or powerFactors[0] without it.
     */
    private double criticalPower;

    /**
     * Delivers change notifications on the handler given to it and answers each one by recomputing
     * the sleep white power.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateSleepWhitePower();
        }
    }

    private SettingsObserver settingsObserver;
    private INetworkManagementService networkManager = null;
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private Map<String, Boolean> autoStartMap = new HashMap<>();
    /**
     * Download allowance for the current interval, scaled from config.downloadPerHour by
     * prepareStats.
     */
    private long downloadRate;
    private double drainRate;
    /**
     * elapsedRealtime of the last prepareStats call, in microseconds.
     */
    private long elapsedMicros;
    /**
     * Uid of the app that last switched mutual transmission on; -1 until that happens.
     */
    int currentIndex = -1;
    public MonitorConfig config = new MonitorConfig();
    private Uri speedUpWhitelistUri = Uri.parse("content://com.iqoo.secure.provider.secureprovider/speedupwhitelist");
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<StateRecord> appStates = new ArrayList<>();
    private Method frozenPackageMethod;
    private List<PemCore.AppCpuRecord> configList = null;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    private ProcessTrace cpuTracker = null;
    boolean enabled = false;
    private boolean screenOn = false;
    private boolean mediaVolumeOn = true;
    private boolean enabled2 = false;
    /**
     * Seconds between the last two prepareStats calls, never below 1; onAppAdded2 passes it as a
     * message argument.
     */
    private long lastCheckTime2;
    /**
     * Uptime seconds between the last two prepareStats calls; 10 when that difference is not
     * positive.
     */
    private long lastAudioTime;
    private long lastBlackTime;
    /**
     * Elapsed realtime of the previous prepareStats call, the baseline for the next interval.
     */
    private long lastRealtime;
    /**
     * Uptime of the previous prepareStats call, the baseline for lastAudioTime.
     */
    private long lastAudioTime2;
    private SparseArray<Integer> uidMap = null;
    /**
     * Lowered in onAppRemoved for each restricted app, and never taken below 0 there.
     */
    private int killCount = 0;
    /**
     * Gathers the reasons canRemoveWakeLock refused, one line each, while the Android 9 flag is
     * set.
     */
    private StringBuilder logBuilder = new StringBuilder();
    public boolean downloadMonitoring = false;
    private PowerManager powerManager = null;
    private int retryCount = 0;
    private long lastAlarmTime;
    /**
     * Posted 80000 ms after mutual transmission is switched on, and removed when it is switched
     * off or switched on again.
     */
    private final Runnable noKillResetTask = new FreezeTask(this);
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    private BatteryStats lastBatteryStats;
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    /**
     * Passed to bindServiceAsUser in connectRms.
     */
    private ServiceConnection rmsConnection = new RmsServiceConnection(this);
    private long bootTimeMs;

    /**
     * Carries a list of uids and hands it, together with itself, to updateAbeConfig when run.
     */
    private final class AppKillTask implements Runnable {
        private ArrayList<Integer> uids = null;

        public AppKillTask(ArrayList<Integer> uids) {
            this.uids = uids;
        }

        @Override
        public void run() {
            updateAbeConfig(uids, this);
        }
    }

    /**
     * Gathers, without duplicates, the names of packages that have flag 32 across every known app
     * and replaces FrozenMonitor's ignore list with them. Null app records and null package
     * entries are skipped.
     */
    private void collectBlackList() {
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "Ignore Black App List:");
        }
        ArrayList<String> ignoreList = new ArrayList<>();
        for (PemAppInfo pai : PemConfig.AS.values()) {
            if (pai != null) {
                for (Map.Entry<String, PemProcessInfo> entry : pai.packages.entrySet()) {
                    PkgState ps = (PkgState) entry.getValue();
                    // contains keeps each name once even when several apps list the same package,
                    // at the cost of a linear scan per entry.
                    if (ps != null && !ignoreList.contains(ps.pkgName) && hasFlag(ps, 32)) {
                        ignoreList.add(ps.pkgName);
                        if (PemCore.isAndroid9) {
                            VLog.v("PowerMonitor", "pkgName = " + entry.getKey());
                        }
                    }
                }
            }
        }
        FrozenMonitor.getInstance().setIgnoreBlackList(ignoreList);
    }

    @Override
    public void onAppRemoved2(PemAppInfo pai) {
        // Clears state 5 only when stats were scheduled for the app but it no longer tracks them;
        // state 1 is reported off only for apps that report activity.
        StateRecord sr = (StateRecord) pai;
        if (sr.statsScheduled && !sr.ext.power.trackStats) {
            sr.ext.power.states[5] = false;
        }
        if (this.downloadMonitoring && sr.ext.power.reportActive) {
            noteVivoResourceState(sr.uid, 1, 0, 0);
        }
    }

    @Override
    public void onAppStopped(PemAppInfo pai) {
        StateRecord sr = (StateRecord) pai;
        // Sets both the current and the ever-seen flag for state 0, then reports state 0 with
        // value 1.
        boolean[] everStates = sr.ext.power.everStates;
        sr.ext.power.states[0] = true;
        everStates[0] = true;
        if (this.downloadMonitoring) {
            noteVivoResourceState(sr.uid, 0, 1, 0);
        }
    }

    @Override
    public void onLevelChanged(int pl) {
        // Changes are ignored while the monitor is disabled; otherwise the work is handed to the
        // handler as message 12.
        if (this.enabled) {
            this.handler.sendEmptyMessage(12);
        }
    }

    @Override
    public void onPriority(int value) {
        if (this.cpuTracker != null) {
            this.cpuTracker.onPriority(value);
        }
    }

    /**
     * Reports again every state the app records currently hold, so a receiver can rebuild its
     * view, for example after a new connection. Always returns true.
     */
    final boolean refreshAppStates() {
        for (PemAppInfo pai : PemConfig.AS.values()) {
            // Uids below 10000, the platform's first application uid, are skipped.
            if (pai != null && pai.uid >= 10000) {
                StateRecord sr = (StateRecord) pai;
                if (sr.holdCount > 0) {
                    noteVivoResourceState(sr.uid, 10, 1, -1);
                }
                if (sr.stateCounts[1] > 0 && sr.ext.power.reportActive) {
                    noteVivoResourceState(sr.uid, 1, 1, 0);
                }
                if (sr.stateCounts[0] > 0) {
                    noteVivoResourceState(sr.uid, 0, 1, 0);
                }
                if (sr.ext.power.restricted) {
                    noteVivoResourceState(sr.uid, 3, 1, 0);
                }
                // The positive downloadPeriod check prevents division by zero; for example 600000
                // bytes over a period of 60 gives a reported value of 10000.
                if (sr.ext.power.downloading && this.config.downloadPeriod > 0) {
                    noteVivoResourceState(sr.uid, 5, 1, sr.ext.power.netStats.bytes / this.config.downloadPeriod);
                }
            }
        }
        return true;
    }

    @Override
    public void onAppStarted(PemAppInfo pai) {
        if (this.downloadMonitoring) {
            noteVivoResourceState(pai.uid, 0, 0, 0);
        }
    }

    @Override
    public void onAppForeground(PemAppInfo pai) {
        AppPowerState power = ((StateRecord) pai).ext.power;
        power.everStates[2] = true;
        power.states[2] = true;
    }

    @Override
    public void onAppAdded2(PemAppInfo pai) {
        StateRecord sr = (StateRecord) pai;
        AppPowerState power = sr.ext.power;
        power.everStates[1] = true;
        power.states[1] = true;
        if (this.downloadMonitoring && power.reportActive) {
            noteVivoResourceState(sr.uid, 1, 1, 0);
        }
        // statsScheduled makes this happen once per record, and onAppRemoved2 reads it later to
        // decide whether to clear state 5.
        if (!sr.statsScheduled && sr.ext.power.trackStats && this.config.statsEnabled) {
            // Message 14 carries 0, the last interval length in seconds cast to int, and the app's
            // netStats object.
            this.handler.sendMessage(this.handler.obtainMessage(14, 0, (int) this.lastCheckTime2, sr.ext.power.netStats));
            sr.statsScheduled = true;
        }
    }

    public void flushStats() {
        PemUtils2.sendEvent(17, 0, new LinkedHashMap(), 0, 0);
    }

    /**
     * Reads an int and then a package name, in that order. The reply gets 0 on failure and 1 on
     * success, and the return value matches.
     */
    private boolean handleSetNoKillApp(Parcel data, Parcel reply) {
        int start = data.readInt();
        int result = 0;
        String pkgName = data.readString();
        if (pkgName == null) {
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "setNoKillApp fail, because pkgName is null, callUid = " + PemCore.callingUid + ", start = " + start);
            }
            reply.writeInt(0);
            return false;
        }
        PkgState b = PemUtils2.findAppState(pkgName);
        if (b == null) {
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "setNoKillApp fail, because cannot find PkgState , callUid = " + PemCore.callingUid + ", start = " + start + ", pkgName = " + pkgName + ", uid = " + (b == null ? -1 : b.owner.uid));
            }
            // A retry is posted only when the core handler exists and this monitor's handler is
            // still null; ReportTask carries the same request 3000 ms later.
            if (!(PemCore.getHandler() == null || this.handler != null)) {
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "setNoKillApp fail, try again");
                }
                PemCore.getHandler().postDelayed(new ReportTask(start, pkgName), 3000);
            }
            reply.writeInt(0);
            return false;
        }
        // 1..30: no-kill window in minutes; 123456 / -123456 switch mutual transmission on / off; anything else clears it
        if (start > 0 && start <= 30) {
            // Example: start 5 gives 5*60*1000 = 300000 ms, plus 10000, so the deadline is 310000
            // ms after now; canRemoveWakeLock refuses while it lies ahead.
            b.owner.ext.power.noKillTime = (((((long) start) * 60) * 1000) + SystemClock.elapsedRealtime()) + 10000;
            result = 1;
        } else if (start == 123456) {
            this.currentIndex = b.owner.uid;
            // Removing before posting restarts the 80000 ms reset window on each repeated
            // switch-on, so only one reset task is ever queued.
            PemCore.getHandler().removeCallbacks(this.noKillResetTask);
            if (!debugMode) {
                noteVivoResourceState(b.owner.uid, 99, 1, 0);
                debugMode = true;
            }
            State.mUtualtransmission = true;
            PemCore.getHandler().postDelayed(this.noKillResetTask, 80000);
            // The global no-kill deadline is set 70000 ms ahead, ending before the 80000 ms reset
            // task runs.
            if (this.config.noKillAllEnabled) {
                this.config.notKillAllTime = 70000 + SystemClock.elapsedRealtime();
            }
            result = -1;
        } else if (start == -123456) {
            noteVivoResourceState(b.owner.uid, 99, 0, 0);
            debugMode = false;
            PemCore.getHandler().removeCallbacks(this.noKillResetTask);
            this.config.notKillAllTime = 0;
            State.mUtualtransmission = false;
            result = -1;
        } else {
            // Zero, negative values other than -123456, and values above 30 all clear the app's
            // no-kill deadline, and result stays 0.
            b.owner.ext.power.noKillTime = 0;
        }
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "start = " + start + ", pkgName = " + pkgName + ", uid = " + b.owner.uid + ", setNoKillApp mNoKillTime = " + b.owner.ext.power.noKillTime + ", notKillAllTime= " + this.config.notKillAllTime + ", mUtualtransmission= " + State.mUtualtransmission);
        }
        // onEvent receives 1 for a set window, -1 for either mutual-transmission switch, and 0 for
        // a cleared window, together with the resulting deadline.
        onEvent(result, b.pkgName, b.owner.ext.power.noKillTime);
        scheduleWakeupAlarm();
        reply.writeInt(1);
        return true;
    }

    private static void markPkgActive(PkgState b_) {
        // Sets audioState to 1 only when it is still -1 and audio is playing; any other value, or
        // a null package or owner, leaves it unchanged.
        if (b_ != null && b_.owner != null && isAudioPlaying(b_) && b_.owner.ext.power.audioState == -1) {
            b_.owner.ext.power.audioState = 1;
        }
    }

    /**
     * The broadcast goes to all users, but only receivers holding the permission named in the call
     * get it; the extras carry the uid and its pid list.
     */
    private void sendBlackBroadcast(StateRecord sr) {
        Intent intent = new Intent("action.vivo.pem.black");
        intent.putExtra("uid", sr.uid);
        String pids = getPidList(sr);
        intent.putExtra("pids", pids);
        PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "sendBroadcast uid = " + sr.uid + ", action = " + "action.vivo.pem.black" + ", pids = " + pids);
        }
    }

    public void killAutoStartApp(String pkgName) {
        if (pkgName != null) {
            PkgState b = PemUtils2.findAppState(pkgName);
            if (b != null) {
                // A positive count at index 4 skips the broadcast; unknown or null package names
                // do nothing.
                if (b.owner.stateCounts[4] <= 0) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "to kill auto start app: " + pkgName);
                    }
                    sendBlackBroadcast(b.owner);
                } else if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "not to kill auto start app that in frontground");
                }
            }
        }
    }

    @Override
    public void onAppRemoved(PemAppInfo pai) {
        StateRecord sr = (StateRecord) pai;
        // Clears state 3 and, if the app was restricted, drops the restriction, lowers killCount
        // and reports state 3 off.
        sr.ext.power.everStates[3] = false;
        sr.ext.power.states[3] = false;
        if (sr.ext.power.restricted) {
            sr.ext.power.restricted = false;
            if (this.killCount > 0) {
                this.killCount--;
            }
            if (this.downloadMonitoring) {
                noteVivoResourceState(sr.uid, 3, 0, 0);
            }
        }
    }

    /**
     * Only the sign of timeout is read: a negative value clears the deadline, and any other value
     * sets it config.timerDuration ms from now. Returns false when no record exists for the uid.
     */
    private boolean setAppTimer(int uid, int timeout) {
        StateRecord sr = (StateRecord) PemConfig.AS.get(uid);
        if (sr == null) {
            return false;
        }
        if (timeout < 0) {
            sr.ext.power.timerDeadline = 0;
        } else {
            sr.ext.power.timerDeadline = SystemClock.elapsedRealtime() + this.config.timerDuration;
        }
        return true;
    }

    private void removeDozeWhitelist(String pkgName) {
        if (pkgName != null) {
            try {
                // The device-idle service is looked up once and cached in a shared PemUtils2 field
                // for later calls here and in addDozeWhitelist.
                if (PemUtils2.deviceIdleController == null) {
                    PemUtils2.deviceIdleController = IDeviceIdleController.Stub.asInterface(ServiceManager.getService("deviceidle"));
                }
                if (PemUtils2.deviceIdleController != null) {
                    PemUtils2.deviceIdleController.removePowerSaveWhitelistApp(pkgName);
                }
                if (PemCore.isAndroid9) {
                    VLog.d("PowerMonitor", "removeDozeWhiteList: " + pkgName);
                }
            } catch (Exception e) {
                VLog.e("PowerMonitor", "Unable to reach IDeviceIdleController", e);
            }
        }
    }

    /**
     * Binds only while downloadMonitoring is off; a failed bind posts message 17 with arg1 2 and
     * the next count, 30000 ms later.
     */
    private void connectRms(int count) {
        try {
            if (!this.downloadMonitoring) {
                Intent intent = new Intent();
                intent.putExtra("version", "1.0");
                intent.putExtra("caller", PemCore.appContext.getPackageName());
                intent.setComponent(new ComponentName(servicePackage, "com.vivo.rms.dispatcher.RmsService"));
                boolean result = PemCore.appContext.bindServiceAsUser(intent, this.rmsConnection, 1, android.os.Process.myUserHandle());
                if (!result) {
                    int next = count + 1;
                    // Retries stop once count reaches 8: a call with count 7 that fails still
                    // schedules count 8, while a failure at count 8 does not. Starting from 0, at
                    // most eight retries follow the first try.
                    if (count < 8) {
                        this.handler.sendMessageDelayed(this.handler.obtainMessage(17, 2, next), 30000);
                    }
                    count = next;
                }
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "connectRMS result = " + result + ", count = " + count);
                }
            }
        } catch (Exception e) {
            VLog.e("PowerMonitor", "connectRMS:", e);
        }
    }

    @Override
    public void onProcStop(int pid) {
        // Passes the stopped process id on to the compressor only when compression is enabled.
        if (this.config.compressEnabled) {
            ProcessCompressor.getInstance().onTick(pid);
        }
    }

    /**
     * While stateCounts[1] is positive, the span still running is added. Example: activeTime 1000,
     * activeStart 5000 and curRtMs 8000 give 1000 + 8000 - 5000 = 4000.
     */
    private long computeStatsTime(StateRecord sr, long curRtMs) {
        if (sr.stateCounts[1] > 0) {
            return (sr.activeTime + curRtMs) - sr.activeStart;
        }
        return sr.activeTime;
    }

    /**
     * Returns true only when no rule keeps the app's wake lock. The checks run in order: the
     * hold-white flag, state 0 when enabled, state 4 while the screen is on, states 2 or 1, a
     * sandboxed process, the app's future no-kill deadline, and the global no-kill deadline.
     */
    private boolean canRemoveWakeLock(StateRecord sr, long curRtMs) {
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "checkAppStateForRmWakeLock  uid: " + sr.uid + ",A: " + (int) sr.stateCounts[1] + ", cA:" + sr.ext.power.stateEnabled[1] + ",RE: " + (int) sr.stateCounts[0] + ", M:" + (int) sr.stateCounts[2] + ", cM:" + sr.ext.power.stateEnabled[2] + ",mWkHoldWhite: " + sr.ext.power.wakeLockHoldWhite);
        }
        if (sr.ext.power.wakeLockHoldWhite) {
            return false;
        }
        if ((sr.ext.power.states[0] && sr.ext.power.stateEnabled[0]) || (sr.ext.power.states[4] && this.screenOn)) {
            return false;
        }
        if (sr.ext.power.states[2] || sr.ext.power.states[1]) {
            return false;
        }
        if (sr.sandboxed) {
            if (PemCore.isAndroid9) {
                this.logBuilder.append("checkAppStateForRmWakeLock sandBox uid:").append(sr.uid).append(", is sandboxed_process, name = ").append(sr.name).append("\n");
            }
            return false;
        } else if (sr.ext.power.noKillTime > curRtMs) {
            if (PemCore.isAndroid9) {
                this.logBuilder.append("checkAppStateForRmWakeLock NoKill uid:").append(sr.uid).append(", mNoKillTime:").append(sr.ext.power.noKillTime).append(", curTime:").append(curRtMs).append("\n");
            }
            return false;
        } else if (this.config.notKillAllTime <= curRtMs) {
            return true;
        } else {
            if (PemCore.isAndroid9) {
                this.logBuilder.append("checkAppStateForRmWakeLock NoKill uid:").append(sr.uid).append(", notKillAllTime:").append(this.config.notKillAllTime).append(", curTime:").append(curRtMs).append("\n");
            }
            return false;
        }
    }

    /**
     * True only when the screen flag is set and the name matches the package recorded for an
     * active split-screen, free-form or pinned mode.
     */
    private boolean isSpecialWindowApp(StateRecord sr) {
        String name = sr.name;
        return name != null && PemConfig.SCREEN
                && ((State.SPLIT_SCREEN_MODE && (name.equals(State.sPkgNamePrimaryScreen) || name.equals(State.sPkgNameSecondaryScreen)))
                || (State.FREE_FORM_MODE && name.equals(State.sPkgNameFreeForm))
                || (State.PINNED_MODE && name.equals(State.sPkgNamePinned)));
    }

    /**
     * Uses the same lazily cached device-idle service as removeDozeWhitelist; a null name does
     * nothing and failures are only logged.
     */
    private void addDozeWhitelist(String pkgName) {
        if (pkgName != null) {
            try {
                if (PemUtils2.deviceIdleController == null) {
                    PemUtils2.deviceIdleController = IDeviceIdleController.Stub.asInterface(ServiceManager.getService("deviceidle"));
                }
                if (PemUtils2.deviceIdleController != null) {
                    PemUtils2.deviceIdleController.addPowerSaveWhitelistApp(pkgName);
                }
                if (PemCore.isAndroid9) {
                    VLog.d("PowerMonitor", "addDozeWhitelist: " + pkgName);
                }
            } catch (Exception e) {
                VLog.e("PowerMonitor", "Unable to reach IDeviceIdleController", e);
            }
        }
    }

    /**
     * True as soon as one of the record's packages has a source with order 1000; null entries and
     * null sources are skipped.
     */
    private boolean hasSystemUidPackage(StateRecord sr) {
        for (PemProcessInfo info : sr.packages.values()) {
            PkgState b = (PkgState) info;
            if (b != null && b.source != null && b.source.order == 1000) {
                return true;
            }
        }
        return false;
    }

    // Refreshes the battery stats and the time passed since the last check; returns true when no stats are available.
    private boolean prepareStats() {
        long curRtMs = SystemClock.elapsedRealtime();
        long uptimeMs = SystemClock.uptimeMillis();
        BatteryStats stats;
        try {
            this.batteryStats = PemCore.getBatteryStats();
            stats = this.batteryStats;
        } catch (Exception e) {
            VLog.e("PowerMonitor", "prepare Exception:", e);
            return true;
        }
        if (stats == null) {
            return true;
        }
        // Example: 45500 ms since the last call gives 45 s through integer division, and any
        // interval under 1 s counts as 1.
        this.lastCheckTime2 = (curRtMs - this.lastRealtime) / 1000;
        if (this.lastCheckTime2 < 1) {
            this.lastCheckTime2 = 1;
        }
        // A non-positive uptime difference, such as on the first call, is replaced by 10.
        this.lastAudioTime = (uptimeMs - this.lastAudioTime2) / 1000;
        if (this.lastAudioTime <= 0) {
            this.lastAudioTime = 10;
        }
        this.lastBlackTime = 0;
        this.elapsedMicros = curRtMs * 1000;
        this.lastRealtime = curRtMs;
        this.lastAudioTime2 = uptimeMs;
        if (PemConfig.SCREEN) {
            // criticalPower uses powerFactors[5] when the screen flag is set and powerFactors[0]
            // otherwise.
            this.criticalPower = ((double) this.lastCheckTime2) * MonitorConfig.powerFactors[5].factor;
        } else {
            this.criticalPower = ((double) this.lastCheckTime2) * MonitorConfig.powerFactors[0].factor;
        }
        this.cpuPowerFactor = ((double) this.lastCheckTime2) * MonitorConfig.powerFactors[2].factor;
        // Long arithmetic with integer division; for example 7200 per hour over 45 s gives
        // 7200*45/3600 = 90.
        this.downloadRate = (((long) this.config.downloadPerHour) * this.lastCheckTime2) / 3600;
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "prepare mPasstime = " + this.lastCheckTime2 + ", mPassUptime = " + this.lastAudioTime + ", curRealtimeMs = " + curRtMs + ", mEverScreenOn = " + this.screenOn + ", mCriticalPower = " + formatPower(false, this.criticalPower) + ", mHighPower = " + formatPower(false, this.cpuPowerFactor) + ", mDownloadRate = " + this.downloadRate + ", mEverVolumeOn = " + this.mediaVolumeOn);
        }
        return false;
    }

    @Override
    public void onStateExit(StateRecord sr, int state) {
        if (this.downloadMonitoring) {
            noteVivoResourceState(sr.uid, 10, 0, state);
        }
    }

    @Override
    public void onPackageRemoved(PemProcessInfo b) {
        // Forwarded only when a tracker exists and T_CAMERA_APP is 0.
        if (this.cpuTracker != null && PemConfig.T_CAMERA_APP == 0) {
            this.cpuTracker.onPackageRemoved();
        }
    }

    @Override
    public void onUsageStop(ProcState ps) {
        if (this.cpuTracker != null) {
            this.cpuTracker.onUsageStop(ps);
        }
    }

    /**
     * Calls a PowerManager method through reflection, choosing the variant with a user id when
     * FrozenManager reports multi-user freeze support; config.frozenNotifySupported records
     * whether the call is available.
     */
    private void notifyFrozenPackage(String pkgName, int uid) {
        try {
            boolean multiUser = FrozenManager.getInstance().supportsFreezeMultiUser();
            // The PowerManager and the method are looked up on the first call and cached; the
            // variant chosen then is used for all later calls.
            if (this.frozenPackageMethod == null) {
                this.powerManager = (PowerManager) PemCore.appContext.getSystemService("power");
                if (multiUser) {
                    this.frozenPackageMethod = PowerManager.class.getDeclaredMethod("onFrozenPackage", new Class[]{String.class, Integer.TYPE});
                } else {
                    this.frozenPackageMethod = PowerManager.class.getDeclaredMethod("onFronzenPackage", new Class[]{String.class});
                }
                // If either lookup yields null, both caches are cleared so the next call tries
                // again, and support is marked off.
                if (this.frozenPackageMethod == null || this.powerManager == null) {
                    this.powerManager = null;
                    this.frozenPackageMethod = null;
                    this.config.frozenNotifySupported = false;
                    return;
                }
                this.config.frozenNotifySupported = true;
            }
            if (multiUser) {
                this.frozenPackageMethod.invoke(this.powerManager, new Object[]{pkgName, Integer.valueOf(uid)});
            } else {
                this.frozenPackageMethod.invoke(this.powerManager, new Object[]{pkgName});
            }
        } catch (Exception e) {
            // Any failure in lookup or invoke, including a missing method, is logged and turns
            // frozenNotifySupported off.
            VLog.e("PowerMonitor", "notifyRemoveHoldWakeLock error:", e);
            this.config.frozenNotifySupported = false;
            VLog.e("PowerMonitor", "notifyRemoveHoldWakeLock cannot to remove wakelock for " + pkgName);
        }
    }
}
