/*
 * Holds the configuration, per-app state records and a deferred action for an app power-use
 * monitor. When observed settings content changes, SettingsObserver calls updateSleepWhitePower.
 * NoKillRetry sets or clears either a per-package no-kill deadline or a global no-kill window,
 * then reports the change through onEvent and calls scheduleWakeupAlarm. The nested classes are
 * plain data holders whose starting values come from Defaults. Its static fields are shared by
 * every AppState, so mutating one of those objects through any AppState changes it for all of
 * them.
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
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener,
        BroadcastListener, LevelListener, TimeTickListener, AppStateListener,
        PackageStateListener, AppListener, AppObserver, ParcelableData, BaseStateListener,
        UsageListener2, PackageChangeListener, StateChangeListener2,
        StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, NameProvider,
        PriorityListener, PackageEventListener {
    /**
     * Chosen once at class initialisation: if the system property is greater than 0 the first
     * package name is used, otherwise the second, so a missing property (read as 0) selects the
     * second.
     */
    public static final String servicePackage = (SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe");
    /**
     * These statics are shared by every PowerMonitor instance in the process rather than held per
     * object.
     */
    private static Map<String, AppConfig> appConfigs = new HashMap<String, AppConfig>();
    private static List<String> alarmAppNames = new ArrayList<String>();
    private static double accumulatedPower = 0D;
    private static double threshold = 30D;

    /**
     * Both start null because they have no initialiser.
     */
    private static Map<Integer, List<Long>> uidTimes;
    private static Method reflectMethod;

    private INetworkManagementService networkManager = null;
    private INetworkStatsService networkStatsService = null;

    private Map<String, Boolean> appStates2 = new HashMap<String, Boolean>();

    private Map<String, Boolean> frozenFlags = new HashMap<String, Boolean>();
    private Map<String, Boolean> alarmFlags = new HashMap<String, Boolean>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<String, Boolean>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<String, Boolean>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<String, Boolean>();
    private Map<String, Boolean> autoStartMap = new HashMap<String, Boolean>();
    /**
     * Only these two maps are final: their references cannot be reassigned, though their contents
     * can change.
     */
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<String, Boolean>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<String, Boolean>();
    /**
     * NoKillRetry reads notKillAllEnabled and writes notKillAllTime on this instance.
     */
    public  Defaults config = new Defaults();

    private double drainRate;
    private long downloadRate;
    private long kbNet;
    private long lastAlarmTime;
    private long lastAudioTime2;
    private long lastCheckTime2;

    private PowerManager.WakeLock wakeLock;
    MessageHandler handler;

    private BatteryStats batteryStats;
    private BatteryStats lastBatteryStats;
    /**
     * Parsed once per instance as a content provider URI.
     */
    private final Uri maliceListUri = Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");

    private final List<AppStats> pendingEvents = new ArrayList<>();
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<PemCore.ProcessCpuInfo>();

    private boolean enabled2 = false;
    /**
     * Stays null until something assigns it.
     */
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;

    private SettingsObserver settingsObserver;

    /**
     * ContentObserver delivers onChange on the handler passed to the constructor. The selfChange
     * argument is ignored, and every change triggers a refresh.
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

    /**
     * Per-app counters tied to one StateRecord. Only the record is set by the constructor; every
     * numeric field starts at zero and every flag at false.
     */
    public static final class AppStats {
        public State.StateRecord state;
        public int uid;
        public double cpuPower;
        public long netBytes;
        public long mobileBytes;
        public long lastAudio;
        public long cpuTime;
        public long idleSince;
        public long bgTime;
        public long bgTime2;
        public long freezeCount;
        public long alarmTime;
        public long audioTime;
        public long audioTime2;
        public long flashlightTime;
        public long wakeTime;
        public long bluetoothTime;
        public long cameraTime;
        public double cpuPower2 = 0.0;
        public long lastUpdateTime = 0L;
        public boolean reported = false;
        public boolean warned = false;
        public boolean killed = false;

        AppStats(State.StateRecord state) {
            this.state = state;
        }
    }

    /**
     * Despite its name, the int argument is read as a command: 1 to 30 means minutes of
     * protection, 123456 and -123456 open and close the global window, and anything else clears
     * the package deadline.
     */
    public class NoKillRetry implements Runnable {
        private int uidOrStart;
        private String pkgName;

        public NoKillRetry(int uidOrStart, String pkgName) {
            this.uidOrStart = uidOrStart;
            this.pkgName = pkgName;
        }

        @Override
        public void run() {
            if (PemCore.isAndroid9) VLog.v("PowerMonitor", "setNoKillApp retrying");
            // A null package name is logged and dropped, with no retry.
            if (this.pkgName == null) {
                if (PemCore.isAndroid9)
                    VLog.v("PowerMonitor", "setNoKillApp fail, because pkgName is null, callUid = " + PemCore.callingUid + ", start = " + this.uidOrStart);
                return;
            }
            State.PkgState pkgState = PemUtils2.findAppState(this.pkgName);
            if (pkgState == null) {
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "setNoKillApp fail, because cannot find PkgState , callUid = " + PemCore.callingUid + ", start = " + this.uidOrStart + ", pkgName = " + this.pkgName);
                }
                // A retry is only posted while the core handler exists and this monitor's handler
                // field is still null. Each retry reposts a fresh runnable under the same test, so
                // it repeats every 3 seconds until the package is found or the condition fails.
                if (PemCore.getHandler() != null && PowerMonitor.this.handler == null) {
                    if (PemCore.isAndroid9) VLog.v("PowerMonitor", "setNoKillApp fail, try again");
                    PemCore.getHandler().postDelayed(new NoKillRetry(this.uidOrStart, this.pkgName), 3000L);
                    return;
                }
                return;
            }
            // Stays -1 on both global-window paths. It becomes 1 when a deadline is set and 0 when
            // one is cleared.
            int flag = -1;
            // Example: a value of 5 gives now + 5*60*1000 + 10000 = now + 310000 ms. The int
            // product peaks at 1,800,000 for 30, so it cannot overflow.
            if (this.uidOrStart > 0 && this.uidOrStart <= 30) {
                pkgState.record.monitorInfo.appState.noKillTime = SystemClock.elapsedRealtime() + ((long) (this.uidOrStart * 60 * 1000)) + 10000L;
                flag = 1;
            } else if (this.uidOrStart == 123456) {
                // 123456 and -123456 switch the global no-kill window on and off
                if (PowerMonitor.this.config.notKillAllEnabled) {
                    // When the global option is disabled nothing changes here, but onEvent is
                    // still called below with flag -1.
                    PowerMonitor.this.config.notKillAllTime = SystemClock.elapsedRealtime() + 70000L;
                }
            } else if (this.uidOrStart == -123456) {
                // The window is cleared whether or not the global option is enabled.
                PowerMonitor.this.config.notKillAllTime = 0L;
            } else {
                // Catches 0, other negatives and values above 30 alike.
                pkgState.record.monitorInfo.appState.noKillTime = 0L;
                flag = 0;
            }

            // Every path that found the package reaches this point, including the global ones,
            // which pass -1 with the package's unchanged deadline.
            PowerMonitor.this.onEvent(flag, pkgState.uid, pkgState.record.monitorInfo.appState.noKillTime);
            // Called after every deadline change so the alarm reflects the new time.
            PowerMonitor.this.scheduleWakeupAlarm();
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "start = " + this.uidOrStart + ", pkgName = " + this.pkgName + ", uid = " + pkgState.record.uid + ", setNoKillApp mNoKillTime = " + pkgState.record.monitorInfo.appState.noKillTime + ", notKillAllTime= " + PowerMonitor.this.config.notKillAllTime);
            }
        }
    }

    /**
     * Mutable config record; the package and label fields are package-private while the limits are
     * public.
     */
    public static class AppConfig {
        String pkgName = null;
        String label = null;
        public int level = 3;
        public int mode = 1;
        public double maxPower = -1D;
        public double maxPower2 = -1D;
    }

    public static class PowerConfig {
        public double drainLimit = -1D;
        public double cpuLimit = -1D;
        /**
         * Static, so one value is shared by all PowerConfig objects, unlike the instance fields
         * beside it.
         */
        public static double POWER_FACTOR = 0.028D;
        public int flags = 0;
        public AppConfig appConfig = null;
    }

    /**
     * Per-app monitoring state. The constructor seeds most reference fields from Defaults and
     * creates its own AppStats for the same state record.
     */
    public static class AppState {
        public int mode;
        public int flags;
        public long lastUpdate;
        public int level;
        public long baseTime;
        public IntValue cpuFreq;
        public boolean[] cpuFlags;
        public DoubleValue[] drainFactors;
        public DoubleValue drainFactor;
        public Sample timeConfig;
        public IntValue netCount;
        public long lastNetTime;
        public DoubleValue screenFactor;
        public boolean[] screenFlags;
        public boolean[] batteryFlags;
        public long deadline;
        public PowerConfig powerConfig;
        public boolean enabled;
        public boolean active;
        public boolean foreground;
        public boolean visible;
        public boolean audioPlaying;
        public int idleCount;
        public boolean gpsActive;
        public int gpsCount;
        public ArrayList<Double> history;
        public int lastLevel;
        public ArrayList<Integer> levels;
        public boolean paused;
        public int pendingId;
        public boolean waiting;
        public boolean allowed;
        public long sinceTime;
        public boolean killed;
        public boolean exempt;
        public boolean rmsOk;
        public double ratio;
        public boolean wakeLocked;
        public boolean alarmed;
        public PkgInfo pkgInfo;
        public CpuIdleConfig cpuIdle;
        public int priority;
        public boolean tracked;
        public boolean frozen;
        public int stateCode;
        public int stateExtra;
        public int killLevel;
        public final AppStats stats;

        public AppState(State.StateRecord state) {
            this.baseTime = 0;
            // These assignments share the static Defaults objects rather than copying them. A
            // write such as cpuFreq.count = x through one AppState changes the value for every
            // AppState still holding the default. Assigning a new object to the field keeps the
            // change local.
            this.cpuFreq = Defaults.cpuIntDefault;
            this.cpuFlags = Defaults.cpuFlagsDefault;
            this.drainFactors = Defaults.drainFactorDefaults;
            this.drainFactor = Defaults.drainDefault2;
            this.timeConfig = Defaults.timeDefault;
            this.netCount = Defaults.cpuIntDefault2;
            this.lastNetTime = 0;
            this.screenFactor = Defaults.drainDefault;
            // Unlike cpuFlags, these get a fresh six-element array per instance, so writes to them
            // stay local.
            this.screenFlags = new boolean[6];
            this.batteryFlags = new boolean[6];
            // Long.MAX_VALUE means a comparison against the current time never reaches it until it
            // is replaced.
            this.deadline = Long.MAX_VALUE;
            this.powerConfig = null;
            this.enabled = true;
            this.active = false;
            this.foreground = false;
            this.visible = false;
            this.audioPlaying = false;
            this.idleCount = 0;
            this.gpsActive = false;
            this.gpsCount = 0;
            // The list is shared too, so adding to it affects every AppState that still holds it.
            this.history = Defaults.historyDefaults;
            this.lastLevel = -1;
            this.levels = null;
            this.paused = false;
            this.pendingId = -1;
            this.waiting = false;
            this.allowed = true;
            this.sinceTime = 0;
            this.killed = false;
            this.exempt = false;
            this.rmsOk = true;
            this.ratio = -1D;
            this.wakeLocked = false;
            this.alarmed = false;
            this.pkgInfo = null;
            this.cpuIdle = null;
            this.priority = -1;
            this.tracked = false;
            this.frozen = false;
            this.stateCode = 0;
            this.stateExtra = 0;
            this.killLevel = -2;

            // Final and created once, so the stats object lives exactly as long as this AppState.
            this.stats = new AppStats(state);
        }
    }

    public static class PkgInfo {
        public State.PkgState state;
        public boolean enabled = false;
        public boolean active = false;
        public String reason = null;
    }

    /**
     * toString prints the threshold fields under different labels and leaves out cpuIdleEnabled.
     * With the defaults it yields "mCpuIdleKill:  mCpuIdleCnt: 0,mCpuIdleTrd: 15,mCpuIdleCntTrd:
     * 5" followed by a newline.
     */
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
     * Static members are process-wide defaults referenced by AppState and KillPolicy. Instance
     * members are per object, such as the config field of PowerMonitor.
     */
    public static class Defaults {
        public static double cpuFactorDefault = 0.4D;
        public static double cpuFactorDefault2 = 0.04D;
        public static double cpuFactorDefault3 = 0.04D;
        public static double cpuFactorDefault4 = 0.004D;

        public static IntValue cpuIntDefault = new IntValue(98);
        public static IntValue cpuIntDefault2 = new IntValue(96000);
        /**
         * 1800000 ms is 30 minutes and 7200000 ms is 2 hours.
         */
        public static Sample timeDefault = new Sample(1800000L, 1.0D, 7200000L);
        public static DoubleValue drainDefault = new DoubleValue(150000.0D);
        /**
         * Java fills both ten-element arrays with false.
         */
        public static boolean[] cpuFlagsDefault = new boolean[10];
        public static boolean[] cpuFlagsDefault2 = new boolean[10];
        public static UidStats uidDefault = new UidStats(98);
        public static HashMap<String, boolean[]> stateMapA = new HashMap<String, boolean[]>();
        public static HashMap<String, boolean[]> stateMapB = new HashMap<String, boolean[]>();
        /**
         * Nine factors; a new AppState takes this very array as drainFactors.
         */
        public static DoubleValue[] drainFactorDefaults = new DoubleValue[]{new DoubleValue(3.0E-10D), new DoubleValue(3.0E-10D), new DoubleValue(0.007D), new DoubleValue(0.03D), new DoubleValue(0.007D), new DoubleValue(0.0014D), new DoubleValue(0.0014D), new DoubleValue(0.0028D), new DoubleValue(0.007D)};
        public static DoubleValue drainDefault2 = new DoubleValue(1.0D);
        public static DoubleValue drainDefault3 = new DoubleValue(1.0D);
        public static ArrayList<Double> historyDefaults = new ArrayList<>();
        public static ArrayList<int[]> rangeListA = new ArrayList<>();
        public static int intervalDefault = 1800;
        public static ArrayList<int[]> rangeListB = new ArrayList<>();
        /**
         * 10485760 is 10 * 1024 * 1024.
         */
        public long memLimit = 10485760L;
        /**
         * 300000 ms is 5 minutes and 290000 ms is 4 minutes 50 seconds.
         */
        public long windowMs = 300000L;
        public long windowMsB = 290000L;
        public int maxRetry = 2;
        public long timeoutMs = 120000L;
        /**
         * Read when each Defaults object is constructed; false if the property is absent.
         */
        public boolean rmsSupported = SystemProperties.getBoolean("sys.rms.is_supported", false);
        public boolean aggressiveKill = false;
        public boolean strictCheck = false;
        public int batchSize = 48;
        public int batchCount = 5;
        public long timeoutB = 120000L;
        public int limitA = 1000;
        public int limitB = 1000;
        /**
         * 259200000 ms is 72 hours.
         */
        public long expireMs = 259200000L;
        public long intervalMs = 1000L;
        public double tempHigh = 60.0D;
        public double tempHigher = 70.0D;
        public double tempMid = 60.0D;
        public double tempLow = 18.0D;
        public double powerA = 10.0D;
        public double powerB = 10.0D;
        public int zeroInt = 0;
        public boolean networkCheck = false;
        public long sizeLimit = 2048L;
        public boolean gpsCheck = false;
        public boolean enabledDefault = true;
        public boolean audioCheck = false;
        public int threshold90 = 90;
        public boolean wakelockCheck = false;
        public boolean alarmCheck = false;
        public boolean notKillAllEnabled = true;
        /**
         * Zero until NoKillRetry sets it to now + 70000 ms or resets it on -123456.
         */
        public long notKillAllTime = 0L;
        public long graceSec = 40L;
        public boolean screenOffKill = false;
        public int periodSec = 36000;
        public int periodSec2 = 3600;
        /**
         * 285000 ms is 4 minutes 45 seconds.
         */
        public long timeoutB2 = 285000L;
        public double ratio20 = 20.0D;
        public boolean cpuCheckEnabled = true;
        public double batteryThreshold = 85.0D;
        public double powerTen = 10.0D;
        public double ratio1 = 1.0D;
        public double ratio4 = 4.0D;
        /**
         * 1800000 ms is 30 minutes.
         */
        public long timeout30min = 1800000L;
        public double powerTwenty =  20.0D;
        public double power100 =  100.0D;
        public boolean thermalCheck = false;
        public boolean chargeCheck = false;
        public int retryCount = 3;
        public double ratio1b = 1.0D;
        public boolean idleKill = false;
    }

    public static class KillPolicy {
        public int killCount = -1;
        public long intervalMs = 20000L;
        /**
         * Shares the static UidStats instance, so edits through any KillPolicy show in all of
         * them.
         */
        public UidStats killLevel = Defaults.uidDefault;
        public boolean killEnabled = false;
    }

    public static final class UidStats {
        public int count = 0;
        public int alarmCount = 0;
        public int flags = 0;
        public long timeStamp = 0L;
        public byte batteryFlag = 0;
        public byte stateFlag = 0;
        public byte chargeFlag = 0;
        public byte broadcastLevel = 0;
        public int uid;

        public UidStats(int uid) {
            this.uid = uid;
        }

        /**
         * The copy takes uid, alarmCount, flags and the four byte fields, but not count or
         * timeStamp, which start again at 0 in the copy.
         */
        public UidStats(UidStats other) {
            this.uid = other.uid;
            this.alarmCount = other.alarmCount;
            this.batteryFlag = other.batteryFlag;
            this.stateFlag = other.stateFlag;
            this.chargeFlag = other.chargeFlag;
            this.broadcastLevel = other.broadcastLevel;
            this.flags = other.flags;
        }
    }

    /**
     * Holds two longs and a double. The default instance uses 30 minutes and 2 hours for the long
     * fields.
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
     * Mutable wrapper, so holders of a shared instance all see an update to factor.
     */
    public static class DoubleValue {
        public double factor;

        public DoubleValue(double factor) {
            this.factor = factor;
        }
    }

    /**
     * Mutable wrapper, so holders of a shared instance all see an update to count.
     */
    public static class IntValue {
        public int count;

        public IntValue(int count) {
            this.count = count;
        }
    }
}
