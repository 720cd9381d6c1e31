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
     * Chosen once at class load from the property value.
     */
    public static final String SERVICE_PACKAGE = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";
    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static List<String> packageList = new ArrayList<>();
    private static double minPowerLimit = 0.0;
    private static double maxPowerLimit = 30.0;
    private double criticalPower;
    private double cpuPowerFactor;
    private double drainRate;
    private long lastCheckTime2;
    private long lastAudioTime;
    private long elapsedMicros;
    private long downloadRate;
    private long lastBlackTime;
    private long lastAudioTime2;
    private long lastAlarmTime;
    private long lastIdleTime;
    private State.AppState currentState;
    private AppStats currentStats;
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    private BatteryStats lastBatteryStats;
    MonitorHandler handler;
    private MaliceObserver maliceObserver;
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
    private final ProcCpuTracker controlHelper = new ProcCpuTracker();
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<AppStats> activeRequests = new ArrayList<>();
    private List<PemCore.AppCpuRecord> configList = null;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    boolean enabled = false;
    private boolean screenOn = false;
    private boolean mediaVolumeOn = true;
    private boolean deferredCheck = false;
    private List<Integer> killUids = null;
    private SparseArray<Integer> uidLevels = null;
    private StringBuilder logBuilder = new StringBuilder();
    private boolean idleFlag = false;
    /**
     * -1 means no type 3 alarm is currently armed.
     */
    private long lastCheckTime = -1L;
    private int checkCount = 0;

    /**
     * Runs updateAbeConfig for the given uids and passes itself along with them.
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

        AppStats(State.AppState state) {
            this.state = state;
        }
    }

    /**
     * -1 for maxPower and maxPower2 means no limit was configured.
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
     * POWER_FACTOR is a per-second budget used for allow-listed apps; -1 limits mean unset.
     */
    public static class PowerConfig {
        public static double POWER_FACTOR;

        public double cpuLimit;
        public double drainLimit;
        public int flags;
        public AppConfig appConfig;

        static  {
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
     * Defaults: killCount -1, a 20 s interval, the shared default stats, and killing off.
     */
    public static class KillPolicy {
        public int killCount;
        public long intervalMs;
        public UidStats killLevel;
        public boolean killEnabled;

        public KillPolicy() {
            this.killCount = -1;
            this.intervalMs = 20000L;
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
         * Copies flags and counters except count and timeStamp, which start at 0.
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
}
