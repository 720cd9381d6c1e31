package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.INetworkManagementService;
import android.os.PowerManager;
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
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

/**
 * 功耗管理模块，检测各应用的功耗并执行管理策略
 */
public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        LevelListener, TimeTickListener, AppStateListener,
        PackageStateListener, AppListener, AppObserver,
        ParcelableData, BaseStateListener, UsageListener2,
        PackageChangeListener, StateChangeListener2, StatePairListener, IntPairListener,
        ProcLifecycleListener, FlagCallback, EventListener, NameProvider, PriorityListener,
        PackageEventListener {

    private static Method reflectMethod;

    /**
     * This is chosen once, at class load: a positive sys.sps.version selects com.vivo.sps, and
     * anything else selects com.vivo.abe.
     */
    public static final String servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";

    private static Map<String, AppConfig> appConfigs = new HashMap<>();

    private static List<String> alarmAppNames = new ArrayList<>();

    private static final String[] categoryNames = {
            "Record", "Audio", "Media", "Gps", "LockUid", "Download",
            "Wallpaper", "ScreenOn", "FloatWindow", "Mute",
    };

    private static double accumulatedPower = 0;
    private static double threshold = 30;

    private double criticalPower;
    private double drainRate;
    private double cpuPowerFactor;

    private long lastAudioTime2;
    private long lastCheckTime2;
    private long lastBlackTime;
    private long lastAlarmTime;
    private long downloadRate;
    private long lastReportTime;
    private long bootTimeMs;
    private long elapsedMicros;
    private long audioFactor;

    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    private SettingsObserver settingsObserver;

    private INetworkManagementService networkManager = null;

    private INetworkStatsService networkStatsService = null;

    private Map<String, Boolean> appStates2 = new HashMap<>();

    private ArrayList<State.StateRecord> compressList = new ArrayList<>();

    private Map<String, Boolean> audioWhiteMap = new HashMap<>();

    private Map<String, Boolean> autoStartPkgs = new HashMap<>();

    private Map<String, Boolean> frozenBlackMap = new HashMap<>();

    private Map<String, Boolean> frozenFlags = new HashMap<>();

    private Map<String, Boolean> alarmFlags = new HashMap<>();

    private Map<String, Boolean> autoStartMap = new HashMap<>();

    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();

    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();

    public Defaults config = new Defaults();

    int maliceChangeCount = -1;

    private final Uri maliceListUri =
            Uri.parse("content://com.vivo.abe.highpower.provider/malicelist");
    private final ProcCpuTracker controlHelper = new ProcCpuTracker();
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private int recordLimit = 20;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    private SparseArray<Integer> uidMap = null;
    private int updateCount = 0;
    private List<State.StateRecord> pendingStates = new ArrayList<>();

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Runs on the handler given to the constructor, once for each change notification of
            // the observed content.
            updateSleepWhitePower();
        }
    }

    public static class AppConfig {
        public int level = 3;
        public int mode = 1;
        public double maxPower = -1;
        public double maxPower2 = -1;
        String pkgName = null;
        String label = null;
    }

    /**
     * 单位应用的功耗信息，由功耗来源(flags)和功耗上限(limit)构成
     */
    public static class PowerConfig {

        public static double POWER_FACTOR = 0.028;
        // 功耗上限
        public double cpuLimit;
        // 掉电率
        public double drainLimit;
        // 功耗的标识
        public int flags;
        // 应用属性
        public AppConfig appConfig;

        {
            cpuLimit = -1;
            drainLimit = -1;
            flags = 0;
            appConfig = null;
        }
    }

    public static class PkgInfo {
        public State.PkgState state;
        public boolean enabled = false;
        public boolean active = false;
        public String reason = null;
    }

    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        public int cpuIdleThreshold = 15;
        public int cpuIdleCntTrd = 5;
        public boolean idleKill = false;

        @Override
        public String toString() {
            return "mCpuIdleKill:  mCpuIdleCnt: " + cpuIdleCnt + ",mCpuIdleTrd: " + cpuIdleThreshold
                    + ",mCpuIdleCntTrd: " + cpuIdleCntTrd + "\n";
        }
    }

    public static class UidRecord {
        public int uid = -1;
        public long interval = 20000L;
        /**
         * Every new record shares the one default stats object. Replace it before changing fields,
         * or all records still using it change together.
         */
        public UidStats stats = Defaults.defaultUidStats;
        public boolean pending = false;
    }

    public static final class UidStats {
        public int count = 0;
        public int state = 0;
        public int flags = 0;
        public long timestamp = 0;
        public byte audioCaller = 0;
        public byte serviceCaller = 0;
        public byte serviceCalled = 0;
        public byte playRequest = 0;
        public int uid;

        public UidStats(int uid) {
            this.uid = uid;
        }

        /**
         * count and timestamp are not copied and start at 0 in the copy.
         */
        public UidStats(UidStats o) {
            uid = o.uid;
            state = o.state;
            audioCaller = o.audioCaller;
            serviceCaller = o.serviceCaller;
            serviceCalled = o.serviceCalled;
            playRequest = o.playRequest;
            flags = o.flags;
        }
    }

    public static class Sample {
        public long bgDownloadTime;
        public double loadControl;
        public long wifiOnDownload;

        public Sample(long bgDownloadTime, double loadControl, long wifiOnDownload) {
            this.bgDownloadTime = bgDownloadTime;
            this.loadControl = loadControl;
            this.wifiOnDownload = wifiOnDownload;
        }
    }

    public static class DoubleValue {
        public double value;

        public DoubleValue(double value) {
            this.value = value;
        }
    }

    public static class IntValue {
        public int value;

        public IntValue(int value) {
            this.value = value;
        }
    }

}
