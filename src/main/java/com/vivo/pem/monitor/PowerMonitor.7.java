package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.IBinder;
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
import com.vivo.pem.core.OverseasHelper;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.SensorUsage;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener, LevelListener, TimeTickListener,
        AppStateListener, PackageStateListener, AppListener, AppObserver, ParcelableData, BaseStateListener, UsageListener2, PackageChangeListener, StateChangeListener2, StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, NameProvider, PriorityListener, PackageEventListener {

    private INetworkManagementService networkManager = null;
    private INetworkStatsService networkStatsService = null;
    private SettingsObserver settingsObserver;

    private Map<String, Boolean> appStates2 = new HashMap<>();
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();

    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private Map<String, Boolean> autoStartMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    private final Map<String, Boolean> gpsMap = new HashMap<>();

    /**
     * A zero or missing sys.sps.version selects the second package name.
     */
    public static final String servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";
    public Defaults config = new Defaults();
    int lastUid = -1;
    private final Uri maliceListUri = Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");
    private final ProcCpuTracker controlHelper = new ProcCpuTracker();
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<AppStats> activeRequests = new ArrayList<>();
    private final List<State.AppState> appStates = new ArrayList<>();
    private int maxRecords = 20;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();

    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static List<String> alarmAppNames = new ArrayList<>();

    private static double accumulatedPower = 0.0;
    private static double threshold = 30.0;
    private static double powerFloor = 16.0;
    private double criticalPower;
    private double cpuPowerFactor;
    private double drainRate;

    private long lastCheckTime2;
    private long elapsedMicros;
    private long lastAudioTime2;
    private long lastAlarmTime;
    private long downloadRate;
    private long audioFactor;
    private long lastAudioTime;
    private long bootTimeMs;
    boolean started = false;
    private boolean screenOn = false;
    private boolean firstCheck = true;
    private boolean netToggled = false;
    public boolean downloadMonitoring = false;
    private boolean needKill;
    private SparseArray<Integer> uidLevels = null;
    private int checkRound = 0;
    private StringBuilder logBuilder = new StringBuilder();
    IBinder serviceBinder = null;
    private double powerRatio = 0.7;
    private int retryCount = 0;
    private boolean firstRun = true;
    private int checkCount = 0;

    private State.AppState currentState;
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    private static Method reflectMethod;
    private static Map<Integer, List<Long>> uidTimes;

    /**
     * Runs updateAbeConfig with the captured uid list, passing itself along.
     */
    private final class AppKillTask implements Runnable {

        private ArrayList<Integer> uids = null;

        public AppKillTask(ArrayList<Integer> arrayList) {
            this.uids = arrayList;
        }

        @Override
        public void run() {
            PowerMonitor.this.updateAbeConfig(uids, this);
        }
    }

    /**
     * Any change, whatever its argument, recomputes the sleep white power.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean z) {
            PowerMonitor.this.updateSleepWhitePower();
        }
    }

    /**
     * Per-round power snapshot of one app. The constructor sets only appState, so every counter
     * starts at zero.
     */
    public static final class AppStats {

        public int sortKey;
        public double roundPower;
        public long cpuTime;
        public long gpsTime;
        public long wakeLockTime;
        public long audioTime;
        public long bytes;
        public long packets;
        public long sampleCount;
        public long mobileBytes;
        public long mobilePackets;
        public long sampleTime;
        public long alarmTime;
        public long sensorTime;
        public long wakeLockTotal;
        public long gpsTotal;
        public long audioTotal;
        public double totalPower = 0.0;
        public long installTime = 0;
        public boolean flagged = false;
        public boolean frequentEvents = false;
        public boolean noForceFreeze = false;
        public State.AppState appState;

        AppStats(State.AppState appState) {
            this.appState = appState;
        }
    }

    public static class AppConfig {
        public int level = 3;
        public int mode = 1;
        public double screenOnLimit = -1.0d;
        public double screenOffLimit = -1.0d;
        String name = null;
        String extra = null;
    }

    /**
     * basePower is static and shared by every instance. It is multiplied by the interval to form
     * an allowance.
     */
    public static class PowerConfig {
        public static double basePower = 0.028d;
        public double screenOnPower = -1.0d;
        public double screenOffPower = -1.0d;
        public int whiteFlags = 0;
        public AppConfig appConfig = null;
    }

    public static class PkgInfo {
        public State.PackageState packageState;
        public boolean installed = false;
        public boolean enabled = false;
        public String packageName = null;
    }

    public static class CpuIdleConfig {
        public int idleCount = 0;
        public int idleThreshold = 15;
        public int idleCountThreshold = 5;
        public boolean idleKill = false;

        @Override
        public String toString() {
            return "mCpuIdleKill:  mCpuIdleCnt: " + this.idleCount + ",mCpuIdleTrd: " + this.idleThreshold + ",mCpuIdleCntTrd: " + this.idleCountThreshold + "\n";
        }
    }

    /**
     * Every policy starts out pointing at the one shared Defaults.defaultUidStats object. Writing
     * through it changes every policy that has not been given its own.
     */
    public static class KillPolicy {
        public int level = -1;
        public long delay = 20000L;
        public UidStats uidStats = Defaults.defaultUidStats;
        public boolean enabled = false;
    }

    public static final class UidStats {
        public int count = 0;
        public int level = 0;
        public int limit = 0;
        public long time = 0L;
        public byte state = 0;
        public byte lastState = 0;
        public byte type = 0;
        public byte flags = 0;
        public int uid;

        public UidStats(int uid) {
            this.uid = uid;
        }

        /**
         * Copies identity and state but not count or time, which restart at zero in the copy.
         */
        public UidStats(UidStats uidStats) {
            this.uid = uidStats.uid;
            this.level = uidStats.level;
            this.state = uidStats.state;
            this.lastState = uidStats.lastState;
            this.type = uidStats.type;
            this.flags = uidStats.flags;
            this.limit = uidStats.limit;
        }
    }

    public static class Sample {
        public long time;
        public double power;
        public long duration;

        public Sample(long time, double power, long duration) {
            this.time = time;
            this.power = power;
            this.duration = duration;
        }
    }

}
