/*
 * Periodically samples per-uid battery statistics and judges each app's power use, network traffic
 * and wakeups since the previous cycle against per-app or default limits, then sends the apps it
 * flags as broadcasts. updatePowerTiming measures the elapsed interval and turns it into per-cycle
 * thresholds (criticalPower, cpuPowerFactor, drainRate, downloadRate) held in fields. evaluateUids
 * reads those fields, compares each uid's counters against its stored baseStats, then overwrites
 * baseStats so that the next cycle measures from now. evaluateScreenState does a similar
 * end-of-cycle dispatch after updatePowerStats. The two report methods gather package lists from
 * StateBase.AS and pass them to FrozenMonitor.
 */
package com.vivo.pem.monitor;
import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.INetworkManagementService;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.SparseArray;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.ConfigParser;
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
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.core.alarm.VirtualDisplayUtils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser
        implements DeviceStateListener, BroadcastListener,
        LevelListener, TimeTickListener, AppStateListener,
        PackageStateListener, AppListener, AppObserver,
        ParcelableData, BaseStateListener, UsageListener2,
        PackageChangeListener, StateChangeListener2, StatePairListener,
        IntPairListener, ProcLifecycleListener, FlagCallback,
        EventListener, NameProvider, PriorityListener, PackageEventListener {
    private static Method cachedMethod;
    private static Map<Integer, List<Long>> uidHistory;
    /**
     * Chosen once at class load: the first name when the system property sys.sps.version is above
     * zero, the second otherwise, including when the property is unset and the default of 0
     * applies.
     */
    public static final String SERVICE_PACKAGE = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";
    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static List<String> packageList = new ArrayList<>();
    private static double minPowerLimit = 0.0;
    private static double maxPowerLimit = 30.0;
    /**
     * Per-cycle power ceiling, set by updatePowerTiming as a Defaults.powerLevels factor times the
     * elapsed seconds. In evaluateUids a uid whose power delta is above it is examined in detail
     * even when needKill is false.
     */
    private double criticalPower;
    /**
     * Set from powerLevels[2] or [3] times the elapsed seconds; while it is positive the
     * activeRequests list is broadcast at the end of each cycle.
     */
    private double cpuPowerFactor;
    /**
     * config.screenOffPower scaled to the elapsed seconds: divided by 3600 when the screen is on
     * and by 18000 when it is off.
     */
    private double drainRate;
    /**
     * Seconds of elapsed realtime since the previous updatePowerTiming call, with a floor of 1.
     */
    private long lastCheckTime2;
    /**
     * Seconds of uptime since the previous updatePowerTiming call. It is replaced by 10 when the
     * difference is zero or negative.
     */
    private long lastAudioTime;
    /**
     * Time base passed to the BatteryStats getters; its value is copied to lastElapsedMicros at
     * the end of evaluateUids.
     */
    private long elapsedMicros;
    private long lastElapsedMicros;
    /**
     * Per-cycle byte budget, config.powerRateLimit times the elapsed seconds over 3600, computed
     * in long arithmetic so any fraction is dropped.
     */
    private long downloadRate;
    private long lastBlackTime;
    /**
     * Previous realtime and uptime samples, kept so the next updatePowerTiming call can compute
     * its deltas.
     */
    private long lastRealtimeMs;
    private long lastAudioTime2;
    private long lastAlarmTime;
    private long lastIdleTime;
    /**
     * Its baseStats receives a copy of the uid 0 baseline at the end of updateOsWakeLock.
     */
    private State.AppState currentState;
    /**
     * Scratch AppStats reused for every uid in evaluateUids; computeUidPower fills it, and then it
     * is compared with and copied into the uid's baseStats.
     */
    private AppStats currentStats;
    /**
     * Acquired with a timeout during screen-off evaluation and released at every exit of both
     * evaluate methods.
     */
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    /**
     * Snapshot from the previous cycle; evaluateUids reads per-uid values from it only when
     * reporting is enabled.
     */
    private BatteryStats lastBatteryStats;
    MonitorHandler handler;
    private MaliceObserver maliceObserver;
    /**
     * Verdict for the uid being evaluated. It is recomputed in every iteration of the evaluateUids
     * loop, and later rules in that loop can force it to true.
     */
    private boolean needKill;
    private INetworkManagementService networkManagementService = null;
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> enabledPackages = new HashMap<>();
    private Map<String, Boolean> disabledPackages = new HashMap<>();
    private Map<String, Boolean> pendingPackages = new HashMap<>();
    private Map<String, Boolean> exemptPackages = new HashMap<>();
    private Map<String, Boolean> restrictedPackages = new HashMap<>();
    private Map<String, Boolean> trackedPackages = new HashMap<>();
    private Map<String, Boolean> reportedPackages = new HashMap<>();
    private final Map<String, Boolean> checkedPackages = new HashMap<>();
    private final Map<String, Boolean> notifiedPackages = new HashMap<>();
    private final Map<String, Boolean> ignoredPackages = new HashMap<>();
    public Defaults config = new Defaults();
    private final Uri maliceListUri = Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");
    /**
     * Updated once per cycle in updatePowerTiming.
     */
    private final ProcCpuTracker controlHelper = new ProcCpuTracker();
    /**
     * Apps found over their limit in this cycle that are waiting for the power-control broadcast.
     * Both frozen-mode paths clear the list after the freeze attempt.
     */
    private final List<AppStats> pendingEvents = new ArrayList<>();
    /**
     * Sent as the high-power broadcast whenever cpuPowerFactor is positive.
     */
    private final List<AppStats> activeRequests = new ArrayList<>();
    /**
     * Remains null until the first cycle that runs with reporting enabled; each such cycle
     * replaces it and passes it to sendEventWithArgs.
     */
    private List<PemCore.AppCpuRecord> configList = null;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    boolean enabled = false;
    /**
     * Holds the screen state captured at the end of the previous cycle and is reported as 1 or 0
     * in the next event.
     */
    private boolean screenOn = false;
    private boolean mediaVolumeOn = true;
    private boolean deferredCheck = false;
    /**
     * When it is false, the next screen-off scheduleAlarm call sets it back to true and schedules
     * the way a screen-on call does.
     */
    private boolean enabledFlag = true;
    /**
     * App uids of 10000 or above that appear here are always marked needKill in evaluateUids. A
     * null list disables this rule.
     */
    private List<Integer> killUids = null;
    private SparseArray<Integer> uidLevels = null;
    private int pendingCount = 0;
    /**
     * Shared buffer for the per-uid debug text. It is cleared at the start of each uid.
     */
    private StringBuilder logBuilder = new StringBuilder();
    private boolean idleFlag = false;
    /**
     * -1 after a screen-on or first screen-off scheduling; otherwise the absolute elapsed-realtime
     * target of the pending alarm.
     */
    private long lastCheckTime = -1L;
    /**
     * Incremented once per updatePowerTiming call and shown in its log line.
     */
    private int checkCount = 0;

    /**
     * Runnable that hands its uid list, together with itself, to the enclosing monitor's
     * updateAbeConfig.
     */
    private final class AppKillTask implements Runnable {
        private ArrayList<Integer> uids;

        public AppKillTask(ArrayList<Integer> list) {
            this.uids = null;
            this.uids = list;
        }

        @Override
        public void run() {
            PowerMonitor.this.updateAbeConfig(this.uids, this);
        }
    }

    /**
     * Forwards every content change notification to onMaliceListChanged. Because ContentObserver
     * delivers onChange on the Handler given at construction, the callback runs on that handler's
     * thread.
     */
    private class MaliceObserver extends ContentObserver {
        public MaliceObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            PowerMonitor.this.onMaliceListChanged();
        }
    }

    /**
     * Counters for one uid. The same type serves as the running baseline (baseStats) and, when
     * built through subtractStats in evaluateUids, as the delta since the last cycle.
     */
    public static final class AppStats {
        public int uid;
        public double power;
        public long cpuTime;
        public long bgTime;
        public long wakeTime;
        public long audioTime;
        public long netRxBytes;
        public long netTxBytes;
        public long alarmTime;
        public long mobileRxBytes;
        public long mobileTxBytes;
        public long cameraTime;
        public long flashlightTime;
        public long bluetoothTime;
        public long bgTime2;
        public long freezeCount;
        public long idleSince;
        public double cpuPower = 0.0;
        public long kbNet2 = 0L;
        public boolean isForeground = false;
        public boolean gpsKill = false;
        public boolean isKilled = false;
        public State.AppState state;

        /**
         * Only the owning state is set; all counters start at zero, so a fresh instance is an
         * empty delta until it is filled.
         */
        AppStats(State.AppState state) {
            this.state = state;
        }
    }

    /**
     * The defaults give level 3 and mode 1. A value of -1.0 in either power limit marks it as not
     * set.
     */
    public static class AppConfig {
        public int level;
        public int mode;
        public double maxPower;
        public double maxPower2;
        String pkgName;
        String label;

        public AppConfig() {
            this.level = 3;
            this.mode = 1;
            this.maxPower = -1.0d;
            this.maxPower2 = -1.0d;
            this.pkgName = null;
            this.label = null;
        }
    }

    /**
     * Per-app limit override. In evaluateUids, flags above 0 select POWER_FACTOR times the elapsed
     * seconds as the limit. Otherwise cpuLimit applies with the screen on and drainLimit with it
     * off, each also multiplied by the seconds.
     */
    public static class PowerConfig {
        public static double POWER_FACTOR;

        public double cpuLimit;
        public double drainLimit;
        public int flags;
        public AppConfig appConfig;

        static  {
            // Example: for a 60 s cycle with flags set, the base limit is 0.028 × 60 = 1.68,
            // before scaling by the app's powerFactor.
            PowerConfig.POWER_FACTOR = 0.028d;
        }

        public PowerConfig() {
            this.cpuLimit = -1.0d;
            this.drainLimit = -1.0d;
            this.flags = 0;
            this.appConfig = null;
        }
    }

    public static class PkgInfo {
        public State.PackageState state;
        public boolean enabled;
        public boolean active;
        public String reason;

        public PkgInfo() {
            this.enabled = false;
            this.active = false;
            this.reason = null;
        }
    }

    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        public int cpuIdleThreshold = 15;
        public int cpuIdleCntTrd = 5;
        public boolean cpuIdleEnabled = false;

        @Override
        public String toString() {
            return "mCpuIdleKill:  mCpuIdleCnt: " + this.cpuIdleCnt + ",mCpuIdleTrd: " + this.cpuIdleThreshold + ",mCpuIdleCntTrd: " + this.cpuIdleCntTrd + "\n";
        }
    }

    /**
     * With the default killCount of -1, the wake rule in evaluateUids is met by any positive wake
     * count, because cyclesPerHour is always positive.
     */
    public static class KillPolicy {
        public int killCount;
        public long intervalMs;
        public UidStats killLevel;
        public boolean killEnabled;

        public KillPolicy() {
            this.killCount = -1;
            this.intervalMs = 20000L;
            // The default killLevel refers to the shared Defaults.defaultStats instance.
            this.killLevel = Defaults.defaultStats;
            this.killEnabled = false;
        }
    }

    public static final class UidStats {
        public int count;
        public int alarmCount;
        public int flags;
        public long timeStamp;
        public byte batteryFlag;
        public byte flagB;
        public byte chargeFlag;
        public byte broadcastLevel;

        public int uid;

        public UidStats(int uid) {
            this.count = 0;
            this.alarmCount = 0;
            this.flags = 0;
            this.timeStamp = 0L;
            this.batteryFlag = (byte)0;
            this.flagB = (byte)0;
            this.chargeFlag = (byte)0;
            this.broadcastLevel = (byte)0;
            this.uid = uid;
        }

        /**
         * Copies every field except count and timeStamp, which keep Java's default of 0 in the new
         * instance.
         */
        public UidStats(UidStats other) {
            this.uid = other.uid;
            this.alarmCount = other.alarmCount;
            this.batteryFlag = other.batteryFlag;
            this.flagB = other.flagB;
            this.chargeFlag = other.chargeFlag;
            this.broadcastLevel = other.broadcastLevel;
            this.flags = other.flags;
        }
    }

    public static class Sample {
        public long time;
        public double value;
        public long elapsed;

        public Sample(long t, double v, long selfT) {
            this.time = t;
            this.value = v;
            this.elapsed = selfT;
        }
    }

    /**
     * Mutable factor holder. evaluateUids compares an app's powerFactors entry by reference with
     * Defaults.powerLevels to tell an untouched default from a custom factor.
     */
    public static class DoubleValue {
        public double factor;

        public DoubleValue(double v) {
            this.factor = v;
        }
    }

    public static class IntValue {
        public int count;

        public IntValue(int v) {
            this.count = v;
        }
    }

    /**
     * Sets the next check alarm at elapsedRealtime plus config.alarmDelayMs. For example, a delay
     * of 60000 at realtime 1,000,000 targets 1,060,000.
     */
    private void scheduleAlarm(int key) {
        long vms = SystemClock.elapsedRealtime();
        long offset = this.config.alarmDelayMs;
        vms += offset;
        // Key 9530 ignores the computed target: it sets a relative alarm with config.alarmPeriod
        // and leaves lastCheckTime unchanged.
        if (key == 9530) {
            AlarmFacade.setRelativeAlarm(3, this.config.alarmPeriod, key, this);
            return;
        }
        // With the screen on, or on the first screen-off call after enabledFlag was cleared, the
        // target is not recorded and alarm type 2 is used. Later screen-off calls record the
        // target in lastCheckTime and use type 3.
        if (StateBase.SCREEN) {
            this.lastCheckTime = -1;
            AlarmFacade.setAbsoluteAlarm(2, vms, key, this);
        } else {
            if (!this.enabledFlag) {
                this.enabledFlag = true;
                this.lastCheckTime = -1;
                AlarmFacade.setAbsoluteAlarm(2, vms, key, this);
                return;
            }
            this.lastCheckTime = vms;
            AlarmFacade.setAbsoluteAlarm(3, vms, key, this);
        }
    }

    /**
     * Returns the current elapsed realtime and refreshes the interval fields that evaluateUids
     * reads. For example, a previous sample of 100,000 ms and a current one of 160,500 ms give
     * (60,500) / 1000 = 60 s of elapsed time.
     */
    private long updatePowerTiming() {
        ++this.checkCount;
        long curRealtimeMs = SystemClock.elapsedRealtime();
        long sUptime = SystemClock.uptimeMillis();
        this.lastCheckTime2 = (curRealtimeMs - this.lastRealtimeMs) / 1000;
        // The floor of 1 s keeps every later use of the interval positive, including the divisor
        // in evaluateUids.
        if (this.lastCheckTime2 < 1L) {
            this.lastCheckTime2 = 1L;
        }
        // Uptime stops while the device sleeps, so this interval can be shorter than the realtime
        // one.
        this.lastAudioTime = (sUptime - this.lastAudioTime2) / 1000;
        if (this.lastAudioTime <= 0L) {
            this.lastAudioTime = 10L;
        }
        // The samples are stored only after both deltas are computed, because the deltas read the
        // old values.
        this.lastRealtimeMs = curRealtimeMs;
        this.lastAudioTime2 = sUptime;
        // Index selection: screen on uses powerLevels[5] when BATTERY is set and [6] when it is
        // not; screen off uses [0] and [1] in the same way.
        if (StateBase.SCREEN) {
            if (!StateBase.BATTERY) {
                this.criticalPower = Defaults.powerLevels[6].factor * this.lastCheckTime2;
            } else {
                this.criticalPower = Defaults.powerLevels[5].factor * this.lastCheckTime2;
            }
            // Example: with screenOffPower 36 and 60 s elapsed, this gives 36 × 60 / 3600 = 0.6
            // with the screen on; the screen-off branch gives 36 × 60 / 18000 = 0.12.
            this.drainRate = this.config.screenOffPower * this.lastCheckTime2 / 3600.0d;
        } else {
            if (!StateBase.BATTERY) {
                this.criticalPower = Defaults.powerLevels[1].factor * this.lastCheckTime2;
            } else {
                this.criticalPower = Defaults.powerLevels[0].factor * this.lastCheckTime2;
            }
            this.drainRate = this.config.screenOffPower * this.lastCheckTime2 / 18000.0d;
        }
        if (StateBase.BATTERY) {
            this.cpuPowerFactor = Defaults.powerLevels[2].factor * this.lastCheckTime2;
        } else {
            this.cpuPowerFactor = Defaults.powerLevels[3].factor * this.lastCheckTime2;
        }
        // Example: a powerRateLimit of 36000 over 60 s gives 600 bytes for this cycle.
        this.downloadRate = this.config.powerRateLimit * this.lastCheckTime2 / 3600L;
        this.controlHelper.update();
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "prepare_plug mPasstime = " + this.lastCheckTime2 + ", mPassUptime = " + this.lastAudioTime + ", curRealtimeMs = " + curRealtimeMs + ", mEverScreenOn = " + this.screenOn + ", mCriticalPower = " + formatPower(false, this.criticalPower) + ", mHighPower = " + formatPower(false, this.cpuPowerFactor) + ", mDownloadRate = " + this.downloadRate + ", mEverVolumeOn = " + this.mediaVolumeOn + ", mCycleCnt + " + this.checkCount);
        }
        return curRealtimeMs;
    }

    // Compares each uid's usage since the last cycle against its limits and collects apps to restrict.
    private boolean evaluateUids() {
        // With the screen off, a five-minute timed wake lock keeps the CPU awake through the whole
        // pass. Both return paths release it.
        if (!StateBase.SCREEN) {
            this.wakeLock.acquire(300000L);
        }
        // A true result skips this cycle. If the monitor is enabled, message 1 is posted again
        // after 3 s to retry, and no baseline is updated.
        if (prepareStats()) {
            if (this.enabled) {
                this.handler.sendEmptyMessageDelayed(1, 3000L);
            }
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
            return false;
        }
        int level;
        // Index into the per-app powerFactors and into Defaults.powerLevels for the default-limit
        // branch.
        if (StateBase.SCREEN) {
            level = 5;
        } else {
            level = 0;
        }
        SparseArray stats = this.batteryStats.getUidStats();
        SparseArray lastStats;
        // Only the reporting path keeps the previous snapshot for comparison. Otherwise lastStats
        // is just the current array, and it is never read, because lastUidStats stays null.
        if (this.config.reportEnabled) {
            this.configList = new ArrayList<>();
            BatteryStats previous = this.lastBatteryStats;
            if (previous != null) {
                lastStats = previous.getUidStats();
            } else {
                lastStats = stats;
            }
        } else {
            lastStats = stats;
        }
        int size = stats.size();
        // Computed as 3600000 divided by the elapsed seconds. It multiplies the wake count in the
        // kill-count rule.
        int cyclesPerHour = (int) (3600000L / this.lastCheckTime2);
        long curRealtimeMs = SystemClock.elapsedRealtime();
        this.updateSysProcNetStats();
        int killLevel = 0;
        for (int i = 0; i < size; i++) {
            BatteryStats.Uid uidStats = (BatteryStats.Uid) stats.valueAt(i);
            int uid = uidStats.getUid();
            // Negative uids are skipped entirely.
            if (uid >= 0) {
                this.logBuilder.setLength(0);
                State.AppState curState = (State.AppState) StateBase.AS.get(uid);
                // Uids with no tracked state get a new state from obtainAppState, so every
                // non-negative uid is processed.
                if (curState == null) {
                    curState = State.obtainAppState(uid, null, false);
                }
                BatteryStats.Uid lastUidStats;
                // Previous-cycle values are passed only for uids below 10000, when reporting is on
                // and more than 49 s of uptime have passed.
                if (this.config.reportEnabled && uid < 10000 && this.lastAudioTime > 49L) {
                    lastUidStats = (BatteryStats.Uid) lastStats.get(uid);
                } else {
                    lastUidStats = null;
                }
                // Uid 0 takes the else branch: its counters go straight into its own baseStats
                // with no limit check.
                if (uid > 0) {
                    computeUidPower(uidStats, this.currentStats, lastUidStats, this.logBuilder);
                    long mobileBytes = this.currentStats.mobileRxBytes + this.currentStats.mobileTxBytes;
                    AppStats baseStats = curState.powerInfo.appState.baseStats;
                    // Both deltas are measured against the baseline stored at the end of the
                    // previous cycle for this uid.
                    long mobileDelta = mobileBytes - baseStats.mobileRxBytes - baseStats.mobileTxBytes;
                    double powerDelta = this.currentStats.power - baseStats.power;
                    // Only candidates with positive power growth accumulate into cpuPower and
                    // bgTotal. A negative byte delta, for example after a counter reset, is
                    // clamped to 0 so bgTotal never shrinks.
                    if (this.isCandidate(curState) && powerDelta > 0.0) {
                        curState.powerInfo.appState.baseStats.cpuPower += powerDelta;
                        curState.periodBytes = mobileDelta;
                        if (curState.periodBytes < 0L) {
                            curState.periodBytes = 0L;
                        }
                        curState.bgTotal += curState.periodBytes;
                    } else {
                        curState.periodBytes = 0L;
                    }
                    long netBytes = this.currentStats.netRxBytes + this.currentStats.netTxBytes;
                    AppPowerState powerState = curState.powerInfo.appState;
                    AppStats lastStatsOfApp = powerState.baseStats;
                    long totalBytes = mobileDelta + (netBytes - lastStatsOfApp.netRxBytes - lastStatsOfApp.netTxBytes);
                    // Example: with downloadRate 600 and a downloadLimit of 2, combined traffic of
                    // 1200 bytes or more sets the flag; falling below the threshold clears it.
                    if (totalBytes >= this.downloadRate * powerState.downloadLimit.value) {
                        powerState.downloadFlag = true;
                    } else if (powerState.downloadFlag) {
                        powerState.downloadFlag = false;
                    }
                    if (PemCore.isAndroid9) {
                        this.logBuilder.append("UID:").append(curState.uid).append(", mDownload to ").append(curState.powerInfo.appState.downloadFlag).append(", totalBytes = ").append(totalBytes).append(" loadcontrol: ").append(curState.powerInfo.appState.downloadLimit.value).append("\n");
                    }
                    AppPowerState checkState = curState.powerInfo.appState;
                    PowerConfig powerConfig = checkState.powerConfig;
                    int cnt;
                    // Three limit sources are possible: a flagged override uses POWER_FACTOR; an
                    // unflagged override uses cpuLimit or drainLimit; and exempt apps or apps
                    // without an override use the level factors. cnt is 0 only for flagged
                    // overrides, which turns off the wake-count rule below.
                    if (powerConfig != null && !checkState.exempt) {
                        if (powerConfig.flags > 0) {
                            double power = PowerConfig.POWER_FACTOR * this.lastCheckTime2;
                            // Example: a 1.68 limit with powerFactor 1.5 gives 2.52, so a
                            // powerDelta of 3.0 sets needKill.
                            this.needKill = powerDelta > checkState.powerFactor.factor * power;
                            if (PemCore.isAndroid9) {
                                this.logBuilder.append("UID:").append(curState.uid).append(", white = ").append(curState.powerInfo.appState.powerConfig.flags).append(", special power = ").append(formatPower(false, power)).append("\n");
                            }
                            cnt = 0;
                        } else {
                            double power = (StateBase.SCREEN ? powerConfig.cpuLimit : powerConfig.drainLimit) * this.lastCheckTime2;
                            this.needKill = powerDelta > curState.powerInfo.appState.powerFactor.factor * power;
                            if (PemCore.isAndroid9) {
                                AppConfig appConfig = curState.powerInfo.appState.powerConfig.appConfig;
                                this.logBuilder.append("UID:").append(curState.uid).append(", level = ").append(appConfig == null ? "null" : (Object) Integer.valueOf(appConfig.level)).append(", special power = ").append(formatPower(false, power)).append("\n");
                            }
                            cnt = 1;
                        }
                    } else {
                        AppPowerState factorState = curState.powerInfo.appState;
                        DoubleValue[] powerFactors = factorState.powerFactors;
                        // Reference equality means the app still holds the default factor. In that
                        // case criticalPower stands in for the per-level product.
                        if (powerFactors[level] == Defaults.powerLevels[level]) {
                            this.needKill = powerDelta > this.criticalPower * factorState.powerFactor.factor;
                        } else {
                            this.needKill = powerDelta > powerFactors[level].factor * this.lastCheckTime2 * factorState.powerFactor.factor;
                            if (PemCore.isAndroid9) {
                                this.logBuilder.append("UID:").append(curState.uid).append(" special mCPower = ").append(formatPower(false, curState.powerInfo.appState.powerFactors[level].factor * this.lastCheckTime2)).append("\n");
                            }
                        }
                        cnt = 1;
                    }
                    // Wakeups since the previous cycle, counted from the lastWakeCount stored at
                    // its end.
                    int wakeCnt = curState.wakeCount - curState.powerInfo.appState.lastWakeCount;
                    if (PemCore.isAndroid9) {
                        this.logBuilder.append("UID:").append(curState.uid).append(", wakeCnt = ").append(wakeCnt).append(", netKillCnt = ").append(curState.powerInfo.appState.killPolicy.killCount).append(", mNoNetWhite = ").append(curState.powerInfo.appState.noNetWhite).append("\n");
                    }
                    if (wakeCnt > 0 && cyclesPerHour * wakeCnt >= curState.powerInfo.appState.killPolicy.killCount && cnt != 0) {
                        this.needKill = true;
                    }
                    List<Integer> killUids = this.killUids;
                    // A listed uid is always marked. killLevel records whether it was already over
                    // its limit (2) or not (1), which later chooses updateKillUid instead of the
                    // normal queues.
                    if (killUids != null && killUids.contains(uid) && uid >= 10000) {
                        killLevel = this.needKill ? 2 : 1;
                        this.needKill = true;
                    }
                    // subtractStats runs before the baseline copy below, so the derived record
                    // holds only this cycle's usage.
                    if (this.needKill || powerDelta > this.criticalPower) {
                        AppStats derivedAppStats = new AppStats(curState);
                        subtractStats(derivedAppStats, this.currentStats, curState.powerInfo.appState.baseStats);
                        // A uid with no CPU time and no more than 1000 of wake time is dropped
                        // without a report.
                        if (derivedAppStats.cpuTime > 0L || derivedAppStats.wakeTime > 1000L) {
                            boolean isValid = isValid(curState, derivedAppStats, curRealtimeMs, this.logBuilder);
                            // Restricting requires both a true needKill and a true isValid, plus
                            // an app id of 10000 or above; a uid that fails needKill or isValid is
                            // warned with level 2 instead.
                            if (this.needKill && isValid) {
                                if (derivedAppStats.state.appId >= 10000) {
                                    if (killLevel == 0) {
                                        if (this.config.deferEvents) {
                                            addCutOffCandidate(curRealtimeMs, derivedAppStats, totalBytes, this.logBuilder);
                                        } else {
                                            this.pendingEvents.add(derivedAppStats);
                                        }
                                    } else {
                                        updateKillUid(derivedAppStats, killLevel, this.logBuilder);
                                    }
                                }
                            } else {
                                checkAndWarn(derivedAppStats, 2, this.logBuilder);
                            }
                            if (this.config.reportEnabled) {
                                reportToCloud(derivedAppStats, isValid);
                            }
                        }
                        // Setting a nonzero killLevel also forces needKill, so this reset always
                        // runs before the next uid.
                        killLevel = 0;
                    }
                    // After evaluation, the wake count and counters are stored as the new
                    // baseline, so the next cycle measures only fresh usage.
                    onAppBackground(curState);
                    AppPowerState doneState = curState.powerInfo.appState;
                    doneState.lastWakeCount = curState.wakeCount;
                    copyStats(doneState.baseStats, this.currentStats);
                    if (PemCore.isAndroid9) {
                        PemUtils2.instance2.appendDump(this.logBuilder, "PowerMonitor");
                    }
                } else {
                    this.computeUidPower(uidStats, curState.powerInfo.appState.baseStats, lastUidStats, this.logBuilder);
                    if (PemCore.isAndroid9) {
                        PemUtils2.instance2.appendDump(this.logBuilder, "PowerMonitor");
                    }
                }
            }
        }
        // The OS wakeup accounting runs after the loop, so it sees uid 0's baseline as updated in
        // this pass.
        this.updateOsWakeLock();
        // In frozen mode, only the records returned by forceFreezePackages are broadcast, and the
        // pending list is cleared either way.
        if (this.config.frozenMode > 0 && FrozenMonitor.getInstance().isFrozenSupported()) {
            List<AppStats> releasedList = FrozenMonitor.getInstance().forceFreezePackages(this.pendingEvents);
            List<AppStats> pending = this.pendingEvents;
            if (pending != null) {
                pending.clear();
            }
            if (releasedList.size() > 0) {
                this.sendPowerBroadcast(releasedList, 0, "action.vivo.powercontrol");
            }
        } else {
            this.sendPowerBroadcast(this.pendingEvents, 0, "action.vivo.powercontrol");
        }
        if (this.cpuPowerFactor > 0.0) {
            this.sendPowerBroadcast(this.activeRequests, 1, "action.vivo.highpower");
        }
        if (this.config.reportEnabled) {
            int scr = this.screenOn ? 1 : 0;
            PemUtils2.sendEventWithArgs(5, scr, this.configList, this.eventList, this.lastAudioTime, this.lastCheckTime2, new Object[]{null, null});
        }
        // These states are captured last so that the next cycle reports and compares against the
        // state at the end of this one.
        this.screenOn = StateBase.SCREEN;
        this.mediaVolumeOn = StateBase.MEDIA_VOLUME > 0;
        this.lastBatteryStats = this.batteryStats;
        this.lastElapsedMicros = this.elapsedMicros;
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        return true;
    }

    /**
     * BatteryStats times are in microseconds; dividing by 1000 gives milliseconds. Time the device
     * was up beyond the screen-on time and lastBlackTime is charged to uid 0.
     */
    private void updateOsWakeLock() {
        State.AppState os = (State.AppState) StateBase.AS.get(0);
        if (os == null) {
            return;
        }
        long timeMs = this.batteryStats.getBatteryUptime(this.elapsedMicros) / 1000L - (this.lastBlackTime + this.batteryStats.getScreenOnTime(this.elapsedMicros, 0) / 1000L);
        if (timeMs > 0L) {
            // 3.6E06 is milliseconds per hour, so the factor is a per-hour rate. For example,
            // 1,800,000 ms at factor 100 gives 50.
            double wlHrPower = timeMs * this.config.wakeLockPowerFactor / 3.6E06;
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "OS wakeLockTime " + timeMs + " power " + formatPower(false, wlHrPower));
            }
            AppStats baseStats = os.powerInfo.appState.baseStats;
            baseStats.wakeTime += timeMs;
            baseStats.power += wlHrPower;
        }
        // The copy runs even when no time was added, and it is skipped only when no uid 0 state
        // exists.
        copyStats(this.currentState.powerInfo.appState.baseStats, os.powerInfo.appState.baseStats);
    }

    /**
     * Closes a cycle after updatePowerStats. The wake lock is taken only when the screen is off
     * and BATTERY is set, and it is released before returning true.
     */
    private boolean evaluateScreenState() {
        if (!StateBase.SCREEN && StateBase.BATTERY) {
            this.wakeLock.acquire(300000L);
        }
        // Reporting starts each cycle with a new configList and an empty eventList.
        if (this.config.reportEnabled) {
            this.configList = new ArrayList<>();
            this.eventList.clear();
        }
        updatePowerStats();
        // With the screen off and forced release enabled, notifyFrozenPackage is called for every
        // collected app state that has a package name not starting with "unknow" and whose
        // download flag is clear.
        if (!StateBase.SCREEN && this.config.forceReleaseWakeLock) {
            int size = this.appStates.size();
            for (int i = 0; i < size; ++i) {
                String pkgName = this.appStates.get(i).pkgName;
                int uid = this.appStates.get(i).uid;
                if (!this.appStates.get(i).powerInfo.appState.downloadFlag && pkgName != null && !pkgName.startsWith("unknow")) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", " will force release wakeLock pkgName: " + pkgName);
                    }
                    notifyFrozenPackage(pkgName, uid);
                }
            }
        }
        // The collected states are dropped after this point, so each cycle refills them.
        this.appStates.clear();
        // The broadcast mode is 1 when BATTERY is set and 2 otherwise, on both the direct path and
        // the frozen path.
        if (this.config.frozenMode <= 0 || !this.batchFilter.isFrozenSupported()) {
            if (StateBase.BATTERY) {
                sendPowerBroadcast(this.pendingEvents, 1, "action.vivo.powercontrol");
            } else {
                sendPowerBroadcast(this.pendingEvents, 2, "action.vivo.powercontrol");
            }
        } else {
            List<AppStats> list = this.batchFilter.forceFreezePackages(this.pendingEvents);
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "ori cnt:" + this.pendingEvents.size() + "frozen fail cnt:" + list.size());
            }
            List<AppStats> pending = this.pendingEvents;
            if (pending != null) {
                pending.clear();
            }
            // With logging enabled, every returned record is broadcast. Otherwise only records
            // whose package has a virtual display are sent.
            if (list.size() > 0) {
                if (PemCore.logEnabled) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "in normalmode");
                    }
                    if (StateBase.BATTERY) {
                        sendPowerBroadcast(list, 1, "action.vivo.powercontrol");
                    } else {
                        sendPowerBroadcast(list, 2, "action.vivo.powercontrol");
                    }
                } else {
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "not in normalmode");
                    }
                    List<AppStats> vdlist = new ArrayList<>();
                    for (AppStats appst : list) {
                        if (appst == null) {
                            continue;
                        }
                        PemUtils2.isCtsPackage(appst.state);
                        StateBase.UidInfo info = appst.state;
                        if (VirtualDisplayUtils.hasVirtualDisplay(info != null ? info.pkgName : null)) {
                            vdlist.add(appst);
                        }
                    }
                    if (vdlist.size() > 0) {
                        if (StateBase.BATTERY) {
                            sendPowerBroadcast(vdlist, 1, "action.vivo.powercontrol");
                        } else {
                            sendPowerBroadcast(vdlist, 2, "action.vivo.powercontrol");
                        }
                    }
                }
            }
        }
        if (this.cpuPowerFactor > 0.0) {
            this.sendPowerBroadcast(this.activeRequests, 1, "action.vivo.highpower");
        }
        // Each configured path is read with its index, and the result is stored under that index
        // as a string key.
        if (this.config.ccuEnabled) {
            if (PemUtils2.stringArray != null) {
                for (int i = 0; i < PemUtils2.stringArray.length; i++) {
                    this.timerHelper.putEntry(String.valueOf(i), readProcCounters(PemUtils2.stringArray[i], i));
                }
            } else if (PemCore.isAndroid9) {
                VLog.d("PowerMonitor", "sPolicyPath is null");
            }
        } else if (PemCore.isAndroid9) {
            VLog.d("PowerMonitor", "sCollectCpuUsage false");
        }
        if (this.config.reportEnabled) {
            PemUtils2.sendEventWithArgs(5, this.screenOn ? 1 : 0, this.configList, this.eventList, this.lastAudioTime, this.lastCheckTime2, new Object[]{this.timerHelper.toString(), TemperatureMonitor.coreTempJson});
        }
        this.screenOn = StateBase.SCREEN;
        this.mediaVolumeOn = StateBase.MEDIA_VOLUME > 0;
        // netToggled takes the inverse of idleFlag at the end of every cycle.
        this.netToggled = !this.idleFlag;
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        return true;
    }

    /**
     * Gathers, once per package name, every tracked service package whose state has flag 4, and
     * passes the list to FrozenMonitor even when it is empty. The log line prints the map key, not
     * the stored package name.
     */
    private void reportAlarmApps() {
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "Alarm App list:");
        }
        ArrayList<String> pkgs = new ArrayList<>();
        for (StateBase.UidInfo info : StateBase.AS.values()) {
            if (info == null) {
                continue;
            }
            for (Map.Entry entry : info.serviceMap.entrySet()) {
                State.PackageState pkgState = (State.PackageState) entry.getValue();
                if (pkgState == null || pkgs.contains(pkgState.pkgName) || !hasFlag(pkgState, 4)) {
                    continue;
                }
                pkgs.add(pkgState.pkgName);
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "pkgName = " + (String) entry.getKey());
                }
            }
        }
        FrozenMonitor.getInstance().setAlarmAppList(pkgs);
    }

    /**
     * Gathers, once per package name, packages whose owning app has a non-empty thresholds list.
     * It copies each list into an int array keyed by package name and calls FrozenMonitor only
     * when at least one package qualifies.
     */
    private void reportDownloadThresholds() {
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor", "Download threshold list:");
        }
        ArrayList<String> pkgs = new ArrayList<>();
        Map<String, int[]> pkgThresholds = new HashMap<>();
        for (StateBase.UidInfo info : StateBase.AS.values()) {
            if (info == null) {
                continue;
            }
            for (Map.Entry entry : info.serviceMap.entrySet()) {
                State.PackageState pkgState = (State.PackageState) entry.getValue();
                if (pkgState == null || pkgs.contains(pkgState.pkgName)) {
                    continue;
                }
                State.AppState owner = pkgState.owner;
                ArrayList thresholds;
                // A package without an owner is treated like one with no thresholds and is
                // skipped.
                if (owner != null) {
                    thresholds = owner.powerInfo.appState.thresholds;
                } else {
                    thresholds = null;
                }
                if (thresholds != null && thresholds.size() > 0) {
                    pkgs.add(pkgState.pkgName);
                    int[] array = new int[thresholds.size()];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = (Integer) thresholds.get(i);
                    }
                    pkgThresholds.put(pkgState.pkgName, array);
                    if (PemCore.isAndroid9) {
                        VLog.v("PowerMonitor", "pkgName = " + (String) entry.getKey() + ", thresholds = " + thresholds);
                    }
                }
            }
        }
        if (!pkgs.isEmpty()) {
            FrozenMonitor.getInstance().setDownloadThreshold(pkgs, pkgThresholds);
        }
    }
}
