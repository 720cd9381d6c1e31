package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.INetworkManagementService;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.SparseArray;
import com.vivo.pem.ModuleRegistry;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppListener;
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
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemProcessListener;
import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        LevelListener, TimeTickListener, AppStateListener, PackageStateListener, AppListener, AppObserver,
        ParcelableData, BaseStateListener, PemProcessListener, PackageChangeListener, StateChangeListener2,
        StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, NameProvider,
        PriorityListener, PackageEventListener {

    /**
     * The package name is fixed once at class load: a positive property selects the first name,
     * and a missing or zero property selects the second.
     */
    public static final String servicePackage =
            SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";

    private static Method reflectMethod;
    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static List<String> alarmAppNames = new ArrayList<>();
    private static double accumulatedPower = 0.0d;
    private static double threshold = 30.0d;
    private BatteryStats batteryStats;
    private PowerManager.WakeLock wakeLock;
    private long bootTimeMs;
    private long elapsedMicros;
    private double cpuPowerFactor;
    public Defaults config = new Defaults();
    private double drainRate;
    private long downloadRate;
    private long lastCheckTime2;
    private long lastAudioTime;
    private long lastAudioTime2;
    private long lastAlarmTime;
    private long lastBlackTime;
    private SettingsObserver settingsObserver;
    private INetworkManagementService networkManager = null;
    private INetworkStatsService networkStatsService = null;
    private List<PemCore.AppCpuRecord> configList = null;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    private ProcessTrace cpuTracker = null;

    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<AppStats> activeRequests = new ArrayList<>();

    private Map<String, Boolean> appStates2 = new HashMap<>();
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    private boolean enabled2 = false;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;

    /**
     * This holds one UID's usage snapshot. cpuPower is the running power total built by
     * computeUidPower.
     */
    public static final class AppStats {
        public State.AppState state;
        public int uid;
        public double cpuPower;
        public long cpuTime;
        public long bgTime;
        public long wakeTime;
        public long freezeCount;
        public long netBytes;
        public long kbNet;
        public long audioTime;
        public long bgTime2;
        public long mobileBytes;
        public long cameraTime;
        public long flashlightTime;
        public long cpuTime2;
        public long idleSince;
        public long wakeTime2;
        public long audioTime2;
        public double cpuPower2 = 0.0d;
        public long idleSince2 = 0L;
        public boolean isForeground = false;
        public boolean gpsKillFlag = false;
        public boolean isKilledFlag = false;

        AppStats(State.AppState state) {
            this.state = state;
        }
    }

    public static class PowerConfig {
        public static double POWER_FACTOR = 0.028;
        public AppConfig appConfig;
        public double cpuLimit;
        public int flags;
        public double drainLimit;

        {
            cpuLimit = -1.0d;
            drainLimit = -1.0d;
            flags = 0;
            appConfig = null;
        }
    }

    public static class PkgInfo {
        public State.PackageState state;
        public boolean enabled = false;
        public boolean active = false;
        public String reason = null;
    }

    private final class AppKillTask implements Runnable {
        private ArrayList<Integer> uids = null;

        public AppKillTask(ArrayList<Integer> uids) {
            this.uids = uids;
        }

        @Override
        public void run() {
            updateAbeConfig(this.uids, this);
        }
    }

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        /**
         * The callback runs on the Handler passed to the constructor.
         */
        @Override
        public void onChange(boolean change) {
            updateSleepWhitePower();
        }
    }

    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        public int cpuIdleThreshold = 15;
        public int cpuIdleCntTrd = 5;
        public boolean cpuIdleEnabled = false;

        @Override
        public String toString() {
            String str = "mCpuIdleKill: ";
            return str
                    + " mCpuIdleCnt: " + cpuIdleCnt + ",mCpuIdleTrd: " + cpuIdleThreshold
                    + ",mCpuIdleCntTrd: " + cpuIdleCntTrd + "\n";
        }
    }

    public static class KillPolicy {
        /**
         * Processes stay untracked until parserConfig sets a count above 0.
         */
        public int killCount = -1;
        public long intervalMs = 20000;
        /**
         * This is shared by every policy that has not been configured. Replace it; never modify it
         * in place.
         */
        public UidStats killLevel = Defaults.defaultLevel;
        public boolean killEnabled = false;
    }

    public static final class UidStats {
        public int uid;
        public int count = 0;
        public int alarmCount = 0;
        public long timeStamp = 0L;
        public byte batteryFlag = 0;
        public byte flagB = 0;
        public byte chargeFlag = 0;
        public byte broadcastLevel = 0;
        public int flags = 0;

        public UidStats(int uid) {
            this.uid = uid;
        }

        /**
         * count and timeStamp are not copied, so a copy starts both at 0.
         */
        public UidStats(UidStats stats) {
            this.uid = stats.uid;
            this.alarmCount = stats.alarmCount;
            this.batteryFlag = stats.batteryFlag;
            this.flagB = stats.flagB;
            this.chargeFlag = stats.chargeFlag;
            this.broadcastLevel = stats.broadcastLevel;
            this.flags = stats.flags;
        }
    }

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

    public static class DoubleValue {
        public double factor;

        public DoubleValue(double factor) {
            this.factor = factor;
        }
    }

    public static class IntValue {
        public int count;

        public IntValue(int count) {
            this.count = count;
        }
    }
}
